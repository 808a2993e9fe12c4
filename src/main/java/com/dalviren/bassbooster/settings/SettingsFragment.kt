/*
 * Builds the root settings screen on the bassbooster_user_settings file and wires its entries to
 * handlers. Switches that need a runtime permission reject the change and request that permission
 * with a code, and SettingsActivity records the result and sets the switch. The contact entry
 * sends a device report built from Build fields, stored prefs and a scan for other audio-effect
 * apps, attached as the log file when one exists. Compatibility mode hides the call and
 * conversation preset entries and shows warnings instead, rechecked on every resume.
 */
package com.dalviren.bassbooster.settings

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.audiofx.AudioEffect
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.audio.core.BassBoostPrefs
import com.jaredrummler.android.device.DeviceName
import app.audio.AppHelper
import com.dalviren.bassbooster.AudioSessionActivity
import com.dalviren.bassbooster.PresetDialogFragment
import com.dalviren.bassbooster.views.PresetPreference
import com.dalviren.bassboosterpro.R
import java.util.Locale

class SettingsFragment : PreferenceFragmentCompat() {

    private lateinit var bbPrefs: BassBoostPrefs
    private lateinit var prefs: SharedPreferences
    // Audio read permission depends on the Android version
    private val storagePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Refreshes on resume so that a compatibility mode change made on another screen shows when
     * this one returns.
     */
    override fun onResume() {
        super.onResume()
        updateCompatibilityWarnings()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name must be set before the XML is inflated so that its preferences read and
        // write that file.
        preferenceManager.sharedPreferencesName = "bassbooster_user_settings"
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        bbPrefs = BassBoostPrefs(requireContext())

        findPreferenceByRes(R.string.prefkey_compatibility)?.setOnPreferenceClickListener { openAudioSessionActivity(it) }
        findPreferenceByRes(R.string.prefkey_get_pro)?.isVisible = false
        findPreferenceByRes(R.string.prefkey_about)?.summary = "v5.1.2"
        findPreference<Preference>(bbPrefs.getShowVisualizerKey())?.setOnPreferenceChangeListener { pref, value -> onRecordingPrefChanged(pref, value) }
        findPreference<Preference>(bbPrefs.getAutoDetectGenreKey())?.setOnPreferenceChangeListener { pref, value -> onStoragePrefChanged(pref, value) }
        (findPreference<Preference>(bbPrefs.getOnCallPresetKey()) as PresetPreference?)?.setOnPreferenceChangeListener { pref, value -> onPhoneStatePrefChanged(pref, value) }
        findPreferenceByRes(R.string.prefkey_contact)?.setOnPreferenceClickListener { sendDeviceReport(it) }
        findPreferenceByRes(R.string.prefkey_missing_a_feature)?.setOnPreferenceClickListener { sendFeedbackEmail(it) }
        findPreferenceByRes(R.string.prefkey_rate)?.setOnPreferenceClickListener { openStoreListing(it) }
        findPreferenceByRes(R.string.prefkey_privacy_options)?.isVisible = false
        findPreferenceByRes(R.string.prefkey_preset_fallback_behavior)?.setOnPreferenceChangeListener { preference, value -> onFallbackBehaviorChanged(preference, value) }

        updateCompatibilityWarnings()
        // Seeds the enabled state from the stored behaviour, since the change listener fires only
        // on later edits.
        updateFallbackState(bbPrefs.getFallbackBehavior().label)
    }

    private fun onFallbackBehaviorChanged(preference: Preference, value: Any?): Boolean {
        updateFallbackState(value)
        return true
    }

    /**
     * The fallback preset is enabled only when the value equals the ApplyDefault label, so
     * choosing any other behaviour greys it out.
     */
    private fun updateFallbackState(value: Any?) {
        val showFallbackPreset = value == BassBoostPrefs.PresetRestoreMode.ApplyDefault.label
        findPreferenceByRes(R.string.prefkey_preset_fallback)?.isEnabled = showFallbackPreset
    }

    private fun openStoreListing(preference: Preference): Boolean {
        AppHelper.openMarketPage("com.dalviren.bassboosterpro", requireActivity())
        return true
    }

    private fun sendFeedbackEmail(preference: Preference): Boolean {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("team@support.example"))
            putExtra(Intent.EXTRA_SUBJECT, "[Feedback] " + getString(R.string.app_name))
            putExtra(Intent.EXTRA_TEXT, "")
        }
        startActivity(intent)
        return true
    }

    /**
     * Logs the report first, then shares the log file, when there is one, through a FileProvider
     * URI with read access granted. Without a log file, the report text goes into the message body
     * instead.
     */
    private fun sendDeviceReport(preference: Preference): Boolean {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("team@support.example"))
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        }
        val deviceReport = buildDeviceReport()
        AppHelper.logInfo(
            "BBPhoneReport",
            "\n\n===============================\n" +
                "======== DEVICE REPORT ========\n" +
                "===============================\n\n" +
                "$deviceReport\n"
        )
        val logFile = AppHelper.logFile(preference.context)
        if (logFile != null) {
            val uri = FileProvider.getUriForFile(
                preference.context,
                "${preference.context.applicationContext.packageName}.provider",
                logFile
            )
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, deviceReport)
        }
        startActivity(intent)
        return true
    }

    /**
     * Builds one "Label: value" line per field and ends with the conflicting packages, each on its
     * own line indented by four spaces.
     */
    private fun buildDeviceReport(): String {
        var deviceReport = ""
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        deviceReport += "App: " + getString(R.string.app_name) + " v5.1.2\n"
        deviceReport += "Package: com.dalviren.bassboosterpro v512\n"
        deviceReport += "Flavor: proCompleteGoogleplay\n"
        deviceReport += "Android API level: " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT + "\n"
        deviceReport += "DeviceName: " + DeviceName.getDeviceName() + "\n"
        deviceReport += "Build.product: " + Build.PRODUCT + "\n"
        deviceReport += "Build.model: " + Build.MODEL + "\n"
        deviceReport += "Build.manufacturer: " + Build.MANUFACTURER + "\n"
        deviceReport += "Locale: " + Locale.getDefault() + "\n"
        val isCompatibilityMode = prefs.getBoolean("compatibility_mode", false)
        deviceReport += "Compatibility Mode: " + (if (isCompatibilityMode) "on" else "off") + '\n'
        // True once the key exists at all, even if it is stored as false, which tells "off" apart
        // from "never set".
        deviceReport += "Tried Compatibility Mode: " + prefs.contains("compatibility_mode") + "\n"
        deviceReport += "Detected apps: " + prefs.getString("KEY_AUDIO_SESSIONS", "") + "\n"
        deviceReport += "Conflicting apps:\n"
        val suspectedApps = findConflictingApps()
        for (packageName in suspectedApps) {
            deviceReport += "    $packageName\n"
        }
        return deviceReport
    }

    // Known equalizer apps plus any app handling the audio effect control intents
    private fun findConflictingApps(): ArrayList<String> {
        val KNOWN_CONFLICTING_APPS = arrayOf(
            "com.android.musicfx",
            "com.smartandroidapps.equalizer",
            "music.bassbooster.equalizer",
            "com.devdnua.equalizer.free",
            "com.doodleapp.equalizer",
            "com.seattle.apps.music.equalizer",
            "hr.podlanica",
            "com.equalizer87.boosterbass",
            "com.music.hero.equalizer"
        )
        val packagesFound = ArrayList<String>()
        for (packageName in KNOWN_CONFLICTING_APPS) {
            if (isPackageInstalled(packageName)) {
                packagesFound.add(packageName)
            }
        }
        val pm = requireContext().packageManager
        val infoList =
            pm.queryIntentActivities(Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), 0)
        for (resolveInfo in infoList) {
            if (!packagesFound.contains(resolveInfo.activityInfo.packageName)) {
                packagesFound.add(resolveInfo.activityInfo.packageName)
            }
        }
        val receivers = pm.queryBroadcastReceivers(
            Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION),
            0
        )
        for (resolveInfo in receivers) {
            if (!packagesFound.contains(resolveInfo.activityInfo.packageName)) {
                packagesFound.add(resolveInfo.activityInfo.packageName)
            }
        }
        // The app's own package is removed last, so it never appears even when it handles those
        // intents.
        packagesFound.remove(requireContext().packageName)
        return packagesFound
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case maps to false.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            requireContext().packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Preset preferences open PresetDialogFragment targeted at this fragment, and every other
     * dialog preference uses the library default.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        val dialogFragment = when (preference) {
            is PresetPreference -> PresetDialogFragment.newInstance(preference.key)
            else -> null
        }
        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(parentFragmentManager, "android.support.v7.preference.PreferenceFragment.DIALOG")
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    private fun findPreferenceByRes(stringRes: Int): Preference? {
        return findPreference(getString(stringRes))
    }

    private fun onPhoneStatePrefChanged(preference: Preference, value: Any?): Boolean {
        // Any value other than -1L needs READ_PHONE_STATE. Without it the change is refused and
        // request code 3 is sent.
        if (!hasPhoneStatePermission() && value != -1L) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.READ_PHONE_STATE), 3)
            return false
        }
        return true
    }

    private fun onStoragePrefChanged(preference: Preference, value: Any?): Boolean {
        // Turning the switch on without storage access refuses the change and requests with code
        // 1, and SettingsActivity then sets the stored flag and the switch. Turning it off is
        // always allowed.
        if (!hasStoragePermission() && value == true) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(storagePermission), 1)
            return false
        }
        return true
    }

    private fun onRecordingPrefChanged(preference: Preference, value: Any?): Boolean {
        // Same pattern with RECORD_AUDIO and code 2. Only an accepted change marks customization
        // as needing an update here.
        if (!hasRecordAudioPermission() && value == true) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            return false
        }
        bbPrefs.setCustomizationUpdateNeeded(true)
        return true
    }

    private fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(requireContext(), storagePermission) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasPhoneStatePermission(): Boolean {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasRecordAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    private fun openAudioSessionActivity(preference: Preference): Boolean {
        startActivity(Intent(context, AudioSessionActivity::class.java))
        return true
    }

    private fun updateCompatibilityWarnings() {
        // Compatibility mode shows the two warnings in place of the two on-call and
        // on-conversation preset entries, and normal mode does the reverse.
        val isNotCompat = !bbPrefs.isCompatibilityMode()
        findPreferenceByRes(R.string.prefkey_preset_on_conversation)?.isVisible = isNotCompat
        findPreferenceByRes(R.string.prefkey_preset_on_call)?.isVisible = isNotCompat
        findPreference<Preference>("preset_on_call_compatibility_warning")?.isVisible = !isNotCompat
        findPreference<Preference>("preset_on_conversation_compatibility_warning")?.isVisible = !isNotCompat
    }

    companion object {
        private val presetPrefKeys = arrayOf(
            R.string.prefkey_show_visualizer,
            R.string.prefkey_auto_detect_genre,
            R.string.prefkey_preset_fallback,
            R.string.prefkey_preset_fallback_behavior,
            R.string.prefkey_preset_on_call,
            R.string.prefkey_preset_on_conversation,
            R.string.prefkey_enforce_preset_associations,
            R.string.prefkey_enforce_preset_associations_when_fx_off
        )
    }
}
