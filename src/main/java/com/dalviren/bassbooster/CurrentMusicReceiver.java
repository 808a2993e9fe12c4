/*
 * Handles track-change broadcasts that carry artist and title extras: it looks the track up in the
 * media store and records it as the last played song. When auto-detection and the equalizer are
 * both on, it checks a per-song, then per-album, then per-artist preset assignment in preferences.
 * If none of those matches, it reads the file's genre tag and passes genre and artist to
 * PresetRetriever.getPreset. applyPreset writes the chosen preset's band gains and optional custom
 * volume, then starts the service and sends a refresh. The fields are set in onReceive and must be
 * set before applyPreset runs.
 */
package com.dalviren.bassbooster;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.core.content.ContextCompat;
import android.util.Log;

import com.dalviren.bassboosterpro.Const;
import com.dalviren.bassboosterpro.PresetRetriever;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class CurrentMusicReceiver extends BroadcastReceiver {
	
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor = null;
	private PresetRetriever presets = null;
	
	/**
	 * Does nothing for id 0, which callers use for "no match", or for the preset already selected,
	 * so repeated broadcasts for one track don't rewrite settings. If the retriever returns no
	 * values, the queued preset id is not applied by this call.
	 */
	public void applyPreset(Context context, int presetId){
		if(presetId == 0 || presetId == prefs.getInt("equalizer_selected_preset_key", 0)){
			return;
		}
		
		int numberOfBands = prefs.getInt("number_of_eq_bands_key", 5);
		
		editor.putInt("equalizer_selected_preset_key", presetId);
		ArrayList<Integer> presetGains = presets.getPresetValues(presetId, numberOfBands);
		
		if(presetGains == null){
			Log.e("GenreReceiver", "Oh oh... preset to set : "+presetId);
		}else{
			for(int i= 0;i<numberOfBands;i++){
				editor.putInt("equalizer_value_key"+i, presetGains.get(i));
			}
			editor.apply();
			
			//Restore custom volume
			int customVolume = prefs.getInt("equalizer_custom_values_key"+(presetId-Const.NUMBER_OF_DEFAULT_PRESETS)+"_vol", -1);
			if(customVolume >= 0){
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, customVolume, 0);
			}
			
			Intent i = new Intent(context, BassBoosterService.class);
			i.putExtra("appwidget", true);
			context.startService(i);
			
			context.sendBroadcast(new Intent("com.dalviren.bassbooster.REFRESH_ACTIVITY"));	
			
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Without read-storage permission on API 16 and later, the broadcast is ignored entirely,
		// including the last-played update.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			return;
		}
			
		if(intent == null){
			return;
		}
				
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		presets = new PresetRetriever(context);
				
		String action = intent.getAction();
		
		Log.d("GenreReceiver", action);

		// Placeholders mark missing extras, and a title extra overrides track. A broadcast left
		// with either placeholder, a null extra or a null action stops below.
		String artist = "no artist";
		String track = "no track";

		if(intent.hasExtra("artist")){
			artist = intent.getStringExtra("artist");
		}

		if(intent.hasExtra("track")){
			track = intent.getStringExtra("track");
		}
		
		if(intent.hasExtra("title")){
			track = intent.getStringExtra("title");
		}
		
		if(intent.getExtras() != null){
			Log.d("GenreReceiver", intent.getExtras().toString());
		}
		
		if(artist == null || track == null || action == null || artist.equals("no artist") || track.equals("no track")){
			return;
		}
		
		// The cursor is read by column index, so order matters: 3 is the file path; 0, 4 and 5 are
		// the song, artist and album ids; 2, 6 and 1 are the title, album and artist names.
		String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM};

		String[] whereVal = {artist, track};
		// Matches only music rows whose artist and title equal the extras exactly. If several rows
		// match, the first one wins.
		String where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.ARTIST + " =? AND " + MediaStore.Audio.Media.TITLE + " =?";
		String path_toScan = null;

		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				where, whereVal, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {			
				path_toScan = cursor.getString(3);
				
				int currentId = cursor.getInt(0);
				int currentArtistId = cursor.getInt(4);
				int currentAlbumId = cursor.getInt(5);
				
				// The last-played record is written and announced before any preset work, so it
				// updates even with auto-detection off.
				editor
				.putInt("key_last_played_id", currentId)
				.putInt("key_last_played_artist_id", currentArtistId)
				.putInt("key_last_played_album_id", currentAlbumId)
				
				.putString("key_last_played_title", cursor.getString(2))
				.putString("key_last_played_album", cursor.getString(6))
				.putString("key_last_played_artist", cursor.getString(1))
				.apply();
				
				context.sendBroadcast(new Intent("com.dalviren.bassbooster.LAST_PLAYED_SONG_CHANGED"));
				
				if(prefs.getBoolean("auto_detect_current_preset", false) && prefs.getBoolean("equalizer_enabled_key", false)){
					
					int presetFound = 0;

					//Search for song preset
					presetFound = presets.getPresetWithId(prefs.getInt("preset_song_"+currentId, 0));
					
					applyPreset(context, presetFound);
					
					//Nothing found, check for album preset
					if(presetFound == 0){
						presetFound = presets.getPresetWithId(prefs.getInt("preset_album_"+currentAlbumId, 0));
						applyPreset(context, presetFound);
					}
					//Nothing found again, check for artist preset
					if(presetFound == 0){
						presetFound = presets.getPresetWithId(prefs.getInt("preset_artist_"+currentArtistId, 0));
						applyPreset(context, presetFound);
					}
					
					//If a preset was found, stop here
					if(presetFound != 0){
						cursor.close();
						return;
					}
				}
			} else {
				Log.d("GenreReceiver", "Couldn't find music in database : " + artist + " - " + track);
			}
			cursor.close();
		}
		// The genre path needs a file path and no stored match. The switches are checked again
		// because, when they are off, the code above falls through to this point.
		if (path_toScan != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			
			if(!prefs.getBoolean("auto_detect_current_preset", false) || prefs.getBoolean("equalizer_enabled_key", false) == false){
				return;
			}
			
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			String genre = "";
			// Any failure reading the file leaves genre empty and is only logged. Release runs
			// either way, and the IOException it is declared to throw is ignored.
			try {
				metaRetriever.setDataSource(path_toScan);
				genre = metaRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

			} catch (Exception e) {
				Log.e("GenreReceiver", "Couldn't retrieve data from  " + path_toScan);
			} finally {
				try {
					metaRetriever.release();
				} catch (java.io.IOException ignored) {
				}
			}
			Log.d("GenreReceiver", "Genre : " +genre+" | Music : "+ artist + " - " + track);
			// A 0 result from the retriever makes applyPreset do nothing.
			applyPreset(context, presets.getPreset(genre, artist));
		}
		
	}

}
