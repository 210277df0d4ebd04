/*
 * Stores the locker's entries as single rows. The password table holds a mode flag (1 for a
 * pattern, 0 for a PIN) and the password. The forgot table holds the question's spinner position
 * and the custom question text, and forgotans holds the answer. A drawn pattern reaches the
 * pattern field through the grid's callback, while a PIN is read from its text field only when
 * saving. The radio group decides which input is shown and which one save reads.
 */
package app.dragdrop

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import g.app.gl.password.PatternView

/**
 * Sets the locker's password (a pattern or a PIN, kept as the dots' numbers or the digits) and
 * the security question and answer. Opened with forgotted=fromService it first asks the question:
 * the right answer lets the user set a new password, cancel closes.
 */
class PasswordActivity : AppCompatActivity(), ForgotPasswordDialog.PasswordCallback {

    /**
     * Holds the last pattern the grid reported. It stays empty until one is drawn, so saving in
     * pattern mode before drawing fails the length check.
     */
    private var pattern = ""
    /**
     * Set only for the question-first launch. onDestroy dismisses it if it is still held.
     */
    private var forgotDialog: ForgotPasswordDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The prefs and the database must be open before save writes the password tables.
        // onDestroy closes the database again.
        AppSettings.INSTANCE.initPrefs(this)
        AppDatabase.open(this)
        setContentView(R.layout.password_setup)
        val prompt = findViewById<TextView>(R.id.password_prompt)
        val grid = PatternView.Grid(this)
        grid.color = Color.DKGRAY
        // Each new drawing replaces the pattern kept earlier. The prompt shows the new pattern's
        // character count.
        grid.onPattern = {
            pattern = it
            prompt.text = getString(R.string.password_pattern_drawn, it.length)
        }
        findViewById<FrameLayout>(R.id.password_pattern_host)
            .addView(grid, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        findViewById<RadioGroup>(R.id.password_mode).setOnCheckedChangeListener { _, _ -> showMode() }
        // Run once here so the visible input matches the radio button checked when the layout
        // loads.
        showMode()
        val custom = findViewById<View>(R.id.forgot_custom_qn)
        findViewById<Spinner>(R.id.forgot_qn).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only the entry at position CUSTOM shows the field for the user's own question.
                custom.visibility = if (position == CUSTOM) View.VISIBLE else View.GONE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<View>(R.id.forgot_cancel).setOnClickListener { finish() }
        findViewById<View>(R.id.forgot_ok).setOnClickListener { save() }
        if (intent.getStringExtra("forgotted") == "fromService") {
            forgotDialog = ForgotPasswordDialog(this, this)
        }
    }

    override fun onDestroy() {
        forgotDialog?.dismiss()
        AppDatabase.close()
        super.onDestroy()
    }

    override fun onCancel() {
        finish()
    }

    /**
     * Clearing the field keeps onDestroy from dismissing a dialog that has already been answered.
     * The screen stays open so the user can set the new password.
     */
    override fun onAnswerCorrect() {
        forgotDialog = null
        Toast.makeText(this, R.string.password_set_new, Toast.LENGTH_SHORT).show()
    }

    /**
     * Any checked button other than the pattern one counts as PIN mode, including when none is
     * checked.
     */
    private fun isPatternMode() = findViewById<RadioGroup>(R.id.password_mode).checkedRadioButtonId == R.id.password_mode_pattern

    private fun showMode() {
        val patternMode = isPatternMode()
        findViewById<View>(R.id.password_pattern_host).visibility = if (patternMode) View.VISIBLE else View.GONE
        findViewById<View>(R.id.password_pin).visibility = if (patternMode) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.password_prompt)
            .setText(if (patternMode) R.string.password_draw_new else R.string.password_type_new)
    }

    /** Checks the entries, then replaces the password, question and answer, and restarts the locker. */
    private fun save() {
        val patternMode = isPatternMode()
        val password = if (patternMode) pattern else findViewById<EditText>(R.id.password_pin).text.toString()
        val question = findViewById<Spinner>(R.id.forgot_qn).selectedItemPosition
        val custom = findViewById<EditText>(R.id.forgot_custom_qn).text.toString().trim()
        val answer = findViewById<EditText>(R.id.forgot_ans).text.toString().trim()
        // The checks run in order and only the first failure is shown. For example, a three-digit
        // PIN with an empty answer reports only the short PIN.
        val error = when {
            password.length < MIN_LENGTH -> if (patternMode) R.string.password_pattern_short else R.string.password_pin_short
            question == CUSTOM && custom.isEmpty() -> R.string.password_question_empty
            answer.isEmpty() -> R.string.password_answer_empty
            else -> 0
        }
        if (error != 0) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            return
        }
        val db = AppDatabase.getPasswordDb()
        // Each table is emptied before its insert, so after a save it holds exactly one row.
        db.execSQL("DELETE FROM password")
        db.execSQL("INSERT INTO password VALUES(?,?)", arrayOf<Any?>(if (patternMode) 1 else 0, password))
        db.execSQL("DELETE FROM forgot")
        // The trimmed custom text is stored whichever question is picked.
        db.execSQL("INSERT INTO forgot VALUES(?,?)", arrayOf<Any?>(question, custom))
        db.execSQL("DELETE FROM forgotans")
        db.execSQL("INSERT INTO forgotans VALUES(?)", arrayOf<Any?>(answer))
        Toast.makeText(this, R.string.password_saved, Toast.LENGTH_SHORT).show()
        LockActivity.restartLocker(this)
        finish()
    }

    private companion object {
        /**
         * The spinner position of the user's own question entry.
         */
        const val CUSTOM = 4
        /**
         * The fewest characters a PIN or pattern may have.
         */
        const val MIN_LENGTH = 4
    }
}
