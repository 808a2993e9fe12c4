/*
 * Collects the restore action's input with one slot dialog: a pick stores the slot's index and
 * name and returns them through finishForTasker, while cancelling just finishes.
 */
package com.dalviren.bassbooster

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.audio.TaskerRestoreAction
import app.audio.getSlotNames
import com.fenvolia.taskerpluginlibrary.config.TaskerPluginConfig
import com.fenvolia.taskerpluginlibrary.input.TaskerInput

/** Opened by the host (EDIT_SETTING): pick the slot to restore; the choice goes back to the host. */
class BBRestoreConfigActivity : AppCompatActivity(), TaskerPluginConfig {
    private val input = BBRestoreTaskerInput()

    override val context: Context get() = this
    override val inputForTasker get() = TaskerInput(input)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once so the stored name comes from the same list the dialog showed.
        val slotNames = getSlotNames(this)
        AlertDialog.Builder(this)
            .setItems(slotNames.toTypedArray()) { _, which -> onSlotPicked(which, slotNames[which]) }
            .setOnCancelListener { finish() }
            .show()
    }

    fun onSlotPicked(slot: Int, slotName: String) {
        input.slot = slot
        // Only the runner reads slot; the name is kept for display.
        input.slotName = slotName
        TaskerRestoreAction(this).finishForTasker()
    }
}
