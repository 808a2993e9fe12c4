package com.dalviren.bassbooster

import android.content.Context
import android.view.LayoutInflater
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.R

/**
 * A popup window that displays a list of presets in a RecyclerView.
 * Uses the same PresetAdapter as PresetPickerDialog.
 *
 * @param context the context for the popup
 * @param presets the initial list of presets to display
 * @param eqConfig the equalizer configuration for band rendering
 */
class PresetPopup(
    private val context: Context,
    private val presets: List<Preset>,
    private val eqConfig: EqualizerConfig
) : PopupWindow(context) {

    /**
     * Declared above the init block so its null initializer runs first. Placed below it, the
     * initializer would overwrite the adapter built in initView.
     */
    private var adapter: PresetAdapter? = null
    private lateinit var recyclerView: RecyclerView

    init {
        initView()
    }

    /**
     * Set the click listener for preset items.
     *
     * @param listener the listener to call on item click
     */
    fun setOnPresetClickListener(listener: PresetAdapter.OnPresetClickListener) {
        // The adapter is always set by the time the constructor returns, so the call reaches it.
        adapter?.setOnPresetClickListener(listener)
    }

    /**
     * Initialize the popup view with the RecyclerView and adapter.
     */
    private fun initView() {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.popup_preset, null)

        // Initialize RecyclerView
        recyclerView = layout.findViewById<RecyclerView>(R.id.recyclerView)
        // Valid only because the list passed at construction is never replaced.
        recyclerView.setHasFixedSize(true)

        // Setup LayoutManager
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(layoutManager)

        // Add divider
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )

        // Setup adapter with presets and equalizer config
        adapter = PresetAdapter(context, presets, eqConfig)
        recyclerView.adapter = adapter

        // Configure popup window
        setContentView(layout)
        // The content is clipped to its outline, and the transparent window background leaves the
        // layout's own shape visible under the elevation shadow.
        layout.clipToOutline = true
        elevation = 4.0f
        setBackgroundDrawable(ContextCompat.getDrawable(context, android.R.color.transparent))
    }
}
