/*
 * Shows the saved preset as a preference row: its name, a preview of band levels, and FX and
 * volume indicators. The chosen preset id is stored as a long. Each constructor sets the row
 * layout, loads an equalizer config and builds a repository. Binding first draws the empty state,
 * then, if an id is stored, asks the repository for that preset and redraws the views from the
 * callback. setSelectedPresetId asks the change listener first, then stores and persists the id
 * and calls notifyChanged, which requests a rebind of the row.
 */
package com.dalviren.bassbooster.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.DialogPreference
import androidx.preference.PreferenceViewHolder
import app.audio.core.loadOrDetectConfig
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.EqualizerConfig
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.R

class PresetPreference : DialogPreference {

    /**
     * -1 means no preset is chosen; binding only queries the repository for other values.
     */
    private var selectedPresetId = -1L
    internal var preferenceEnabled = true
    private val equalizerConfig: EqualizerConfig
    private val repository: PresetRepository

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setLayoutResource(R.layout.preference_preset)
        equalizerConfig = loadOrDetectConfig(context)
        repository = DatabaseProvider.createDataSource(context)
        // Only the two constructors that receive attributes read them; the context-only
        // constructor keeps preferenceEnabled at true.
        loadAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setLayoutResource(R.layout.preference_preset)
        equalizerConfig = loadOrDetectConfig(context)
        repository = DatabaseProvider.createDataSource(context)
        loadAttributes(context, attrs)
    }

    constructor(context: Context) : super(context) {
        setLayoutResource(R.layout.preference_preset)
        equalizerConfig = loadOrDetectConfig(context)
        repository = DatabaseProvider.createDataSource(context)
    }

    private fun loadAttributes(context: Context, attrs: AttributeSet?) {
        // Passing 0 for both style arguments means only values written in the XML attributes are
        // read, with no theme defaults.
        context.obtainStyledAttributes(attrs, R.styleable.PresetPreference, 0, 0).apply {
            // If the attribute is absent, the current value (true) is kept.
            preferenceEnabled = getBoolean(R.styleable.PresetPreference_preferenceEnabled, preferenceEnabled)
            recycle()
        }
    }

    fun getPreferenceEnabled() = preferenceEnabled

    override fun getDialogLayoutResource() = R.layout.dialog_select_preset

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // If any expected view is missing from the bound layout, binding stops here after the
        // superclass binding, leaving the row's custom views untouched.
        val preview = holder.findViewById(R.id.preset_preview) as? EqualizerSurface ?: return
        val title = holder.findViewById(R.id.preset_name) as? TextView ?: return
        val fx = holder.findViewById(R.id.controlFX) as? TextView ?: return
        val volume = holder.findViewById(R.id.controlVO) as? TextView ?: return
        val background = holder.findViewById(R.id.item_preset_layout) ?: return
        background.setBackgroundResource(android.R.color.transparent)

        preview.equalizerConfig = equalizerConfig
        // Every bind resets the views to the empty state first, so the row shows no preset until
        // the load callback supplies one.
        applyPresetToViews(title, preview, fx, volume, null)

        if (selectedPresetId != -1L) {
            // The callback receives a nullable preset; a null result redraws the empty state.
            repository.loadPreset(selectedPresetId) { applyPresetSafely(title, preview, fx, volume, it) }
        }
    }

    fun setSelectedPresetId(id: Long) {
        // Both a missing listener (null) and a listener returning true accept the change; only an
        // explicit false vetoes it, leaving id, storage and views unchanged.
        if (onPreferenceChangeListener?.onPreferenceChange(this, id) != false) {
            selectedPresetId = id
            persistLong(id)
            notifyChanged()
        }
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        // A default that is not a Long falls back to -1; routing through setSelectedPresetId means
        // the change listener is consulted on the initial value too.
        setSelectedPresetId(getPersistedLong(defaultValue as? Long ?: -1))
    }

    private fun applyPresetSafely(
        title: TextView,
        preview: EqualizerSurface,
        fx: TextView,
        volume: TextView,
        preset: Preset?
    ) {
        applyPresetToViews(title, preview, fx, volume, preset)
    }

    private fun applyPresetToViews(
        title: TextView,
        preview: EqualizerSurface,
        fx: TextView,
        volume: TextView,
        preset: Preset?
    ) {
        if (preset == null) {
            title.text = context.getString(R.string.no_preset_selected)
            // Each band of the config is drawn at 0.
            repeat(preview.equalizerConfig.bands.size) { preview.setBandLevel(it, 0.0) }
            preview.isEnabled = false
            fx.visibility = View.INVISIBLE
            volume.visibility = View.INVISIBLE
            return
        }

        title.text = preset.name
        // When controlEQ is off, each band is drawn flat at 0 regardless of its stored gain.
        preset.bands.forEachIndexed { i, band ->
            preview.setBandLevel(i, if (preset.controlEQ) band.gain else 0.0)
        }
        // FX appears enabled only when bass, reverb and virtualizer are all on.
        fx.isEnabled = preset.controlBB && preset.controlRV && preset.controlVZ
        volume.isEnabled = preset.controlVolume
        preview.isEnabled = preset.controlEQ

        // Both indicators show if any one control is on; for example, only controlVolume true
        // gives both visible, fx disabled and volume enabled.
        val visibility = if (preset.controlBB || preset.controlRV || preset.controlVZ || preset.controlVolume) View.VISIBLE else View.INVISIBLE
        fx.visibility = visibility
        volume.visibility = visibility
    }
}
