/*
 * Runs a foreground service that attaches Android audio effects (bass boost, equalizer,
 * virtualizer and reverb) to an audio session and keeps an ongoing notification that describes
 * them. Each start command reads the current settings into activePreset and may record audio-app
 * session data from the intent. It then rebuilds every enabled effect through readSessionId and
 * canApplyEffects, reschedules a one-shot alarm and refreshes the notification. The cached
 * compatibilityMode and sessionId fields decide which session the effects bind to; when the stored
 * preferences drift from them, all effects are released before new ones are created. A headset
 * receiver resyncs only the bass boost when output routing changes, and subclasses supply the
 * widget update.
 */
package app.audio

import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.os.Build
import android.os.Handler
import androidx.preference.PreferenceManager
import app.audio.core.BassBoostPrefs
import app.audio.core.loadOrDetectConfig
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.AudioApp
import com.dalviren.bassbooster.BassBoosterActivity
import com.dalviren.bassbooster.BassBoosterService
import com.dalviren.bassbooster.EqualizerConfig
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.R
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * Subclasses must implement updateWidgets. onCreate must run before any other member is used,
 * because the lateinit fields, the builder and the repeat intent are assigned only there.
 */
abstract class FxServiceBase : Service() {
    private val tag = "BassBoosterService"

    /**
     * Each effect reference stays null until its first successful enabled apply. It is reset to
     * null whenever an operation on it throws, so a later enabled call builds a fresh instance.
     */
    private var bassBoost: BassBoost? = null
    private var equalizer: Equalizer? = null
    private var reverb: PresetReverb? = null
    private var virtualizer: Virtualizer? = null

    /** Last selected preset and its settings. */
    private var currentPreset: Preset? = null
    /**
     * Never reassigned. captureCurrentState receives it on each reload, and all sync, alarm and
     * notification code reads the active settings from its fields; currentPreset is used only to
     * show a preset name.
     */
    private val activePreset = Preset("-")

    /** Audio session the effects are applied to. */
    private var sessionId: Int = 0
    /** Whether compatibility mode is on; if so, effects bind to the stored audio session. */
    private var compatibilityMode: Boolean = false

    /** Basic info of selected device equalizer. */
    private var eqConfig = EqualizerConfig()

    /**
     * Read directly for "compatibility_mode" and "key_audio_session_id", which canApplyEffects and
     * readSessionId compare against the cached fields.
     */
    protected lateinit var preferences: SharedPreferences
    protected lateinit var bbPrefs: BassBoostPrefs
    private lateinit var notificationManager: NotificationManager
    private lateinit var alarmManager: AlarmManager
    private lateinit var audioManager: AudioManager
    private lateinit var presetRepo: PresetRepository
    /**
     * A single builder is reused, so later notifications keep the icons, channel and content
     * intent set in onCreate and only change their text. Id 100 is used for startForeground,
     * notify and cancel, so all three address the same notification.
     */
    private lateinit var builder: Notification.Builder
    /**
     * Assigned in onCreate. updateAlarm cancels it and scheduleAlarm sets it.
     */
    private var repeatIntent: PendingIntent? = null

    /** Cached localized notification texts. */
    private lateinit var loadingStr: String
    private lateinit var offStr: String

    /** Calendar used to compute alarm times. */
    private var calendar: Calendar = Calendar.getInstance()

    /**
     * Preferences and system services are set up first because captureCurrentState, readSessionId
     * and the builder depend on them. The receiver is registered last, once every field it reads
     * exists.
     */
    override fun onCreate() {
        // Pending intent for opening the main activity from the notification.
        val openMainIntent = Intent(this, BassBoosterActivity::class.java)
        // The activity is launched from a service context through the notification, which requires
        // a new task.
        openMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE gives the pending intent an explicit mutability flag, which newer Android
        // versions demand.
        val openMainPIntent = PendingIntent.getActivity(
            this, /*requestCode=*/ 0, openMainIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Initialize preferences and system services used by FX management.
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        bbPrefs = BassBoostPrefs(this)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // presetRepo is used only by reloadLastSelectedPreset to look up the last selected preset.
        presetRepo = DatabaseProvider.createDataSource(this)

        // Cache localized strings used by notifications.
        loadingStr = getString(R.string.loading_for_notif)
        offStr = getString(R.string.notif_all_fx_off)

        // Pending intent used for periodic refresh when background effects are enabled.
        val alarmIntent = Intent(applicationContext, BassBoosterService::class.java)
        // The "repeat" action marks starts that come from the alarm rather than from the user or a
        // widget.
        alarmIntent.action = "repeat"
        alarmIntent.putExtra("no_notif", true)
        // Request code 0 and an identical intent make getService return a matching PendingIntent,
        // which lets alarmManager.cancel in updateAlarm find the pending alarm.
        repeatIntent = PendingIntent.getService(
            applicationContext, 0, alarmIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Load the device equalizer configuration.
        eqConfig = loadOrDetectConfig(this)

        // eqConfig must be loaded before this call because captureCurrentState receives it.
        // readSessionId then primes the cached compatibility mode and session, so canApplyEffects
        // compares against real values from the first start.
        bbPrefs.captureCurrentState(activePreset, audioManager, eqConfig)
        readSessionId()

        // Create the reusable foreground-service notification.
        builder = Notification.Builder(this)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setSmallIcon(R.drawable.ic_stat_headset)
            .setContentTitle(getString(R.string.app_name))
            .setTicker(null)
            .setWhen(0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openMainPIntent)
            .setContentText(loadingStr)

        // Oreo requires a notification channel for all notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)

            // IMPORTANCE_LOW keeps the status notification silent. The same "fx_status" id is
            // given to the builder below so posts land in this channel.
            val notificationChannel = NotificationChannel(
                "fx_status",
                name,
                NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.description = description
            notificationManager.createNotificationChannel(notificationChannel)

            builder.setChannelId("fx_status")
        }

        // Observe output-device changes that require bass boost resynchronization.
        val filter = IntentFilter().apply {
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            addAction(Intent.ACTION_HEADSET_PLUG)
        }
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(headsetReceiver, filter)
    }

    /**
     * Effects are released here only when the preference asks for it; otherwise the effect objects
     * are left as they are. sessionId is the last value that readSessionId cached.
     */
    override fun onDestroy() {
        AppHelper.logDebug(tag, "Bass Booster Service destroyed.")
        if (bbPrefs.isReleaseSessionOnDestroy()) {
            releaseEffects(sessionId)
        }
        try {
            unregisterReceiver(headsetReceiver)
        } catch (ignored: IllegalArgumentException) {
            // unregisterReceiver called more than once or on uninitialized receiver.
            AppHelper.logDebug(
                tag,
                "unregisterReceiver called more than once or on uninitialized receiver in BassBoosterService. Please ignore."
            )
        }
    }

    /**
     * Starts in the foreground, saves any audio-app data, reloads settings, reapplies all four
     * effects, updates widgets, the alarm and the notification, and finally stops itself if all
     * effects are off and the user asked for that.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        builder.setContentText(loadingStr)

        val newNotification = builder.build()
        AppHelper.logDebug(tag, "BBS: start foreground")
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Every start posts the "loading" text under id 100 first. refreshState later
                // replaces it with the real status.
                startForeground(100, newNotification)
            } else {
                startForeground(100, newNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            }
        } catch (e: Exception) {
            // ForegroundServiceStartNotAllowedException exists only from Android S on, so the
            // version check guards the type test. Any other exception is dropped silently and the
            // start continues without the foreground state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException) {
                AppHelper.logWarning(tag, "BBS: ForegroundServiceStartNotAllowedException")
            }
        }

        // Save the audio app session data passed in the intent.
        if (intent.hasExtra("aa_package")) {
            val packageName = intent.getStringExtra("aa_package")
            if (packageName != null) {
                // All three extras must be present. A missing session id falls back to 0 and a
                // missing closed flag to false, but those defaults are reached only if an extra
                // holds the wrong type.
                if (intent.hasExtra("aa_session_id") && intent.hasExtra("aa_closed")) {
                    AppHelper.logDebug(tag, "BBS: saving AudioApps")
                    val audioAppsManager = AudioAppsManager(this, true)

                    val audioApp = audioAppsManager.findApp(packageName)
                    audioApp.audioSessionId = intent.getIntExtra("aa_session_id", 0)
                    audioApp.closed = intent.getBooleanExtra("aa_closed", false)
                    // The wall-clock time of receipt is stored with each saved app entry.
                    audioApp.lastReceivedMillis = System.currentTimeMillis()
                    AppHelper.logDebug(tag, "for app " + audioApp.packageName)

                    audioAppsManager.saveApp(audioApp)
                    audioAppsManager.saveApps(true)
                }
            }
        }

        // Refresh the active settings.
        reloadSettings()

        // Apply each effect.
        syncBassBoost(AUDIO_ROUTE_ANY)
        // The syncs read activePreset, so they must follow reloadSettings. Only the first sync can
        // see a session change: its canApplyEffects releases every effect and updates the cache,
        // so the later syncs simply rebuild their own effect on the new session.
        syncEqualizer()
        syncVirtualizer()
        syncReverb()
        // Widgets are refreshed only for starts that carry the "appwidget" extra.
        if (intent.hasExtra("appwidget")) updateWidgets()

        // Update the background monitor and notification text.
        updateAlarm()
        // refreshState runs after updateAlarm and may remove the foreground notification. The
        // block below then also stops the service under the same condition.
        refreshState()

        // Stop the service if all FX are off as requested by the user.
        if (activePreset.allFXOff && bbPrefs.isStopServiceWhenFxOff()) {
            AppHelper.logDebug(tag, "BBS: Stop service on Start")
            // Removing the foreground notification before stopSelf makes sure it does not linger
            // after the service ends.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // The system does not recreate the service after killing it; restarts come only from later
        // explicit starts such as the alarm.
        return START_NOT_STICKY
    }

    /**
     * Updates the home screen widgets.
     */
    abstract fun updateWidgets()

    /**
     * Applies the active bass boost setting for the given audio route.
     *
     * @param audioRoute Audio route to check against.
     */
    fun syncBassBoost(audioRoute: Int) {
        // Public so the headset receiver and outside callers can pass a route; onStartCommand
        // passes AUDIO_ROUTE_ANY so the current device route is checked.
        applyBassBoost(audioRoute, activePreset.bbEnabled)
    }

    /**
     * Applies the active equalizer setting.
     */
    fun syncEqualizer() {
        applyEqualizer(activePreset.eqEnabled)
    }

    /**
     * Applies the active virtualizer setting.
     */
    fun syncVirtualizer() {
        setVirtualizerEnabled(activePreset.vzEnabled)
    }

    /**
     * Applies the active reverb setting.
     */
    fun syncReverb() {
        setReverbEnabled(activePreset.rvEnabled)
    }

    /**
     * Refreshes the active settings and reloads the last selected preset.
     */
    fun reloadSettings() {
        // Overwrites activePreset from stored preferences, the audio manager and eqConfig, then
        // starts a reload of the selected preset without a callback.
        bbPrefs.captureCurrentState(activePreset, audioManager, eqConfig)
        reloadLastSelectedPreset()
    }

    /**
     * Refreshes the notification, or removes it if all FX are off and the service should stop.
     */
    fun refreshState() {
        // This matches the stop condition in onStartCommand. It cancels and removes the
        // notification but leaves stopping the service to the caller.
        if (activePreset.allFXOff && bbPrefs.isStopServiceWhenFxOff()) {
            notificationManager.cancel(100)
            stopForeground(STOP_FOREGROUND_REMOVE)
            return
        }

        // The callback may run after loadPreset completes, not before this method returns.
        // reloadSettings is re-run inside so the notification reflects settings read at that
        // moment.
        reloadLastSelectedPreset {
            reloadSettings()
            // If the user chose to stop the service when all effects are off, the notification is
            // updated only while at least one effect is on; otherwise it always shows the status,
            // including the all-off text.
            if (activePreset.anyFXOn || !bbPrefs.isStopServiceWhenFxOff()) {
                updateNotification()
            }
        }
    }

    /**
     * Creates or silences the bass boost depending on isEnabled and on whether audio is judged to
     * play through the internal speaker. Speaker protection turns bass boost off on the speaker
     * even when the preset enables it.
     */
    private fun applyBassBoost(audioRoute: Int, isEnabled: Boolean) {
        // Examples with speaker protection on: SPEAKER gives true; HEADSET gives false; ANY with a
        // wired headset or A2DP gives false; ANY with neither but with SCO on gives false; ANY
        // with none of them gives true. With protection off the result is always false.
        val isSpeakerRoute = when {
            !bbPrefs.isProtectInternalSpeaker() || audioRoute == FxServiceBase.AUDIO_ROUTE_HEADSET -> false
            audioRoute == FxServiceBase.AUDIO_ROUTE_SPEAKER -> true
            audioRoute == FxServiceBase.AUDIO_ROUTE_ANY -> {
                if (audioManager.isWiredHeadsetOn) {
                    false
                } else if (audioManager.isBluetoothA2dpOn) {
                    false
                } else {
                    !audioManager.isBluetoothScoOn
                }
            }

            else -> false
        }

        // A disabled bass boost, or one routed to the protected speaker, is silenced below but its
        // object is kept rather than released.
        if (isEnabled && !isSpeakerRoute) {
            // When canApplyEffects returns false, nothing is created and any existing bassBoost is
            // left untouched.
            if (canApplyEffects()) {
                try {
                    // A new BassBoost is created on every enabled call, bound to the session
                    // readSessionId returns, and the one it replaces is released. Strength uses
                    // the 0..1000 scale, shown as bbStrength / 10 in the notification.
                    bassBoost?.release()
                    // Priority comes from preferences. readSessionId both returns and caches the
                    // session, so the new effect follows the current compatibility setting.
                    bassBoost = BassBoost(bbPrefs.getFxPriority(), readSessionId()).apply {
                        this.setStrength(activePreset.bbStrength.toShort())
                        this.enabled = true
                    }
                } catch (_: IllegalArgumentException) {
                    bassBoost = null
                    AppHelper.logInfo(tag, "BassBoost failed : IllegalArgumentException.")
                } catch (_: UnsupportedOperationException) {
                    bassBoost = null
                    AppHelper.logInfo(tag, "BassBoost failed : UnsupportedOperationException.")
                } catch (_: java.lang.RuntimeException) {
                    bassBoost = null
                    AppHelper.logInfo(
                        tag,
                        "BassBoost failed : IllegalStateException (RuntimeException)."
                    )
                } catch (_: Exception) {
                    bassBoost = null
                    AppHelper.logInfo(tag, "BassBoost failed : Exception.")
                }
            }
        } else if (bassBoost != null) {
            try {
                // Strength is zeroed and then the effect is disabled in two separate tries. If the
                // first one fails, the reference becomes null and the safe call in the second try
                // skips it.
                bassBoost!!.setStrength(0.toShort())
            } catch (_: IllegalArgumentException) {
                bassBoost = null
                AppHelper.logInfo(tag, "BassBoost.setStrength failed : IllegalArgumentException.")
            } catch (_: UnsupportedOperationException) {
                bassBoost = null
                AppHelper.logInfo(
                    tag,
                    "BassBoost.setStrength failed : UnsupportedOperationException."
                )
            } catch (_: java.lang.RuntimeException) {
                bassBoost = null
                AppHelper.logInfo(
                    tag,
                    "BassBoost.setStrength failed : IllegalStateException (RuntimeException)."
                )
            } catch (_: Exception) {
                bassBoost = null
                AppHelper.logInfo(tag, "BassBoost.setStrength failed : Exception.")
            }
            try {
                bassBoost?.enabled = false
            } catch (_: IllegalArgumentException) {
                bassBoost = null
                AppHelper.logInfo(tag, "BassBoost.setEnabled failed : IllegalArgumentException.")
            } catch (_: UnsupportedOperationException) {
                bassBoost = null
                AppHelper.logInfo(
                    tag,
                    "BassBoost.setEnabled failed : UnsupportedOperationException."
                )
            } catch (_: java.lang.RuntimeException) {
                bassBoost = null
                AppHelper.logInfo(
                    tag,
                    "BassBoost.setEnabled failed : IllegalStateException (RuntimeException)."
                )
            } catch (_: Exception) {
                bassBoost = null
                AppHelper.logInfo(tag, "BassBoost.setEnabled failed : Exception.")
            }
        }
    }

    /**
     * Sets equalizer band levels and creates a new Equalizer object if needed.
     * The reference is dropped if an operation fails.

     * @param isEnabled Enable or disable equalizer.
     */
    private fun applyEqualizer(isEnabled: Boolean) {
        // An enabled call releases any existing equalizer and builds a new one on the current
        // session; a disabled call zeroes the bands and disables the existing one. The two
        // branches are mutually exclusive because of isEnabled.
        if (isEnabled) {
            if (canApplyEffects()) {
                try {
                    equalizer?.release()
                    equalizer = Equalizer(bbPrefs.getFxPriority(), readSessionId()).apply {
                        val hwBands = this.getNumberOfBands()
                        // A band-count mismatch with the stored config is only logged; the loop
                        // below still uses the smaller of the two counts.
                        if (eqConfig.bandCount.toShort() != hwBands) {
                            AppHelper.logDebug(
                                tag,
                                "Inconsistent number of bands. Config=" + eqConfig.bandCount + " vs. " + hwBands
                            )
                        }

                        // Apply as many stored bands as the device supports.
                        val numBands = hwBands.coerceAtMost(activePreset.bands.size.toShort())
                        // Example: 5 hardware bands and a preset with 10 bands apply bands 0 to 4;
                        // 10 hardware bands and a 5-band preset leave bands 5 to 9 at whatever the
                        // new equalizer starts with.
                        for (band in 0..<numBands) {
                            // setBandLevel takes millibels, so gain is scaled by 100 and
                            // truncated. For example, a gain of 3.57 becomes 357 and a gain of
                            // -1.234 becomes -123.
                            this.setBandLevel(
                                band.toShort(),
                                ((activePreset.bands[band].gain * 100).toInt()).toShort()
                            )
                        }
                        this.setEnabled(true)
                    }
                } catch (e: IllegalArgumentException) {
                    equalizer = null
                    AppHelper.logError(tag, "Equalizer failed : IllegalArgumentException.", e)
                } catch (e: UnsupportedOperationException) {
                    equalizer = null
                    AppHelper.logError(tag, "Equalizer failed : UnsupportedOperationException.", e)
                } catch (e: java.lang.RuntimeException) {
                    equalizer = null
                    AppHelper.logError(
                        tag,
                        "Equalizer failed : IllegalStateException (RuntimeException).",
                        e
                    )
                } catch (e: Exception) {
                    equalizer = null
                    AppHelper.logError(tag, "Equalizer failed : Exception.", e)
                }
            }
        }

        if (!isEnabled && (equalizer != null)) {
            try {
                // The hardware band count is used here instead of the preset size, so every band
                // is reset to 0 millibels.
                val numBands = equalizer!!.getNumberOfBands()
                // Set all bands to 0 before disabling.
                for (band in 0..<numBands) equalizer!!.setBandLevel(band.toShort(), 0.toShort())
                equalizer!!.setEnabled(false)
            } catch (e: IllegalArgumentException) {
                equalizer = null
                AppHelper.logError(
                    tag,
                    "Equalizer couldn't be disabled in service : IllegalArgumentException.",
                    e
                )
            } catch (e: UnsupportedOperationException) {
                equalizer = null
                AppHelper.logError(
                    tag,
                    "Equalizer couldn't be disabled in service : UnsupportedOperationException.",
                    e
                )
            } catch (e: java.lang.RuntimeException) {
                equalizer = null
                AppHelper.logError(
                    tag,
                    "Equalizer couldn't be disabled in service : IllegalStateException (RuntimeException).",
                    e
                )
            } catch (e: Exception) {
                equalizer = null
                AppHelper.logError(tag, "Equalizer couldn't be disabled in service : Exception.", e)
            }
        }
    }

    /**
     * Same lifecycle as the bass boost: an enabled call replaces the virtualizer with a new one on
     * the current session, and a disabled call zeroes its strength and disables it without
     * releasing it.
     */
    private fun setVirtualizerEnabled(isEnabled: Boolean) {
        if (isEnabled && canApplyEffects()) {
            try {
                virtualizer?.release()
                virtualizer = Virtualizer(bbPrefs.getFxPriority(), readSessionId()).apply {
                    // Strength is on the virtualizer's 0 to 1000 scale, and buildStatusText shows
                    // it divided by 10 as a percentage.
                    this.setStrength(activePreset.vzStrength.toShort())
                    this.enabled = true
                }
            } catch (e: IllegalArgumentException) {
                virtualizer = null
                AppHelper.logError(tag, "Virtualizer failed : IllegalArgumentException.", e)
            } catch (e: UnsupportedOperationException) {
                virtualizer = null
                AppHelper.logError(tag, "Virtualizer failed : UnsupportedOperationException.", e)
            } catch (e: java.lang.RuntimeException) {
                virtualizer = null
                AppHelper.logError(
                    tag,
                    "Virtualizer failed : IllegalStateException (RuntimeException).",
                    e
                )
            } catch (e: Exception) {
                virtualizer = null
                AppHelper.logError(tag, "Virtualizer failed : Exception.", e)
            }
        }
        if (!isEnabled && (virtualizer != null)) {
            try {
                // As with the bass boost, a failure here nulls the reference, so the disabling
                // step below is skipped.
                virtualizer!!.setStrength(0.toShort())
            } catch (e: IllegalArgumentException) {
                virtualizer = null
                AppHelper.logError(
                    tag,
                    "Virtualizer could not be reinitialized : IllegalArgumentException.",
                    e
                )
            } catch (e: UnsupportedOperationException) {
                virtualizer = null
                AppHelper.logError(
                    tag,
                    "Virtualizer could not be reinitialized : UnsupportedOperationException.",
                    e
                )
            } catch (e: java.lang.RuntimeException) {
                virtualizer = null
                AppHelper.logError(
                    tag,
                    "Virtualizer could not be reinitialized : IllegalStateException (RuntimeException).",
                    e
                )
            } catch (e: Exception) {
                virtualizer = null
                AppHelper.logError(tag, "Virtualizer could not be reinitialized : Exception.", e)
            }
            try {
                virtualizer?.enabled = false
            } catch (e: IllegalArgumentException) {
                virtualizer = null
                AppHelper.logError(
                    tag,
                    "Virtualizer could not be disabled : IllegalArgumentException.",
                    e
                )
            } catch (e: UnsupportedOperationException) {
                virtualizer = null
                AppHelper.logError(
                    tag,
                    "Virtualizer could not be disabled : UnsupportedOperationException.",
                    e
                )
            } catch (e: java.lang.RuntimeException) {
                virtualizer = null
                AppHelper.logError(
                    tag,
                    "Virtualizer could not be disabled : IllegalStateException (RuntimeException).",
                    e
                )
            } catch (e: Exception) {
                virtualizer = null
                AppHelper.logError(tag, "Virtualizer could not be disabled : Exception.", e)
            }
        }
    }

    /**
     * Sets the reverb preset and creates a new PresetReverb object if needed.
     * The reference is dropped if an operation fails.

     * @param enabled Enable or disable reverb.
     */
    private fun setReverbEnabled(enabled: Boolean) {
        // Reverb is configured by choosing a preset rather than a strength level. The disabled
        // path first switches to PRESET_NONE and then disables and releases the effect.
        if (enabled && canApplyEffects()) {
            try {
                reverb?.release()
                reverb = PresetReverb(bbPrefs.getFxPriority(), readSessionId()).apply {
                    // rvStrength is used directly as a PresetReverb preset number; the
                    // notification shows that number without any scaling.
                    this.preset = activePreset.rvStrength.toShort()
                    this.enabled = true
                }
            } catch (e: IllegalArgumentException) {
                reverb = null
                AppHelper.logError(tag, "Reverb failed : IllegalArgumentException.", e)
            } catch (e: UnsupportedOperationException) {
                reverb = null
                AppHelper.logError(tag, "Reverb failed : UnsupportedOperationException.", e)
            } catch (e: java.lang.RuntimeException) {
                reverb = null
                AppHelper.logError(tag, "Reverb failed : IllegalStateException (RuntimeException).", e)
            } catch (e: Exception) {
                reverb = null
                AppHelper.logError(tag, "Reverb failed : Exception.", e)
            }
        }
        if (!enabled && (reverb != null)) {
            try {
                reverb!!.preset = PresetReverb.PRESET_NONE
            } catch (e: IllegalArgumentException) {
                reverb = null
                AppHelper.logError(
                    tag,
                    "Reverb could not be reinitialized : IllegalArgumentException.",
                    e
                )
            } catch (e: UnsupportedOperationException) {
                reverb = null
                AppHelper.logError(
                    tag,
                    "Reverb could not be reinitialized : UnsupportedOperationException.",
                    e
                )
            } catch (e: java.lang.RuntimeException) {
                reverb = null
                AppHelper.logError(
                    tag,
                    "Reverb could not be reinitialized : IllegalStateException (RuntimeException).",
                    e
                )
            } catch (e: Exception) {
                reverb = null
                AppHelper.logError(tag, "Reverb could not be reinitialized : Exception.", e)
            }
            try {
                // Both disabling and releasing happen inside the same try, so a failure in either
                // one nulls the reference.
                reverb?.apply {
                    this.enabled = false
                    release()
                }
            } catch (e: IllegalArgumentException) {
                reverb = null
                AppHelper.logError(tag, "Reverb could not be disabled : IllegalArgumentException.", e)
            } catch (e: UnsupportedOperationException) {
                reverb = null
                AppHelper.logError(
                    tag,
                    "Reverb could not be disabled : UnsupportedOperationException.",
                    e
                )
            } catch (e: java.lang.RuntimeException) {
                reverb = null
                AppHelper.logError(
                    tag,
                    "Reverb could not be disabled : IllegalStateException (RuntimeException).",
                    e
                )
            } catch (e: Exception) {
                reverb = null
                AppHelper.logError(tag, "Reverb could not be disabled : Exception.", e)
            }
        }
    }

    /**
     * Fetches the new notification message and displays it.
     * To be called after reloadSettings() to have latest.
     */
    private fun updateNotification() {
        // Posting under id 100 replaces the foreground notification's text in place. The builder
        // keeps this text, so later notifications start from it until onStartCommand resets it to
        // the loading text.
        val message = buildStatusText()
        val notification = builder
            .setContentText(message)
            .build()
        notificationManager.notify(100, notification)
    }

    /**
     * Formats a message with the currently enabled effects and their strengths.

     * @return Formatted status message for display on the notification.
     */
    private fun buildStatusText(): CharSequence {
        // A mutable holder lets appendSeparator extend the same string the caller is building.
        val message = Ref.ObjectRef<String>()
        message.element = ""

        // Equalizer: the selected preset name if the active settings match it.
        if (activePreset.eqEnabled) {
            val presetName =
                if (activePreset.sameEQ(currentPreset))
                    currentPreset?.name
                else null
            message.element += if (presetName.isNullOrEmpty()) {
                getString(R.string.eqActivated)
            } else {
                getString(R.string.eqPreset) + presetName
            }
        }

        // Bass boost.
        if (activePreset.bbEnabled) {
            appendSeparator(message)
            // Integer division gives whole percents: a strength of 750 shows 75%, and 755 also
            // shows 75%.
            message.element += getString(R.string.bb) + activePreset.bbStrength / 10 + "%"
        }

        // Virtualizer.
        if (activePreset.vzEnabled) {
            appendSeparator(message)
            message.element += getString(R.string.vi) + activePreset.vzStrength / 10 + "%"
        }

        // Reverb: preset number.
        if (activePreset.rvEnabled) {
            appendSeparator(message)
            message.element += getString(R.string.re) + activePreset.rvStrength
        }

        // No FX is ON.
        if (message.element.isEmpty()) {
            // An empty message means none of the four effects is enabled.
            message.element = offStr
        }
        return message.element
    }

    /**
     * Appends "  -  " to the message if necessary.
     *
     * @param text Message.
     */
    private fun appendSeparator(text: Ref.ObjectRef<String>) {
        // A separator is added only after an earlier entry. For example, with the equalizer off
        // and bass and virtualizer on, the text starts with the bass entry and has one separator
        // before the virtualizer entry.
        if (text.element.isNotEmpty()) {
            text.element += "  -  "
        }
    }

    /**
     * Schedules an alarm to resync the effect state, or cancels it when not needed.
     */
    private fun updateAlarm() {
        // No use in running the alarm if all FX are off, no audio session is available
        // in compatibility mode, or running in background is disabled.
        if (!activePreset.anyFXOn || (bbPrefs.isCompatibilityMode() && readSessionId() == 0) ||
            !bbPrefs.isRunInBackground()
        ) {
            // The alarm is cancelled when no effect is on, when compatibility mode has no stored
            // session (0), or when background running is disabled; readSessionId also refreshes
            // the cached session here.
            if (repeatIntent != null) alarmManager.cancel(repeatIntent!!)
        } else {
            // A fixed 10-second delay. scheduleAlarm truncates it to whole seconds.
            val interval = 10f
            scheduleAlarm(interval)
        }
    }

    /**
     * Schedule a new alarm with the given update interval.

     * @param interval Time until the next repeat alarm, in seconds.
     */
    private fun scheduleAlarm(interval: Float) {
        // The shared calendar is reset to now before adding the delay, so earlier calls leave no
        // trace; 10f puts the alarm 10 seconds from now.
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.add(Calendar.SECOND, interval.toInt())

        if (repeatIntent != null) {
            // set schedules a single alarm, and RTC_WAKEUP wakes the device at that wall-clock
            // time. A further alarm exists only if updateAlarm runs again while effects are on.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, repeatIntent!!)
        }
    }

    /**
     * Disables and releases all audio effects.

     * @param systemSessionId Session ID of the audio buffer to which effects are bound.
     */
    private fun releaseEffects(systemSessionId: Int) {
        // The session argument is only logged. Each effect is first disabled through its apply
        // method, then released in its own try, and its reference is cleared even if release
        // throws.
        AppHelper.logDebug(tag, "ReleaseSession : $systemSessionId")
        if (systemSessionId == 0) {
            AppHelper.logDebug(tag, "Asked to release global audio session (0)")
        }

        // Bass boost.
        applyBassBoost(AUDIO_ROUTE_ANY, false)
        // applyBassBoost with false takes the silencing branch, which never calls canApplyEffects,
        // so releasing cannot start another release.
        try {
            bassBoost?.release()
        } catch (e: IllegalArgumentException) {
            AppHelper.logError(tag, "BassBoost.release failed : IllegalArgumentException.", e)
        } catch (e: UnsupportedOperationException) {
            AppHelper.logError(tag, "BassBoost.release failed : UnsupportedOperationException.", e)
        } catch (e: java.lang.RuntimeException) {
            AppHelper.logError(
                tag,
                "BassBoost.release failed : IllegalStateException (RuntimeException).",
                e
            )
        } catch (e: Exception) {
            AppHelper.logError(tag, "BassBoost.release failed : Exception.", e)
        }
        bassBoost = null

        // Equalizer.
        applyEqualizer(false)
        try {
            equalizer?.release()
        } catch (e: IllegalArgumentException) {
            AppHelper.logError(tag, "equalizer.release failed : IllegalArgumentException.", e)
        } catch (e: UnsupportedOperationException) {
            AppHelper.logError(tag, "equalizer.release failed : UnsupportedOperationException.", e)
        } catch (e: java.lang.RuntimeException) {
            AppHelper.logError(
                tag,
                "equalizer.release failed : IllegalStateException (RuntimeException).",
                e
            )
        } catch (e: Exception) {
            AppHelper.logError(tag, "equalizer.release failed : Exception.", e)
        }
        equalizer = null

        // Reverb.
        setReverbEnabled(false)
        try {
            reverb?.release()
        } catch (e: IllegalArgumentException) {
            AppHelper.logError(tag, "reverb.release failed : IllegalArgumentException.", e)
        } catch (e: UnsupportedOperationException) {
            AppHelper.logError(tag, "reverb.release failed : UnsupportedOperationException.", e)
        } catch (e: java.lang.RuntimeException) {
            AppHelper.logError(
                tag,
                "reverb.release failed : IllegalStateException (RuntimeException).",
                e
            )
        } catch (e: Exception) {
            AppHelper.logError(tag, "reverb.release failed : Exception.", e)
        }
        reverb = null

        // Virtualizer.
        setVirtualizerEnabled(false)
        try {
            virtualizer?.release()
        } catch (e: IllegalArgumentException) {
            AppHelper.logError(tag, "virtualizer.release failed : IllegalArgumentException.", e)
        } catch (e: UnsupportedOperationException) {
            AppHelper.logError(tag, "virtualizer.release failed : UnsupportedOperationException.", e)
        } catch (e: java.lang.RuntimeException) {
            AppHelper.logError(
                tag,
                "virtualizer.release failed : IllegalStateException (RuntimeException).",
                e
            )
        } catch (e: Exception) {
            AppHelper.logError(tag, "virtualizer.release failed : Exception.", e)
        }
        virtualizer = null
    }

    /**
     * Sets currentPreset to the stored last-selected preset, or to null when the stored id is 0 or
     * negative, and then runs the optional callback.
     */
    private fun reloadLastSelectedPreset(callback: (() -> Unit)? = null) {
        val presetId = bbPrefs.getPresetLastSelected()
        // With no selected preset, the callback runs synchronously before this method returns.
        if (presetId <= 0) {
            currentPreset = null
            callback?.invoke()
            return
        }

        // currentPreset is assigned inside the repository callback, so code that reads it right
        // after this call may still see the previous value.
        presetRepo.loadPreset(presetId) { result ->
            currentPreset = result
            callback?.invoke()
        }
    }

    /**
     * Releases the effects if the compatibility mode or session changed, and tells
     * whether effects may be created now.
     */
    private fun canApplyEffects(): Boolean {
        // The session is recomputed using the cached compatibility flag. For example, if the cache
        // says compatibility mode is off (session 0) and the preference now says on, the first
        // check differs; then the cache is refreshed and every effect is released before a new one
        // is created.
        if (compatibilityMode != preferences.getBoolean("compatibility_mode", false) ||
            sessionId != (if (compatibilityMode) preferences.getInt("key_audio_session_id", 0) else 0)
        ) {
            readSessionId()
            releaseEffects(sessionId)
        }

        // Returns false only when compatibility mode is on and the "never go global" preference is
        // set; it does not look at the session value.
        return !compatibilityMode || !bbPrefs.isNeverGoGlobal()
    }

    /**
     * Reads the compatibility mode and the stored audio session ID (0 for the global session).
     */
    private fun readSessionId(): Int {
        // This is the only place that writes compatibilityMode and sessionId. Every effect
        // constructor calls it, so each effect binds to the session stored at the moment it is
        // created.
        compatibilityMode = preferences.getBoolean("compatibility_mode", false)
        sessionId = if (compatibilityMode) {
            preferences.getInt("key_audio_session_id", 0)
        } else {
            0
        }
        return sessionId
    }

    /**
     * Reacts only to routing changes and resyncs only the bass boost, because speaker protection
     * affects nothing else.
     */
    private val headsetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Routing does not matter unless bass boost is on and speaker protection is enabled.
            if (!activePreset.bbEnabled || !bbPrefs.isProtectInternalSpeaker()) return

            val audioRoute = when (intent.action) {
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> AUDIO_ROUTE_SPEAKER
                // A "state" of 0 means unplugged (speaker), 1 means headset, and any other nonzero
                // value or a missing extra falls back to ANY, which queries the audio manager.
                Intent.ACTION_HEADSET_PLUG -> if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) != 0) {
                        if (intent.getIntExtra("state", 0) == 1) AUDIO_ROUTE_HEADSET else AUDIO_ROUTE_ANY
                    } else AUDIO_ROUTE_SPEAKER
                } else AUDIO_ROUTE_ANY

                else -> AUDIO_ROUTE_ANY
            }

            // Known routes apply immediately. For ANY, the audio manager flags are read again
            // after 1000 ms on the receiver thread's looper.
            if (audioRoute != AUDIO_ROUTE_ANY) {
                syncBassBoost(audioRoute)
            } else {
                // Check the current route again after a short delay.
                Handler().postDelayed({ syncBassBoost(audioRoute) }, 1000)
            }
        }
    }

    companion object {
        /**
         * AUDIO_ROUTE_ANY is public because syncBassBoost is public and callers pass it. The
         * headset and speaker values are used only inside this class.
         */
        private const val AUDIO_ROUTE_HEADSET = 0
        private const val AUDIO_ROUTE_SPEAKER = 1
        const val AUDIO_ROUTE_ANY = 3
    }
}
