package app.dragdrop

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * Asks for one line of text. The listener judges each submit: true closes the dialog, false keeps
 * it open (with the error the listener shows).
 */
class LabelDialog(
    context: Context,
    private val listener: SearchListener,
    text: String,
    title: String,
    hint: String,
    error: String
) {
    interface SearchListener {
        fun onLabelSubmitted(text: String): Boolean
    }

    private val input = EditText(context)
    private val dialog: AlertDialog

    init {
        input.setSingleLine()
        input.setText(text)
        input.setSelection(text.length)
        input.hint = hint
        if (error.isNotEmpty()) input.error = error
        input.setOnEditorActionListener { _, _, _ ->
            submit()
            true
        }
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Set after show, so that a rejected text leaves the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
        }
    }

    private fun submit() {
        if (listener.onLabelSubmitted(input.text.toString())) dialog.dismiss()
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun showError(message: String) {
        input.error = message
    }
}
