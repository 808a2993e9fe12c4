/*
 * Holds the app's shared constants as static finals, with no state and no code that runs: string
 * keys, broadcast action names, intent extra names, preset ids with their per-band equalizer
 * values, theme ids and display defaults. The string values act as exact lookup keys and action
 * names. Changing one means anything stored or sent under the old string no longer matches. The
 * int ids are compared by value, so existing numbers must not be reassigned when members are
 * added.
 */
package com.dalviren.bassboosterpro;

/**
 * Defines constants used in the app.
 * Declares the default behavior of the app.
 */
public class Const {

	/**
	 * Equals the highest preset id, VOLUMEBOOST (21). It is also the count of id constants from
	 * NONE to VOLUMEBOOST: NONE, BASS and CUSTOM, plus the 18 ids ELECTRO (4) through VOLUMEBOOST
	 * (21), make 21. Keep both in step when adding a preset.
	 */
	public static final int NUMBER_OF_DEFAULT_PRESETS=21;
	
	public static final int FLAG_DO_NOT_UPDATE_NOTIF = 3453;
	/**
	 * Extra names are short plain strings with no package-style prefix, unlike the INTENT_ action
	 * names below.
	 */
	public static final String EXTRA_DO_NOT_UPDATE_NOTIF = "no_notif";
	public static final String EXTRA_UPDATE_APPWIDGET = "appwidget";
	
	//String variables to manage which warning has to be displayed
	public static final String KEY_ALREADY_SHOWN_BB_NOT_COMPATIBLE		= "bassboost_not_compatible_warning_was already_shown";
	public static final String KEY_ALREADY_SHOWN_EQ_NOT_COMPATIBLE   	= "equalizer_not_compatible_warning_was already_shown";
	public static final String KEY_ALREADY_SHOWN_EQ_FEW_BANDS   		= "equalizer_few_bands_warning_was already_shown";
	/**
	 * From here the values begin with do_not_show instead of ending in already_shown, though the
	 * constant names keep the KEY_ALREADY_SHOWN prefix. Always look these up through the constant,
	 * never by a pattern in the string.
	 */
	public static final String KEY_ALREADY_SHOWN_ON_CALL 				= "do_not_show_warning_for_on_call";
	public static final String KEY_ALREADY_SHOWN_RUN_IN_BACKGROUND 		= "do_not_show_warning_for_background_process";
	public static final String KEY_ALREADY_SHOWN_FORCE_BASSBOOST		= "do_not_show_warning_for_force_bassboost";
	
	/**
	 * Of these five keys, every one except KEY_BB_COMPATIBLE has a same-named counterpart among
	 * the SHORTCUT_ extras further down.
	 */
	public static final String KEY_BB_ENABLED			= "bassboost_enabled_key";
	public static final String KEY_BB_STRENGTH			= "bassboost_strength_key";
	public static final String KEY_BB_COMPATIBLE   		= "bassboost_compatible_key";
	public static final String KEY_VIRTUALIZER_STRENGTH	= "virtualizer_strength_key";
	public static final String KEY_REVERB_STRENGTH		= "reverb_strength_key";
	
	public static final String KEY_NEED_RESTART			= "customization_update_needed";
	public static final String KEY_SHOW_DECIMAL			= "use_decimal_precision_in_eq";
	public static final String KEY_STATUS_ICON			= "show_status_icon";
	public static final String KEY_VISUALIZER			= "show_visualizer";
	public static final String KEY_RUN_IN_BACKGROUND	= "run_in_background";
	public static final String KEY_THEME                = "key_app_theme";
    public static final String KEY_START_ON_BOOT        = "auto_start_on_phone_boot";
    /**
     * Stored under its own key, separate from KEY_EQ_LAST_CUSTOM_PRESET_ID below, so the count and
     * the last id are two values that must be kept consistent with each other.
     */
    public static final String KEY_NUMBER_OF_CUSTOM_PRESETS = "number_of_saved_custom_presets";
    public static final String KEY_DEFAULT_PRESET         = "default_preset_to_switch_back_to";

	public static final String KEY_FORCE_BASS_BOOST     = "force_bass_boost_everywhere";
	
	/**
	 * The action strings use the com.dalviren.bassbooster prefix, not this class's package name
	 * com.dalviren.bassboosterpro. Senders and receivers must use exactly these strings.
	 */
	public static final String INTENT_CHANGE_CONFIG		= "com.dalviren.bassbooster.CHANGE_CONFIG";
	
	public static final String INTENT_LAST_PLAYED_SONG_CHANGED = "com.dalviren.bassbooster.LAST_PLAYED_SONG_CHANGED";
	public static final String INTENT_REFRESH_DATA = "com.dalviren.bassbooster.REFRESH_ACTIVITY";

    /** Action to set EQ preset and values back to last used */
    public static final String INTENT_SET_EQ_BACK = "com.dalviren.bassbooster.SET_EQ_BACK";

	/**
	 * Three speaker states; the value 2 is not used, so SPEAKER_UNKNOWN is 3 rather than the next
	 * number after SPEAKER_ON.
	 */
	public static final int    SPEAKER_OFF 		= 0;
	public static final int    SPEAKER_ON 		= 1;
	public static final int    SPEAKER_UNKNOWN  = 3;
	
	public static final String KEY_EQ_ENABLED	        		= "equalizer_enabled_key";
	public static final String KEY_EQ_VALUES	        		= "equalizer_value_key";
	public static final String KEY_EQ_PRESET          			= "equalizer_selected_preset_key";
	/**
	 * The PREVIOUS keys here and below mirror KEY_EQ_PRESET, KEY_EQ_ENABLED and KEY_EQ_VALUES
	 * under separate names, so a current and an earlier equalizer state can be kept side by side.
	 */
	public static final String KEY_EQ_PREVIOUS_PRESET         	= "equalizer_previous_selected_preset";
	public static final String KEY_EQ_CUSTOM	        		= "equalizer_custom_values_key";
	public static final String KEY_EQ_LAST_CUSTOM_PRESET_ID     = "eq_preset_last_id_key";
	public static final String KEY_EQ_PREVIOUS_ENABLED			= "equalizer_previously_enabled";
	public static final String KEY_EQ_PREVIOUS_VALUES         	= "equalizer_previous_values";
	public static final String KEY_EQ_COMPATIBLE   				= "equalizer_compatible_key";
	/**
	 * A separate key for the band count, alongside KEY_EQ_COMPATIBLE, lets the number of bands be
	 * kept apart from the values stored under KEY_EQ_VALUES.
	 */
	public static final String KEY_NUMBER_OF_BANDS   			= "number_of_eq_bands_key";
	
	/** The middle level of the EQ */
	public static final int EQ_DEFAULT_MIDDLE = 100;
	/** The maximum level allowed in EQ dBs */
	public static final int EQ_DEFAULT_MAX = 200;
	/** The recommended number of bands for the GUI */
	public static final int EQ_OPTIMAL_NUMBER_OF_BANDS = 6;
	
	/**
	 * Preset band values come in pairs: a 5-element array and a 6-element array, the 6 matching
	 * EQ_OPTIMAL_NUMBER_OF_BANDS. Across all arrays the values run from -500 to 1000, outside the
	 * 0 to 200 range set by EQ_DEFAULT_MAX, so they are on a different scale from the EQ level
	 * constants above.
	 */
	public static final int   BASS_VALUES_5[]			= {  800,  700,      0,    0,    0 };
	/**
	 * The 6-band form is not the 5-band form with one value appended: here the third band is 400
	 * where the 5-band form has 0.
	 */
	public static final int   BASS_VALUES_6[]			= {  800,  700,    400,    0,    0,   0 };
	/**
	 * Its value 2 is the one number between NONE (0) and VOLUMEBOOST (21) that the preset id list
	 * below skips.
	 */
	public static final int   IMPROVE_QUALITY			= 2;

	/**
	 * SPEAKERS has a pair of value arrays but no matching id among the preset ids below.
	 */
	public static final int   SPEAKERS_VALUES_5[]	    = {  600,  300,    100, -400, -200 };
	public static final int   SPEAKERS_VALUES_6[]	    = {  600,  500,    300,  100, -500, -400 };
	public static final int   ELECTRO_VALUES_5[]	    = {  400,  700,    600, 200, -100 };
	public static final int   ELECTRO_VALUES_6[]	    = {  400,  500,    600,  500, 300,    0 };
	public static final int   TECHNO_VALUES_5[]	    	= {  400, 	0,   -400, 	0,  600 };
	public static final int   TECHNO_VALUES_6[]	    	= {  600,  500, 	 0, -400, 200, 	500 };
	public static final int   DUBSTEP_VALUES_5[]	    = {  600,  200,    500, -300, 300 };
	public static final int   DUBSTEP_VALUES_6[]		= {  500,  800,    300,  500, -300, 300 };
	public static final int   DANCE_VALUES_5[]		    = {  800,    0,    300,  400, 100 };
	public static final int   DANCE_VALUES_6[]			= {  900,  800,      0,  400, 300,   0 };
	public static final int   POP_VALUES_5[]		    = {  400,  700,    300,    0, -200 };
	public static final int   POP_VALUES_6[]			= {  400,  500,    700,  300,   0, -200 };
	public static final int   ROCK_VALUES_5[]		    = {  500,  300,   -300,  200,  400 };
	public static final int   ROCK_VALUES_6[]    		= {  400,  600,    200, -100,  400, 500 };
	public static final int   METAL_VALUES_5[]		    = {  700,  300,    600,  100, -100 };
	public static final int   METAL_VALUES_6[]	    	= {  600,  700,    200,  600,  100, -100 };
	public static final int   REGGAE_VALUES_5[]	    	= {    0,  100,    300,  300, 	 0 };
	public static final int   REGGAE_VALUES_6[]			= {    0,    0,    100,  300,  200,   0 };
	public static final int   RAP_VALUES_5[]			= {  700,    0,    600,  400, 	 0 };
	public static final int   RAP_VALUES_6[]   			= {  700,  700,   -100,  600,  400,   0 };
	public static final int   RANDB_VALUES_5[]		    = {  600,  400,   -300,  300,  100 };
	public static final int   RANDB_VALUES_6[] 			= {  600,  500,    400, -200,  200, 300 };
	public static final int   HIPHOP_VALUES_5[]		    = {  400,  300,   -200,  100,  200 };
	public static final int   HIPHOP_VALUES_6[]			= {  500,  400,    300, -200,  100, 300 };
	public static final int   LATINO_VALUES_5[]		    = {  300,    0,   -200,  100,  300 };
	public static final int   LATINO_VALUES_6[]			= {  500,  300,      0, -200, -100, 400 };
	public static final int   JAZZ_VALUES_5[]			= {  300,  200,   -200,  100,  400 };
	public static final int   JAZZ_VALUES_6[]			= {  300,  300,    200, -200,  100, 300 };
	public static final int   ACOUSTIC_VALUES_5[]		= {  400,  100,    200,  300,  300 };
	public static final int   ACOUSTIC_VALUES_6[]		= {  400,  300,    100,  200,  300, 100 };
	public static final int   CLASSICAL_VALUES_5[]		= {  300,  100,   -200,  100,  400 };
	public static final int   CLASSICAL_VALUES_6[]		= {  400,  300,    200, -200,  300, 400 };
	public static final int   PARTY_VALUES_5[]		    = {  800,  600,      0,    0,  400 };
	public static final int   PARTY_VALUES_6[]			= {  800,  800,      0,    0,  100, 600 };
	public static final int   VOICEBOOST_VALUES_5[]	    = { -300,    0,    600,  300, -100 };
	public static final int   VOICEBOOST_VALUES_6[]		= { -300, -200,    200,  500,  200,   0 };
	/**
	 * The VOLUMEBOOST arrays hold the largest values in the class, peaking at 1000 in three of
	 * five and two of six bands.
	 */
	public static final int   VOLUMEBOOST_VALUES_5[]	= {  700, 1000,   1000, 1000,  800 };
	public static final int   VOLUMEBOOST_VALUES_6[]	= {  500,  900,   1000, 1000,  800, 600 };
	
	/**
	 * Preset ids run 0, 1, then 3 to 21 without further gaps. HIPHOP is 14 and JAZZ 15, with
	 * LATINO after them at 16, so the id order differs from the order of the value arrays above,
	 * where LATINO comes before JAZZ.
	 */
	public static final int   NONE 					= 0;
	public static final int   BASS			    	= 1;
	public static final int   CUSTOM    			= 3;
	public static final int   ELECTRO   			= 4;
	public static final int   TECHNO   				= 5;
	public static final int   DUBSTEP				= 6;
	public static final int   DANCE				    = 7;
	public static final int   POP      				= 8;
	public static final int   ROCK                 	= 9;
	public static final int   METAL                	= 10;
	public static final int   REGGAE               	= 11;
	public static final int   RAP                  	= 12;
	public static final int   RANDB                	= 13;
	public static final int   HIPHOP				= 14;
	public static final int   JAZZ                 	= 15;
	public static final int   LATINO               	= 16;
	public static final int   ACOUSTIC             	= 17;
	public static final int   CLASSICAL            	= 18;
	public static final int   PARTY                	= 19;
	public static final int   VOICEBOOST           	= 20;
	public static final int   VOLUMEBOOST          	= 21;
    
	public static final String KEY_PRESET_ON_CALL           = "preset_to_set_on_call";
	public static final String KEY_PRESET_DURING_CALL       = "preset_to_set_during_call";
	/**
	 * The CHANGE keys select whether a switch happens, while the PRESET keys above hold which
	 * preset id to switch to; both pairs have SHORTCUT_ counterparts below.
	 */
	public static final String KEY_CHANGE_ON_CALL           = "change_eq_preset_on_call";
	public static final String KEY_CHANGE_DURING_CALL       = "change_eq_preset_during_call";
	
	/**
	 * Both call defaults resolve to VOLUMEBOOST, id 21, the preset whose arrays hold the highest
	 * band values in this class.
	 */
	public static final int DEFAULT_ONCALL_PRESET       = VOLUMEBOOST;
	public static final int DEFAULT_DURINGCALL_PRESET   = VOLUMEBOOST;
    
	/**
	 * A platform broadcast action string, which is why it carries the android.provider prefix
	 * instead of the app's own prefix.
	 */
	public static final String SMS_RECEIVED             			= "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Holds the same action string as INTENT_SET_EQ_BACK, so an intent filter for either one
	 * matches intents sent with the other.
	 */
	public static final String INTENT_SMS_RECEIVED      			= "com.dalviren.bassbooster.SET_EQ_BACK";
	public static final String KEY_AUTO_DETECT_PRESET   			= "auto_detect_current_preset";
    public static final String KEY_SWITCH_BACK_TO_DEFAULT           = "if_no_preset_could_be_detected_then_switch_back";
	/**
	 * Unlike the other keys, these three end in an underscore, the form of a prefix meant to be
	 * followed by a further part rather than used alone.
	 */
	public static final String KEY_DEFAULT_PRESET_FOR_ALBUM 		= "preset_album_";
	public static final String KEY_DEFAULT_PRESET_FOR_ARTIST 		= "preset_artist_";
    public static final String KEY_DEFAULT_PRESET_FOR_SONG 		    = "preset_song_";

	/**
	 * Three keys for the last played item's artist, album and title text, followed by three for
	 * the matching ids.
	 */
	public static final String KEY_LAST_PLAYED_ARTIST = "key_last_played_artist";
	public static final String KEY_LAST_PLAYED_ALBUM  = "key_last_played_album";
	public static final String KEY_LAST_PLAYED_TITLE  = "key_last_played_title";
	public static final String KEY_LAST_PLAYED_ARTIST_ID = "key_last_played_artist_id";
	public static final String KEY_LAST_PLAYED_ALBUM_ID = "key_last_played_album_id";
	public static final String KEY_LAST_PLAYED_ID = "key_last_played_id";

    /** Shortcut extras each 'bundle' is referencing to change the parameter */
    public static final String SHORTCUT_EQ_ENABLED 		= "equalizer_enabled_shortcutkey";
    /**
     * Each shortcut extra's value follows the name of a key above with its trailing key replaced
     * by shortcutkey. For example, equalizer_enabled_key becomes equalizer_enabled_shortcutkey.
     * The two sets stay distinct strings.
     */
    public static final String SHORTCUT_EQ_VALUES 		= "equalizer_value_shortcutkey";
    public static final String SHORTCUT_EQ_PRESET_ID 	= "equalizer_selected_preset_id_shortcutkey";
    public static final String SHORTCUT_BB_ENABLED 		= "bassboost_enabled_shortcutkey";
    public static final String SHORTCUT_BB_STRENGTH 	= "bassboost_strength_shortcutkey";
    public static final String SHORTCUT_VIRTUALIZER_STRENGTH= "virtualizer_strength_shortcutkey";
    public static final String SHORTCUT_REVERB_STRENGTH	= "reverb_strength_shortcutkey";
    public static final String SHORTCUT_EQ_AUTODETECT = "autodetect_preset_shortcutkey";
    public static final String SHORTCUT_EQ_AUTODETECT_DEFAULT_PRESET_ENABLED = "autodetect_use_default_preset_shortcutkey";
    public static final String SHORTCUT_EQ_AUTODETECT_DEFAULT_PRESET_ID = "autodetect_default_preset_id_shortcutkey";
    public static final String SHORTCUT_CHANGE_ON_CALL = "change_eq_preset_on_call_shortcutkey";
    public static final String SHORTCUT_CHANGE_DURING_CALL = "change_eq_preset_during_call_shortcutkey";
    public static final String SHORTCUT_PRESET_ID_ON_CALL = "preset_to_set_on_call_shortcutkey";
    public static final String SHORTCUT_PRESET_ID_DURING_CALL ="preset_to_set_during_call_shortcutkey";

	/**
	 * The double cannot represent 2.2 exactly, so the two int parts below carry the same version
	 * in a form that compares exactly. For example, 2.2 splits into CURRENT_VERSION_1ST 2 and
	 * CURRENT_VERSION_2ND 2. All three must change together.
	 */
	public static final double CURRENT_VERSION = 2.2; 			//Keep this updated!
	public static final int CURRENT_VERSION_1ST = 2;	 		//Keep this updated!
	public static final int CURRENT_VERSION_2ND = 2; 			//Keep this updated!
	public static final boolean PRO_VERSION = true;
	/**
	 * Colors are 32-bit ARGB ints. The leading FF byte in each makes the color fully opaque, and
	 * the hex literals exceed the int maximum, so they are stored as negative ints.
	 */
	public static final int DEFAULT_BACKGROUND_COLOR = 0xFF000034;
	public static final int DEFAULT_BARS_BACKGROUND_TOP_COLOR = 0xFF909090;
	public static final int DEFAULT_BARS_COLOR = 0xFF00E8FF;
	public static final int DEFAULT_BARS_SIZE = 330;
	public static final int DEFAULT_UPDATE_TIME = 12;
	/**
	 * Default for the visualizer switch stored under KEY_VISUALIZER; it is false, so the
	 * visualizer starts off.
	 */
	public static final boolean DEF_VISUALIZER = false;
	public static final int DEFAULT_BB_STRENGTH = 800;
	
	//Set to false on market releases
	public static final boolean DBG = false;
	
	/**
	 * Theme ids run 0 to 5 without gaps, with THEME_DEFAULT at 0. Inserting a theme in the middle
	 * would shift the meaning of every id after it.
	 */
	public static final int THEME_DEFAULT = 0;
    public static final int THEME_SYSTEM = 1;
	public static final int THEME_VINTAGE = 2;
	public static final int THEME_FIRE = 3;
	public static final int THEME_GREEN = 4;
	public static final int THEME_COLORFUL = 5;
	
}
