/*
 * Keeps four global audio effects on audio session 0 in line with values stored in the default
 * SharedPreferences: bass boost, equalizer, virtualizer and preset reverb. It also mirrors that
 * state in a home-screen widget and an ongoing notification. Each start command rereads the
 * preferences and rebuilds or zeroes each effect. Then, while any effect is on and background
 * running is allowed, it sets a one-shot alarm that starts the service again ten seconds later,
 * which forms a repeating chain. A receiver registered in onCreate listens for headset plug and
 * audio-becoming-noisy broadcasts and reruns only the bass boost logic, and bound clients in this
 * process reach the instance through the binder's getService.
 */
package com.dalviren.bassboosterpro;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BassBoosterService extends Service {
	
	private static final String TAG = "BassBoosterService";
	
	/**
	 * Returned to every binder client; getService hands back this very instance, so bound code in
	 * this process can call the update methods directly.
	 */
	private final IBinder mBinder = new BassBoosterBinder();
	
	/**
	 * pendingIntent is the alarm target that restarts this service with the repeat action and the
	 * no_notif extra; it is built once in onCreate, so set and cancel in onStartCommand act on the
	 * same alarm. contentIntent opens BassBoosterActivity when the notification is tapped.
	 */
	private PendingIntent pendingIntent = null, contentIntent = null;
	private Notification notification = null;
	private NotificationManager notificationManager = null;
	private Notification.Builder notificationBuilder = null;
	private AlarmManager alarmManager = null;
	private AudioManager audioManager = null;
	/**
	 * Reused for every alarm time computation; it is reset to the current time before each use, so
	 * no earlier value carries over.
	 */
	private Calendar calendar = null;
	private SharedPreferences preferences = null;
	
	/**
	 * Each effect field holds the live instance on session 0, or null when none was made or its
	 * last call threw; the enable paths release an old instance before making a new one.
	 */
	private Equalizer equalizer = null;
	private BassBoost bassBoost = null;
	private Virtualizer virtualizer = null;
	private PresetReverb reverb = null;

	// comportement : Si un casque est (débranché, bluetooth) alors on désactive le BB.
	private BroadcastReceiver myNoisyAudioStreamReceiver = new BroadcastReceiver() {
	    // Runs on the main thread for each matching broadcast. It does nothing unless bass boost
	    // is enabled and force_bass_boost_everywhere is off, so with the default preferences
	    // headset events are ignored.
	    public void onReceive(Context context, Intent intent) {
	    	if (preferences.getBoolean("bassboost_enabled_key", false) && !preferences.getBoolean("force_bass_boost_everywhere", true)){
		    	String action = intent.getAction();
		    	// Codes passed to updateBB: SPEAKER_OFF, a headset was plugged in (boost allowed);
		    	// SPEAKER_ON, headphones went away (boost blocked); SPEAKER_UNKNOWN, ask AudioManager.
		    	int speakerState = Const.SPEAKER_UNKNOWN;
		    	if (action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) { // headset disconnected
		    		speakerState = Const.SPEAKER_ON;
		    	} else if (action.equals(Intent.ACTION_HEADSET_PLUG) && intent.hasExtra("state")) {
		    		// Headset plug state 0 means unplugged and 1 means plugged; any other value,
		    		// or a missing state extra, leaves the state unknown.
		    		if (intent.getIntExtra("state", 0) == 0) { 
		    			speakerState=Const.SPEAKER_ON;
		    		} else if (intent.getIntExtra("state", 0) == 1) { 
		    			speakerState=Const.SPEAKER_OFF;
		    		}
		    	}
		    	
		    	// SPEAKER_UNKNOWN means the broadcast did not settle the state. Routing is read from
		    	// AudioManager one second later by updateBB, not from this broadcast.
		    	if (speakerState != Const.SPEAKER_UNKNOWN) {
		    		updateBB(speakerState);
				} else {
					// Created inside onReceive, so the Handler binds to the main thread's looper
					// and the delayed Runnable runs there after 1000 ms.
					Handler handler = new Handler();     
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							updateBB(Const.SPEAKER_UNKNOWN);
						}					
					}, 1000);
				}
	    	}
	    }
	};
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(){
		// Request code 0 and no flags; used only as the tap target of the notification.
		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, BassBoosterActivity.class), 0 );
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		notification = new Notification();
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    	alarmManager = (AlarmManager)( this.getSystemService( Context.ALARM_SERVICE ) );
    	calendar = Calendar.getInstance();
    	audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	// The intent carries the repeat action and the no_notif extra but no appwidget extra, so
    	// each alarm-driven start reapplies the effects while skipping both the widget and the
    	// notification update.
    	Intent intent = new Intent(getApplicationContext(), BassBoosterService.class);
        intent.setAction("repeat");
    	intent.putExtra("no_notif", true);
    	pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    	
    	// From Honeycomb on, one builder is kept and only its content text changes per update;
    	// setOnlyAlertOnce keeps repeated notify calls under the same id from alerting again, and
    	// setOngoing keeps the user from swiping it away.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		notificationBuilder = new Notification.Builder(this)
	        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
	        .setSmallIcon(R.drawable.ic_stat_headset)
	        .setContentTitle(getString(R.string.app_name))
	        .setTicker(null)
	        .setWhen(0)
	        .setOngoing(true)
	        .setOnlyAlertOnce(true)
	        .setContentIntent(contentIntent);
		} else {
	    	notification.icon = R.drawable.ic_stat_headset;
	        notification.tickerText = null;
	        notification.when = 0;
	        notification.flags = Notification.FLAG_ONGOING_EVENT;
		}

        // Registered for the service's whole life; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myNoisyAudioStreamReceiver, filter);

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Read here only to decide the alarm below; the update methods reread the same keys
		// themselves.
		boolean eq_on = preferences.getBoolean("equalizer_enabled_key", false);
		boolean bb_on = preferences.getBoolean("bassboost_enabled_key", false);
		short virtualizer_strength = (short) preferences.getInt("virtualizer_strength_key", 0);
		short reverb_preset = (short) preferences.getInt("reverb_strength_key", 0);
    	// Order is bass boost, equalizer, virtualizer, reverb. Each method catches the exceptions
    	// of its own effect calls, so one unsupported effect doesn't stop the others from being
    	// applied.
    	updateBB(Const.SPEAKER_UNKNOWN);
    	updateEQ();
    	updateVirtualizer();
    	updateReverb();
    	// A null intent skips both widget and notification updates but still reaches the alarm
    	// decision.
    	if (intent != null){
	    	if (intent.hasExtra("appwidget")){
	    		updateAppWidget();
	    	} 
	    	if (!intent.hasExtra("no_notif")){
	    		updateNotification();
	    	} 
    	}
        // The chain continues only while some effect is on: bass boost or equalizer enabled, or a
        // virtualizer or reverb value above zero. Example: everything off except reverb 3, with
        // run_in_background true, schedules another start ten seconds out; once reverb is 0 the
        // next start cancels the pending alarm.
        if (bb_on || eq_on || virtualizer_strength > 0 || reverb_preset > 0){
			if (preferences.getBoolean("run_in_background", true)) {
	    		setNextUpdate();
			} else {
		    	alarmManager.cancel(pendingIntent);
			}
    	} else {
	    	alarmManager.cancel(pendingIntent);
    	}
		// Not sticky, so the system does not recreate the service after its process is killed; a
		// pending alarm, if one is set, is what starts it again.
		return START_NOT_STICKY;
	}
	
	
	/**
	 * RTC, not RTC_WAKEUP, so a sleeping device is not woken and the alarm waits until it is
	 * awake. A call at wall time T ms targets T + 10000; set replaces any pending alarm with the
	 * same PendingIntent, so there is at most one in the chain.
	 */
	private void setNextUpdate(){
		calendar.setTimeInMillis(System.currentTimeMillis()); 
		calendar.add(Calendar.SECOND, 10);
		alarmManager.set(AlarmManager.RTC,calendar.getTimeInMillis(), pendingIntent);
	}
	
	/**
	 * Called from onStartCommand, onDestroy and the headset receiver. speakerOn true means sound
	 * is taken to go to the built-in speaker, which blocks the boost.
	 */
	public void updateBB(int speakerState){
		boolean speakerOn = false;
		// With force_bass_boost_everywhere on, which is the default, speakerOn stays false and
		// the boost follows the preference alone, whatever the output route.
		if (!preferences.getBoolean("force_bass_boost_everywhere", true)){
			switch (speakerState) {
		    case Const.SPEAKER_OFF: speakerOn = false;	break;
		    case Const.SPEAKER_ON: speakerOn = true;	break;
		    case Const.SPEAKER_UNKNOWN:
		    	// With no wired headset, no A2DP link and no SCO link, the output is taken to be
		    	// the speaker.
		    	if (!audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn() && !audioManager.isBluetoothScoOn()) {
		    		speakerOn = true;
		    	}
		        break;   
			}
		}	
		
	// Either the boost is rebuilt at the stored strength, or, if an instance exists, it is set to
	// strength 0 and disabled but kept, so the next enable releases it first.
	if (preferences.getBoolean("bassboost_enabled_key", false) && !speakerOn) {
		// IllegalArgumentException and UnsupportedOperationException extend RuntimeException, so
		// they must sit before that catch, as Java rejects a subclass catch after its superclass.
		// Every failure drops the reference and logs it.
		try {
			// Priority 0 on audio session 0, the global output mix. A fresh instance is made on
			// every call, so repeated starts reapply the current strength; the one it replaces is
			// released.
			if (bassBoost != null) bassBoost.release();
			bassBoost = new BassBoost(0,0);
    		bassBoost.setStrength((short) preferences.getInt("bassboost_strength_key", Const.DEFAULT_BB_STRENGTH));
    		bassBoost.setEnabled(true);
		} catch (IllegalArgumentException e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : IllegalArgumentException.");
		} catch (UnsupportedOperationException e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : UnsupportedOperationException.");
		} catch (RuntimeException e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : IllegalStateException (RuntimeException).");
		} catch (Exception e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : Exception.");
		} 
		
	} else if (bassBoost != null){
		// Strength goes to 0 before disabling. If that step throws, the field is already null and
		// the null check in the next try skips the disable.
		try {
			bassBoost.setStrength((short) 0);
		} catch (IllegalArgumentException e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : IllegalArgumentException.");
		} catch (UnsupportedOperationException e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : UnsupportedOperationException.");
		} catch (RuntimeException e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : IllegalStateException (RuntimeException).");
		} catch (Exception e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : Exception.");
		} 
		
		try {
			if (bassBoost != null) bassBoost.setEnabled(false);
		} catch (IllegalArgumentException e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : IllegalArgumentException.");
		} catch (UnsupportedOperationException e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : UnsupportedOperationException.");
		} catch (RuntimeException e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : IllegalStateException (RuntimeException).");
		} catch (Exception e){
			bassBoost = null;
			Log.e(TAG, "BassBoost not supported in service : Exception.");
		} 
	 }
	}
	
	/**
	 * Band levels come from keys equalizer_value_key0, equalizer_value_key1 and so on, one per
	 * band the device reports, in millibels; a band with no saved key gets 0, which is flat. A
	 * device reporting 5 bands reads keys 0 to 4.
	 */
	public void updateEQ(){
		if (preferences.getBoolean("equalizer_enabled_key", false)){
    		try {
    			if (equalizer != null) equalizer.release();
    			equalizer = new Equalizer(0,0);
	    		short i=0;
	        	for (i = 0; i < equalizer.getNumberOfBands(); i++){
	        		equalizer.setBandLevel(i, (short) preferences.getInt("equalizer_value_key"+String.valueOf(i), 0));
	        	}
	    		equalizer.setEnabled(true);
    		} catch (IllegalArgumentException e){
    			equalizer = null;
    			Log.e(TAG, "Equalizer not supported in service : IllegalArgumentException.");
    		} catch (UnsupportedOperationException e){
    			equalizer = null;
    			Log.e(TAG, "Equalizer not supported in service : UnsupportedOperationException.");
    		} catch (RuntimeException e){
    			equalizer = null;
    			Log.e(TAG, "Equalizer not supported in service : IllegalStateException (RuntimeException).");
    		} catch (Exception e){
    			equalizer = null;
    			Log.e(TAG, "Equalizer not supported in service : Exception.");
    		}
		} else if (equalizer != null) {
    		try {
	    		// Every band is flattened to 0 before disabling; the instance is kept, and the
	    		// enable path releases it before building a new one.
	    		for (short i = 0; i < equalizer.getNumberOfBands(); i++){
	    			equalizer.setBandLevel(i, (short) 0);
	        	}
	        	equalizer.setEnabled(false);
    		} catch (IllegalArgumentException e){
    			equalizer = null;
    			Log.e(TAG, "Equalizer couldn't be disabled in service : IllegalArgumentException.");
    		} catch (UnsupportedOperationException e){
    			equalizer = null;
    			Log.e(TAG, "Equalizer couldn't be disabled in service : UnsupportedOperationException.");
    		} catch (RuntimeException e){
    			equalizer = null;
    			Log.e(TAG, "Equalizer couldn't be disabled in service : IllegalStateException (RuntimeException).");
    		} catch (Exception e){
    			equalizer = null;
    			Log.e(TAG, "Equalizer couldn't be disabled in service : Exception.");
    		}
    		
		}
	}
	
	
	/**
	 * Any nonzero stored strength rebuilds the effect; zero takes the disable branch only when an
	 * instance exists.
	 */
	public void updateVirtualizer(){
		short virtualizer_strength = (short) preferences.getInt("virtualizer_strength_key", 0); 
		if (virtualizer_strength != 0){
			try {
				if (virtualizer != null) virtualizer.release();
				virtualizer = new Virtualizer(0,0);
	    		virtualizer.setStrength((short) preferences.getInt("virtualizer_strength_key", 0));
	    		virtualizer.setEnabled(true);
	    	} catch (IllegalArgumentException e) {
				virtualizer = null;
				Log.e(TAG, "Virtualizer not supported in service : IllegalArgumentException.");
			} catch (UnsupportedOperationException e) {
				virtualizer = null;
				Log.e(TAG, "Virtualizer not supported in service : UnsupportedOperationException.");
			} catch (RuntimeException e){
				virtualizer = null;
				Log.e(TAG, "Virtualizer not supported in service : IllegalStateException (RuntimeException).");
			} catch (Exception ex){
				virtualizer = null;
				Log.e(TAG, "Virtualizer not supported in service : Exception.");
			}
		} else if (virtualizer != null) {
    		// Zero strength, then disable, each in its own try, so a failed first step nulls the
    		// field and the second step's null check skips it.
    		try {
    	    	virtualizer.setStrength((short) 0);
	    	} catch (IllegalArgumentException e){
	    		virtualizer = null;
	    		Log.e(TAG, "Virtualizer couln't be reinitialized : IllegalArgumentException.");
	    	} catch (UnsupportedOperationException e){
	    		virtualizer = null;
	    		Log.e(TAG, "Virtualizer couln't be reinitialized : UnsupportedOperationException.");
	    	} catch (RuntimeException e){
	    		virtualizer = null;
	    		Log.e(TAG, "Virtualizer couln't be reinitialized : IllegalStateException (RuntimeException).");
	    	} catch (Exception e){
	    		virtualizer = null;
	    		Log.e(TAG, "Virtualizer couln't be reinitialized : Exception.");
	    	}
	    	
    		try {
	    	if (virtualizer != null) virtualizer.setEnabled(false);
	    	} catch(IllegalArgumentException e){
	    		virtualizer = null;
				Log.e(TAG, "Virtualizer couln't be disabled : IllegalArgumentException.");
	    	} catch (UnsupportedOperationException e){
	    		virtualizer = null;
				Log.e(TAG, "Virtualizer couln't be disabled : UnsupportedOperationException.");
			} catch (RuntimeException e){
				virtualizer = null;
				Log.e(TAG, "Virtualizer couln't be disabled : IllegalStateException (RuntimeException).");
			} catch (Exception e){
				virtualizer = null;
				Log.e(TAG, "Virtualizer couln't be disabled : Exception.");
			}   	
		}
	}
	
	/**
	 * The stored value goes to setPreset as is, so it must be a valid PresetReverb preset number,
	 * or the catch below drops the instance. 0 is the no-reverb preset and takes the disable
	 * branch instead.
	 */
	public void updateReverb(){
		short reverb_preset = (short) preferences.getInt("reverb_strength_key", 0); 
		if (reverb_preset != 0){
			try {
				if (reverb != null) reverb.release();
				reverb = new PresetReverb(0,0);
				reverb.setPreset(reverb_preset);
		    	reverb.setEnabled(true);
	    	} catch (IllegalArgumentException e) {
	    		reverb = null;
				Log.e(TAG, "Reverb not supported in service : IllegalArgumentException.");
			} catch (UnsupportedOperationException e) {
				reverb = null;
				Log.e(TAG, "Reverb not supported in service : UnsupportedOperationException.");
			} catch (RuntimeException e){
				reverb = null;
				Log.e(TAG, "Reverb not supported in service : IllegalStateException (RuntimeException).");
			} catch (Exception ex){
				reverb = null;
				Log.e(TAG, "Reverb not supported in service : Exception.");
			}
			
		} else if (reverb != null) {
			try {
    	    	reverb.setPreset((short) 0);
	    	} catch (IllegalArgumentException e){
	    		reverb = null;
	    		Log.e(TAG, "Reverb couln't be reinitialized : IllegalArgumentException.");
	    	} catch (UnsupportedOperationException e){
	    		reverb = null;
	    		Log.e(TAG, "Reverb couln't be reinitialized : UnsupportedOperationException.");
	    	} catch (RuntimeException e){
	    		reverb = null;
	    		Log.e(TAG, "Reverb couln't be reinitialized : IllegalStateException (RuntimeException).");
	    	} catch (Exception e){
	    		reverb = null;
	    		Log.e(TAG, "Reverb couln't be reinitialized : Exception.");
	    	}
		    	
    		try {
	    	if (reverb != null) {
	    		// Unlike the other effects, the reverb instance is also released once it has been
	    		// disabled.
	    		reverb.setEnabled(false);
		    	reverb.release();
	    	}
	    	} catch(IllegalArgumentException e){
	    		reverb = null;
				Log.e(TAG, "Reverb couln't be disabled : IllegalArgumentException.");
	    	} catch (UnsupportedOperationException e){
	    		reverb = null;
				Log.e(TAG, "Reverb couln't be disabled : UnsupportedOperationException.");
			} catch (RuntimeException e){
				reverb = null;
				Log.e(TAG, "Reverb couln't be disabled : IllegalStateException (RuntimeException).");
			} catch (Exception e){
				reverb = null;
				Log.e(TAG, "Reverb couln't be disabled : Exception.");
			}  
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Clients can cast the IBinder received on connection to this class and call getService to
	 * reach the running service.
	 */
	public class BassBoosterBinder extends Binder {
		BassBoosterService getService() {
	            return BassBoosterService.this;
	        }
	}
	
	public void updateAppWidget(){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget);
        ComponentName bassBoosterWidget = new ComponentName(this, BassBoosterWidget.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(bassBoosterWidget);
		
		// Preset names are the built-in array followed by the saved custom names, so a selected
		// index counts the built-ins first. With 3 built-ins and 2 custom presets, index 3 names
		// custom preset 1, read from equalizer_custom_values_key1_name or shown as Custom Preset
		// #1 when that key is missing.
		ArrayList<String> presetsList = new ArrayList<String>();
		String[] defaultPresetsList = getResources().getStringArray(R.array.preset_array);
		int j;
		for (j=0;j<defaultPresetsList.length;j++){
			presetsList.add(defaultPresetsList[j]);
		}
		for (j=0;j<preferences.getInt("number_of_saved_custom_presets", 0);j++){
			presetsList.add(preferences.getString("equalizer_custom_values_key"+String.valueOf(j+1)+"_name", "Custom Preset #"+(j+1)));
		}
		
		if (preferences.getBoolean("equalizer_enabled_key", false)) {
			// The stored preset index is used directly as a position in that combined list.
			views.setTextViewText(R.id.appwidgetEQPButton, presetsList.get(preferences.getInt("equalizer_selected_preset_key", Const.NONE)));
			views.setInt(R.id.appwidgetEQButton, "setBackgroundResource", R.drawable.appwidget_toggle_on);
			views.setInt(R.id.appwidgetEQPButton, "setBackgroundResource", R.drawable.appwidget_spinner_on);
			views.setTextColor(R.id.appwidgetEQButton, getResources().getColor(R.color.activeText));
			views.setTextColor(R.id.appwidgetEQPButton, getResources().getColor(R.color.activeText));
		} else {
			views.setTextViewText(R.id.appwidgetEQPButton, getString(R.string.off));
			views.setInt(R.id.appwidgetEQButton, "setBackgroundResource", R.drawable.toggle_off);
			views.setInt(R.id.appwidgetEQPButton, "setBackgroundResource", R.drawable.appwidget_spinner_off);
			views.setTextColor(R.id.appwidgetEQButton, getResources().getColor(R.color.inactiveText));
			views.setTextColor(R.id.appwidgetEQPButton, getResources().getColor(R.color.inactiveText));
		}
		
		
		if (preferences.getBoolean("bassboost_enabled_key", false)) {
			// Strength is shown as the stored value divided by ten using integer division: 755
			// gives 75%. The virtualizer label below uses the same rule.
			views.setTextViewText(R.id.appwidgetBBButton, getString(R.string.BB)+": "+ String.valueOf(preferences.getInt("bassboost_strength_key", Const.DEFAULT_BB_STRENGTH)/10)+"%");
			views.setInt(R.id.appwidgetBBButton, "setBackgroundResource", R.drawable.appwidget_toggle_on);
			views.setTextColor(R.id.appwidgetBBButton, getResources().getColor(R.color.activeText));
		} else {
			views.setTextViewText(R.id.appwidgetBBButton, getString(R.string.BB)+": "+getString(R.string.off));
			views.setInt(R.id.appwidgetBBButton, "setBackgroundResource", R.drawable.toggle_off);
			views.setTextColor(R.id.appwidgetBBButton, getResources().getColor(R.color.inactiveText));
		}
		
		
		if (preferences.getInt("virtualizer_strength_key", 0) != 0) {
			views.setTextViewText(R.id.appwidgetVIButton, getString(R.string.VI)+": "+ String.valueOf(preferences.getInt("virtualizer_strength_key", 0)/10)+"%");
			views.setInt(R.id.appwidgetVIButton, "setBackgroundResource", R.drawable.appwidget_toggle_on);
			views.setTextColor(R.id.appwidgetVIButton, getResources().getColor(R.color.activeText));
		} else {
			views.setTextViewText(R.id.appwidgetVIButton, getString(R.string.VI)+": "+getString(R.string.off));
			views.setInt(R.id.appwidgetVIButton, "setBackgroundResource", R.drawable.toggle_off);
			views.setTextColor(R.id.appwidgetVIButton, getResources().getColor(R.color.inactiveText));
		}
		
		
		if (preferences.getInt("reverb_strength_key", 0) != 0) {
			// Reverb is shown as its raw preset number, with no percent sign.
			views.setTextViewText(R.id.appwidgetREButton, getString(R.string.RE)+": "+ String.valueOf(preferences.getInt("reverb_strength_key", 0)));
			views.setInt(R.id.appwidgetREButton, "setBackgroundResource", R.drawable.appwidget_toggle_on);
			views.setTextColor(R.id.appwidgetREButton, getResources().getColor(R.color.activeText));
		} else {
			views.setTextViewText(R.id.appwidgetREButton, getString(R.string.RE)+": "+getString(R.string.off));
			views.setInt(R.id.appwidgetREButton, "setBackgroundResource", R.drawable.toggle_off);
			views.setTextColor(R.id.appwidgetREButton, getResources().getColor(R.color.inactiveText));
		}

		Intent eqIntent = new Intent(this, BassBoosterWidget.class);
		// Each button sends a broadcast to BassBoosterWidget with the standard update action, all
		// widget ids, and a type extra naming the button: eq, eqp, bb, vi or re.
		eqIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		eqIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		eqIntent.putExtra("type", "eq");
		// Each button's intent gets its own data URI built from its view id. All five
		// PendingIntents use request code 0, and PendingIntent matching ignores extras. Without
		// distinct data they would collapse into one, and FLAG_UPDATE_CURRENT would leave every
		// button carrying the last type extra.
		Uri data = Uri.withAppendedPath(Uri.parse("WIDGET://widget/id/"), String.valueOf(R.id.appwidgetEQButton));
		eqIntent.setData(data);
		PendingIntent eqPending = PendingIntent.getBroadcast(this, 0, eqIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.appwidgetEQButton, eqPending);
		
		Intent eqpIntent = new Intent(this, BassBoosterWidget.class);
		eqpIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		eqpIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		eqpIntent.putExtra("type", "eqp");
		data = Uri.withAppendedPath(Uri.parse("WIDGET://widget/id/"), String.valueOf(R.id.appwidgetEQPButton));
		eqpIntent.setData(data);
		PendingIntent eqpPending = PendingIntent.getBroadcast(this, 0, eqpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.appwidgetEQPButton, eqpPending);
		
		Intent bbIntent = new Intent(this, BassBoosterWidget.class);
		bbIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		bbIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		bbIntent.putExtra("type", "bb");
		data = Uri.withAppendedPath(Uri.parse("WIDGET://widget/id/"), String.valueOf(R.id.appwidgetBBButton));
		bbIntent.setData(data);
		PendingIntent bbPending = PendingIntent.getBroadcast(this, 0, bbIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.appwidgetBBButton, bbPending);
		
		Intent virtualizerIntent = new Intent(this, BassBoosterWidget.class);
		virtualizerIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		virtualizerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		virtualizerIntent.putExtra("type", "vi");
		data = Uri.withAppendedPath(Uri.parse("WIDGET://widget/id/"), String.valueOf(R.id.appwidgetVIButton));
		virtualizerIntent.setData(data);
		PendingIntent viPending = PendingIntent.getBroadcast(this, 0, virtualizerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.appwidgetVIButton, viPending);
		
		Intent reverbIntent = new Intent(this, BassBoosterWidget.class);
		reverbIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		reverbIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		reverbIntent.putExtra("type", "re");
		data = Uri.withAppendedPath(Uri.parse("WIDGET://widget/id/"), String.valueOf(R.id.appwidgetREButton));
		reverbIntent.setData(data);
		PendingIntent rePending = PendingIntent.getBroadcast(this, 0, reverbIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.appwidgetREButton, rePending);

		// Updating by ComponentName applies the same views to every placed instance of the widget.
		appWidgetManager.updateAppWidget(bassBoosterWidget, views);
		
	}
	 
	@SuppressLint("NewApi")
	public void updateNotification(){
		boolean eq_on = preferences.getBoolean("equalizer_enabled_key", false);
		boolean bb_on = preferences.getBoolean("bassboost_enabled_key", false);
		short virtualizer_strength = (short) preferences.getInt("virtualizer_strength_key", 0);
		short reverb_preset = (short) preferences.getInt("reverb_strength_key", 0);
		if (preferences.getBoolean("show_status_icon", true)) {
	    	if (!bb_on && !eq_on && virtualizer_strength <= 0 && reverb_preset <= 0){
	    		notificationManager.cancelAll();
	    	} else {
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					notificationBuilder.setContentText(getNotifText());
					notificationManager.notify(100, notificationBuilder.build());
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					notificationBuilder.setContentText(getNotifText());
					notificationManager.notify(100, notificationBuilder.getNotification());
				}
	    	}
		} else {
        	notificationManager.cancelAll();
        }
	}
	
	
	/**
	 * Joins the active parts in the order equalizer, bass boost, virtualizer, reverb, adding the
	 * separator after a part only when a later part follows. Example: equalizer on with no named
	 * preset, bass 500, virtualizer 0, reverb 2 gives the eqActivated text, separator, the bb text
	 * with 50%, separator, and the re text with 2.
	 */
	private CharSequence getNotifText(){
    	String contentText = "";
    	boolean eq = preferences.getBoolean("equalizer_enabled_key", false);
    	boolean bb = preferences.getBoolean("bassboost_enabled_key", false);
    	short virtualizer_strength = (short) preferences.getInt("virtualizer_strength_key", 0);
    	short reverb_preset = (short) preferences.getInt("reverb_strength_key", 0);
    	if (eq){
        	int preset = preferences.getInt("equalizer_selected_preset_key", Const.NONE);
        	// An index at or below Const.NONE, which is also the default when nothing is saved,
        	// means no named preset is selected.
        	if (preset <= Const.NONE) {
        		contentText = contentText +
        		getString(R.string.eqActivated);
        	} else {
        		// Same list construction as updateAppWidget, built-ins then custom names, so both
        		// show the same name for a given index.
        		String[] defaultPresets = getResources().getStringArray(R.array.preset_array);
        		List<String> presets = new ArrayList<String>();
        		int i;
        		for (i=0;i<defaultPresets.length;i++) presets.add(defaultPresets[i]);
        		for (i=0;i<preferences.getInt("number_of_saved_custom_presets", 0);i++) presets.add(preferences.getString("equalizer_custom_values_key"+String.valueOf(i+1)+"_name", "Custom Preset #"+(i+1)));
        		
        		contentText = contentText +
        		getString(R.string.eqPreset)+presets.get(preset);       
        	}
        	if (bb || virtualizer_strength > 0 || reverb_preset > 0){ 
        		contentText = contentText +
        		"  -  ";
        	}
    	}
    	if (bb){
    		contentText = contentText +
    		getString(R.string.bb) + preferences.getInt("bassboost_strength_key", Const.DEFAULT_BB_STRENGTH)/10+"%";
    		if (virtualizer_strength > 0 || reverb_preset > 0){ 
        		contentText = contentText +
        		"  -  ";
    		}
    	}
    	if (virtualizer_strength > 0){
    		contentText = contentText +
    		getString(R.string.vi) + preferences.getInt("virtualizer_strength_key", 0)/10+"%";
    		if (reverb_preset > 0){ 
        		contentText = contentText +
        		"  -  ";
    		}
    	}
    	if (reverb_preset > 0){
    		contentText = contentText + 
    		getString(R.string.re) + preferences.getInt("reverb_strength_key", 0);
    	}
    	return contentText;

	}
	
	@Override
	public void onDestroy(){
		// Reapplies bass boost and equalizer from the preferences as they stand: an effect whose
		// preference is off is zeroed and disabled, and one whose preference is on is rebuilt.
		// Virtualizer and reverb are not called here.
		updateBB(Const.SPEAKER_UNKNOWN);
		updateEQ();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is only logged.
			unregisterReceiver(myNoisyAudioStreamReceiver);
		} catch (IllegalArgumentException ex) {
		    Log.d(TAG, "unregisterReceiver called more than once or on uninitialized receiver in BassBoosterService. Please ignore.");
		}
	}
}
