/*
 * Draws a home screen widget with equalizer, preset, bass boost, virtualizer and reverb buttons
 * from the default shared preferences, and turns taps on them into preference changes. Each tap is
 * a broadcast back to this provider carrying the update action, the widget ids and a type extra.
 * onReceive steps the matching setting, starts the effects service and then passes the intent to
 * the base class, which calls onUpdate to redraw from the new values. The preset name comes from a
 * database and is filled in when that load calls back.
 */
package com.dalviren.bassboosterpro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.dalviren.bassbooster.PresetPickerActivity;
import com.dalviren.bassbooster.database.DatabaseProvider;

import app.audio.core.UtilsKt;
import kotlin.Unit;

public class BassBoosterWidget extends AppWidgetProvider {
	
	/**
	 * Extra that names the tapped button; the five values below are the only ones onReceive acts
	 * on.
	 */
	private static final String EXTRA_TYPE = "type";
	private static final String TYPE_EQ = "eq";
	private static final String TYPE_EQP = "eqp";
	private static final String TYPE_BB = "bb";
	private static final String TYPE_VI = "vi";
	private static final String TYPE_RE = "re";
	
	/**
	 * preferences is read again on each onUpdate and onReceive, and editor on each onReceive.
	 */
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// One RemoteViews collects all button texts, backgrounds, colours and click intents and is
		// pushed to every widget id at the end; the preset callback pushes the same object again.
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		
		if (preferences.getBoolean("equalizer_enabled_key", false)) {
			// The selected preset is kept by id; its name comes from the presets database, and the
			// widget is drawn again once it is read.
			DatabaseProvider.INSTANCE.createDataSource(context).loadPreset(preferences.getLong("preset_last_selected", -1), preset -> {
				// With no preset selected the id is -1, and a null preset from the load shows the
				// Off label.
				views.setTextViewText(R.id.appwidgetEQPButton, preset != null ? preset.getName() : context.getString(R.string.off));
				appWidgetManager.updateAppWidget(appWidgetIds, views);
				return Unit.INSTANCE;
			});
			views.setInt(R.id.appwidgetEQButton, "setBackgroundResource", R.drawable.appwidget_toggle_on);
			views.setInt(R.id.appwidgetEQPButton, "setBackgroundResource", R.drawable.appwidget_spinner_on);
			views.setTextColor(R.id.appwidgetEQButton, context.getResources().getColor(R.color.activeText));
			views.setTextColor(R.id.appwidgetEQPButton, context.getResources().getColor(R.color.activeText));
		} else {
			views.setTextViewText(R.id.appwidgetEQPButton, context.getString(R.string.off));
			views.setInt(R.id.appwidgetEQButton, "setBackgroundResource", R.drawable.toggle_off);
			views.setInt(R.id.appwidgetEQPButton, "setBackgroundResource", R.drawable.appwidget_spinner_off);
			views.setTextColor(R.id.appwidgetEQButton, context.getResources().getColor(R.color.inactiveText));
			views.setTextColor(R.id.appwidgetEQPButton, context.getResources().getColor(R.color.inactiveText));
		}
		
		if (preferences.getBoolean("bassboost_enabled_key", false)) {
			// Strength is stored in tenths of a percent: a stored 600 is drawn as 60%, and integer
			// division drops any remainder, so 155 shows as 15%.
			views.setTextViewText(R.id.appwidgetBBButton, context.getString(R.string.BB) + ": " + String.valueOf(preferences.getInt("bassboost_strength_key", 0) / 10) + "%");
			views.setInt(R.id.appwidgetBBButton, "setBackgroundResource", R.drawable.appwidget_toggle_on);
			views.setTextColor(R.id.appwidgetBBButton, context.getResources().getColor(R.color.activeText));
		} else {
			views.setTextViewText(R.id.appwidgetBBButton, context.getString(R.string.BB) + ": " + context.getString(R.string.off));
			views.setInt(R.id.appwidgetBBButton, "setBackgroundResource", R.drawable.toggle_off);
			views.setTextColor(R.id.appwidgetBBButton, context.getResources().getColor(R.color.inactiveText));
		}
		if (preferences.getBoolean("KEY_VIRT_ENABLED", false)) {
			views.setTextViewText(R.id.appwidgetVIButton, context.getString(R.string.VI) + ": " + String.valueOf(preferences.getInt("virtualizer_strength_key", 0) / 10) + "%");
			views.setInt(R.id.appwidgetVIButton, "setBackgroundResource", R.drawable.appwidget_toggle_on);
			views.setTextColor(R.id.appwidgetVIButton, context.getResources().getColor(R.color.activeText));
		} else {
			views.setTextViewText(R.id.appwidgetVIButton, context.getString(R.string.VI) + ": " + context.getString(R.string.off));
			views.setInt(R.id.appwidgetVIButton, "setBackgroundResource", R.drawable.toggle_off);
			views.setTextColor(R.id.appwidgetVIButton, context.getResources().getColor(R.color.inactiveText));
		}
		if (preferences.getBoolean("KEY_REV_ENABLED", false)) {
			// Reverb shows its stored level as it is, 2, 4 or 6 when set from the widget, with no
			// percent scaling.
			views.setTextViewText(R.id.appwidgetREButton, context.getString(R.string.RE) + ": " + String.valueOf(preferences.getInt("reverb_strength_key", 0)));
			views.setInt(R.id.appwidgetREButton, "setBackgroundResource", R.drawable.appwidget_toggle_on);
			views.setTextColor(R.id.appwidgetREButton, context.getResources().getColor(R.color.activeText));
		} else {
			views.setTextViewText(R.id.appwidgetREButton, context.getString(R.string.RE) + ": " + context.getString(R.string.off));
			views.setInt(R.id.appwidgetREButton, "setBackgroundResource", R.drawable.toggle_off);
			views.setTextColor(R.id.appwidgetREButton, context.getResources().getColor(R.color.inactiveText));
		}
		
		// EQ Button
		Intent eqIntent = new Intent(context, BassBoosterWidget.class);
		// The update action together with the widget ids makes the base onReceive send the tap on
		// to onUpdate after the setting is changed.
		eqIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		eqIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		eqIntent.putExtra(EXTRA_TYPE, TYPE_EQ);
		// All five pending intents use request code 0 and the same target class, and extras do not
		// tell pending intents apart. Only the data URI for each button keeps them separate;
		// without it, FLAG_UPDATE_CURRENT would merge them into one intent carrying the last type
		// extra.
		Uri data = Uri.withAppendedPath(Uri.parse("WIDGET://widget/id/"), String.valueOf(R.id.appwidgetEQButton));
		eqIntent.setData(data);
		
		// FLAG_IMMUTABLE fixes the intent once it is handed to the widget host, and
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent with the current
		// widget ids.
		PendingIntent pendingEQIntent = PendingIntent.getBroadcast(context, 0, eqIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		views.setOnClickPendingIntent(R.id.appwidgetEQButton, pendingEQIntent);
		
		// EQP Button 
		
		Intent eqpIntent = new Intent(context, BassBoosterWidget.class);
		eqpIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		eqpIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		eqpIntent.putExtra(EXTRA_TYPE, TYPE_EQP);
		data = Uri.withAppendedPath(Uri.parse("WIDGET://widget/id/"), String.valueOf(R.id.appwidgetEQPButton));
		eqpIntent.setData(data);
		
		PendingIntent pendingEQPIntent = PendingIntent.getBroadcast(context, 0, eqpIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		views.setOnClickPendingIntent(R.id.appwidgetEQPButton, pendingEQPIntent);
		
		// BB Button
		Intent bbIntent = new Intent(context, BassBoosterWidget.class);
		bbIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		bbIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		bbIntent.putExtra(EXTRA_TYPE, TYPE_BB);
		data = Uri.withAppendedPath(Uri.parse("WIDGET://widget/id/"), String.valueOf(R.id.appwidgetBBButton));
		bbIntent.setData(data);
		
		PendingIntent pendingBBIntent = PendingIntent.getBroadcast(context, 0, bbIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		views.setOnClickPendingIntent(R.id.appwidgetBBButton, pendingBBIntent);
		
		// VI Button
		Intent virtualizerIntent = new Intent(context, BassBoosterWidget.class);
		virtualizerIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		virtualizerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		virtualizerIntent.putExtra(EXTRA_TYPE, TYPE_VI);
		data = Uri.withAppendedPath(Uri.parse("WIDGET://widget/id/"), String.valueOf(R.id.appwidgetVIButton));
		virtualizerIntent.setData(data);
		
		PendingIntent pendingVIIntent = PendingIntent.getBroadcast(context, 0, virtualizerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		views.setOnClickPendingIntent(R.id.appwidgetVIButton, pendingVIIntent);
		
		// RE Button
		Intent reverbIntent = new Intent(context, BassBoosterWidget.class);
		reverbIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		reverbIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		reverbIntent.putExtra(EXTRA_TYPE, TYPE_RE);
		data = Uri.withAppendedPath(Uri.parse("WIDGET://widget/id/"), String.valueOf(R.id.appwidgetREButton));
		reverbIntent.setData(data);
		
		PendingIntent pendingREIntent = PendingIntent.getBroadcast(context, 0, reverbIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		views.setOnClickPendingIntent(R.id.appwidgetREButton, pendingREIntent);
		
		// Pushes the state drawn from preferences; the preset name may come later through the load
		// callback.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The editor collects the change for the tapped button, and the branches that change a
		// setting end with apply, which makes the new values readable at once in this process,
		// before onUpdate reads them.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
		
		// Broadcasts not sent by a button, such as the widget host's own updates, lack this extra
		// and go straight to the base class.
		String type = intent.getStringExtra(EXTRA_TYPE);

		// Update effects status in shared preferences
		if (type != null) {
			// BassBoost button
			if (type.equals(TYPE_BB)) {
				int bb_strength = preferences.getInt("bassboost_strength_key", Const.DEFAULT_BB_STRENGTH);
				editor.putBoolean("bassboost_enabled_key", true);
				
				// This check reads the saved flag, not the put above, which is still pending in
				// the editor. A disabled boost always restarts at 200 whatever strength is saved;
				// an enabled one climbs 200, 600, 1000. For example, enabled at 600 becomes 1000,
				// shown as 100%.
				if (!preferences.getBoolean("bassboost_enabled_key", false)) {
					bb_strength = 200;
				} else if (bb_strength < 200) {
					bb_strength = 200;
				} else if (bb_strength < 600) {
					bb_strength = 600;
				} else if (bb_strength < 1000) {
					bb_strength = 1000;
				} else if (bb_strength >= 1000) {
					// Past the top step the boost turns off; the stored 150 is not reused, since
					// the next tap starts from disabled and sets 200.
					editor.putBoolean("bassboost_enabled_key", false);
					bb_strength = 150;
				}

				editor.putInt("bassboost_strength_key", bb_strength).apply();
			}
			
			// Virtualizer button
			else if (type.equals(TYPE_VI)) {
				// The virtualizer steps 200, 600, 1000 and then 0, and 0 means off, so the enabled
				// flag is derived from the strength. A value between steps such as 350 moves up to
				// 600; from 0, four taps go 200, 600, 1000, 0.
				int vi_strength = preferences.getInt("virtualizer_strength_key", 0);

				if (vi_strength < 200) {
					vi_strength = 200;
				} else if (vi_strength < 600) {
					vi_strength = 600;
				} else if (vi_strength < 1000) {
					vi_strength = 1000;
				} else if (vi_strength >= 1000) { 
					vi_strength = 0;
				}

				editor.putBoolean("KEY_VIRT_ENABLED", vi_strength != 0);
				editor.putInt("virtualizer_strength_key", vi_strength).apply();
			}
			
			// Reverb button
			else if (type.equals(TYPE_RE)) {
				// Reverb cycles 0, 2, 4, 6, 0 by the same rule, with 0 as off; a saved 3 moves up
				// to 4.
				int re_strength = preferences.getInt("reverb_strength_key", 0);
				
				if (re_strength < 2) {
					re_strength = 2;
				} else if (re_strength < 4) {
					re_strength = 4;
				} else if (re_strength < 6) {
					re_strength = 6;
				} else if (re_strength >= 6) {
					re_strength = 0;
				}
				
				editor.putBoolean("KEY_REV_ENABLED", re_strength != 0);
				editor.putInt("reverb_strength_key", re_strength).apply();
			}
			
			// Equalizer button
			else if (type.equals(TYPE_EQ)) {
				// Flips the equalizer flag; the look of the equalizer and preset buttons follows
				// on the redraw.
				if (preferences.getBoolean("equalizer_enabled_key", false))
					editor.putBoolean("equalizer_enabled_key", false).apply();
				else
					editor.putBoolean("equalizer_enabled_key", true).apply();
			}
			
			// Equalizer preset button
			else if (type.equals(TYPE_EQP)) {
				// The preset picker opens only while the equalizer is on; otherwise the tap
				// changes nothing but still starts the service and redraws.
				if (preferences.getBoolean("equalizer_enabled_key", false)) {
					Intent equalizerDialogIntent = new Intent(context, PresetPickerActivity.class);
					// Needed because the activity is started from a receiver's context rather than
					// from an activity.
					equalizerDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(equalizerDialogIntent);
				}
			}
			
			// Runs for each of the five button types, after the preference changes have been
			// applied.
			UtilsKt.startBassBoosterService(context, false);
		}
		
		// Must come last: for the update action the base class reads the widget ids extra and
		// calls onUpdate, which redraws from the preferences written above.
		super.onReceive(context, intent);
	}
}
