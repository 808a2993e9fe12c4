/*
 * Controls bass boost, equalizer, virtualizer and reverb through a bound BassBoosterService, and
 * keeps every setting in the default SharedPreferences. On start it reads the stored flags and, on
 * a first run or when an effect was marked unusable, probes the effects on audio session 0, then
 * binds the widgets, applies the chosen theme, and starts and binds the service. Once the service
 * connects, the widgets are filled from preferences and every effect is pushed. After that, each
 * handler writes preferences first and then calls an update method, which passes the service no
 * values and does nothing while unbound. A receiver registered only between onResume and onPause
 * re-syncs the preset spinner and band bars on a refresh broadcast.
 */
package com.dalviren.bassboosterpro;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

import app.audio.VisualizerView;
import com.dalviren.bassbooster.PresetsManagerActivity;
import com.dalviren.bassbooster.ShortCutHandler;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One instance listens to every checkbox, seek bar and the preset spinner, and each callback picks
 * its action by the view id.
 */
public class BassBoosterActivity extends Activity implements
		AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "BassBoosterActivity";
	private RelativeLayout layout;
	private VisualizerView mVisualizerView;
	private Visualizer mVisualizer;

	// UI related
	private CheckBox bb_checkbox = null;
	private SeekBar bb_seekBar = null;
	private Resources res;
	/**
	 * Held at ten times the seek bar progress, so progress 50 is stored as 500, and the checkbox
	 * label shows strength / 10 as a percentage.
	 */
	private short bb_strength = Const.DEFAULT_BB_STRENGTH;
	private boolean bb_enabled = false;
	private boolean bb_compatible = true;
	private AudioManager audioManager = null;
	/**
	 * Same scale as bb_strength: progress times ten, divided by ten again for its label.
	 */
	private short virtualizer_strength = 0;
	private SeekBar virtualizerSeekBar = null;
	private TextView virtualizerTextView = null;
	/**
	 * Unlike the other strengths this is the raw seek bar progress, and updateReverbTitle uses it
	 * as an index into the reverb_values array.
	 */
	private short reverb_strength = 0;
	private SeekBar reverbSeekBar = null;
	private TextView reverbTextView = null;

	/**
	 * These four lists are indexed by band number; onCreate fills the three view lists with six
	 * entries each, in band order.
	 */
	private ArrayList<VerticalSeekBar> eq_seekBars = new ArrayList<VerticalSeekBar>();
	/**
	 * Receives numberOfBands stored custom gains when the service connects; the empty-name save
	 * path calls set(i, ...) on it, so it needs those entries to exist first.
	 */
	private ArrayList<Integer> customGains = new ArrayList<Integer>();
	private ArrayList<TextView> eqBarTitles = new ArrayList<TextView>();
	private ArrayList<LinearLayout> eq_SBLayouts = new ArrayList<LinearLayout>();
	private CheckBox eq_checkbox = null;
	private Spinner presetSpinner = null;
	/**
	 * Replaced in onCreate by the stored band count, which defaults to 5 when the key is missing.
	 */
	private short numberOfBands = 6;
	private boolean eq_enabled = false;
	private boolean eq_compatible = true;

	// Persistent data related
	private SharedPreferences preferences = null;
	/**
	 * One editor is shared by every handler, so puts from different paths pile up until the next
	 * apply.
	 */
	private SharedPreferences.Editor editor = null;

	// Service related
	private Intent serviceIntent = null;
	/**
	 * Stays null until onServiceConnected and becomes null again on disconnect; each update method
	 * checks it before doing anything.
	 */
	private BassBoosterService service = null;
	private DataUpdateReceiver dataUpdateReceiver = null;
	/**
	 * Replaced in onCreate by a filter for the REFRESH_ACTIVITY action, which is what
	 * DataUpdateReceiver is registered with.
	 */
	private IntentFilter intentFilter = new IntentFilter();

	// Dialog related
	AlertDialog.Builder dialog = null;

	/**
	 * Builds a full-size VisualizerView on top of the root layout and a Visualizer on session 0
	 * that feeds it FFT data. The Visualizer starts disabled, so the caller has to enable it.
	 */
	private void setupVisualizerFxAndUI() {
		// Create a VisualizerView to display the FFT data of the audio output
		mVisualizerView = new VisualizerView(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mVisualizerView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		} else {
			mVisualizerView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT));
		}
		layout.addView(mVisualizerView);

		// Create the Visualizer object and attach it to audio session 0.
		mVisualizer = new Visualizer(0);
		mVisualizer.setEnabled(false);
		// getCaptureSizeRange returns {min, max}, so index 1 asks for the largest capture size.
		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		// Capture runs at half the maximum rate, with waveform off and FFT on, so onFftDataCapture
		// is the only callback that receives data.
		mVisualizer.setDataCaptureListener(
				new Visualizer.OnDataCaptureListener() {
					public void onWaveFormDataCapture(Visualizer visualizer,
							byte[] bytes, int samplingRate) {
					}

					public void onFftDataCapture(Visualizer visualizer,
							byte[] bytes, int samplingRate) {
						// The FFT bytes go straight to the view's setWaveform.
						mVisualizerView.setWaveform(bytes);
					}
				}, Visualizer.getMaxCaptureRate() / 2, false, true);
	}

	/**
	 * Order matters: preferences and the compatibility result must be settled before the stored
	 * state is reloaded, and the widgets must be bound and themed before the service is started
	 * and bound, because onServiceConnected writes to those widgets.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layout = (RelativeLayout) RelativeLayout.inflate(this,
				R.layout.activity_main, null);
		setContentView(layout);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		res = getResources();
		eq_compatible = preferences.getBoolean("equalizer_compatible_key",
				false);
		bb_compatible = preferences.getBoolean("bassboost_compatible_key",
				false);
		// An early read; the probe below can overwrite this count, and it is read again further
		// down.
		numberOfBands = (short) preferences.getInt("number_of_eq_bands_key", 5);

		// First (fast) compatibility check
		double storedVersion = preferences.getInt("CURRENT_VERSION_2ND", 0) / 10.0;
		storedVersion += preferences.getInt("CURRENT_VERSION_1ST", 0);
		// Runs when the stored version is older than 2.3 or when either effect is marked
		// incompatible. Both compatibility keys default to false, so this also runs on every start
		// after a failed probe.
		if (storedVersion < 2.3 || eq_compatible == false || bb_compatible == false) {
			// Before probing, records the current version pair, clears the selected preset and
			// switches both effects off.
			editor.putInt("CURRENT_VERSION_1ST", 2);
			editor.putInt("CURRENT_VERSION_2ND", 3);
			editor.putInt("equalizer_selected_preset_key", Const.NONE);
			editor.putBoolean("equalizer_enabled_key", false);
			editor.putBoolean("bassboost_enabled_key", false);
			editor.apply();
			eq_enabled = false;
			bb_enabled = false;

			// Broadcasts the CHANGE_CONFIG action with no extras to any receiver registered for
			// it.
			Intent disableFreeVersionIntent = new Intent(
					"com.dalviren.bassboosterpro.CHANGE_CONFIG");
			disableFreeVersionIntent
					.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			disableFreeVersionIntent
					.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			sendBroadcast(disableFreeVersionIntent);

			// Comprehensive compatibility check
			eq_compatible = testEqualizer();
			editor.putBoolean("equalizer_compatible_key", eq_compatible)
					.apply();
			bb_compatible = testBassboost();
			editor.putBoolean("bassboost_compatible_key", bb_compatible)
					.apply();

			// Only one dialog is shown, chosen in order. Both effects failing gives the fatal
			// dialog. Otherwise a failed bass boost gives its warning unless it was already shown,
			// then a failed equalizer likewise. For example, with bass boost failed and its
			// warning already shown, the equalizer branch is checked next.
			if (eq_compatible == false && bb_compatible == false) {
				dialog = new AlertDialog.Builder(this);
				dialog.setTitle(getString(R.string.errorDialogTitle));
				dialog.setMessage(getString(R.string.fatalDoubleError));
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				this.dialog.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				// The negative button opens a download page in a browser through ACTION_VIEW.
				dialog.setNegativeButton("www.audiofx-tools.example",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("http://www.audiofx-tools.example/downloads.html")));
								dialog.dismiss();
							}
						});
				dialog.show();
			} else if (bb_compatible == false
					&& preferences
							.getBoolean(
									"bassboost_not_compatible_warning_was already_shown",
									false) == false) {
				dialog = new AlertDialog.Builder(this);
				dialog.setTitle(getString(R.string.errorDialogTitle));
				dialog.setMessage(getString(R.string.bbErrorDialogText));
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				this.dialog.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								editor.putBoolean(
										"bassboost_not_compatible_warning_was already_shown",
										true);
								startActivity(new Intent(
										BassBoosterActivity.this,
										About.class));
								dialog.dismiss();
							}
						});
				dialog.show();
			} else if (eq_compatible == false
					&& preferences
							.getBoolean(
									"equalizer_not_compatible_warning_was already_shown",
									false) == false) {
				dialog = new AlertDialog.Builder(this);
				dialog.setTitle(getString(R.string.errorDialogTitle));
				dialog.setMessage(getString(R.string.eqErrorDialogText));
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				this.dialog.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								editor.putBoolean(
										"equalizer_not_compatible_warning_was already_shown",
										true);
								startActivity(new Intent(
										BassBoosterActivity.this,
										About.class));
								dialog.dismiss();
							}
						});
				dialog.show();
			}
			// Upgraded from an older version: show the about screen
			else if (storedVersion < 2.3) {
				// Reached only when no compatibility dialog was chosen and the stored version was
				// below 2.3, which includes a fresh install that read 0.0.
				startActivity(new Intent(this, About.class));
				Toast.makeText(this, R.string.toast_new_plugin,
						Toast.LENGTH_LONG).show();
			}
		}

		// Whatever the probe decided, an incompatible effect is saved as disabled before the state
		// is reloaded below.
		if (bb_compatible == false) {
			editor.putBoolean("bassboost_enabled_key", false).apply();
		}
		if (eq_compatible == false) {
			editor.putBoolean("equalizer_enabled_key", false).apply();
		}

		// Retrieve persistent data
		bb_compatible = preferences
				.getBoolean("bassboost_compatible_key", false);
		// Fields are reloaded from preferences, so they match whatever the block above wrote.
		bb_enabled = preferences.getBoolean("bassboost_enabled_key", false);
		bb_strength = (short) preferences.getInt("bassboost_strength_key", Const.DEFAULT_BB_STRENGTH);
		eq_compatible = preferences.getBoolean("equalizer_compatible_key",
				false);
		eq_enabled = preferences.getBoolean("equalizer_enabled_key", false);
		numberOfBands = (short) preferences.getInt("number_of_eq_bands_key", 5);
		virtualizer_strength = (short) preferences.getInt(
				"virtualizer_strength_key", 0);
		reverb_strength = (short) preferences
				.getInt("reverb_strength_key", 0);

		// mVisualizer stays null unless this preference is on; onPause and onDestroy check for
		// that before releasing it.
		if (preferences.getBoolean("show_visualizer", false)) {
			setupVisualizerFxAndUI();
			mVisualizer.setEnabled(true);
		}

		Intent thisIntent = getIntent();
		if (thisIntent != null) {
			if (thisIntent.getExtras() != null) {
				Log.d(TAG, thisIntent.getExtras().toString());
			} else {
				Log.d(TAG, "NO ExTRAS");
			}
		} else {
			Log.d(TAG, "Intent null");
		}
		// When started as the system's effect control panel with a session extra, the session id
		// is stored. The default of 0 is never used, because hasExtra is checked first.
		if (thisIntent != null
				&& AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL
						.equals(thisIntent.getAction())
				&& thisIntent.hasExtra(AudioEffect.EXTRA_AUDIO_SESSION)) {
			editor.putInt("key_audio_session_id",
					thisIntent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0))
					.apply();
		}
		// Bind UI elements
		eqBarTitles.add((TextView) findViewById(R.id.band0FreqTitle));
		eqBarTitles.add((TextView) findViewById(R.id.band1FreqTitle));
		eqBarTitles.add((TextView) findViewById(R.id.band2FreqTitle));
		eqBarTitles.add((TextView) findViewById(R.id.band3FreqTitle));
		eqBarTitles.add((TextView) findViewById(R.id.band4FreqTitle));
		eqBarTitles.add((TextView) findViewById(R.id.band5FreqTitle));

		eq_SBLayouts.add((LinearLayout) findViewById(R.id.band0Layout));
		eq_SBLayouts.add((LinearLayout) findViewById(R.id.band1Layout));
		eq_SBLayouts.add((LinearLayout) findViewById(R.id.band2Layout));
		eq_SBLayouts.add((LinearLayout) findViewById(R.id.band3Layout));
		eq_SBLayouts.add((LinearLayout) findViewById(R.id.band4Layout));
		eq_SBLayouts.add((LinearLayout) findViewById(R.id.band5Layout));

		bb_seekBar = (SeekBar) findViewById(R.id.strengthSeekBar);
		// Bar i must sit at index i, because the listeners, updateEQSmoothly and the title code
		// use the same index for the equalizer_value_key suffix.
		eq_seekBars.add((VerticalSeekBar) findViewById(R.id.eqBand0));
		eq_seekBars.add((VerticalSeekBar) findViewById(R.id.eqBand1));
		eq_seekBars.add((VerticalSeekBar) findViewById(R.id.eqBand2));
		eq_seekBars.add((VerticalSeekBar) findViewById(R.id.eqBand3));
		eq_seekBars.add((VerticalSeekBar) findViewById(R.id.eqBand4));
		eq_seekBars.add((VerticalSeekBar) findViewById(R.id.eqBand5));
		bb_checkbox = (CheckBox) findViewById(R.id.bassBoostCheckbox);
		eq_checkbox = (CheckBox) findViewById(R.id.equalizerCheckbox);
		presetSpinner = (Spinner) findViewById(R.id.presetSpinner);
		reverbTextView = (TextView) findViewById(R.id.reverbTitle);
		reverbSeekBar = (SeekBar) findViewById(R.id.reverbSeekBar);
		virtualizerTextView = (TextView) findViewById(R.id.virtualizerTitle);
		virtualizerSeekBar = (SeekBar) findViewById(R.id.virtualizerSeekBar);

		// The activity itself is the listener, so every change goes through onCheckedChanged,
		// onProgressChanged or onStopTrackingTouch.
		bb_checkbox.setOnCheckedChangeListener(this);
		bb_seekBar.setOnSeekBarChangeListener(this);
		// Listeners go only on the bars the hardware has, six at most; the rest are hidden once the
		// service connects.
		for (int i = 0; i < numberOfBands && i < eq_seekBars.size(); i++) {
			eq_seekBars.get(i).setOnSeekBarChangeListener(this);
		}
		presetSpinner.setOnItemSelectedListener(this);
		eq_checkbox.setOnCheckedChangeListener(this);
		virtualizerSeekBar.setOnSeekBarChangeListener(this);
		reverbSeekBar.setOnSeekBarChangeListener(this);

		// THEME_SYSTEM sets no drawables and only changes layout params; it is also the theme excluded
		// from animation in updateEQSmoothly. Every other theme swaps the progress drawables and
		// hides the thumbs.
		switch (preferences.getInt("key_app_theme", Const.THEME_DEFAULT)) {
		case Const.THEME_SYSTEM:
			bb_seekBar.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams lp_horizontal = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp_horizontal.weight = 1;
			virtualizerSeekBar.setLayoutParams(lp_horizontal);
			reverbSeekBar.setLayoutParams(lp_horizontal);

			LinearLayout.LayoutParams lp_eq = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			lp_eq.gravity = Gravity.CENTER_HORIZONTAL;
			// All six bars share the single lp_eq instance.
			for (int i = 0; i < eq_seekBars.size(); i++) {
				eq_seekBars.get(i).setLayoutParams(lp_eq);
			}
			break;
		case Const.THEME_VINTAGE:
			bb_seekBar.setProgressDrawable(res
					.getDrawable(R.drawable.vintage_bb_progress));
			virtualizerSeekBar.setProgressDrawable(res
					.getDrawable(R.drawable.vintage_virt_progress));
			reverbSeekBar.setProgressDrawable(res
					.getDrawable(R.drawable.vintage_rev_progress));
			for (int i = 0; i < eq_seekBars.size(); i++) {
				eq_seekBars.get(i).setProgressDrawable(
						res.getDrawable(R.drawable.vintage_eq_progress));
			}
			setTransparentThumbs();
			break;
		case Const.THEME_FIRE:
			bb_seekBar.setProgressDrawable(res
					.getDrawable(R.drawable.fire_bb_progress));
			virtualizerSeekBar.setProgressDrawable(res
					.getDrawable(R.drawable.fire_virt_progress));
			reverbSeekBar.setProgressDrawable(res
					.getDrawable(R.drawable.fire_rev_progress));
			for (int i = 0; i < eq_seekBars.size(); i++) {
				eq_seekBars.get(i).setProgressDrawable(
						res.getDrawable(R.drawable.fire_eq_progress));
			}
			setTransparentThumbs();
			break;
		case Const.THEME_GREEN:
			bb_seekBar.setProgressDrawable(res
					.getDrawable(R.drawable.green_bb_progress));
			virtualizerSeekBar.setProgressDrawable(res
					.getDrawable(R.drawable.green_virt_progress));
			reverbSeekBar.setProgressDrawable(res
					.getDrawable(R.drawable.green_rev_progress));
			for (int i = 0; i < eq_seekBars.size(); i++) {
				eq_seekBars.get(i).setProgressDrawable(
						res.getDrawable(R.drawable.green_eq_progress));
			}
			setTransparentThumbs();
			break;
		case Const.THEME_COLORFUL:
			bb_seekBar.setProgressDrawable(res
					.getDrawable(R.drawable.colored_bb_progress));
			virtualizerSeekBar.setProgressDrawable(res
					.getDrawable(R.drawable.colored_virt_progress));
			reverbSeekBar.setProgressDrawable(res
					.getDrawable(R.drawable.colored_rev_progress));
			// One drawable per band; the array has six entries, matching the six bars bound above.
			int[] eqDrawables = { R.drawable.colored_eq_progress0,
					R.drawable.colored_eq_progress1,
					R.drawable.colored_eq_progress2,
					R.drawable.colored_eq_progress3,
					R.drawable.colored_eq_progress4,
					R.drawable.colored_eq_progress5 };
			for (int i = 0; i < eq_seekBars.size(); i++) {
				eq_seekBars.get(i).setProgressDrawable(res.getDrawable(eqDrawables[i]));
			}
			setTransparentThumbs();
			break;
		default:
			bb_seekBar.setProgressDrawable(res
					.getDrawable(R.drawable.seekbar_bb_progress));
			virtualizerSeekBar.setProgressDrawable(res
					.getDrawable(R.drawable.seekbar_virt_progress));
			reverbSeekBar.setProgressDrawable(res
					.getDrawable(R.drawable.seekbar_rev_progress));
			for (int i = 0; i < eq_seekBars.size(); i++) {
				eq_seekBars.get(i).setProgressDrawable(
						res.getDrawable(R.drawable.seekbar_eq_progress));
			}
			setTransparentThumbs();
			break;
		}

		// Start service
		serviceIntent = new Intent(this, BassBoosterService.class);
		// The service is started as well as bound, which keeps it running after unbindService in
		// onDestroy until it is stopped.
		startService(serviceIntent);
		doBindService();
		// Data update intent filter
		intentFilter = new IntentFilter(
				"com.dalviren.bassboosterpro.REFRESH_ACTIVITY");
		// onCheckedChanged uses this to check whether any headset or Bluetooth audio route is
		// active.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	/**
	 * Gives each seek bar a transparent thumb, using a separate getDrawable call for each bar.
	 */
	@SuppressWarnings("deprecation")
	private void setTransparentThumbs() {
		bb_seekBar.setThumb(res.getDrawable(R.drawable.ic_thumb_transp));
		virtualizerSeekBar
				.setThumb(res.getDrawable(R.drawable.ic_thumb_transp));
		reverbSeekBar.setThumb(res.getDrawable(R.drawable.ic_thumb_transp));
		for (int i = 0; i < eq_seekBars.size(); i++) {
			eq_seekBars.get(i).setThumb(res.getDrawable(R.drawable.ic_thumb_transp));
		}
	}

	// Service bind
	private ServiceConnection bassBoosterServiceConnection = new ServiceConnection() {
		// Fills the widgets from the fields and preferences, then pushes each effect to the
		// now-bound service. setChecked calls onCheckedChanged only when the state actually
		// changes, so restoring an enabled effect also runs that handler, which saves the flag
		// again and can show the no-headset dialog.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((BassBoosterService.BassBoosterBinder) binder)
					.getService();

			if (bb_enabled) {
				bb_checkbox.setText(getString(R.string.bbCheckboxTitle) + ": "
						+ String.valueOf(bb_strength / 10) + "%");
			} else {
				bb_checkbox.setText(getString(R.string.bbCheckboxTitle));
			}
			// Converts the stored strength back to progress, for example 500 to 50.
			bb_seekBar.setProgress(bb_strength / 10);
			bb_checkbox.setChecked(bb_enabled);
			updateBB();
			virtualizerSeekBar.setProgress(virtualizer_strength / 10);
			// Reverb progress is the stored value itself, with no scaling.
			reverbSeekBar.setProgress(reverb_strength);
			updateVirtualizerTitle();
			updateReverbTitle();
			updateVirtualizer();
			updateReverb();

			// Appends to customGains, building the list that the empty-name save path later sets
			// into.
			for (int i = 0; i < numberOfBands; i++) {
				customGains
						.add(preferences.getInt(
								"equalizer_custom_values_key" + String.valueOf(i), 0));
			}

			eq_checkbox.setChecked(eq_enabled);

			// Hides the band layouts from index 5 down to numberOfBands. With 5 bands the loop
			// runs once, for i = 6, and hides index 5 only.
			if (numberOfBands < 6) {
				for (int i = 6; i > numberOfBands; i--) {
					eq_SBLayouts.get(i - 1).setVisibility(View.GONE);
				}
				if (preferences
						.getBoolean(
								"equalizer_few_bands_warning_was already_shown",
								false) == false) {
					Toast.makeText(
							BassBoosterActivity.this,
							getString(R.string.notEnoughBandsWarning1)
									+ numberOfBands
									+ getString(R.string.notEnoughBandsWarning2),
							Toast.LENGTH_LONG).show();
					editor.putBoolean(
							"equalizer_few_bands_warning_was already_shown",
							true).apply();
				}
			}
			// With more than six bands, only the first six bars are used; the dialog's OK button
			// opens an email draft that includes the band count.
			if (numberOfBands > 6) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						BassBoosterActivity.this);
				dialog.setTitle(getString(R.string.manyBandsTitle));
				dialog.setMessage(getString(R.string.manyBandsWarning1)
						+ numberOfBands
						+ getString(R.string.manyBandsWarning2));
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent emailIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								emailIntent.setType("text/plain");
								emailIntent.putExtra(
										android.content.Intent.EXTRA_EMAIL,
										new String[] { "support@audiofx-tools.example" });
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												getString(R.string.manyBandsTitle));
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_TEXT,
												numberOfBands
														+ getString(R.string.manyBandsMessage));
								startActivity(emailIntent);
								dialog.dismiss();
							}
						});
				dialog.show();
			}

			// Each visible bar gets its stored gain through prefToSeekBar. The title is drawn with
			// 1000.0, a value above updateBandTitle's 333.0 threshold, so the title reads the
			// stored gain instead of the bar.
			for (int i = 0; i < numberOfBands && i < eq_seekBars.size(); i++) {
				eq_seekBars.get(i).setProgressAndThumb(
						prefToSeekBar(preferences.getInt(
								"equalizer_value_key" + String.valueOf(i), 0)));
				updateBandTitle(i, 1000.0, eqBarTitles.get(i));
			}
			// updateSpinner rebuilds the preset list and selects the stored position, and the
			// spinner reports that selection to onItemSelected.
			updateSpinner();
			updateEQ();
		}

		// After a disconnect the update methods do nothing until the service is bound again.
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	// Bind to the service
	void doBindService() {
		bindService(new Intent(this, BassBoosterService.class),
				bassBoosterServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Fires for drags, for setProgress calls in code and for each animator frame. It only updates
	 * fields and labels; preferences and the service are touched in onStopTrackingTouch.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.strengthSeekBar:
			// Progress 35 becomes a strength of 350, shown as "35%" only while bass boost is
			// enabled.
			bb_strength = (short) (progress * 10);
			if (bb_enabled) {
				bb_checkbox.setText(getString(R.string.bbCheckboxTitle) + ": "
						+ String.valueOf(bb_strength / 10) + "%");
			} else {
				bb_checkbox.setText(getString(R.string.bbCheckboxTitle));
			}

			break;
		case R.id.virtualizerSeekBar:
			virtualizer_strength = (short) (progress * 10);
			updateVirtualizerTitle();
			break;
		case R.id.reverbSeekBar:
			reverb_strength = (short) progress;
			updateReverbTitle();
			break;
		case R.id.eqBand0:
			// seekBarToTitle turns progress into dB with one decimal, so 160 becomes 6.0 and 45
			// becomes -5.5.
			updateBandTitle(0, seekBarToTitle(progress), eqBarTitles.get(0));
			break;
		case R.id.eqBand1:
			updateBandTitle(1, seekBarToTitle(progress), eqBarTitles.get(1));
			break;
		case R.id.eqBand2:
			updateBandTitle(2, seekBarToTitle(progress), eqBarTitles.get(2));
			break;
		case R.id.eqBand3:
			updateBandTitle(3, seekBarToTitle(progress), eqBarTitles.get(3));
			break;
		case R.id.eqBand4:
			updateBandTitle(4, seekBarToTitle(progress), eqBarTitles.get(4));
			break;
		case R.id.eqBand5:
			updateBandTitle(5, seekBarToTitle(progress), eqBarTitles.get(5));
			break;
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Runs when a drag ends. The three effect bars save their value and push it, then return at
	 * once. Band bars fall through and set eq_band to their index, which is used below.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		int eq_band = -1;
		switch (seekBar.getId()) {
		case R.id.strengthSeekBar:
			// The bar's progress times ten equals the bb_strength already set during the drag.
			editor.putInt("bassboost_strength_key",
					bb_seekBar.getProgress() * 10).apply();
			updateBB();
			return;
		case R.id.virtualizerSeekBar:
			editor.putInt("virtualizer_strength_key",
					virtualizerSeekBar.getProgress() * 10).apply();
			updateVirtualizer();
			return;
		case R.id.reverbSeekBar:
			editor.putInt("reverb_strength_key", reverbSeekBar.getProgress())
					.apply();
			updateReverb();
			return;
		case R.id.eqBand0:
			eq_band = 0;
			break;
		case R.id.eqBand1:
			eq_band = 1;
			break;
		case R.id.eqBand2:
			eq_band = 2;
			break;
		case R.id.eqBand3:
			eq_band = 3;
			break;
		case R.id.eqBand4:
			eq_band = 4;
			break;
		case R.id.eqBand5:
			eq_band = 5;
			break;
		}
		// if an EQ seekBar was used
		if (eq_band > -1) {
			// A band changed by hand no longer matches a preset, so the spinner goes back to NONE.
			presetSpinner.setSelection(Const.NONE); // set spinner back to the first entry
			// Saved in preference units; for example progress 160 is stored as 600.
			editor.putInt(
					"equalizer_value_key" + String.valueOf(eq_band),
					seekBarToPref(seekBar.getProgress())).apply();
			updateEQ();
		}
	}

	// checkbox change listener
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both checkboxes save their flag, enable or disable their bars, and re-run the bar
		// callbacks. Whatever the branch, the service is started and all four effects are pushed
		// when it is bound.
		switch (buttonView.getId()) {
		case R.id.bassBoostCheckbox:
			bb_enabled = isChecked;
			editor.putBoolean("bassboost_enabled_key", bb_enabled).apply();
			bb_seekBar.setEnabled(bb_enabled);

			// Moves the progress one step and back, which runs onProgressChanged twice and leaves
			// the value unchanged. At 100, which the code treats as the top, the step goes down
			// first.
			if (bb_seekBar.getProgress() == 100) {
				bb_seekBar.setProgress(99);
				bb_seekBar.setProgress(100);
			} else {
				bb_seekBar.setProgress(bb_seekBar.getProgress() + 1);
				bb_seekBar.setProgress(bb_seekBar.getProgress() - 1);
			}
			if (bb_enabled) {
				bb_checkbox.setText(getString(R.string.bbCheckboxTitle) + ": "
						+ String.valueOf(bb_strength / 10) + "%");
			} else {
				bb_checkbox.setText(getString(R.string.bbCheckboxTitle));
			}

			// Turning bass boost on with no wired headset, A2DP or SCO route active shows a
			// warning, unless the force_bass_boost_everywhere preference is set.
			if (bb_enabled
					&& preferences.getBoolean(
							"force_bass_boost_everywhere",
							false) == false && audioManager.isWiredHeadsetOn() == false
					&& audioManager.isBluetoothA2dpOn() == false
					&& audioManager.isBluetoothScoOn() == false) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.noExternalAudioDeviceTitle);
				dialog.setMessage(R.string.noExternalAudioDevice);
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.setPositiveButton(getResources().getString(
						android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
			break;
		case R.id.equalizerCheckbox:
			eq_enabled = isChecked;
			editor.putBoolean("equalizer_enabled_key", eq_enabled).apply();
			// Same one-step nudge for each visible band, with 200 treated as the top.
			for (int i = 0; i < numberOfBands && i < eq_seekBars.size(); i++) {
				eq_seekBars.get(i).setEnabled(eq_enabled);
				if (eq_seekBars.get(i).getProgress() == 200) {
					eq_seekBars.get(i).setProgressAndThumb(199);
					eq_seekBars.get(i).setProgressAndThumb(200);
				} else {
					eq_seekBars.get(i).setProgressAndThumb(
							eq_seekBars.get(i).getProgress() + 1);
					eq_seekBars.get(i).setProgressAndThumb(
							eq_seekBars.get(i).getProgress() - 1);
				}
				eqBarTitles.get(i).setEnabled(eq_enabled);
			}
			presetSpinner.setEnabled(eq_enabled);
			break;
		default:
			break;
		}
		// startService runs on every toggle, before the pushes to the service.
		startService(serviceIntent);
		if (service != null) {
			updateBB();
			updateEQ();
			updateVirtualizer();
			updateReverb();
		}
	}

	// BB compatibility check method
	public boolean testBassboost() {
		// Creates a BassBoost on session 0, sets strength 800, switches it on and off, then
		// releases it; any exception counts as incompatible. A failure gets one identical retry,
		// and the retry decides the result. This also writes the bb_compatible field.
		bb_compatible = true;
		BassBoost test_bb = null;
		try {
			test_bb = new BassBoost(0, 0);
			test_bb.setStrength((short) 800);
			test_bb.setEnabled(true);
			test_bb.setEnabled(false);
			test_bb.release();
		} catch (Exception e) {
			if (test_bb != null) test_bb.release();
			bb_compatible = false;
		}

		if (bb_compatible == false) {
			try {
				test_bb = new BassBoost(0, 0);
				test_bb.setStrength((short) 800);
				test_bb.setEnabled(true);
				test_bb.setEnabled(false);
				test_bb.release();
				bb_compatible = true;
			} catch (Exception e) {
				if (test_bb != null) test_bb.release();
				bb_compatible = false;
			}
		}
		return bb_compatible;
	}

	// EQ compatibility check method
	public boolean testEqualizer() {
		// Sets every band of a session-0 Equalizer to one level, switches it on and off, then
		// releases it. The second attempt runs in every case and replaces the first result, so the
		// returned value comes from the second attempt alone.
		eq_compatible = true;
		Equalizer test_eq = null;
		try {
			test_eq = new Equalizer(0, 0);
			for (short i = 0; i < test_eq.getNumberOfBands(); i++) {
				test_eq.setBandLevel(i, (short) 10);
			}
			test_eq.setEnabled(true);
			test_eq.setEnabled(false);
			test_eq.release();
		} catch (Exception e) {
			if (test_eq != null) test_eq.release();
			eq_compatible = false;
		}
		try {
			test_eq = new Equalizer(0, 0);
			// The band count is saved before any band is set, so it is kept even if a later call
			// in this attempt throws.
			numberOfBands = test_eq.getNumberOfBands();
			editor.putInt("number_of_eq_bands_key", numberOfBands).apply();
			for (short i = 0; i < test_eq.getNumberOfBands(); i++) {
				test_eq.setBandLevel(i, (short) 10);
			}
			test_eq.setEnabled(true);
			test_eq.setEnabled(false);
			test_eq.release();
			eq_compatible = true;
		} catch (Exception e) {
			if (test_eq != null) test_eq.release();
			eq_compatible = false;
		}
		return eq_compatible;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The save-preset case collects a name, an optional song, album or artist to link it to,
		// and an optional volume. OK then writes either the single Custom slot or a new numbered
		// custom preset.
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		case R.id.menu_shortcut_config:
			createShortcut();
			return true;
		case R.id.menu_save_to_custom:
			LayoutInflater factory = LayoutInflater.from(this);
			final View dialogLayout = factory.inflate(
					R.layout.dialog_save_new_preset, null);
			final EditText name = (EditText) dialogLayout
					.findViewById(R.id.presetNameTextEdit);
			final RadioGroup saveAsDefaultForRadioGroup = (RadioGroup) dialogLayout
					.findViewById(R.id.saveAsDefaultForRadioGroup);
			final CheckBox checkbox_associate_vol = (CheckBox) dialogLayout
					.findViewById(R.id.checkbox_associate_vol);
			// Ids and names of the last played item are read from preferences. The radio buttons
			// show the names, and the ids become part of the link keys written on OK.
			final int title_id = preferences.getInt("key_last_played_id", 0);
			final int album_id = preferences.getInt("key_last_played_album_id", 0);
			final int artist_id = preferences.getInt("key_last_played_artist_id", 0);
			final String title = preferences.getString("key_last_played_title",
					getString(R.string.thisTitle));
			final String album = preferences.getString(
					"key_last_played_album", getString(R.string.thisAlbum));
			final String artist = preferences.getString(
					"key_last_played_artist", getString(R.string.thisArtist));
			// Gains are copied when the menu item is chosen, so a new named preset saves these
			// values, not the ones stored when OK is pressed.
			final ArrayList<Integer> currentGains = new ArrayList<Integer>();

			for (int i = 0; i < numberOfBands; i++) {
				currentGains.add(preferences
						.getInt("equalizer_value_key" + i, 0));
			}
			RadioButton radio_title = (RadioButton) dialogLayout
					.findViewById(R.id.thisTitle);
			radio_title.setText(title);
			radio_title.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tmp_name = name.getText().toString();

					// Overwrite preset name if it is empty or another default name
					if (tmp_name.isEmpty() || tmp_name.equals(artist) || tmp_name.equals(album)) {
						name.setText(title);
					}
				}
			});
			RadioButton radio_album = (RadioButton) dialogLayout
					.findViewById(R.id.thisAlbum);
			radio_album.setText(album);
			radio_album.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tmp_name = name.getText().toString();

					// Overwrite preset name if it is empty or another default name
					if (tmp_name.isEmpty() || tmp_name.equals(artist) || tmp_name.equals(title)) {
						name.setText(album);
					}
				}
			});
			RadioButton radio_artist = (RadioButton) dialogLayout
					.findViewById(R.id.thisArtist);
			radio_artist.setText(artist);
			radio_artist.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tmp_name = name.getText().toString();

					// Overwrite preset name if it is empty or another default name
					if (tmp_name.isEmpty() || tmp_name.equals(title) || tmp_name.equals(album)) {
						name.setText(artist);
					}
				}
			});
			dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.savePreset));
			dialog.setView(dialogLayout);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setPositiveButton(getResources().getString(
					android.R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					String presetName = name.getText().toString();
					// An empty name overwrites the Custom slot with the currently stored gains and
					// selects CUSTOM. If equalizer_compatible_key is false, the loop condition
					// fails at once and no gain is written.
					if (presetName.isEmpty()) {
						for (int i = 0; i < numberOfBands
								&& preferences.getBoolean(
										"equalizer_compatible_key", true); i++) {
							customGains.set(i, preferences.getInt(
									"equalizer_value_key"
											+ String.valueOf(i), 0));
							editor.putInt(
									"equalizer_custom_values_key"
											+ String.valueOf(i),
									customGains.get(i));
						}
						editor.apply();
						presetSpinner.setSelection(Const.CUSTOM);
					} else {
						// The slot number is the saved count plus one, and the id is the last id
						// plus one, starting from NUMBER_OF_DEFAULT_PRESETS. With nothing saved
						// yet, this is slot 1 with id NUMBER_OF_DEFAULT_PRESETS + 1, and its data
						// goes under equalizer_custom_values_key1_name, _id, _vol and _band0
						// onward.
						int lastCustomPreset = preferences.getInt(
								"number_of_saved_custom_presets", 0);
						lastCustomPreset++;
						editor.putInt("number_of_saved_custom_presets",
								lastCustomPreset);

						int lastPresetId = preferences.getInt(
								"eq_preset_last_id_key", Const.NUMBER_OF_DEFAULT_PRESETS);
						lastPresetId++;
						editor.putInt("eq_preset_last_id_key", lastPresetId);

						editor.putString("equalizer_custom_values_key"
								+ lastCustomPreset + "_name", presetName);
						editor.putInt("equalizer_custom_values_key"
								+ lastCustomPreset + "_id", lastPresetId);

						// -1 means no linked volume; onItemSelected applies a saved volume only
						// when it is 0 or more.
						int currentVolume = -1;
						if (checkbox_associate_vol.isChecked()) {
							AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
							currentVolume = audio
									.getStreamVolume(AudioManager.STREAM_MUSIC);
						}
						editor.putInt("equalizer_custom_values_key"
								+ lastCustomPreset + "_vol", currentVolume);
						Log.w(TAG, "equalizer_custom_values_key"
								+ lastCustomPreset + "_vol");

						for (int i = 0; i < numberOfBands; i++) {
							editor.putInt(
									"equalizer_custom_values_key"
											+ lastCustomPreset + "_band" + i,
									currentGains.get(i));
						}
						// The selection is stored as the spinner position slot +
						// NUMBER_OF_DEFAULT_PRESETS, the same offset onItemSelected and
						// createShortcut subtract.
						editor.putInt("equalizer_selected_preset_key",
								lastCustomPreset + Const.NUMBER_OF_DEFAULT_PRESETS);
						// The link stores the preset id, not its spinner position, under a key
						// made from the song, album or artist id.
						switch (saveAsDefaultForRadioGroup
								.getCheckedRadioButtonId()) {
						case R.id.thisTitle:
							editor.putInt("preset_song_" + title_id,
									lastPresetId);
							break;
						case R.id.thisAlbum:
							editor.putInt("preset_album_" + album_id,
									lastPresetId);
							break;
						case R.id.thisArtist:
							editor.putInt("preset_artist_" + artist_id,
									lastPresetId);
							break;
						default:
							break;
						}
						editor.apply();
						// Rebuilds the adapter so the new name appears, then selects the stored
						// position.
						updateSpinner();
					}
				}
			});
			dialog.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.show();
			return true;
		case R.id.menu_manage_presets:
			startActivity(new Intent(this, PresetsManagerActivity.class));
			return true;
		// Sets every stored band gain to 0, then animates the bars, selects NONE and pushes the
		// equalizer. Nothing is zeroed when equalizer_compatible_key is false.
		case R.id.menu_reset_eq:
			for (int i = 0; i < numberOfBands
					&& preferences.getBoolean("equalizer_compatible_key", true); i++) {
				editor.putInt("equalizer_value_key" + String.valueOf(i),
						0);
			}
			editor.apply();
			updateEQSmoothly();
			presetSpinner.setSelection(Const.NONE);
			updateEQ();
			return true;
		case R.id.menu_tasker_plugin:
			startActivity(new Intent("android.intent.action.VIEW",
					Uri.parse("market://details?id=com.desaxed.bbp.taskerplugin")));
			return true;
		case R.id.menu_about:
			startActivity(new Intent(this, About.class));
			return true;
		// Saves both effects as disabled and both strengths as 0, pushes each effect to the
		// service, then finishes. Each apply comes before the matching update calls, so the stored
		// values have already changed when the service is called.
		case R.id.menu_quit:
			Toast.makeText(this, R.string.toast_quitting, Toast.LENGTH_LONG)
					.show();
			editor.putBoolean("equalizer_enabled_key", false);
			editor.putBoolean("bassboost_enabled_key", false);
			editor.apply();
			updateEQ();
			updateBB();
			editor.putInt("virtualizer_strength_key", 0);
			editor.putInt("reverb_strength_key", 0);
			editor.apply();
			updateReverb();
			updateVirtualizer();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the spinner list from the built-in preset array plus one entry per saved custom
	 * preset, in slot order from 1. An entry with no stored name gets the fallback "Custom Preset
	 * #n".
	 */
	public void updateSpinner() {
		String[] presetsList = getResources().getStringArray(R.array.preset_array);
		// The array is copied into an ArrayList because ArrayAdapter.add on a list from
		// Arrays.asList throws UnsupportedOperationException.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, new ArrayList<CharSequence>(
						Arrays.asList(presetsList)));
		for (int i = 0; i < preferences.getInt(
				"number_of_saved_custom_presets", 0); i++) {
			adapter.add(preferences.getString(
					"equalizer_custom_values_key"
							+ String.valueOf(i + 1) + "_name", "Custom Preset #"
							+ (i + 1)));
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presetSpinner.setAdapter(adapter);
		presetSpinner.setSelection(preferences.getInt(
				"equalizer_selected_preset_key", Const.NONE));
	}

	// Spinner item selection listener method
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void onItemSelected(AdapterView<?> parent, View view, int preset,
			long id) {
		// PresetRetriever supplies the gains for this position. null leaves the stored band values
		// and the bars unchanged, but the selection is still saved and pushed.
		ArrayList<Integer> gains = new PresetRetriever(this).getPresetValues(preset, numberOfBands);
		if (gains != null) {
			for (int i = 0; i < numberOfBands; i++) {
				editor.putInt("equalizer_value_key" + String.valueOf(i),
						gains.get(i));
			}
			editor.apply();
			updateEQSmoothly();
		}
		editor.putInt("equalizer_selected_preset_key", preset).apply();
		updateEQ();

		// Check if a custom equalizer preset has a saved associated volume level
		int volume = preferences.getInt("equalizer_custom_values_key"
				+ String.valueOf(preset - Const.NUMBER_OF_DEFAULT_PRESETS) + "_vol", -1);
		// The volume key uses position minus NUMBER_OF_DEFAULT_PRESETS, so position
		// NUMBER_OF_DEFAULT_PRESETS + 2 reads equalizer_custom_values_key2_vol. A missing key
		// gives -1, which leaves the volume alone.
		if (volume >= 0) {
			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
	}

	/**
	 * With no selection, the bars are still brought back in line with the stored gains.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		updateEQSmoothly();
	}

	/**
	 * Moves every visible band bar to its stored value. From API 11 on, and outside THEME_SYSTEM, it
	 * animates over 400 ms; otherwise it jumps. Each animation frame sets the progress and so runs
	 * onProgressChanged, which updates the title as the bar moves.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void updateEQSmoothly() {
		for (short i = 0; i < numberOfBands && i < eq_seekBars.size(); i++) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& preferences.getInt("key_app_theme", Const.THEME_DEFAULT) != Const.THEME_SYSTEM) {
				ObjectAnimator animation = ObjectAnimator.ofInt(
						eq_seekBars.get(i),
						"progress",
						prefToSeekBar(preferences.getInt(
								"equalizer_value_key" + String.valueOf(i), 0)));
				animation.setDuration(400);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.start();
			} else {
				eq_seekBars.get(i).setProgressAndThumb(
						prefToSeekBar(preferences.getInt(
								"equalizer_value_key" + String.valueOf(i), 0)));
			}
			// Runs right after the animation starts. The 1000.00 value makes the title show the
			// stored target at once, and later frames rewrite it from the moving bar.
			updateBandTitle(i, 1000.00, eqBarTitles.get(i));
		}
	}

	/**
	 * Puts only the checked groups of current settings as extras on an intent aimed at
	 * ShortCutHandler, then asks the launcher to add a home-screen shortcut for it through the
	 * INSTALL_SHORTCUT broadcast.
	 */
	public void createShortcut() {
		// Inflate the custom view
		LayoutInflater factory = LayoutInflater.from(this);
		final View createShortcutDialogView = factory.inflate(
				R.layout.dialog_create_shortcut, null);
		final EditText et = (EditText) createShortcutDialogView
				.findViewById(R.id.shortcutNameDialogTextEdit);
		final CheckBox bbDialogCheckBox = (CheckBox) createShortcutDialogView
				.findViewById(R.id.bbDialogCheckBox);
		final CheckBox eqDialogCheckBox = (CheckBox) createShortcutDialogView
				.findViewById(R.id.eqDialogCheckBox);
		final CheckBox virtualizerDialogCheckBox = (CheckBox) createShortcutDialogView
				.findViewById(R.id.virtualizerDialogCheckBox);
		final CheckBox reverbDialogCheckBox = (CheckBox) createShortcutDialogView
				.findViewById(R.id.reverbDialogCheckBox);
		final CheckBox autoDetectDialogCheckBox = (CheckBox) createShortcutDialogView
				.findViewById(R.id.autoDetectDialogCheckBox);
		final CheckBox callDialogCheckBox = (CheckBox) createShortcutDialogView
				.findViewById(R.id.callDialogCheckBox);

		// Build the dialog
		dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.create_shortcut));
		dialog.setView(createShortcutDialogView);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		this.dialog.setPositiveButton(getResources().getString(
				android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String shortcutName = et.getText().toString();
				// An empty name falls back to the app name.
				if (shortcutName.isEmpty()) {
					shortcutName = getString(R.string.app_name);
				}

				Intent shortcutIntent = new Intent(BassBoosterActivity.this,
						ShortCutHandler.class);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				shortcutIntent
						.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				if (bbDialogCheckBox.isChecked()) {
					shortcutIntent.putExtra(
							"bassboost_enabled_shortcutkey",
							preferences.getBoolean(
									"bassboost_enabled_key", false));
					shortcutIntent.putExtra(
							"bassboost_strength_shortcutkey",
							preferences.getInt("bassboost_strength_key", Const.DEFAULT_BB_STRENGTH));
				}
				if (virtualizerDialogCheckBox.isChecked()) {
					shortcutIntent
							.putExtra(
									"virtualizer_strength_shortcutkey",
									preferences.getInt("virtualizer_strength_key", 0));
				}
				if (reverbDialogCheckBox.isChecked()) {
					shortcutIntent
							.putExtra(
									"reverb_strength_shortcutkey",
									preferences.getInt("reverb_strength_key", 0));
				}
				if (eqDialogCheckBox.isChecked()) {
					shortcutIntent.putExtra("equalizer_enabled_shortcutkey",
							preferences.getBoolean("equalizer_enabled_key", false));
					int currentPreset = preferences.getInt(
							"equalizer_selected_preset_key", Const.NONE);

					// Save the currently selected preset
					if (currentPreset <= Const.NUMBER_OF_DEFAULT_PRESETS) {
						shortcutIntent.putExtra(
								"equalizer_selected_preset_id_shortcutkey",
								currentPreset);
					} else {
						shortcutIntent
								.putExtra(
										"equalizer_selected_preset_id_shortcutkey",
										preferences.getInt(
												"equalizer_custom_values_key"
														+ (currentPreset - Const.NUMBER_OF_DEFAULT_PRESETS)
														+ "_id", 0));
					}

					// Save shortcut-only (not preset-related) band gain values
					for (int i = 0; i < 6; i++) {
						shortcutIntent.putExtra(
								"equalizer_value_shortcutkey" + i,
								preferences.getInt("equalizer_value_key" + i, 0));
					}
				}
				if (autoDetectDialogCheckBox.isChecked()) {
					// Save 'automatically apply presets' shorcut-only settings
					shortcutIntent.putExtra(
							"autodetect_preset_shortcutkey",
							preferences.getBoolean("auto_detect_current_preset", true));
					shortcutIntent.putExtra(
							"autodetect_use_default_preset_shortcutkey",
							preferences.getBoolean("if_no_preset_could_be_detected_then_switch_back", false));
					int currentDefaultPreset = preferences.getInt(
							"default_preset_to_switch_back_to", Const.NONE);

					// Save default preset to be selected
					if (currentDefaultPreset <= Const.NUMBER_OF_DEFAULT_PRESETS) {
						shortcutIntent.putExtra(
								"autodetect_default_preset_id_shortcutkey",
								currentDefaultPreset);
					} else {
						shortcutIntent
								.putExtra(
										"autodetect_default_preset_id_shortcutkey",
										preferences.getInt(
												"equalizer_custom_values_key"
														+ (currentDefaultPreset - Const.NUMBER_OF_DEFAULT_PRESETS)
														+ "_id", 0));
					}
				}
				if (callDialogCheckBox.isChecked()) {
					// Save 'change presets on call' shorcut-only settings
					shortcutIntent.putExtra(
							"change_eq_preset_on_call_shortcutkey",
							preferences.getBoolean("change_eq_preset_on_call", false));
					shortcutIntent.putExtra(
							"change_eq_preset_during_call_shortcutkey",
							preferences.getBoolean("change_eq_preset_during_call", false));
					int onCallDefaultPreset = preferences.getInt(
							"preset_to_set_on_call", 0);

					// Save on-call preset to be selected
					if (onCallDefaultPreset <= Const.NUMBER_OF_DEFAULT_PRESETS) {
						shortcutIntent.putExtra(
								"preset_to_set_on_call_shortcutkey",
								onCallDefaultPreset);
					} else {
						shortcutIntent.putExtra(
								"preset_to_set_on_call_shortcutkey",
								preferences.getInt("equalizer_custom_values_key"
										+ (onCallDefaultPreset - Const.NUMBER_OF_DEFAULT_PRESETS)
										+ "_id", 0));
					}
					int duringCallDefaultPreset = preferences.getInt(
							"preset_to_set_during_call", 0);

					// Save during-call preset to be selected
					if (duringCallDefaultPreset <= Const.NUMBER_OF_DEFAULT_PRESETS) {
						shortcutIntent.putExtra(
								"preset_to_set_during_call_shortcutkey",
								duringCallDefaultPreset);
					} else {
						shortcutIntent
								.putExtra(
										"preset_to_set_during_call_shortcutkey",
										preferences.getInt(
												"equalizer_custom_values_key"
														+ (duringCallDefaultPreset - Const.NUMBER_OF_DEFAULT_PRESETS)
														+ "_id", 0));
					}
				}

				// Build the intent to register our ShortcutHandler class
				Intent putShortCutIntent = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				// The shortcut's action intent, label and icon go as the standard EXTRA_SHORTCUT
				// extras of the install broadcast.
				putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
						shortcutIntent);
				putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
						shortcutName);
				putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(
								BassBoosterActivity.this, R.drawable.ic_shortcut));

				// Register the shortcut
				sendBroadcast(putShortCutIntent);
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.show();
	}

	/**
	 * These four methods do nothing while the service is unbound. Each pushes one effect and then
	 * refreshes the service's notification and app widget.
	 */
	public void updateEQ() {
		if (service != null) {
			service.updateEQ();
			service.updateNotification();
			service.updateAppWidget();
		}
	}

	public void updateBB() {
		if (service != null) {
			// The activity always passes SPEAKER_UNKNOWN.
			service.updateBB(Const.SPEAKER_UNKNOWN);
			service.updateNotification();
			service.updateAppWidget();
		}
	}

	public void updateVirtualizer() {
		if (service != null) {
			service.updateVirtualizer();
			service.updateNotification();
			service.updateAppWidget();
		}
	}

	public void updateReverb() {
		if (service != null) {
			service.updateReverb();
			service.updateNotification();
			service.updateAppWidget();
		}
	}

	/**
	 * A strength of 0 shows the off text on a disabled label; otherwise a percentage, for example
	 * 350 shows "35%".
	 */
	private void updateVirtualizerTitle() {
		if (virtualizer_strength == 0) {
			virtualizerTextView.setEnabled(false);
			virtualizerTextView.setText(getString(R.string.virtualizerTitle)
					+ getString(R.string.off));
		} else {
			virtualizerTextView.setEnabled(true);
			virtualizerTextView.setText(getString(R.string.virtualizerTitle)
					+ String.valueOf(virtualizer_strength / 10) + "%");
		}
	}

	private void updateReverbTitle() {
		if (reverb_strength == 0) {
			reverbTextView.setEnabled(false);
		} else {
			reverbTextView.setEnabled(true);
		}
		String[] reverbValues = getResources().getStringArray(
				R.array.reverb_values);
		// reverb_strength is the array index, so the reverb bar's maximum must stay below the
		// length of reverb_values.
		reverbTextView.setText(getString(R.string.reverbTitle)
				+ reverbValues[reverb_strength]);
	}

	/**
	 * withDecimal above 333.0 works as a flag meaning "use the stored gain"; bar values from
	 * seekBarToTitle stay between -10.0 and 10.0 for progress 0 to 200. With decimals, a stored
	 * 600 gives "6.0dB" and progress 145 gives "4.5dB". Without decimals, 600 / 100 gives "6dB"
	 * and the cast turns 4.5 into 4 and -4.5 into -4.
	 */
	private void updateBandTitle(int bandNo, double withDecimal, TextView tv) {
		tv.setEnabled(eq_enabled);

		int withoutDecimal = (int) withDecimal;

		String result;

		if (preferences.getBoolean("use_decimal_precision_in_eq", true)) {
			if (withDecimal > 333.0) {
				result = (preferences.getInt(
						"equalizer_value_key" + String.valueOf(bandNo),
						0) / 100.0) + "dB\n";
			} else {
				result = withDecimal + "dB\n";
			}
		} else {
			if (withDecimal > 333.0) {
				withoutDecimal = preferences.getInt("equalizer_value_key"
						+ String.valueOf(bandNo), 0) / 100;
			}
			result = String.valueOf(withoutDecimal) + "dB\n";
		}

		// Fewer than six bands use the five-band frequency labels, otherwise the six-band labels.
		// A band index with no case gets no frequency.
		if (numberOfBands < 6) {
			switch (bandNo) {
			case 0:
				result += "100";
				break;
			case 1:
				result += "300";
				break;
			case 2:
				result += "1k";
				break;
			case 3:
				result += "3k";
				break;
			case 4:
				result += "10k";
				break;
			}
		} else {
			switch (bandNo) {
			case 0:
				result += "15";
				break;
			case 1:
				result += "62";
				break;
			case 2:
				result += "250";
				break;
			case 3:
				result += "1k";
				break;
			case 4:
				result += "5k";
				break;
			case 5:
				result += "16k";
				break;
			}
		}
		tv.setText(result);
		// If the text wraps past two lines, it is set again without "dB".
		if (tv.getLineCount() > 2) {
			tv.setText(result.replace("dB", ""));
		}
	}

	/**
	 * Converts preset value into seekBar progress value.
	 * 
	 * @param pref
	 *            The preferences energy (e.g. 600)
	 * @return The equivalent seekBar progress (e.g. 160)
	 */
	int prefToSeekBar(int pref) {
		// Integer division truncates toward zero, so 605 gives 160 and -605 gives 40.
		return (pref / 10) + 100;
	}

	/**
	 * Converts seekBar progress value into preset value.
	 * 
	 * @param sb_value
	 *            The seekBar progress (e.g. 160)
	 * @return The equivalent preference value (e.g. 600)
	 */
	int seekBarToPref(int sb_value) {
		// Returns only multiples of ten, so a stored 605 comes back as 600 after a round trip
		// through the bar.
		return (sb_value - 100) * 10;
	}

	/**
	 * Preference values are hundredths of a dB in updateBandTitle, so progress 160 and a stored
	 * 600 both read as 6.0.
	 */
	double seekBarToTitle(int sb_value) {
		return (sb_value - 100.0) / 10.0;
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		// restartApp finishes and relaunches, but the rest of this method still runs on the
		// finishing instance.
		if (preferences.getBoolean(
				"customization_update_needed", false)) {
			restartApp();
		}
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		// Registered on every resume and paired with the unregister in onPause, so refresh
		// broadcasts arrive only while this screen is in front.
		registerReceiver(dataUpdateReceiver, intentFilter);
		updateBB();
		updateEQ();
		updateVirtualizer();
		updateReverb();

		// Bars, titles, spinner and checkboxes are reloaded from preferences, which other
		// components may have changed while the screen was paused. setChecked runs
		// onCheckedChanged only if the state differs.
		for (int i = 0; i < numberOfBands && i < eq_seekBars.size(); i++) {
			eq_seekBars.get(i).setProgressAndThumb(
					prefToSeekBar(preferences.getInt("equalizer_value_key"
							+ String.valueOf(i), 0)));
			updateBandTitle(i, 1000.0, eqBarTitles.get(i));
		}

		presetSpinner.setSelection(preferences.getInt(
				"equalizer_selected_preset_key", Const.NONE));
		eq_checkbox
				.setChecked(preferences.getBoolean("equalizer_enabled_key", false));
		bb_checkbox.setChecked(preferences.getBoolean("bassboost_enabled_key",
				false));
		bb_seekBar.setProgress(preferences.getInt("bassboost_strength_key", Const.DEFAULT_BB_STRENGTH) / 10);
		virtualizerSeekBar.setProgress(virtualizer_strength / 10);
		reverbSeekBar.setProgress(reverb_strength);
		updateVirtualizerTitle();
		updateReverbTitle();

		super.onResume();
	}

	private void showTrialEndDialog(String msg, boolean block) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.title_dialog_warning);
		dialog.setMessage(msg);
		if (!block) {
			dialog.setNegativeButton(
					getResources().getString(R.string.button_later),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
		dialog.setPositiveButton(
				getResources().getString(R.string.button_buy_now),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("samsungapps://ProductDetail/com.dalviren.bassboosterpro")));
					}
				});
		dialog.setCancelable(false);
		dialog.show();
		int trialWarningsCount = preferences.getInt("KEY_TRIAL_WARNINGS_COUNT", 0);
		editor.putInt("KEY_TRIAL_WARNINGS_COUNT", trialWarningsCount + 1).apply();
	}

	@Override
	public void onPause() {
		// During an ordinary pause the visualizer is kept, and it is released only when the
		// activity is finishing.
		if (isFinishing() && mVisualizer != null) {
			mVisualizer.release();
		}
		if (dataUpdateReceiver != null)
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is only logged here.
				unregisterReceiver(dataUpdateReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG,
						"unregisterReceiver called on unregistered receiver in BassBoosterActivity. Please ignore.");
			}
		super.onPause();
	}

	/**
	 * On a REFRESH_ACTIVITY broadcast, selects the stored preset and animates the bars to the
	 * stored gains.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.dalviren.bassboosterpro.REFRESH_ACTIVITY")) {
				presetSpinner.setSelection(preferences.getInt(
						"equalizer_selected_preset_key", Const.NONE));
				updateEQSmoothly();
			}
		}
	}

	public void restartApp() {
		// The flag is cleared before relaunching, so onResume in the new instance does not restart
		// again.
		editor.putBoolean("customization_update_needed", false)
				.apply();
		// The launch intent is reused with the no-animation flag, and overridePendingTransition(0,
		// 0) on both sides of finish suppresses the transitions.
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		// A recreated activity makes a new visualizer, so this one is released with its activity.
		if (mVisualizer != null) {
			mVisualizer.release();
		}
		// Unbinding pairs with doBindService in onCreate. The service keeps running afterward
		// because it was also started.
		unbindService(bassBoosterServiceConnection);
		super.onDestroy();
	}
}
