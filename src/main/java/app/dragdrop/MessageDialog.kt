/*
 * Wraps one AlertDialog that is built when the wrapper is constructed; show, dismiss and
 * setCancelable pass straight through to it.
 */
package app.dragdrop

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** A message with OK and Cancel; the listener gets the answer with the dialog's id. */
class MessageDialog(
    context: Context,
    listener: ConfirmListener,
    text: String,
    title: String,
    id: String
) {
    interface ConfirmListener {
        fun onResult(dialog: MessageDialog, confirmed: Boolean, id: String)
    }

    /**
     * Each button passes this wrapper and the id to the listener, so one listener can tell several
     * dialogs apart.
     */
    private val dialog: AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok) { _, _ -> listener.onResult(this, true, id) }
        .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onResult(this, false, id) }
        .create()

    fun setCancelable(cancelable: Boolean) = dialog.setCancelable(cancelable)

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
