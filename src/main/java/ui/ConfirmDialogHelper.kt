package ui

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** An OK/Cancel confirmation: [onConfirm] runs on OK only. */
object ConfirmDialogHelper {
    fun confirm(context: Context, messageId: Int, onConfirm: () -> Unit) {
        AlertDialog.Builder(context)
            .setMessage(messageId)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
