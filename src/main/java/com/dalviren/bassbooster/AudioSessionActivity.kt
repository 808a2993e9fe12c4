/*
 * Runs a full-screen activity that lists detected audio sessions, toggles compatibility mode and
 * points to other equalizer apps that may conflict. onCreate builds the list from AudioAppsManager
 * and wires each button. It then chooses which hints to show, based on whether any sessions exist
 * and whether the platform MusicFx package is installed. While the activity is resumed, a
 * broadcast receiver listens for SESSION_INFO and reloads the list into the adapter. Conflicting
 * packages come from a fixed list of known equalizers plus any app answering the two audio-effect
 * control intents.
 */
package com.dalviren.bassbooster

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.audiofx.AudioEffect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.audio.AppHelper
import app.audio.AudioAppAdapter
import app.audio.AudioAppsManager
import app.ui.binding.AudioSessionBinding
import com.dalviren.bassboosterpro.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AudioSessionActivity() : AppCompatActivity() {

    /**
     * Registered only between onResume and onPause. On each broadcast it reloads the apps and
     * hands the new list to the adapter, relying on onCreate having set both fields before the
     * first resume.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            adapter!!.setAudioApps(sessionTracker!!.loadApps())
        }
    }

    /**
     * Builds an ordered list without duplicates. Installed packages from the fixed list come
     * first, then activities that show an effect control panel, then receivers for opening an
     * effect session; both queries include disabled components.
     */
    private fun collectEqualizerPackages(): ArrayList<String> {
        val packages = ArrayList<String>()

        arrayOf(
            "com.android.musicfx",
            "com.smartandroidapps.equalizer",
            "music.bassbooster.equalizer",
            "com.devdnua.equalizer.free",
            "com.doodleapp.equalizer",
            "com.seattle.apps.music.equalizer",
            "hr.podlanica",
            "com.equalizer87.boosterbass",
            "com.music.hero.equalizer"
        ).forEach { _package ->
            if (AppHelper.isPackageInstalled(_package, packageManager))
                packages.add(_package)
        }

        // Collect all that use DISPLAY_AUDIO_EFFECT_CONTROL_PANEL
        val displayAudioEffectControlPanels = packageManager.queryIntentActivities(Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), PackageManager.MATCH_DISABLED_COMPONENTS)
        displayAudioEffectControlPanels.forEach { resolveInfo ->
            run {
                if (!packages.contains(resolveInfo.activityInfo.packageName))
                    packages.add(resolveInfo.activityInfo.packageName)
            }
        }

        // Collect all that use OPEN_AUDIO_EFFECT_CONTROL_SESSION
        val openAudioEffectControlSessions = packageManager.queryBroadcastReceivers(Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION), PackageManager.MATCH_DISABLED_COMPONENTS)
        openAudioEffectControlSessions.forEach { resolveInfo ->
            run {
                if (!packages.contains(resolveInfo.activityInfo.packageName))
                    packages.add(resolveInfo.activityInfo.packageName)
            }
        }

        // We don't want our own package here
        packages.remove(packageName)
        return packages
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        binding = AudioSessionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Stretches the window to fill the screen in both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Show the Up button in the action bar.
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        appPackages = collectEqualizerPackages()
        // Matches only the SESSION_INFO action and is used when registering in onResume.
        receiverFilter = IntentFilter(SESSION_INFO)

        binding.compatibilityCheckBox.isChecked = preferences.getBoolean("compatibility_mode", false)
        // Each toggle stores the flag, records it in Crashlytics and Analytics, then starts the
        // service. A start failure is only logged, and the stored flag stays.
        binding.compatibilityCheckBox.setOnCheckedChangeListener { _, isChecked ->
            preferences.edit {
                this.putBoolean("compatibility_mode", isChecked)
            }
            FirebaseCrashlytics.getInstance().setCustomKey("compatibility_mode", isChecked)
            FirebaseAnalytics.getInstance(this).logEvent(if (isChecked) "compatibility_mode_on" else "compatibility_mode_off", null)

            val intent = Intent(this.applicationContext, BassBoosterService::class.java)
            try {
                ContextCompat.startForegroundService(this, intent)
            } catch (ex: Exception) {
                AppHelper.logWarning(
                    TAG,
                    "Could not start service: ${ex.javaClass.simpleName}: ${ex.message}"
                )
            }
        }

        // Opens the system app details page for MusicFx in a new task.
        binding.musicFxOptionsButton.setOnClickListener { view ->
            run {
                val intent = Intent()
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                intent.data = Uri.fromParts("package", "com.android.musicfx", null)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }

        binding.closeDialogButton.setOnClickListener {
            finish()
        }

        binding.showRecommendedAppsButton.setOnClickListener { view ->
            run {
                val alertBuilder = AlertDialog.Builder(this)
                alertBuilder.setTitle(R.string.dialog_title_show_recommended_apps)
                alertBuilder.setNegativeButton(android.R.string.cancel) { dialog, _ -> run { dialog.dismiss() } }
                alertBuilder.setItems(R.array.array_recommended_apps) { _, index ->
                    run {
                        // The tapped index picks the package from a second array, so both resource
                        // arrays must list their entries in the same order.
                        AppHelper.openMarketPage(resources.getStringArray(R.array.array_recommended_apps_package)[index], this)
                    }
                }
                alertBuilder.show()
            }
        }

        binding.conflictAppsButton.setOnClickListener { view ->
            run {
                // Collected again on each tap, so packages installed or removed since onCreate
                // show up.
                appPackages = collectEqualizerPackages()
                val appPackageNames = arrayOfNulls<String>(appPackages!!.size)
                val pm = applicationContext.packageManager

                for (i in 0 until appPackages!!.size) {
                    var appInfo: ApplicationInfo? = null
                    try {
                        appInfo = pm.getApplicationInfo(appPackages!![i], 0)
                    } catch (ex: PackageManager.NameNotFoundException) {
                        // The package name is shown instead of a label
                    }
                    // Falls back to the raw package name when the package is gone by the time of
                    // the lookup.
                    appPackageNames[i] = (if (appInfo != null) pm.getApplicationLabel(appInfo) else appPackages!![i]).toString()
                }

                val alertBuilder = AlertDialog.Builder(this)
                alertBuilder.setTitle(R.string.dialog_title_conflict_apps)
                alertBuilder.setNegativeButton(android.R.string.cancel) { dialog, _ -> run { dialog.dismiss() } }
                alertBuilder.setItems(appPackageNames as Array<CharSequence>) { dialog, which ->
                    run {
                        val intent = Intent()
                        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                        // The index lines up with appPackages because the labels were built in the
                        // same order. After the settings page opens, the builder shows the list
                        // again.
                        intent.data = Uri.fromParts("package", appPackages!![which], null)
                        startActivity(intent)
                        alertBuilder.show()
                    }
                }
                alertBuilder.show()
            }
        }

        binding.soundSettingsButton.setOnClickListener { view ->
            run {
                startActivity(Intent(android.provider.Settings.ACTION_SOUND_SETTINGS))
            }
        }

        binding.audioAppsRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.audioAppsRecyclerView.itemAnimator = DefaultItemAnimator()
        binding.audioAppsRecyclerView.setHasFixedSize(true)

        sessionTracker = AudioAppsManager(this, false)
        // The adapter gets the manager's list directly; later broadcasts replace it through
        // setAudioApps.
        adapter = AudioAppAdapter(sessionTracker!!.apps, this)
        binding.audioAppsRecyclerView.adapter = adapter
        // Visibility is chosen only here, from the initial count; later reloads do not switch
        // between the list and the empty text.
        if (adapter!!.itemCount <= 0) {
            binding.audioAppsRecyclerView.visibility = View.GONE
            binding.audioAppsEmptyTextView.visibility = View.VISIBLE
        } else {
            binding.audioAppsRecyclerView.visibility = View.VISIBLE
            binding.audioAppsEmptyTextView.visibility = View.GONE
        }

        // With MusicFx installed, its warning is shown. With no sessions the warning takes the
        // warning color and the help opens at once; otherwise a button opens it on demand.
        if (AppHelper.isPackageInstalled("com.android.musicfx", packageManager)) {
            binding.musicFxWarningTextView.visibility = View.VISIBLE

            if (adapter!!.itemCount <= 0) {
                binding.musicFxWarningTextView.setTextColor(ContextCompat.getColor(this, R.color.text_warning))
                showMusicFxHelp()
            } else {
                binding.showMusicFxHelpButton.visibility = View.VISIBLE
                binding.showMusicFxHelpButton.setOnClickListener {
                    showMusicFxHelp()
                }
            }
        } else {
            // Without MusicFx, the empty-list text becomes a MusicFx-specific message.
            binding.audioAppsEmptyTextView.setText(R.string.textview_audioapps_empty_musicfx)
        }

        // Hides the conflict section when nothing was found or MusicFx is the only entry. This
        // check uses the list from onCreate.
        if (appPackages!!.size == 0 || (appPackages!!.size == 1 && "com.android.musicfx" == appPackages!![0])) {
            findViewById<View>(R.id.button_conflict_apps)
                .visibility = View.GONE

            findViewById<View>(R.id.textview_conflict_apps).visibility = View.GONE
        }
    }

    /**
     * Replaces the help button with the instructions text and the MusicFx options button.
     */
    private fun showMusicFxHelp() {
        findViewById<View>(R.id.button_show_musicfx_help).visibility = View.GONE
        findViewById<View>(R.id.textview_musicfx_instructions_lollipop).visibility = View.VISIBLE
        binding.musicFxOptionsButton.visibility = View.VISIBLE
    }

    /**
     * Unregisters before super.onPause. An IllegalArgumentException for a receiver that was not
     * registered is logged and ignored.
     */
    override fun onPause() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException){
                AppHelper.logDebug(TAG, "unregisterReceiver called on unregistered receiver in AbstractBassBoosterActivity. Please ignore.")
            }
        }
        super.onPause()
    }

    override fun onResume() {
        // On Android 13 and later the receiver is registered as exported, so broadcasts with this
        // action from other apps can reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, receiverFilter, RECEIVER_EXPORTED)
        else
            registerReceiver(receiver, receiverFilter)
        super.onResume()
    }

    /**
     * These stay null until onCreate assigns them, and the !! uses elsewhere rely on that.
     */
    private var sessionTracker: AudioAppsManager? = null
    private var adapter: AudioAppAdapter? = null
    private var appPackages: ArrayList<String>? = null
    private var receiverFilter: IntentFilter? = null
    private lateinit var binding: AudioSessionBinding

    companion object {

        /**
         * Action string matched by the receiver filter.
         */
        internal const val SESSION_INFO = "com.dalviren.bassboosterpro.NEW_AUDIO_SESSION_INFO"

        private const val TAG = "AudioSessionActivity"
    }
}
