/*
 * Reads the older versions' presets straight from the default SharedPreferences and the Const
 * tables, caching nothing, so each call sees current preferences. getPresetValues turns a preset
 * index into per-band gains, getPresetWithId maps a stored link id back to an index by scanning
 * the custom slots, and getPreset picks an index for a track from its artist and genre. Custom
 * slots run from 1 to the saved count and are addressed as NUMBER_OF_DEFAULT_PRESETS plus the
 * slot.
 */
package com.dalviren.bassboosterpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The equalizer presets of the older versions: the built-in gain tables of {@link Const} and the
 * custom presets kept in the default preferences. A preset index is a position in the preset list:
 * 0 to 21 are the built-ins ({@link Const#NONE} to {@link Const#VOLUMEBOOST}), 22 and up are the
 * custom slots 1, 2, ... ("equalizer_custom_values_key<slot>_name/_id/_vol/_band<b>", their count in
 * "number_of_saved_custom_presets"). A preset id is what song, album and artist links store: a
 * built-in's index, or a custom preset's "_id" (counted from 22 on).
 */
public class PresetRetriever {

	private final SharedPreferences preferences;

	public PresetRetriever(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Gains of a preset, in millibels (600 is +6 dB), one for each of numberOfBands bands. Fewer
	 * than six bands use the five-band tables, six or more the six-band tables; bands past a table's
	 * end are flat.
	 *
	 * @return null for an index that is no preset
	 */
	public ArrayList<Integer> getPresetValues(int preset, int numberOfBands) {
		ArrayList<Integer> gains = new ArrayList<Integer>();

		// NONE gives numberOfBands zeros without reading preferences.
		if (preset == Const.NONE) {
			for (int i = 0; i < numberOfBands; i++) {
				gains.add(0);
			}
			return gains;
		}

		// The unnumbered custom preset: its bands are "equalizer_custom_values_key<b>".
		if (preset == Const.CUSTOM) {
			for (int i = 0; i < numberOfBands; i++) {
				gains.add(preferences.getInt(Const.KEY_EQ_CUSTOM + i, 0));
			}
			return gains;
		}

		// Strictly greater, so NUMBER_OF_DEFAULT_PRESETS itself falls through to the built-in
		// tables.
		if (preset > Const.NUMBER_OF_DEFAULT_PRESETS) {
			int slot = preset - Const.NUMBER_OF_DEFAULT_PRESETS;
			// A slot above the saved count returns null, while a missing band key in a valid slot
			// reads as 0.
			if (slot > preferences.getInt(Const.KEY_NUMBER_OF_CUSTOM_PRESETS, 0)) {
				return null;
			}
			for (int i = 0; i < numberOfBands; i++) {
				gains.add(preferences.getInt(Const.KEY_EQ_CUSTOM + slot + "_band" + i, 0));
			}
			return gains;
		}

		// Fewer than six bands take the _5 table: 5 bands use it, 6 or 10 use the _6 table.
		int[] table = getBuiltInValues(preset, numberOfBands < 6);
		if (table == null) {
			return null;
		}
		for (int i = 0; i < numberOfBands; i++) {
			// Shorter requests cut the table and longer ones pad with 0: 8 bands of a six-entry
			// table give its six values, then 0, 0.
			gains.add(i < table.length ? table[i] : 0);
		}
		return gains;
	}

	private static int[] getBuiltInValues(int preset, boolean fiveBands) {
		switch (preset) {
		case Const.BASS:
			return fiveBands ? Const.BASS_VALUES_5 : Const.BASS_VALUES_6;
		case Const.IMPROVE_QUALITY:
			// Listed as "Speaker quality".
			return fiveBands ? Const.SPEAKERS_VALUES_5 : Const.SPEAKERS_VALUES_6;
		case Const.ELECTRO:
			return fiveBands ? Const.ELECTRO_VALUES_5 : Const.ELECTRO_VALUES_6;
		case Const.TECHNO:
			return fiveBands ? Const.TECHNO_VALUES_5 : Const.TECHNO_VALUES_6;
		case Const.DUBSTEP:
			return fiveBands ? Const.DUBSTEP_VALUES_5 : Const.DUBSTEP_VALUES_6;
		case Const.DANCE:
			return fiveBands ? Const.DANCE_VALUES_5 : Const.DANCE_VALUES_6;
		case Const.POP:
			return fiveBands ? Const.POP_VALUES_5 : Const.POP_VALUES_6;
		case Const.ROCK:
			return fiveBands ? Const.ROCK_VALUES_5 : Const.ROCK_VALUES_6;
		case Const.METAL:
			return fiveBands ? Const.METAL_VALUES_5 : Const.METAL_VALUES_6;
		case Const.REGGAE:
			return fiveBands ? Const.REGGAE_VALUES_5 : Const.REGGAE_VALUES_6;
		case Const.RAP:
			return fiveBands ? Const.RAP_VALUES_5 : Const.RAP_VALUES_6;
		case Const.RANDB:
			return fiveBands ? Const.RANDB_VALUES_5 : Const.RANDB_VALUES_6;
		case Const.HIPHOP:
			return fiveBands ? Const.HIPHOP_VALUES_5 : Const.HIPHOP_VALUES_6;
		case Const.JAZZ:
			return fiveBands ? Const.JAZZ_VALUES_5 : Const.JAZZ_VALUES_6;
		case Const.LATINO:
			return fiveBands ? Const.LATINO_VALUES_5 : Const.LATINO_VALUES_6;
		case Const.ACOUSTIC:
			return fiveBands ? Const.ACOUSTIC_VALUES_5 : Const.ACOUSTIC_VALUES_6;
		case Const.CLASSICAL:
			return fiveBands ? Const.CLASSICAL_VALUES_5 : Const.CLASSICAL_VALUES_6;
		case Const.PARTY:
			return fiveBands ? Const.PARTY_VALUES_5 : Const.PARTY_VALUES_6;
		case Const.VOICEBOOST:
			return fiveBands ? Const.VOICEBOOST_VALUES_5 : Const.VOICEBOOST_VALUES_6;
		case Const.VOLUMEBOOST:
			return fiveBands ? Const.VOLUMEBOOST_VALUES_5 : Const.VOLUMEBOOST_VALUES_6;
		default:
			return null;
		}
	}

	/**
	 * The preset index of a stored preset id: a built-in's id is its index; a custom preset's id
	 * is looked up among the saved slots.
	 *
	 * @return 0 (no preset) for 0 or an id no saved preset has
	 */
	public int getPresetWithId(int id) {
		// Ids up to NUMBER_OF_DEFAULT_PRESETS, 0 and negatives included, come back unchanged
		// without reading preferences.
		if (id <= Const.NUMBER_OF_DEFAULT_PRESETS) {
			return id;
		}
		int numberOfCustomPresets = preferences.getInt(Const.KEY_NUMBER_OF_CUSTOM_PRESETS, 0);
		for (int slot = 1; slot <= numberOfCustomPresets; slot++) {
			// The first slot with a matching _id wins, so a duplicated id resolves to the lowest
			// slot.
			if (preferences.getInt(Const.KEY_EQ_CUSTOM + slot + "_id", 0) == id) {
				return Const.NUMBER_OF_DEFAULT_PRESETS + slot;
			}
		}
		return Const.NONE;
	}

	/**
	 * The preset index for a track: a custom preset named as the artist or the genre, else the
	 * built-in preset whose genre the genre text names, else the default preset when
	 * "if_no_preset_could_be_detected_then_switch_back" is on.
	 *
	 * @param genre the genre tag, may be null or empty
	 * @return 0 when nothing matches
	 */
	public int getPreset(String genre, String artist) {
		int numberOfCustomPresets = preferences.getInt(Const.KEY_NUMBER_OF_CUSTOM_PRESETS, 0);
		for (int slot = 1; slot <= numberOfCustomPresets; slot++) {
			String name = preferences.getString(Const.KEY_EQ_CUSTOM + slot + "_name", null);
			// equalsIgnoreCase is false for null, so a null artist or genre matches no name; both
			// fields are tested per slot, so the lowest matching slot wins.
			if (name != null && (name.equalsIgnoreCase(artist) || name.equalsIgnoreCase(genre))) {
				return Const.NUMBER_OF_DEFAULT_PRESETS + slot;
			}
		}

		// An empty genre passes here but contains none of the words below.
		if (genre != null) {
			// Locale.US keeps lowercasing the same under locales with special case rules.
			String g = genre.toLowerCase(Locale.US);
			// The first hit wins, so order settles overlaps: 'electro pop' gives ELECTRO, not POP.
			if (g.contains("dubstep"))
				return Const.DUBSTEP;
			if (g.contains("techno"))
				return Const.TECHNO;
			if (g.contains("electro"))
				return Const.ELECTRO;
			if (g.contains("hip hop") || g.contains("hip-hop") || g.contains("hiphop"))
				return Const.HIPHOP;
			if (g.contains("r&b") || g.contains("rnb") || g.contains("r'n'b") || g.contains("rhythm and blues"))
				return Const.RANDB;
			// Matches inside words too: 'trap' and 'rap metal' both give RAP.
			if (g.contains("rap"))
				return Const.RAP;
			if (g.contains("metal"))
				return Const.METAL;
			// Tested after metal, so 'rock metal' gives METAL.
			if (g.contains("rock"))
				return Const.ROCK;
			if (g.contains("reggae"))
				return Const.REGGAE;
			if (g.contains("jazz"))
				return Const.JAZZ;
			if (g.contains("latin"))
				return Const.LATINO;
			if (g.contains("acoustic"))
				return Const.ACOUSTIC;
			if (g.contains("classical"))
				return Const.CLASSICAL;
			if (g.contains("dance"))
				return Const.DANCE;
			if (g.contains("party"))
				return Const.PARTY;
			// Tested last, so 'pop rock' gives ROCK.
			if (g.contains("pop"))
				return Const.POP;
		}

		if (preferences.getBoolean(Const.KEY_SWITCH_BACK_TO_DEFAULT, false)) {
			// Reached only when nothing matched; a missing default reads as NONE.
			return preferences.getInt(Const.KEY_DEFAULT_PRESET, Const.NONE);
		}
		return Const.NONE;
	}
}
