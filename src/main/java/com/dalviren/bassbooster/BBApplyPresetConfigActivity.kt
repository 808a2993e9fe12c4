/*
 * Collects the apply-preset action's input in two dialogs: the preset picker sets presetId, a slot
 * list sets slot, and finishForTasker returns it. Cancelling either dialog finishes without
 * calling finishForTasker.
 */
package com.dalviren.bassbooster

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.audio.ApplyPresetTaskerPlugin
import app.audio.getSlotNames
import com.dalviren.bassbooster.presets.Preset
import com.fenvolia.taskerpluginlibrary.config.TaskerPluginConfig
import com.fenvolia.taskerpluginlibrary.input.TaskerInput

/**
 * Opened by the host (EDIT_SETTING): pick a preset, then a slot; the choice goes back to the host.
 */
class BBApplyPresetConfigActivity : AppCompatActivity(), TaskerPluginConfig {
    /**
     * Filled step by step by the dialogs; inputForTasker wraps it when the result is sent.
     */
    private val input = BBApplyPresetTaskerInput()

    override val context: Context get() = this
    override val inputForTasker get() = TaskerInput(input)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val picker = PresetPickerDialog(this) { preset -> if (preset == null) finish() else onPresetPicked(preset) }
        // presetId stays -1 until a pick, so dismissing the picker without one ends the activity.
        picker.setOnDismissListener { if (input.presetId == -1L) finish() }
        picker.show()
    }

    fun onPresetPicked(preset: Preset) {
        input.presetId = preset.presetId
        AlertDialog.Builder(this)
            .setItems(getSlotNames(this).toTypedArray()) { _, which -> onSlotPicked(which) }
            .setOnCancelListener { finish() }
            .show()
    }

    fun onSlotPicked(slot: Int) {
        input.slot = slot
        ApplyPresetTaskerPlugin(this).finishForTasker()
    }
}
