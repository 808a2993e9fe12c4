/*
 * Stores and reads the app's settings and effect state in two SharedPreferences files: a named
 * user-settings file for behaviour options and preset ids, and the default preferences file for
 * live effect values, last-played track data, migration flags and applied-preset JSON. applyPreset
 * copies each effect group a Preset controls into the live keys, and captureCurrentState or
 * loadCurrentState read those keys back into a Preset shaped to the device's equalizer bands.
 * saveAppliedPreset and loadAppliedPreset keep a JSON pair per caller key, so the state from
 * before a preset was applied can be restored later. migrateIfNeeded converts old int-based values
 * and legacy preset references, guarded by a flag so the conversion runs only once.
 */
package app.audio.core

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import androidx.preference.PreferenceManager
import app.audio.AppHelper
import app.preset.repository.EQBand
import com.dalviren.bassbooster.EqualizerConfig
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class BassBoostPrefs(private val context: Context) {
    /**
     * User-facing options and preset ids live here, while effect values and runtime data live in
     * localPrefs, so each key must be read from the same file it is written to.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("bassbooster_user_settings", Context.MODE_PRIVATE)
    private val localPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Keys are resolved from string resources once, in the constructor, and reused by the matching
     * getters and setters.
     */
    private val fallbackPresetKey: String = context.getString(R.string.prefkey_preset_fallback)
    private val onCallPresetKey: String = context.getString(R.string.prefkey_preset_on_call)
    private val duringCallPresetKey: String = context.getString(R.string.prefkey_preset_on_conversation)
    private val showVisualizerKey: String = context.getString(R.string.prefkey_show_visualizer)
    private val enforceAssociationsKey: String = context.getString(R.string.prefkey_enforce_preset_associations)
    private val enforceAssociationsWhenFxOffKey: String = context.getString(R.string.prefkey_enforce_preset_associations_when_fx_off)
    private val autoDetectGenreKey: String = context.getString(R.string.prefkey_auto_detect_genre)
    private val showLastPlayedKey: String = context.getString(R.string.prefkey_show_last_played)
    private val fallbackBehaviorKey: String = context.getString(R.string.prefkey_preset_fallback_behavior)

    companion object

    fun getFallbackBehavior(): PresetRestoreMode {
        val fallbackBehaviorStr = prefs.getString(fallbackBehaviorKey, null)
        // The stored string goes through valueOf, so it must equal an enum constant name. The
        // labels match the names, which lets the RestoreManual default work. Any other stored text
        // makes valueOf throw IllegalArgumentException.
        return PresetRestoreMode.valueOf(fallbackBehaviorStr ?: PresetRestoreMode.RestoreManual.label)
    }

    fun getOnCallPresetId(): Long {
        // Returns -1 when no on-call preset id has been stored. The other preset-id getters use
        // the same default.
        return prefs.getLong(onCallPresetKey, -1)
    }

    fun getDuringCallPresetId(): Long {
        return prefs.getLong(duringCallPresetKey, -1)
    }

    fun getOnCallPresetKey(): String {
        return onCallPresetKey
    }

    fun isProtectInternalSpeaker(): Boolean {
        return prefs.getBoolean("protect_internal_speaker", true)
    }

    fun isReleaseSessionOnDestroy(): Boolean {
        return prefs.getBoolean("release_audio_session_on_destroy", true)
    }

    fun isRunInBackground(): Boolean {
        return prefs.getBoolean("run_in_background", false)
    }

    fun isShowVisualizer(): Boolean {
        return prefs.getBoolean(showVisualizerKey, false)
    }

    fun getShowVisualizerKey(): String {
        return showVisualizerKey
    }

    fun isAutoStartOnPhoneBoot(): Boolean {
        return prefs.getBoolean("auto_start_on_phone_boot", true)
    }

    fun isStopServiceWhenFxOff(): Boolean {
        return prefs.getBoolean("stop_service_when_fx_off", true)
    }

    fun isEnforcePresetAssociations(): Boolean {
        return prefs.getBoolean(enforceAssociationsKey, true)
    }

    fun isEnforceAssociationsWhenFxOff(): Boolean {
        return prefs.getBoolean(enforceAssociationsWhenFxOffKey, true)
    }

    fun isAutoDetectGenre(): Boolean {
        return prefs.getBoolean(autoDetectGenreKey, true)
    }

    fun getAutoDetectGenreKey(): String {
        return autoDetectGenreKey
    }

    fun getFallbackPresetId(): Long {
        return prefs.getLong(fallbackPresetKey, -1)
    }

    fun isCompatibilityMode(): Boolean {
        // This flag is read from the default preferences file, not the user-settings file like the
        // other options.
        return localPrefs.getBoolean("compatibility_mode", false)
    }

    fun isShowLastPlayed(): Boolean {
        return prefs.getBoolean(showLastPlayedKey, true)
    }

    fun getLastPlayedArtist(): String? {
        return localPrefs.getString("last_played_artist", null)
    }

    fun setLastPlayedTime(timeStamp: Long) {
        val edit = localPrefs.edit()
        edit.putLong("last_played_time", timeStamp)
        edit.apply()
    }

    fun setShowVisualizer(showViz: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(showVisualizerKey, showViz)
        editor.apply()
    }

    fun setProtectInternalSpeaker(shouldProtect: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("protect_internal_speaker", shouldProtect)
        editor.apply()
    }

    fun setFallbackPresetId(fallbackPresetId: Long) {
        val editor = prefs.edit()
        editor.putLong(fallbackPresetKey, fallbackPresetId)
        editor.apply()
    }

    fun setOnCallPresetId(presetId: Long) {
        val editor = prefs.edit()
        editor.putLong(onCallPresetKey, presetId)
        editor.apply()
    }

    fun setDuringCallPresetId(presetId: Long) {
        val editor = prefs.edit()
        editor.putLong(duringCallPresetKey, presetId)
        editor.apply()
    }

    fun setAutoDetectGenre(autoDetect: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(autoDetectGenreKey, autoDetect)
        editor.apply()
    }

    fun migrateIfNeeded(allPresets: List<Preset>) {
        // Versions below 5 stored FX parameter values as ints; they are converted once.
        val haveWeMigratedToABetterPlace = localPrefs.getBoolean("v5_migration_done", false)
        // The flag is written only after migrateLegacySettings returns. If that call throws, the
        // flag stays false and the next call tries the migration again.
        if (!haveWeMigratedToABetterPlace) {
            migrateLegacySettings(allPresets)
            val editor = localPrefs.edit()
            editor.putBoolean("v5_migration_done", true)
            editor.apply()
        }
    }

    private fun migrateLegacySettings(allPresets: List<Preset>?) {
        // If the band count was never stored, five bands are converted. Each band's legacy int
        // gain, 0 when missing, is converted and written as a float under the new per-band key.
        val amountOfEqualizerBands = localPrefs.getInt("number_of_eq_bands_key", 5)
        val localPrefsEditor = localPrefs.edit()
        for (i in 0 until amountOfEqualizerBands) {
            val bandLegacyGain = localPrefs.getInt("equalizer_value_key$i", 0)
            val newGain = FXValueConverter.toGain(bandLegacyGain)
            localPrefsEditor.putFloat(AppHelper.eqBandGainKey(i), newGain.toFloat())
        }
        localPrefsEditor.apply()

        val eqPresetIdKey = "equalizer_selected_preset_key"
        // Legacy preset references are stored by legacy id; map them to the new preset ids.
        val selectedPresetLegacyId = localPrefs.getInt(eqPresetIdKey, 0)
        val selectedPreset = findPresetByLegacyId(selectedPresetLegacyId, allPresets)
        selectedPreset?.presetId?.let { setPresetLastSelected(it) }

        val fallbackPresetLegacyId = localPrefs.getInt("default_preset_to_switch_back_to", 0)
        val fallbackPreset = findPresetByLegacyId(fallbackPresetLegacyId, allPresets)
        fallbackPreset?.presetId?.let { setFallbackPresetId(it) }

        val allowPresetSwitch = localPrefs.getBoolean("change_eq_preset_on_call", false)
        // The old on-call preset is carried over only if its legacy enable switch was on.
        // Otherwise the new on-call id stays unset (-1).
        if (allowPresetSwitch) {
            val onCallPresetLegacyId = localPrefs.getInt("preset_to_set_on_call", 0)
            val onCallPreset = findPresetByLegacyId(onCallPresetLegacyId, allPresets)
            onCallPreset?.presetId?.let { setOnCallPresetId(it) }
        }
        val allowDuringCallPresetSwitch = localPrefs.getBoolean("change_eq_preset_during_call", false)
        if (allowDuringCallPresetSwitch) {
            val duringCallPresetLegacyId = localPrefs.getInt("preset_to_set_during_call", 0)
            val duringCallPreset = findPresetByLegacyId(duringCallPresetLegacyId, allPresets)
            duringCallPreset?.presetId?.let { setDuringCallPresetId(it) }
        }
        val forceBassBoostingEverywhere = localPrefs.getBoolean("force_bass_boost_everywhere", false)
        // The old "force everywhere" switch is the inverse of the new speaker protection. For
        // example, a stored true becomes setProtectInternalSpeaker(false).
        setProtectInternalSpeaker(!forceBassBoostingEverywhere)
        setAutoDetectGenre(localPrefs.getBoolean("auto_detect_current_preset", false))
    }

    private fun findPresetByLegacyId(legacyId: Int, allPresets: List<Preset>?): Preset? {
        // Returns the first preset whose legacyId matches. It returns null when the list is null
        // or no preset matches.
        return if (allPresets == null) null else allPresets.firstOrNull { it.legacyId == legacyId }
    }

    fun getPresetLastSelected(): Long {
        return localPrefs.getLong("preset_last_selected", -1)
    }

    fun setPresetLastSelected(presetId: Long) {
        val edit = localPrefs.edit()
        edit.putLong("preset_last_selected", presetId)
        edit.apply()
    }

    fun isCustomizationUpdateNeeded(): Boolean {
        return localPrefs.getBoolean("customization_update_needed", true)
    }

    fun setCustomizationUpdateNeeded(status: Boolean) {
        val edit = localPrefs.edit()
        edit.putBoolean("customization_update_needed", status)
        edit.apply()
    }

    fun applyPreset(preset: Preset, audio: AudioManager) {
        // A preset id of 0 is not recorded as last selected. Each effect group is then written
        // only when the preset's matching control flag is set, so groups it does not control keep
        // their current values.
        if (preset.presetId != 0L) setPresetLastSelected(preset.presetId)
        if (preset.controlEQ) saveEqualizerPreset(preset)
        if (preset.controlBB) saveBassBoostPreset(preset)
        if (preset.controlVZ) saveVirtualizerPreset(preset)
        if (preset.controlRV) saveReverbPreset(preset)
        if (preset.controlVolume) saveVolumePreset(preset, audio)
    }

    private fun saveBassBoostPreset(preset: Preset) {
        val prefsEditor = localPrefs.edit()
        prefsEditor.putBoolean("bassboost_enabled_key", preset.bbEnabled)
        prefsEditor.putInt("bassboost_strength_key", preset.bbStrength)
        prefsEditor.apply()
    }

    private fun saveEqualizerPreset(preset: Preset) {
        val prefsEditor = localPrefs.edit()
        prefsEditor.putBoolean("equalizer_enabled_key", preset.eqEnabled)
        // Gains are written by list position. If the preset has fewer bands than were stored
        // before, the higher-index gain keys keep their old values.
        for ((index, band) in preset.bands.withIndex()) {
            prefsEditor.putFloat(AppHelper.eqBandGainKey(index), band.gain.toFloat())
        }
        prefsEditor.apply()
    }

    private fun saveReverbPreset(preset: Preset) {
        val prefsEditor = localPrefs.edit()
        prefsEditor.putBoolean("KEY_REV_ENABLED", preset.rvEnabled)
        prefsEditor.putInt("reverb_strength_key", preset.rvStrength)
        prefsEditor.apply()
    }

    private fun saveVirtualizerPreset(preset: Preset) {
        val prefsEditor = localPrefs.edit()
        prefsEditor.putBoolean("KEY_VIRT_ENABLED", preset.vzEnabled)
        prefsEditor.putInt("virtualizer_strength_key", preset.vzStrength)
        prefsEditor.apply()
    }

    private fun saveVolumePreset(preset: Preset, audio: AudioManager) {
        // A negative volume leaves the music stream volume unchanged.
        if (preset.volume < 0) return
        val volumeIndex = volumeFractionToIndex(preset.volume, audio)
        // Flags of 0 set the music volume without showing the system volume panel.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, 0)
    }

    fun setLastPlayedGenre(genre: String?) {
        val editor = localPrefs.edit()
        editor.putString("last_played_genre", genre)
        editor.apply()
    }

    fun getLastPlayedGenre(): String? {
        return localPrefs.getString("last_played_genre", null)
    }

    fun getLastPlayedTime(): Long {
        return localPrefs.getLong("last_played_time", 0)
    }

    fun setLastPlayedTitle(trackTitle: String?) {
        val editor = localPrefs.edit()
        editor.putString("last_played_title", trackTitle)
        editor.apply()
    }

    fun setLastPlayedArtist(artistName: String?) {
        val editor = localPrefs.edit()
        editor.putString("last_played_artist", artistName)
        editor.apply()
    }

    fun setLastPlayedAlbum(albumName: String?) {
        val editor = localPrefs.edit()
        editor.putString("last_played_album", albumName)
        editor.apply()
    }

    fun isOneBandPerTouch(): Boolean {
        return prefs.getBoolean("one_band_per_touch", true)
    }

    fun isNeverGoGlobal(): Boolean {
        return prefs.getBoolean("KEY_NEVER_GO_GLOBAL", false)
    }

    fun getLastPlayedTitle(): String? {
        return localPrefs.getString("last_played_title", null)
    }

    fun getLastPlayedAlbum(): String? {
        return localPrefs.getString("last_played_album", null)
    }

    fun getFxPriority(): Int {
        val priorityStr = prefs.getString("fx_priority", null)
        // The priority is stored as a string and parsed here, with 10001 when unset. Non-numeric
        // text makes parseInt throw NumberFormatException.
        return Integer.parseInt(priorityStr ?: "10001")
    }

    fun loadAppliedPreset(key: String): Pair<Preset, Preset>? {
        val currentJson = localPrefs.getString("${key}_appliedPreset", null)
        val previousJson = localPrefs.getString("${key}_previousState", null)
        // Both JSON strings must be present and non-blank. If either is missing, null is returned
        // without trying to parse.
        if (!currentJson.isNullOrBlank() && !previousJson.isNullOrBlank()) {
            try {
                val appliedPreset = Gson().fromJson(currentJson, Preset::class.java)
                val previousState = Gson().fromJson(previousJson, Preset::class.java)
                // The pair's first element is the previous state and the second is the applied
                // preset. This is the reverse of the parameter order in saveAppliedPreset.
                return Pair(previousState, appliedPreset)
            } catch (e: JsonSyntaxException) {
                AppHelper.logError("BBPrefs", "Could not read Preset at key '$key'", e)
                FirebaseCrashlytics.getInstance().recordException(e)
                return null
            }
        }
        return null
    }

    fun saveAppliedPreset(key: String, appliedPreset: Preset, currentState: Preset) {
        // currentState is stored as the previous state, the one to go back to, and appliedPreset
        // is stored as the preset now in effect.
        val previousStateJson = Gson().toJson(currentState)
        val appliedPresetJson = Gson().toJson(appliedPreset)
        val editor = localPrefs.edit()
        editor.putString("${key}_appliedPreset", appliedPresetJson)
        // The two strings are committed by separate apply calls rather than one edit.
        editor.apply()
        val editor2 = localPrefs.edit()
        editor2.putString("${key}_previousState", previousStateJson)
        editor2.apply()
    }

    fun hasAppliedPreset(key: String): Boolean {
        // This is true when either key exists, while loadAppliedPreset needs both to return a
        // pair.
        return localPrefs.contains("${key}_appliedPreset") || localPrefs.contains("${key}_previousState")
    }

    fun clearAppliedPreset(key: String) {
        val editor = localPrefs.edit()
        editor.remove("${key}_appliedPreset")
        editor.apply()
        val editor2 = localPrefs.edit()
        editor2.remove("${key}_previousState")
        editor2.apply()
    }

    fun captureCurrentState(preset: Preset, audio: AudioManager?, eqConfig: EqualizerConfig) {
        // Make sure to capture the relevant audio state here
        preset.bbEnabled = localPrefs.getBoolean("bassboost_enabled_key", false)
        preset.eqEnabled = localPrefs.getBoolean("equalizer_enabled_key", false)
        preset.vzEnabled = localPrefs.getBoolean("KEY_VIRT_ENABLED", false)
        preset.rvEnabled = localPrefs.getBoolean("KEY_REV_ENABLED", false)
        preset.bbStrength = localPrefs.getInt("bassboost_strength_key", 1000)
        preset.vzStrength = localPrefs.getInt("virtualizer_strength_key", 1000)
        preset.rvStrength = localPrefs.getInt("reverb_strength_key", 3)
        // Need to capture all frequencies on the actual device here.
        val newBands = emptyList<EQBand>().toMutableList()
        // The bands follow the device's equalizer config, not the preset's old band list. Band ids
        // are reused by position. For example, a preset with 3 bands on a 5-band device keeps ids
        // for bands 0 to 2, and bands 3 and 4 get 0. Each band's frequency is its upper cutoff,
        // and its gain is the stored float, 0 when missing.
        for ((i, deviceBand) in eqConfig.bands.withIndex()) {
            val presetId = preset.presetId
            val bandId = if (i < preset.bands.size) preset.bands[i].bandId else 0L
            val freq = deviceBand.upperFreq
            val gain = localPrefs.getFloat(AppHelper.eqBandGainKey(i), 0f).toDouble()
            newBands.add(EQBand(bandId, presetId, true, freq, gain))
        }
        preset.bands = newBands
        // The captured state is marked as neither built in nor legacy.
        preset.builtIn = 0
        preset.legacyId = 0
        preset.volume = getCurrentVolumeFraction(audio)
    }

    fun loadCurrentState(): Preset {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Uses the cached device equalizer config, or probes the device when no valid device-read
        // config is cached.
        val config: EqualizerConfig = loadOrDetectConfig(context)
        val current = Preset()
        captureCurrentState(current, audio, config)
        return current
    }

    /**
     * Each label equals its constant's name, which getFallbackBehavior relies on when it passes a
     * label to valueOf.
     */
    enum class PresetRestoreMode(val label: String) {
        RestoreManual("RestoreManual"),
        DoNothing("DoNothing"),
        ApplyDefault("ApplyDefault")
    }
}
