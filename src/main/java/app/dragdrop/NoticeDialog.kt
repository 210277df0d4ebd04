package app.dragdrop

import android.app.Activity
import android.app.AlertDialog

/**
 * A message with an icon and one button, shown at once. The message is the text of messageRes
 * unless message is given; the button hands messageRes back to the listener. style is an
 * AlertDialog theme (0 = the screen's own).
 */
class NoticeDialog(
    activity: Activity,
    iconRes: Int,
    messageRes: Int,
    buttonRes: Int,
    listener: MessageDialogListener,
    message: String?,
    style: Int
) {

    interface MessageDialogListener {
        fun onAction(id: Int)
    }

    private val dialog: AlertDialog = AlertDialog.Builder(activity, style)
        .setIcon(iconRes)
        .setMessage(message ?: activity.getString(messageRes))
        .setPositiveButton(buttonRes) { _, _ -> listener.onAction(messageRes) }
        .show()

    fun setCancelable(cancelable: Boolean) = dialog.setCancelable(cancelable)
}
