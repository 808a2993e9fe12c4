/*
 * Listens for music-player broadcasts and applies an equalizer preset that matches the track being
 * played. onReceive reads the artist and title extras and looks the track up in the MediaStore. It
 * records the match as the last played song, then tries a saved preset for that song, then for its
 * album, then for its artist. Only if none is found does it read the genre tag from the file and
 * ask PresetRetriever for a preset from genre and artist. applyNewPreset uses the preferences,
 * editor and retriever fields that onReceive sets, so it must only run after onReceive has
 * assigned them.
 */
package com.dalviren.bassboosterpro;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class CurrentMusicReceiver extends BroadcastReceiver {
	private static final String TAG = "GenreReceiver";
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
	private PresetRetriever presetRetriever = null;

	@Override
	public void onReceive(Context context, Intent iIntent) {
		if(iIntent == null)
			return;
		

		// The fields are reassigned on each broadcast so that applyNewPreset sees this context's
		// preferences and editor.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();

		presetRetriever = new PresetRetriever(context);
		
		String action = iIntent.getAction();

		Log.d(TAG, String.valueOf(action));

		String trackPath = null;

		String artist = "no artist";
		String track = "no track";

		// The placeholder strings mark a missing extra. A "title" extra overrides "track" when a
		// player sends both.
		if (iIntent.hasExtra("artist"))
			artist = iIntent.getStringExtra("artist");
		if (iIntent.hasExtra("track"))
			track = iIntent.getStringExtra("track");
		if (iIntent.hasExtra("title"))
			track = iIntent.getStringExtra("title");
		if(iIntent.getExtras() != null)
			Log.d(TAG, iIntent.getExtras().toString());

		if (artist == null || track == null || action == null || artist.equals("no artist") || track.equals("no track"))
			return;

		final String[] track_projection = new String[] 
				{ 
				MediaStore.Audio.Media._ID, 
				MediaStore.Audio.Media.ARTIST, 
				MediaStore.Audio.Media.TITLE, 
				MediaStore.Audio.Media.DATA, 
				MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ALBUM 
				};

		// Only a row whose artist and title both match exactly is used; with several matches, only
		// the first row counts.
		String where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND artist =? AND title =?";
		String[] selectionArgs = { artist, track };
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track_projection,
				where, selectionArgs, null);


		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The column indexes follow track_projection: 0 is _ID, 1 is ARTIST, 2 is TITLE, 3
				// is DATA (the file path), 4 is ARTIST_ID, 5 is ALBUM_ID and 6 is ALBUM.
				trackPath = cursor.getString(3);
				int songId = cursor.getInt(0);
				int artistId = cursor.getInt(4);
				int albumId = cursor.getInt(5);
				editor.putInt("key_last_played_id", songId)
				.putInt("key_last_played_artist_id", artistId)
				.putInt("key_last_played_album_id", albumId)
				.putString("key_last_played_title", cursor.getString(2))
				.putString("key_last_played_album", cursor.getString(6))
				.putString("key_last_played_artist", cursor.getString(1))
				.apply();
				
				context.sendBroadcast(new Intent("com.dalviren.bassboosterpro.LAST_PLAYED_SONG_CHANGED"));
				
				if(preferences.getBoolean("auto_detect_current_preset", true) && preferences.getBoolean("equalizer_enabled_key", false)){
					// Saved presets are looked up by song, then album, then artist id. A result of
					// 0 is treated as "nothing found" and makes applyNewPreset do nothing, so each
					// later lookup only runs while the earlier ones gave 0.
					int presetFound = presetRetriever.getPresetWithId(preferences.getInt("preset_song_" + songId, 0));
					applyNewPreset(context, presetFound);
					if(presetFound == 0){
						presetFound = presetRetriever.getPresetWithId(preferences.getInt("preset_album_" + albumId, 0));
						applyNewPreset(context, presetFound);
					}
					if(presetFound == 0){
						presetFound = presetRetriever.getPresetWithId(preferences.getInt("preset_artist_" + artistId, 0));
						applyNewPreset(context, presetFound);
					}
					// A song, album or artist preset wins, so the genre lookup below is skipped
					// and the cursor is closed before returning.
					if(presetFound != 0){
						cursor.close();
						return;
					}
				}
			}else{
				Log.d(TAG, "Couldn't find music in database : " + artist + " - " + track);
			}

			cursor.close();
		} 
		
		// The genre fallback needs a file path from the MediaStore match, and
		// MediaMetadataRetriever needs API 10. It also only runs with auto-detection and the
		// equalizer both enabled.
		if (trackPath == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 || 
				!preferences.getBoolean("auto_detect_current_preset", true) || !preferences.getBoolean("equalizer_enabled_key", false))
			return;

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		// genre stays "" if the file can't be read, and extractMetadata returns null when the file
		// has no genre tag. Either value is passed on to getPreset.
		String genre = "";
		try {
			mmr.setDataSource(trackPath);
			genre = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		} catch (Exception e) {
			Log.e(TAG, "Couldn't retrieve data from  " + trackPath);
		} finally {
			try {
				mmr.release();
			} catch (java.io.IOException ignored) {
			}
		}
		Log.d(TAG, "Genre : " + genre + " | Music : " + artist + " - " + track);

		int presetToSet = presetRetriever.getPreset(genre, artist);
		applyNewPreset(context, presetToSet);
	}
	
	/**
	 * Selects and applies the preset to apply
	 * @param presetToSet the preset to apply
	 */
	public void applyNewPreset(Context context, int presetToSet){
		// A preset of 0 is skipped, and so is the preset that is already selected. Because of
		// this, repeated broadcasts for the same preset don't rewrite bands, change the volume or
		// restart the service.
		if (presetToSet != 0 && presetToSet != preferences.getInt("equalizer_selected_preset_key", 0)) {
			int numberOfBands = preferences.getInt("number_of_eq_bands_key", 5);
			editor.putInt("equalizer_selected_preset_key", presetToSet);
			// The returned list must hold at least numberOfBands values, one per band key from
			// equalizer_value_key0 upward.
			ArrayList<Integer> presetValues = presetRetriever.getPresetValues(presetToSet, numberOfBands);
			if(presetValues == null){
				Log.e(TAG, "Oh oh... preset to set : " + presetToSet);
				return;
			}
			for (int i = 0; i < numberOfBands; i++) {
				editor.putInt("equalizer_value_key" + String.valueOf(i), presetValues.get(i));
			}
			editor.apply();
			
			// A volume saved with a custom preset is keyed by the preset index minus
			// Const.NUMBER_OF_DEFAULT_PRESETS. The default of -1 means no volume was saved, so the
			// stream volume is left alone.
			int volume = preferences.getInt("equalizer_custom_values_key"
					+ String.valueOf(presetToSet - Const.NUMBER_OF_DEFAULT_PRESETS) + "_vol", -1);
			if (volume >= 0) {
				AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			}
			
			// PresetDialogActivity uses the same service start with the "appwidget" extra and the
			// same refresh broadcast after a manual selection.
			Intent serviceIntent = new Intent(context, BassBoosterService.class);
			serviceIntent.putExtra("appwidget", true);
			context.startService(serviceIntent);
			
			context.sendBroadcast(new Intent("com.dalviren.bassboosterpro.REFRESH_ACTIVITY"));
		}
	}
	
}
