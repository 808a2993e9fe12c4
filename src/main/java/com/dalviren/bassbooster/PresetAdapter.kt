package com.dalviren.bassbooster

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassbooster.views.EqualizerSurface
import com.dalviren.bassboosterpro.R

/**
 * Adapter for displaying a list of presets in a RecyclerView.
 *
 * @param context the context used to inflate item views
 * @param presets the initial list of presets to display
 * @param eqConfig the equalizer configuration for band rendering
 */
class PresetAdapter(
    private val context: Context,
    private var presets: List<Preset>,
    private val eqConfig: EqualizerConfig
) : RecyclerView.Adapter<PresetAdapter.PresetViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var listener: OnPresetClickListener? = null

    /**
     * Listener interface for preset click events.
     */
    fun interface OnPresetClickListener {
        /**
         * Called when a preset is clicked.
         *
         * @param position the position of the clicked item
         * @param preset the preset that was clicked
         */
        fun onPresetClick(position: Int, preset: Preset)
    }

    /**
     * Update the presets list and notify the adapter.
     *
     * @param presets the new list of presets to display
     */
    fun setPresets(presets: List<Preset>) {
        this.presets = presets
        notifyDataSetChanged()
    }

    /**
     * Set the click listener for preset items.
     *
     * @param listener the listener to call on item click
     */
    fun setOnPresetClickListener(listener: OnPresetClickListener) {
        this.listener = listener
    }

    // ---------------------------------------------------
    // OVERRIDES
    // ---------------------------------------------------
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PresetViewHolder {
        return PresetViewHolder(inflater.inflate(R.layout.item_preset, viewGroup, false))
    }

    override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
        bindPreset(holder, position)
    }

    override fun getItemCount(): Int {
        return presets.size
    }

    override fun getItemId(position: Int): Long {
        return presets[position].presetId
    }

    // ---------------------------------------------------
    // PRIVATE
    // ---------------------------------------------------

    private fun bindPreset(holder: PresetViewHolder, position: Int) {
        val preset = presets[position]
        holder.nameView.text = preset.name
        // Band indices follow the preset's band order. When the preset does not control the EQ,
        // every band previews at 0, giving a flat curve.
        preset.bands.forEachIndexed { bandIndex, band ->
            val gain = if (preset.controlEQ) band.gain else 0.0
            holder.preview.setBandLevel(bandIndex, gain)
        }

        // Position and preset are captured at bind time. setPresets rebinds every row through
        // notifyDataSetChanged, so they match the current list.
        holder.itemView.setOnClickListener {
            listener?.onPresetClick(position, preset)
        }

        // The effects indicator is enabled only when the preset controls all effects
        val canControlFX = preset.controlBB && preset.controlRV && preset.controlVZ
        holder.fxControl.isEnabled = canControlFX

        holder.volumeControl.isEnabled = preset.controlVolume

        holder.preview.setEnabled(preset.controlEQ)

        // Hide indicators when the preset controls neither effects nor volume
        val hide = !preset.controlBB && !preset.controlRV && !preset.controlVZ && !preset.controlVolume
        val indicatorVisibility = if (hide) View.INVISIBLE else View.VISIBLE
        holder.fxControl.visibility = indicatorVisibility
        holder.volumeControl.visibility = indicatorVisibility
    }

    inner class PresetViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val nameView: TextView = v.findViewById(R.id.preset_name)
        val preview: EqualizerSurface = v.findViewById(R.id.preset_preview)
        val fxControl: View = v.findViewById<View>(R.id.controlFX)
        val volumeControl: View = v.findViewById<View>(R.id.controlVO)

        /**
         * Set once per holder. Holders are reused across rows, and all rows share one config.
         */
        init {
            preview.equalizerConfig = eqConfig
        }
    }
}
