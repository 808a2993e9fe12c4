/*
 * Shows the stored presets full-screen and, when one is tapped, applies it through BassBoostPrefs
 * with the system AudioManager, starts the booster service and closes. The adapter is created
 * empty and is filled by an observer on the view model's preset live data, so the list appears
 * once presets load. The cancel button only finishes, and the no-preset button is hidden.
 */
package com.dalviren.bassbooster

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.PresetViewModel
import app.audio.core.BassBoostPrefs
import app.audio.core.startBassBoosterService
import app.audio.core.loadOrDetectConfig
import ui.WindowInsetsHelper
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.R

class PresetPickerActivity : AppCompatActivity() {

    private lateinit var viewModel: PresetViewModel
    private lateinit var adapter: PresetAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_preset)

        // Hide the default title bar
        supportActionBar?.hide()

        // Hide the action bar if it exists
        actionBar?.hide()

        // Set window to fullscreen
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Insets go to the inflated layout's root, the first child of the content frame; if that
        // frame has no child, this step is skipped.
        findViewById<ViewGroup>(android.R.id.content).getChildAt(0)?.let { v ->
            WindowInsetsHelper.applyInsets(v)
        }

        val config = loadOrDetectConfig(this)
        val prefs = BassBoostPrefs(this)

        // Hide the no-preset button
        findViewById<View>(R.id.buttonNoPreset)?.visibility = View.GONE
        findViewById<Button>(R.id.buttonCancel)?.setOnClickListener { finish() }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // With stackFromEnd the list is laid out from the bottom, so a short list sits against the
        // lower edge.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // The adapter starts empty and only gets rows when the observer below delivers a list.
        adapter = PresetAdapter(this, emptyList(), config)
        recyclerView.adapter = adapter
        adapter.setOnPresetClickListener(object : PresetAdapter.OnPresetClickListener {
            override fun onPresetClick(position: Int, preset: Preset) {
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The preset is applied before the service starts, and the activity then closes
                // without returning a result.
                prefs.applyPreset(preset, audioManager)
                startBassBoosterService(this@PresetPickerActivity, true)
                finish()
            }
        })


        viewModel = DatabaseProvider.createPresetViewModel(this)
        viewModel.loadPresets()
        // If presetsLiveData is null, no observer is attached and the list stays empty. With the
        // activity as owner, updates arrive only while it is started, and the observer is dropped
        // on destroy.
        viewModel.presetsLiveData?.observe(this) { presets -> submitPresets(this, presets) }
    }

    /**
     * Each delivered list replaces the adapter's whole list.
     */
    private fun submitPresets(activity: PresetPickerActivity, presets: List<Preset>) {
        activity.adapter.setPresets(presets)
    }
}
