package app.dragdrop

import android.app.Activity
import android.app.AlertDialog

/**
 * A list of items to tick, for a backup or a restore. Its button hands the ticked positions to
 * the listener with the mode "backup" or "restore".
 */
class ListDialog(
    activity: Activity,
    items: Array<String>,
    isBackup: Boolean,
    listener: ListDialogListener
) {

    interface ListDialogListener {
        fun onItemsChosen(dialog: ListDialog, checkedItems: List<Int>, mode: String)
    }

    private val checked = BooleanArray(items.size)

    private val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setTitle(if (isBackup) R.string.bkup_choose else R.string.rstr_choose)
        .setMultiChoiceItems(items, checked) { _, which, isChecked -> checked[which] = isChecked }
        .setPositiveButton(if (isBackup) R.string.bkup_backup else R.string.rstr_restore) { _, _ ->
            listener.onItemsChosen(this, items.indices.filter { checked[it] }, if (isBackup) "backup" else "restore")
        }
        .setNegativeButton(android.R.string.cancel, null)
        .create()

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
