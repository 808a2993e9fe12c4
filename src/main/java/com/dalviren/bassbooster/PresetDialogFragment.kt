/*
 * Shows a dialog that lets the user pick one of the stored presets for the preference that opened
 * it, or pick no preset. onBindDialogView finds the views, sets up a RecyclerView whose
 * PresetAdapter starts empty, and fills it each time the SlotViewModel live data emits a list.
 * Tapping a row or "No Preset" writes an id to the PresetPreference and dismisses the dialog,
 * while Cancel only dismisses it. The builder's own buttons get handlers that do nothing, and
 * onDialogClosed is empty, so the choice is saved only by these click handlers.
 */
package com.dalviren.bassbooster

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.SlotViewModel
import app.audio.core.loadOrDetectConfig
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassbooster.views.PresetPreference
import com.dalviren.bassboosterpro.R

/**
 * Preset selection dialog for a [PresetPreference].
 * Lists the stored presets and lets the user pick one, choose no preset or cancel.
 */
class PresetDialogFragment : PreferenceDialogFragmentCompat() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var buttonNoPreset: Button
    private lateinit var buttonCancel: Button
    /**
     * Set in onBindDialogView, so reading this field, or calling applyPresets, before the view is
     * bound throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: PresetAdapter
    /**
     * A new SlotViewModel is made on each bind through DatabaseProvider and is not shared with
     * other screens.
     */
    private lateinit var viewModel: SlotViewModel

    companion object {
        fun newInstance(key: String): PresetDialogFragment {
            val fragment = PresetDialogFragment()
            val args = Bundle(1)
            // The base class looks up its preference through the "key" argument, so this name must
            // match what it reads.
            args.putString("key", key)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        // Get views
        recyclerView = view.findViewById(R.id.recyclerView)
            ?: throw IllegalStateException("Dialog view must contain a RecyclerView with id 'recyclerView'")
        // A missing view fails fast with a clear message instead of a later null error.
        buttonNoPreset = view.findViewById(R.id.buttonNoPreset)
            ?: throw IllegalStateException("Dialog view must contain a Button with id 'buttonNoPreset'")
        buttonCancel = view.findViewById(R.id.buttonCancel)
            ?: throw IllegalStateException("Dialog view must contain a Button with id 'buttonCancel'")

        // Show/hide "No Preset" button based on preference
        buttonNoPreset.visibility = if (getPresetPreference().preferenceEnabled) View.VISIBLE else View.GONE

        // Load detected config
        val config = loadOrDetectConfig(requireContext())

        // Setup RecyclerView with adapter
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // With stackFromEnd, a short list is drawn against the bottom of the view and a long list
        // opens scrolled to its last row.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        ))

        // The adapter starts with an empty list and gets its rows only from the live data observer
        // below.
        adapter = PresetAdapter(requireContext(), emptyList(), config)
        recyclerView.adapter = adapter

        // Preset click - select preset and close
        adapter.setOnPresetClickListener(object : PresetAdapter.OnPresetClickListener {
            override fun onPresetClick(position: Int, preset: Preset) {
                // Only the preset id is stored, and the row position is ignored.
                getPresetPreference().setSelectedPresetId(preset.presetId)
                dismiss()
            }
        })

        // Load presets from database
        viewModel = DatabaseProvider.createSlotViewModel(requireContext())
        // loadLiveData is called before liveData is read, because liveData is nullable and a null
        // value means nothing is observed.
        viewModel.loadLiveData()

        // Without an activity this returns before observing presets, clearing the title and wiring
        // the two buttons, so the list stays empty and those buttons do nothing.
        if (activity == null) return

        // The fragment is the lifecycle owner, so updates stop when it is destroyed, and each
        // emission replaces the whole list in the adapter.
        viewModel.liveData?.observe(this) { presets ->
            applyPresets(presets)
        }

        // Set empty title
        dialog?.setTitle("")

        // No Preset button
        buttonNoPreset.setOnClickListener { onNoPresetClicked(it) }

        // Cancel button
        buttonCancel.setOnClickListener { onCancelClicked(it) }
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        builder.setNegativeButton("") { dialog, id -> onNegativeClicked(dialog, id) }
        builder.setPositiveButton("") { dialog, id -> onPositiveClicked(dialog, id) }
        // This overrides any title the base class already put on the builder.
        builder.setTitle(null)
    }

    /**
     * Nothing is persisted on close, because the selection was already written when a row or
     * button was clicked.
     */
    override fun onDialogClosed(positiveResult: Boolean) { }

    fun getPresetPreference(): PresetPreference {
        // Throws if the dialog was opened for any other preference type.
        return super.getPreference() as? PresetPreference
            ?: throw IllegalStateException("Preference is not a PresetPreference")
    }

    private fun applyPresets(presets: List<Preset>) {
        adapter.setPresets(presets)
    }

    private fun onNoPresetClicked(@SuppressWarnings("unused") click: View) {
        // -1 is written as the id for the no-preset choice.
        getPresetPreference().setSelectedPresetId(-1)
        dismiss()
    }

    private fun onCancelClicked(@SuppressWarnings("unused") click: View) {
        dismiss()
    }

    private fun onPositiveClicked(@SuppressWarnings("unused") dialog: DialogInterface, @SuppressWarnings("unused") id: Int) { }

    private fun onNegativeClicked(@SuppressWarnings("unused") dialog: DialogInterface, @SuppressWarnings("unused") id: Int) { }
}
