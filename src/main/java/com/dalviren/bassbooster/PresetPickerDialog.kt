package com.dalviren.bassbooster

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.AppHelper
import app.audio.PresetViewModel
import app.audio.core.loadOrDetectConfig
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.R

/**
 * Dialog for choosing a preset.
 *
 * Closes itself when a preset is selected and reports the selection through a callback.
 */
class PresetPickerDialog(
    context: Context,
    val onPresetPicked: (Preset?) -> Unit
) : AppCompatDialog(context) {

    private lateinit var viewModel: PresetViewModel
    private lateinit var adapter: PresetAdapter
    /**
     * Loaded when the dialog is constructed, before onCreate, and shared by every row.
     */
    private val eqConfig: EqualizerConfig = loadOrDetectConfig(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_preset)

        // Full width, with height wrapping the content, so short lists give a short dialog.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        setCancelable(true)
        setCanceledOnTouchOutside(true)

        // Non-null assertion: the layout must contain this view, or onCreate throws.
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)!!
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        adapter = PresetAdapter(context, emptyList(), eqConfig)
        recyclerView.adapter = adapter
        adapter.setOnPresetClickListener(object : PresetAdapter.OnPresetClickListener {
            // The callback runs before the dialog is dismissed.
            override fun onPresetClick(position: Int, preset: Preset) {
                onPresetPicked(preset)
                dismiss()
            }
        })

        // Hide the no-preset button
        findViewById<View>(R.id.buttonNoPreset)?.visibility = View.GONE
        // Cancel dismisses the dialog without calling onPresetPicked.
        findViewById<View>(R.id.buttonCancel)?.setOnClickListener { v -> onCancelClicked(this, v) }

        viewModel = DatabaseProvider.createPresetViewModel(context)
        viewModel.loadPresets()
        // Shows the current value at once. If the value is not set yet, only a log line is written
        // and the list fills when the observer below receives the presets.
        val presets = viewModel.presetsLiveData?.value
        if (presets != null) {
            adapter.setPresets(presets)
        } else {
            AppHelper.logInfo(TAG, "presets list is null.")
        }
        // The live data only loads while observed (a dialog is no lifecycle owner): the list
        // follows it until the dialog stops.
        viewModel.presetsLiveData?.observeForever(presetsObserver)
    }

    private val presetsObserver = Observer<List<Preset>> { presets -> adapter.setPresets(presets) }

    override fun onStop() {
        super.onStop()
        viewModel.presetsLiveData?.removeObserver(presetsObserver)
    }

    /**
     * Back reports null to the caller, unlike the Cancel button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        onPresetPicked(null)
        dismiss()
    }

    private fun onCancelClicked(dialog: PresetPickerDialog, view: View) {
        dialog.dismiss()
    }

    companion object {
        private const val TAG = "PresetPickerDialog"
    }
}
