/*
 * Drives the main effects screen: toggles, seek bars and an equalizer graph write values into the
 * default SharedPreferences, and a bound BassBoosterService is then told to reload those settings
 * and re-sync the matching effect. Each handler follows the same path: write the preference,
 * redraw that section from preferences through an update*Ui method, then push it with an apply*
 * method, which returns early until onServiceConnected has set bassService. onCreate has to run
 * first, because it builds prefs, bbPrefs, eqConfig, the view references and serviceIntent that
 * later methods read. Presets come from the PresetViewModel and are compared with the live state
 * to label the preset button. A receiver registered between onResume and onPause refreshes parts
 * of the screen when app broadcasts arrive.
 */
package com.dalviren.bassbooster

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.format.DateUtils
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.audio.AppHelper
import app.audio.AudioAppsManager
import app.audio.FxServiceBase
import app.audio.PresetSaveDialog
import app.audio.PresetViewModel
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassbooster.settings.SettingsActivity
import com.dalviren.bassbooster.views.EqualizerSurface
import com.dalviren.bassboosterpro.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.audio.core.BassBoostPrefs
import app.audio.core.ConsentManager
import app.audio.core.createDelayedCallback
import app.audio.core.FXValueConverter
import app.audio.core.ellipsize
import app.audio.core.isPresetStale
import app.audio.core.loadOrDetectConfig
import app.audio.core.runCompatibilityTests
import java.util.Date
import kotlinx.coroutines.Dispatchers
import ui.ConfirmDialogHelper
import ui.PresetMenuHelper
import ui.WindowInsetsHelper

/**
 * Holds every view as a nullable reference filled in onCreate, so the update methods use safe
 * calls and skip any view that findViewById did not find. The activity is itself the listener for
 * the seek bars and toggles, and its handlers tell them apart by view id.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE", "UNUSED_CHANGED_VALUE")
abstract class AbstractBassBoosterActivity : AppCompatActivity(),
    SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    private val logTag = "ABassBoosterActivity"
    private var equalizerSurface: EqualizerSurface? = null
    private var presetButton: AppCompatButton? = null
    protected lateinit var bbPrefs: BassBoostPrefs
    private var audioManager: AudioManager? = null
    private var bbToggle: AppCompatToggleButton? = null
    private var bassSeekBar: SeekBar? = null
    protected var bassService: BassBoosterService? = null
    /**
     * True only after bindService reported success. bindBassService skips the call while this is
     * set, and onDestroy unbinds only when it is set.
     */
    private var serviceBound = false
    private var currentMusicGroup: View? = null
    private var currentMusicLine1: TextView? = null
    private var currentMusicLine2: TextView? = null
    private var compatibilityText: TextView? = null
    protected lateinit var eqConfig: EqualizerConfig
    private var eqToggle: AppCompatToggleButton? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Replaced in onCreate by a filter with the three app actions that ActionReceiver handles;
     * onResume registers with whatever this holds at that point.
     */
    private var receiverFilter = IntentFilter()
    private var reverbSeekBar: SeekBar? = null
    private var reverbToggle: AppCompatToggleButton? = null
    protected lateinit var appResources: Resources
    /**
     * Set in onCreate before the first startBassService call, which dereferences it with !!.
     */
    private var serviceIntent: Intent? = null
    /**
     * Created on the first onResume and then reused, so onPause unregisters the same instance that
     * onResume registered.
     */
    private var sessionReceiver: ActionReceiver? = null
    private var toolbar: Toolbar? = null
    private var virtualizerSeekBar: SeekBar? = null
    private var virtualizerToggle: AppCompatToggleButton? = null
    protected lateinit var prefs: SharedPreferences
    protected lateinit var viewModel: PresetViewModel

    // Debounce pentru aplicarea grabată a EQ-ului
    val debouncer = createDelayedCallback(500, Dispatchers.Main) {
        applyEqualizer()
    }

    /**
     * Runs once bindService connects. It redraws every section and pushes every effect, because
     * changes made before the connection only reached preferences.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            bassService = (binder as BassBoosterService.LocalBinder).getService()
            refreshAllUi()
            applyAllEffects()
        }

        // Clearing bassService makes every apply* method return early until a new connection
        // arrives.
        override fun onServiceDisconnected(className: ComponentName) {
            bassService = null
        }
    }

    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires. On grant it starts and binds the service; on denial nothing happens.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            startBassService()
        }
    }

    /**
     * Settings are reloaded before the sync so the service reads the preference that was just
     * written, then it refreshes its state and widgets. AUDIO_ROUTE_ANY is passed to syncBassBoost
     * unchanged.
     */
    private fun applyBassBoost() {
        val service = bassService ?: return
        service.reloadSettings()
        service.syncBassBoost(FxServiceBase.AUDIO_ROUTE_ANY)
        service.refreshState()
        service.updateWidgets()
    }

    private fun updateBassBoostUi() {
        // Defaults of false and 1000 apply when nothing is stored. The title shows strength / 10
        // by integer division, so 1000 reads 100 and 455 reads 45.
        val isEnabled = prefs.getBoolean("bassboost_enabled_key", false)
        val bbStrength = prefs.getInt("bassboost_strength_key", 1000)

        val text = if (isEnabled) {
            getString(R.string.bbTitleOn, bbStrength / 10)
        } else {
            getString(R.string.bbTitleOff)
        }

        // The same text goes to the plain, on and off labels, so the caption does not change when
        // the checked state is set below.
        bbToggle?.text = text
        bbToggle?.setTextOff(text)
        bbToggle?.setTextOn(text)

        bassSeekBar?.isEnabled = isEnabled
        // setProgress calls onProgressChanged whenever the value changes, even when the user did
        // not move it, and that handler ignores fromUser, so a redraw can write the converted
        // strength back to preferences.
        bassSeekBar?.progress = FXValueConverter.bassToProgress(bbStrength)
        // Setting isChecked to the value the toggle already has does not call onCheckedChanged
        // again, so a redraw started from onCheckedChanged does not loop.
        bbToggle?.isChecked = isEnabled

        // Every section redraw ends by relabelling the preset button, because any change can make
        // the live state differ from the selected preset.
        updatePresetLabel()
    }

    private fun updateCompatibilityInfo() {
        // Shown only while the hint has not been dismissed and compatibility mode is off. The
        // click handler set in onCreate clears KEY_SHOW_COMPAT_INFO.
        compatibilityText?.visibility = if (prefs.getBoolean("KEY_SHOW_COMPAT_INFO", true) &&
            !prefs.getBoolean("compatibility_mode", false)
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun updateCurrentMusicInfo() {
        val title = bbPrefs.getLastPlayedTitle()
        val artist = bbPrefs.getLastPlayedArtist()
        var album = bbPrefs.getLastPlayedAlbum()
        // An album equal to the artist is dropped so the second line does not repeat the name. Two
        // null values also compare equal here.
        if (album == artist) album = null
        val genre = bbPrefs.getLastPlayedGenre()
        val timestamp = bbPrefs.getLastPlayedTime()

        // Shown only with the setting on, an artist or title present, and a play time less than an
        // hour old. A timestamp from 30 minutes ago plus one hour still lies after now; one from
        // 90 minutes ago does not.
        val shouldShow = bbPrefs.isShowLastPlayed() &&
                (!artist.isNullOrBlank() || !title.isNullOrBlank()) &&
                Date(timestamp + DateUtils.HOUR_IN_MILLIS).after(Date())

        if (shouldShow) {
            currentMusicGroup?.visibility = View.VISIBLE
            currentMusicLine1?.text = title

            // Artist A, album B and genre C give "A - B (C)". With no artist the line is "B (C)",
            // because the separator needs both an artist and an album.
            val text = StringBuilder()
            text.append(artist ?: "")

            if (!artist.isNullOrEmpty() && !album.isNullOrBlank()) {
                text.append(" - ")
            }
            if (!album.isNullOrBlank()) {
                text.append(album)
            }
            if (!genre.isNullOrBlank()) {
                text.append(" (").append(genre).append(")")
            }
            currentMusicLine2?.text = text.toString()

            // Activăm marquee-ul
            currentMusicLine1?.isSelected = true
            currentMusicLine2?.isSelected = true
        } else {
            currentMusicGroup?.visibility = View.GONE
        }
    }

    /**
     * Uses the same reload, sync, refresh and widget order as the other single-effect methods,
     * limited to the equalizer. The drag debouncer also calls it.
     */
    private fun applyEqualizer() {
        val service = bassService ?: return
        service.reloadSettings()
        service.syncEqualizer()
        service.refreshState()
        service.updateWidgets()
    }

    private fun updateEqualizerUi() {
        // Reads one stored gain per band of the current config. A band with no saved value reads
        // 0, so it is drawn flat.
        val bandCount = eqConfig.bands.size
        for (i in 0 until bandCount) {
            val gain = prefs.getFloat(AppHelper.eqBandGainKey(i), 0f)
            equalizerSurface?.setBandLevel(i, gain.toDouble())
        }

        val isEnabled = prefs.getBoolean("equalizer_enabled_key", false)
        eqToggle?.isChecked = isEnabled
        equalizerSurface?.isEnabled = isEnabled
        // oneBandPerTouch is read again on every redraw, so a changed setting takes effect the
        // next time the screen resumes.
        equalizerSurface?.oneBandPerTouch = bbPrefs.isOneBandPerTouch()

        updatePresetLabel()
    }

    /**
     * Redraws the four sections from preferences without touching the service. Each section redraw
     * also relabels the preset button, so that happens four times.
     */
    private fun refreshAllUi() {
        updateEqualizerUi()
        updateBassBoostUi()
        updateVirtualizerUi()
        updateReverbUi()
    }

    private fun updateServiceState() {
        bassService?.refreshState()
    }

    private fun updatePresetLabel() {
        val preset = currentPreset()
        // isPresetStale compares the selected preset with the live effect state, and its result
        // picks the label form below.
        val isModified = isPresetStale(preset, bbPrefs, audioManager, eqConfig)
        val originalName = preset?.name ?: "---"

        // A missing preset and an id of -1 both mean nothing is selected. A modified preset is
        // placed inside the preset_modified string with a limit of 28 instead of 38, leaving room
        // for the surrounding text.
        val displayText = if (preset == null || preset.presetId == -1L) {
            getString(R.string.no_preset_selected)
        } else if (isModified) {
            getString(R.string.preset_modified, ellipsize(originalName, 28))
        } else {
            ellipsize(originalName, 38)
        }

        presetButton?.text = displayText
    }

    private fun applyReverb() {
        val service = bassService ?: return
        service.reloadSettings()
        service.syncReverb()
        service.refreshState()
        service.updateWidgets()
    }

    fun updateReverbUi() {
        val isEnabled = prefs.getBoolean("KEY_REV_ENABLED", false)
        // The default strength of 3 selects the fourth entry of reverb_values, so any stored
        // strength has to be a valid index into that array.
        val reverbStrength = prefs.getInt("reverb_strength_key", 3)

        reverbSeekBar?.progress = FXValueConverter.reverbToProgress(reverbStrength)
        reverbSeekBar?.isEnabled = isEnabled

        val reverbOptions = resources.getStringArray(R.array.reverb_values)
        val text = if (isEnabled) reverbOptions[reverbStrength] else getString(R.string.reverbTitleOff)

        reverbToggle?.text = text
        reverbToggle?.setTextOn(text)
        reverbToggle?.setTextOff(text)
        reverbToggle?.isChecked = isEnabled

        updatePresetLabel()
    }

    private fun persistVersion() {
        // Writes the constant only when the stored value differs. A fresh install reads the
        // default 0 and stores it once; later launches do no write.
        if (512 != prefs.getInt("CURRENT_VERSION_1ST", 0)) {
            val editor = prefs.edit()
            editor.putInt("CURRENT_VERSION_1ST", 512)
            editor.apply()
        }
    }

    /**
     * The subtitle and its click action exist only in compatibility mode. Outside that mode both
     * are cleared, so switching back leaves no old text or handler.
     */
    private fun updateSessionSubtitle() {
        val toolbar = toolbar ?: return
        val compatibilityMode = prefs.getBoolean("compatibility_mode", false)

        if (!compatibilityMode) {
            toolbar.subtitle = ""
            toolbar.setOnClickListener(null)
            return
        }

        val apps = AudioAppsManager(this, false).apps
        val sessionId = prefs.getInt("key_audio_session_id", 0)

        // A session id of 0 means none was stored. The subtitle then shows whether any audio app
        // was listed at all.
        if (sessionId == 0) {
            if (apps.isNotEmpty()) {
                toolbar.setSubtitle(R.string.toolbar_subtitle_player_closed)
            } else {
                toolbar.setSubtitle(R.string.toolbar_subtitle_no_player_detected)
            }
        } else {
            var targetAppFound = false
            // The loop checks every app without stopping, so if several apps list this session,
            // the last one's name is the one shown.
            apps.forEach { app ->
                if (app.audioSessionId == sessionId) {
                    toolbar.subtitle = getString(R.string.toolbar_subtitle_session_prefix) + app.appName
                    targetAppFound = true
                }
            }
            if (!targetAppFound) {
                toolbar.setSubtitle(R.string.toolbar_subtitle_session_unknown)
            }
        }

        // Set in both compatibility-mode branches, so a tap on the toolbar opens
        // AudioSessionActivity to pick a session.
        toolbar.setOnClickListener {
            startActivity(Intent(this, AudioSessionActivity::class.java))
        }
    }

    private fun noOpHook() {}

    private fun clearReceiverState() {}

    private fun applyVirtualizer() {
        val service = bassService ?: return
        service.reloadSettings()
        service.syncVirtualizer()
        service.refreshState()
        service.updateWidgets()
    }

    fun updateVirtualizerUi() {
        val isEnabled = prefs.getBoolean("KEY_VIRT_ENABLED", false)
        // The title shows strength / 10, as bass boost does: 1000 gives 100 and 250 gives 25.
        val virtualizerStrength = prefs.getInt("virtualizer_strength_key", 1000)

        virtualizerSeekBar?.progress = FXValueConverter.virtualizerToProgress(virtualizerStrength)
        virtualizerSeekBar?.isEnabled = isEnabled

        val text = if (isEnabled) {
            getString(R.string.virtualizerTitleOn, virtualizerStrength / 10)
        } else {
            getString(R.string.virtualizerTitleOff)
        }

        virtualizerToggle?.text = text
        virtualizerToggle?.setTextOn(text)
        virtualizerToggle?.setTextOff(text)
        virtualizerToggle?.isChecked = isEnabled

        updatePresetLabel()
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, so the binding still works when
     * startForegroundService threw in startBassService.
     */
    private fun bindBassService() {
        if (!serviceBound) {
            serviceBound = bindService(
                Intent(this, BassBoosterService::class.java),
                serviceConnection,
                BIND_AUTO_CREATE
            )
        }
    }

    /**
     * The result may be null, and every caller here handles that case.
     */
    private fun currentPreset(): Preset? {
        return viewModel.findPreset(bbPrefs.getPresetLastSelected())
    }

    private fun setupEqualizerListener() {
        equalizerSurface?.equalizerConfig = eqConfig
        equalizerSurface?.onLevelsChangeListener = (object : EqualizerSurface.OnLevelsChangeListener {
            override fun onLevelsChanged(gains: DoubleArray, touchReleased: Boolean) {
                // All band gains are written through one editor per callback, so the stored gains
                // always match the surface as a whole.
                val editor = prefs.edit()
                for (i in gains.indices) {
                    editor.putFloat(AppHelper.eqBandGainKey(i), gains[i].toFloat())
                }
                editor.apply()

                // A released touch applies at once and updates the label. Changes during a drag go
                // through the 500 ms debouncer, which applies the EQ but does not refresh the
                // preset label.
                if (touchReleased) {
                    applyEqualizer()
                    updatePresetLabel()
                } else {
                    debouncer(Unit)
                }
            }
        })
    }

    private fun setupPresetButton() {
        // A tap opens the popup list. Registering for a context menu lets a long press, or
        // openContextMenu from other handlers, show the actions handled in onContextItemSelected.
        presetButton?.setOnClickListener { showPresetMenu() }
        presetButton?.let { registerForContextMenu(it) }
    }

    private fun openPresetDialog(listed: Preset, isExisting: Boolean) {
        // The state goes into a copy under the same id: Cancel leaves the listed preset as it was.
        val preset = listed.copy().apply { presetId = listed.presetId }
        // captureCurrentState fills the copy from the live settings before the dialog shows it.
        bbPrefs.captureCurrentState(preset, audioManager, eqConfig)
        PresetSaveDialog(this, preset, isExisting, false).show()
    }

    private fun handleAudioSessionIntent(intent: Intent?) {
        // Only the effect control panel action is handled. A null intent or any other action
        // returns at once.
        if (intent == null || intent.action != AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL) return

        AppHelper.logDebug("onNewAudioSession", "Received : ${intent.action} from $callingPackage")
        // -4 is the fallback when the extra is absent. Only a positive id is stored, and only in
        // compatibility mode, so a launch without a session keeps the previous one.
        val audioSessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -4)

        if (prefs.getBoolean("compatibility_mode", false) && audioSessionId != -4 && audioSessionId > 0) {
            val editor = prefs.edit()
            editor.putInt("key_audio_session_id", audioSessionId)
            editor.apply()
        }

        // Runs after the session write so the redraw and the service both read the updated
        // preferences.
        refreshAllUi()
        applyAllEffects()

        // Forwards the request as an open-session broadcast to AudioSessionIdReceiver with the
        // caller's package and the raw id, which may still be -4. callingPackage is null unless
        // this activity was started for a result.
        val broadcastIntent = Intent(this, AudioSessionIdReceiver::class.java).apply {
            action = AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
            putExtra(AudioEffect.EXTRA_PACKAGE_NAME, callingPackage)
            putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId)
        }
        sendBroadcast(broadcastIntent)
    }

    private fun showPresetMenu() {
        // The arrow points up while the popup is open; the dismiss listener below turns it back
        // down.
        presetButton?.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0, R.drawable.baseline_arrow_drop_up_white_24, 0
        )

        // Falls back to an empty list when the live data is absent or holds no value yet.
        val availablePresets = viewModel.presetsLiveData?.value ?: emptyList()
        val popup = PresetPopup(this, availablePresets, eqConfig)

        popup.height = LinearLayout.LayoutParams.WRAP_CONTENT
        // The popup is three quarters of the window width: a decor view 1080 px wide gives an 810
        // px popup.
        popup.width = (window.decorView.width * 0.75f).toInt()
        popup.isOutsideTouchable = true
        popup.isFocusable = true
        popup.showAsDropDown(presetButton)

        // Picking a preset writes it into preferences. Then only the sections that preset controls
        // are redrawn and pushed, so a preset with only controlBB set redraws and pushes bass
        // boost alone.
        popup.setOnPresetClickListener { position, preset ->
            popup.dismiss()

            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            bbPrefs.applyPreset(preset, audioManager)

            if (preset.controlEQ) {
                updateEqualizerUi()
                applyEqualizer()
            }
            if (preset.controlBB) {
                updateBassBoostUi()
                applyBassBoost()
            }
            if (preset.controlVZ) {
                updateVirtualizerUi()
                applyVirtualizer()
            }
            if (preset.controlRV) {
                updateReverbUi()
                applyReverb()
            }
        }

        popup.setOnDismissListener {
            presetButton?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.baseline_arrow_drop_down_white_24_stateful, 0
            )
        }
    }

    private fun requestNotificationPermission(isChecked: Boolean) {
        // Switching a toggle off, or any change below Android 13, starts the service directly.
        // Switching on under Android 13 or later first goes through the POST_NOTIFICATIONS check.
        if (!isChecked) {
            startBassService()
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                startBassService()
            } else {
                // When the system says a rationale is due, the explainer dialog comes first and
                // its OK button launches the request. The service then starts only from the
                // launcher callback, on grant.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_notif_permission_explainer)
                        .setMessage(R.string.dialog_message_notif_permission_explainer)
                        .setIcon(R.drawable.ic_info_white_24dp)
                        .setPositiveButton(resources.getString(android.R.string.ok)) { dialog, _ ->
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            dialog.dismiss()
                        }
                        .show()
                } else {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            startBassService()
        }
    }

    private fun applyAllEffects() {
        // The settings are reloaded before any effect is synced, and refreshState and
        // updateWidgets run after all four.
        val service = bassService ?: return
        service.reloadSettings()
        service.syncEqualizer()
        service.syncBassBoost(FxServiceBase.AUDIO_ROUTE_ANY)
        service.syncVirtualizer()
        service.syncReverb()
        service.refreshState()
        service.updateWidgets()
    }

    /**
     * Start failures are logged and ignored, and binding follows either way so the screen can
     * still reach the service.
     */
    private fun startBassService() {
        try {
            ContextCompat.startForegroundService(this, serviceIntent!!)
        } catch (e: Exception) {
            AppHelper.logWarning(logTag, "Could not start service: ${e.javaClass.simpleName}: ${e.message}")
        }
        bindBassService()
    }

    private fun styleSeekBarThumbs() {
        // One drawable instance is shared by all three seek bars.
        val transparentThumb = ContextCompat.getDrawable(this, R.drawable.ic_thumb_transp)
        bassSeekBar?.thumb = transparentThumb
        virtualizerSeekBar?.thumb = transparentThumb
        reverbSeekBar?.thumb = transparentThumb
    }

    private fun noOpTutorialHook() {}

    private fun showTutorial() {
        // The flag is stored before the dialog is shown, so the tutorial appears only once even if
        // it is closed without OK.
        prefs.edit().putBoolean("KEY_SHOWED_TUTORIAL", true).apply()

        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_tutorial_title)
            .setMessage(R.string.dialog_tutorial_message)
            .setIcon(R.drawable.ic_info_white_24dp)
            .setPositiveButton(resources.getString(android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun restartActivity() {
        // The flag is cleared first so that onResume in the relaunched instance does not restart
        // again. The zero transitions around finish and startActivity, together with
        // FLAG_ACTIVITY_NO_ANIMATION, hide the swap.
        bbPrefs.setCustomizationUpdateNeeded(false)
        overridePendingTransition(0, 0)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        finish()
        overridePendingTransition(0, 0)
        startActivity(intent)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The tutorial appears on the first toggle switched on, whichever toggle that is.
        if (isChecked && !prefs.getBoolean("KEY_SHOWED_TUTORIAL", false)) {
            showTutorial()
        }

        // Each branch writes the flag, redraws its section and pushes the effect. The redraw sets
        // isChecked to the same value, which does not fire this listener again.
        when (buttonView.id) {
            R.id.bbButton -> {
                prefs.edit().putBoolean("bassboost_enabled_key", isChecked).apply()
                updateBassBoostUi()
                if (isChecked) {
                    noOpHook()
                }
                applyBassBoost()
            }
            R.id.eqButton -> {
                prefs.edit().putBoolean("equalizer_enabled_key", isChecked).apply()
                updateEqualizerUi()
                applyEqualizer()
            }
            R.id.reverbButton -> {
                prefs.edit().putBoolean("KEY_REV_ENABLED", isChecked).apply()
                updateReverbUi()
                applyReverb()
            }
            R.id.virtualizerButton -> {
                prefs.edit().putBoolean("KEY_VIRT_ENABLED", isChecked).apply()
                updateVirtualizerUi()
                applyVirtualizer()
            }
        }

        // Runs for every toggle change. On Android 13 and later, switching any effect on can
        // therefore prompt for the notification permission.
        requestNotificationPermission(isChecked)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Looked up once for the whole menu. Overwrite and delete need it; create does not use it.
        val currentPreset = currentPreset()

        return when (item.itemId) {
            R.id.action_preset_overwrite -> {
                if (currentPreset == null) {
                    Toast.makeText(this, R.string.error_preset_not_found, Toast.LENGTH_SHORT).show()
                } else {
                    openPresetDialog(currentPreset, true)
                }
                true
            }
            R.id.action_preset_create -> {
                // A new preset starts with controlEQ set. openPresetDialog copies it and captures
                // the live state, and the dialog receives isExisting as false.
                openPresetDialog(Preset(controlEQ = true), false)
                true
            }
            R.id.action_preset_delete -> {
                if (currentPreset == null) {
                    Toast.makeText(this, R.string.error_preset_not_found, Toast.LENGTH_SHORT).show()
                } else {
                    // Deletion waits for confirmation. The success toast is the callback passed to
                    // deletePresets.
                    ConfirmDialogHelper.confirm(this, R.string.message_confirm_preset_delete) {
                        viewModel.deletePresets({
                            Toast.makeText(this, R.string.success_preset_deleted, Toast.LENGTH_SHORT).show()
                        }, currentPreset)
                    }
                }
                true
            }
            else -> super.onContextItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The root is inflated here so that the same view can receive window insets at the end of
        // onCreate.
        val rootView = View.inflate(this, R.layout.activity_main, null)
        setContentView(rootView)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        bbPrefs = BassBoostPrefs(this)
        appResources = resources
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // eqConfig is loaded before anything reads it. When its compatibility data did not come
        // from a test, the tests run now.
        eqConfig = loadOrDetectConfig(this)

        if (!eqConfig.compatibilityDataIsFromTest) {
            runCompatibilityTests(eqConfig, this)
        }
        eqConfig.log()

        val isEqEnabled = prefs.getBoolean("equalizer_enabled_key", false)
        val isBbEnabled = prefs.getBoolean("bassboost_enabled_key", false)
        // True unless the band config came from the device and the compatibility data came from a
        // test. If either is missing and an effect is on, the early exit below turns every effect
        // off and closes the screen.
        val isDetectionFailure = !(eqConfig.configDataIsFromDevice && eqConfig.compatibilityDataIsFromTest)
        val shownRestart = prefs.getBoolean("KEY_ALREADY_SHOWN_RESTART_FOR_CONFIG", false)

        // Configurația nu provine din test, dar efectele sunt pornite: le oprim și închidem activitatea
        if (isDetectionFailure && (isEqEnabled || isBbEnabled) && !shownRestart) {
            AppHelper.logDebug(logTag, "Data isn't from test, but FX are on: restarting...")

            prefs.edit()
                .putBoolean("equalizer_enabled_key", false)
                .putBoolean("bassboost_enabled_key", false)
                .putBoolean("KEY_REV_ENABLED", false)
                .putBoolean("KEY_VIRT_ENABLED", false)
                .apply()

            applyAllEffects()
            Toast.makeText(this, R.string.toast_couldnt_detect_config_due_to_fx_enabled, Toast.LENGTH_LONG).show()

            finish()
            return
        }

        // Past the early exit, untested compatibility only shows a warning and is reported to
        // Crashlytics. A config that did not come from the device is also reset through
        // resetToDefault5BandsConfig.
        if (!eqConfig.compatibilityDataIsFromTest) {
            Toast.makeText(this, R.string.toast_couldnt_detect_config, Toast.LENGTH_SHORT).show()
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Impossible to detect EQ compatibility."))
        }

        if (!eqConfig.configDataIsFromDevice) {
            Toast.makeText(this, R.string.toast_couldnt_detect_config_at_all, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Impossible to detect EQ config."))
            eqConfig.resetToDefault5BandsConfig()
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)

        ConsentManager(this).applyNonAdsConsent()
        persistVersion()

        // When the test found the equalizer incompatible, compatibility mode is switched on. The
        // key that marks the warning as seen is written only on OK, and OK then opens the session
        // picker; the dialog cannot be cancelled.
        if (!eqConfig.eqCompatible && eqConfig.compatibilityDataIsFromTest &&
            !prefs.getBoolean("KEY_SHOWN_NO_GLOBABL_SESSION", false)) {

            prefs.edit().putBoolean("compatibility_mode", true).apply()
            FirebaseCrashlytics.getInstance().setCustomKey("compatibility_mode", true)

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_dialog_warning))
                .setMessage(getString(R.string.dialog_message_no_global_session))
                .setIcon(R.drawable.ic_info_white_24dp)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
                    prefs.edit().putBoolean("KEY_SHOWN_NO_GLOBABL_SESSION", true).apply()
                    startActivity(Intent(this, AudioSessionActivity::class.java))
                    dialog.dismiss()
                }
                .show()

            FirebaseCrashlytics.getInstance().recordException(RuntimeException("EQ seems incompatible."))
            FirebaseAnalytics.getInstance(this).logEvent("compatibility_mode_on", null)
        }

        bassSeekBar = findViewById(R.id.strengthSeekBar)
        bbToggle = findViewById(R.id.bbButton)
        eqToggle = findViewById(R.id.eqButton)
        presetButton = findViewById(R.id.presetTrigger)
        compatibilityText = findViewById(R.id.textview_compatibility)
        currentMusicLine1 = findViewById(R.id.textviewCurrentMusicLine1)
        currentMusicLine2 = findViewById(R.id.textviewCurrentMusicLine2)
        currentMusicGroup = findViewById(R.id.groupCurrentMusic)
        equalizerSurface = findViewById(R.id.equalizerGraph)
        reverbToggle = findViewById(R.id.reverbButton)
        reverbSeekBar = findViewById(R.id.reverbSeekBar)
        virtualizerToggle = findViewById(R.id.virtualizerButton)
        virtualizerSeekBar = findViewById(R.id.virtualizerSeekBar)
        toolbar = findViewById(R.id.toolbar)

        // The view model is created before requestNotificationPermission binds the service,
        // because onServiceConnected relabels the preset button through it.
        viewModel = DatabaseProvider.createPresetViewModel(this)
        noOpTutorialHook()

        setupEqualizerListener()
        // serviceIntent is set just before the first startBassService call, which requires it.
        // Passing false skips the permission prompt at launch.
        serviceIntent = Intent(this, BassBoosterService::class.java)
        requestNotificationPermission(false)

        // The three actions match the cases in ActionReceiver; onResume registers this filter.
        receiverFilter = IntentFilter("com.dalviren.bassboosterpro.REFRESH_ACTIVITY").apply {
            addAction("com.dalviren.bassboosterpro.NEW_AUDIO_SESSION_INFO")
        }
        receiverFilter.addAction("com.dalviren.bassboosterpro.LAST_PLAYED_SONG_CHANGED")

        reverbSeekBar?.setOnSeekBarChangeListener(this)
        virtualizerSeekBar?.setOnSeekBarChangeListener(this)
        bbToggle?.setOnCheckedChangeListener(this)
        bassSeekBar?.setOnSeekBarChangeListener(this)
        eqToggle?.setOnCheckedChangeListener(this)

        // Opening the session picker from the hint also hides the hint from then on, because
        // updateCompatibilityInfo reads this key.
        compatibilityText?.setOnClickListener {
            startActivity(Intent(this, AudioSessionActivity::class.java))
            prefs.edit().putBoolean("KEY_SHOW_COMPAT_INFO", false).apply()
        }

        currentMusicGroup?.setOnClickListener { onPresetTriggerClicked() }
        virtualizerToggle?.setOnCheckedChangeListener(this)
        virtualizerSeekBar?.setOnSeekBarChangeListener(this)
        reverbToggle?.setOnCheckedChangeListener(this)
        reverbSeekBar?.setOnSeekBarChangeListener(this)

        setupPresetButton()
        setSupportActionBar(toolbar)

        styleSeekBarThumbs()
        WindowInsetsHelper.applyInsets(rootView)

        viewModel.loadPresets()
        // Each emission of the preset list relabels the button and refreshes the service state, so
        // saves and deletions show up on screen.
        viewModel.presetsLiveData?.observe(this) {
            updatePresetLabel()
            updateServiceState()
        }

        // The launching intent is handled last, once the views and listeners exist. Later intents
        // arrive through onNewIntent.
        handleAudioSessionIntent(intent)
    }

    private fun onPresetTriggerClicked() {
        val preset = currentPreset()
        // An unmodified existing preset opens the save dialog directly, with both flags true.
        // Anything else, including no selection, opens the context menu on the preset button.
        if (!isPresetStale(preset, bbPrefs, audioManager, eqConfig) && preset != null) {
            PresetSaveDialog(this, preset, true, true).show()
        } else {
            openContextMenu(presetButton)
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Only the preset button has a context menu. PresetMenuHelper adjusts the inflated items
        // for the current preset, which may be null.
        if (v != null && menu != null && v.id == R.id.presetTrigger) {
            menuInflater.inflate(R.menu.preset_context_menu, menu)
            PresetMenuHelper.populate(currentPreset(), menu, this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onDestroy() {
        // Unbinds only a binding that succeeded. A started service keeps running after it is
        // unbound.
        if (serviceBound) {
            unbindService(serviceConnection)
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls, such as the one in restartActivity, see this
        // intent.
        setIntent(intent)
        handleAudioSessionIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_save_to_custom -> {
                openContextMenu(presetButton)
                true
            }
            R.id.menu_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            R.id.menu_quit -> {
                // Quit turns all four effects off in preferences and pushes that to the service
                // before finishing. The service itself is not stopped here.
                Toast.makeText(this, R.string.toast_quitting, Toast.LENGTH_LONG).show()
                prefs.edit()
                    .putBoolean("equalizer_enabled_key", false)
                    .putBoolean("bassboost_enabled_key", false)
                    .putBoolean("KEY_VIRT_ENABLED", false)
                    .putBoolean("KEY_REV_ENABLED", false)
                    .apply()
                applyAllEffects()
                finish()
                true
            }
            R.id.menu_manage_presets -> {
                startActivity(Intent(this, PresetManagerActivity::class.java))
                true
            }
            R.id.menu_shortcut_config -> {
                Toast.makeText(this, R.string.toast_buy_pro_to_unlock_feature, Toast.LENGTH_SHORT).show()
                true
            }
            R.id.menu_tasker_plugin -> {
                // Launches the named package when it is installed, otherwise opens its market
                // page. The toast shows in both cases.
                if (AppHelper.isPackageInstalled("net.dinglisch.android.taskerm", packageManager)) {
                    AppHelper.launchApp(this, "net.dinglisch.android.taskerm")
                } else {
                    AppHelper.openMarketPage("net.dinglisch.android.taskerm", this)
                }
                Toast.makeText(this, R.string.toast_tasker_plugin_included, Toast.LENGTH_LONG).show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        // Pairs with the registration in onResume. The exception thrown for a receiver that is not
        // registered is logged and ignored.
        sessionReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                AppHelper.logDebug(logTag, "unregisterReceiver called on unregistered receiver in AbstractBassBoosterActivity. Please ignore.")
            }
        }
        super.onPause()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Stores the converted value on every change, including changes made in code, and redraws
        // the section, but does not push it. The service is updated in onStopTrackingTouch.
        when (seekBar.id) {
            R.id.strengthSeekBar -> {
                prefs.edit().putInt("bassboost_strength_key", FXValueConverter.progressToBass(progress)).apply()
                updateBassBoostUi()
            }
            R.id.reverbSeekBar -> {
                prefs.edit().putInt("reverb_strength_key", FXValueConverter.progressToReverb(progress)).apply()
                updateReverbUi()
            }
            R.id.virtualizerSeekBar -> {
                prefs.edit().putInt("virtualizer_strength_key", FXValueConverter.progressToVirtualizer(progress)).apply()
                updateVirtualizerUi()
            }
        }
    }

    override fun onResume() {
        // When customization has changed, the activity relaunches itself through restartActivity.
        if (bbPrefs.isCustomizationUpdateNeeded()) {
            restartActivity()
        }

        clearReceiverState()
        // The receiver is created once and kept in the field for onPause.
        val receiver = sessionReceiver ?: ActionReceiver().also { sessionReceiver = it }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, registerReceiver takes an export flag. RECEIVER_EXPORTED lets
            // broadcasts from other apps reach this receiver.
            registerReceiver(receiver, receiverFilter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, receiverFilter)
        }

        // Effects are pushed first and the sections redrawn next. Then the hint, subtitle and
        // now-playing line are updated, because broadcasts sent while the screen was paused were
        // not received.
        applyAllEffects()
        refreshAllUi()
        updateCompatibilityInfo()
        updateSessionSubtitle()
        updateCurrentMusicInfo()
        super.onResume()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    /**
     * Unlike onProgressChanged, this also pushes the effect, so the service is updated once per
     * drag, when the finger lifts.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val progress = seekBar.progress
        when (seekBar.id) {
            R.id.strengthSeekBar -> {
                prefs.edit().putInt("bassboost_strength_key", FXValueConverter.progressToBass(progress)).apply()
                updateBassBoostUi()
                applyBassBoost()
            }
            R.id.reverbSeekBar -> {
                prefs.edit().putInt("reverb_strength_key", FXValueConverter.progressToReverb(progress)).apply()
                updateReverbUi()
                applyReverb()
            }
            R.id.virtualizerSeekBar -> {
                prefs.edit().putInt("virtualizer_strength_key", FXValueConverter.progressToVirtualizer(progress)).apply()
                updateVirtualizerUi()
                applyVirtualizer()
            }
        }
    }

    /**
     * Declared inner so it can call the activity's update methods. Actions other than the three
     * listed are ignored.
     */
    private inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.dalviren.bassboosterpro.REFRESH_ACTIVITY" -> refreshAllUi()
                "com.dalviren.bassboosterpro.NEW_AUDIO_SESSION_INFO" -> updateSessionSubtitle()
                "com.dalviren.bassboosterpro.LAST_PLAYED_SONG_CHANGED" -> updateCurrentMusicInfo()
            }
        }
    }
}
