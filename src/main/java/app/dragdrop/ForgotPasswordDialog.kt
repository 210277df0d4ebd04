package app.dragdrop

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase

/**
 * Builds and shows the dialog in the constructor, so creating an instance displays it; the
 * callback then gets onAnswerCorrect or onCancel depending on how the dialog closes.
 */
class ForgotPasswordDialog(context: Context, callback: PasswordCallback) {
    private var dialog: AlertDialog? = null
    /**
     * Decides whether closing the dialog counts as a cancel; only a correct answer clears it.
     */
    private var answerPending = false

    init {
        // The database stays open only while the question and answer rows are read, and is closed
        // before any listener is attached.
        AppDatabase.open(context)
        val view = LayoutInflater.from(context).inflate(R.layout.forgot_password, null, false)

        // Show only the saved question, not the question pickers
        view.findViewById<View>(R.id.forgot_qn).setVisibility(View.GONE)
        view.findViewById<View>(R.id.forgot_custom_qn).setVisibility(View.GONE)
        view.findViewById<View>(R.id.forgot_qn_host).setVisibility(View.VISIBLE)
        answerPending = true

        // A THEME preference of 0 gives black text; any other value gives white.
        val textColor = if (AppSettings.INSTANCE.getPrefs().getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE
        view.findViewById<TextView>(R.id.forgot_custom_qn_hint).setTextColor(textColor)
        view.findViewById<TextView>(R.id.forgot_ans_text).setTextColor(textColor)
        view.findViewById<TextView>(R.id.forgot_title).setTextColor(textColor)
        view.findViewById<TextView>(R.id.forgot_ans).setTextColor(textColor)
        view.findViewById<TextView>(R.id.forgot_ans).setHint("")
        // The hint color follows the text color, so the wrong-answer hint stays readable on either
        // theme.
        view.findViewById<TextView>(R.id.forgot_ans).setHintTextColor(
            if (textColor == Color.BLACK) 0x90000000.toInt() else 0x90ffffff.toInt()
        )
        view.findViewById<TextView>(R.id.forgot_hint).setText(R.string.forgot_ans_case_s)

        // Load the saved question hint
        val questions = arrayOf(
            context.getString(R.string.what_is_your_fav_clr),
            context.getString(R.string.your_fav_car),
            context.getString(R.string.your_fav_food),
            context.getString(R.string.your_dob),
            context.getString(R.string.custom_question)
        )
        val savedQuestion: Cursor = AppDatabase.getDatabase().rawQuery("SELECT * FROM forgot", null)
        if (savedQuestion.moveToNext()) {
            // Column 0 holds the question index; index 4 shows the custom question text from
            // column 1, with " ?" appended if it has no question mark, while other indexes pick
            // from the array, e.g. 2 shows the food question.
            if (savedQuestion.getInt(0) == 4) {
                var customQuestion = savedQuestion.getString(1)
                if (!customQuestion.contains("?")) customQuestion += " ?"
                view.findViewById<TextView>(R.id.forgot_custom_qn_hint).text = customQuestion
            } else {
                view.findViewById<TextView>(R.id.forgot_custom_qn_hint).text = questions[savedQuestion.getInt(0)]
            }
        } else {
            // With no saved row, the first question is shown.
            view.findViewById<TextView>(R.id.forgot_custom_qn_hint).text = questions[0]
        }
        savedQuestion.close()

        // Load saved answer for comparison
        var preferredAnswer = ""
        val ans: Cursor = AppDatabase.getDatabase().rawQuery("SELECT * FROM forgotans", null)
        // Without a saved answer, the expected answer stays empty, so a blank or whitespace-only
        // entry matches.
        if (ans.moveToNext()) preferredAnswer = ans.getString(0)
        ans.close()
        AppDatabase.close()

        view.findViewById<View>(R.id.forgot_cancel).setOnClickListener {
            answerPending = true
            dialog!!.cancel()
        }
        view.findViewById<View>(R.id.forgot_ok).setOnClickListener {
            val answer = view.findViewById<TextView>(R.id.forgot_ans).text.toString()
            // Only the typed answer is trimmed, and the comparison is case-sensitive, e.g. " Blue
            // " matches "Blue" but "blue" does not.
            if (answer.trim() == preferredAnswer) {
                callback.onAnswerCorrect()
                // The flag is cleared before cancel so that the cancel listener does not also
                // report onCancel.
                answerPending = false
                dialog!!.cancel()
            } else {
                answerPending = true
                view.findViewById<TextView>(R.id.forgot_ans).text = ""
                // A wrong answer clears the field and shows the error as a hint, leaving the
                // dialog open.
                view.findViewById<TextView>(R.id.forgot_ans).setHint(R.string.forgot_wrong_ans)
            }
        }

        dialog = AlertDialog.Builder(context, ThemeHelper.getDialogTheme())
            .setView(view)
            .create()
        // This runs for the cancel button, a correct answer, dismiss() and back or outside-touch
        // cancels; only the paths that leave the flag set report onCancel.
        dialog!!.setOnCancelListener(DialogInterface.OnCancelListener {
            if (answerPending) callback.onCancel()
        })
        dialog!!.show()
    }

    fun dismiss() {
        // Goes through cancel, so onCancel is reported unless a correct answer was already given.
        dialog?.cancel()
    }

    interface PasswordCallback {
        fun onCancel()
        fun onAnswerCorrect()
    }
}
