/*
 * Builds a keypad under a bullet line inside the shared lock layout; each key's position in the
 * label list decides what press does with it. Digits go into a private buffer, OK hands that
 * buffer to LockView.check, and the bullets show the buffer's length after every press. reset
 * empties the buffer and bullets before the prompt returns, and onColors recolours them when setup
 * or an adaptive icon changes the background.
 */
package g.app.gl.password

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.dragdrop.R

/** The PIN lock: a keypad; OK checks the digits typed, and a wrong PIN is cleared. */
class PinView(context: Context) : LockView(context, R.string.lock_enter_pin, R.string.lock_wrong_pin) {

    /**
     * Digits typed so far. They are never shown, and a wrong OK or reset empties them.
     */
    private val entry = StringBuilder()
    private val dots = TextView(context)
    private val keys = ArrayList<TextView>()

    init {
        val pad = LinearLayout(context)
        pad.orientation = VERTICAL
        pad.gravity = Gravity.CENTER
        dots.gravity = Gravity.CENTER
        dots.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        pad.addView(dots, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Twelve labels chunked by three give four rows: 1-3, 4-6, 7-9, then delete, 0 and OK.
        // press relies on these positions.
        val labels = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9",
            context.getString(R.string.lock_pin_delete), "0", context.getString(R.string.lock_pin_ok))
        for (row in labels.chunked(3)) {
            val line = LinearLayout(context)
            for (label in row) {
                val key = TextView(context)
                key.text = label
                key.gravity = Gravity.CENTER
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                key.setPadding(0, dp(12), 0, dp(12))
                key.setOnClickListener { press(labels.indexOf(label)) }
                line.addView(key, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                keys.add(key)
            }
            pad.addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        addEntry(pad)
    }

    /** Keys 0-8 and 10 are digits, 9 deletes the last one, 11 is OK. */
    private fun press(key: Int) {
        when (key) {
            9 -> if (entry.isNotEmpty()) entry.setLength(entry.length - 1)
            // A right PIN leaves the buffer as it is, because the unlock goes through the
            // callback.
            11 -> if (!check(entry.toString())) entry.setLength(0)
            10 -> entry.append('0')
            else -> entry.append(key + 1)
        }
        dots.text = "\u2022".repeat(entry.length)
    }

    override fun reset() {
        entry.setLength(0)
        dots.text = ""
        super.reset()
    }

    override fun onColors() {
        dots.setTextColor(textColor)
        keys.forEach { it.setTextColor(textColor) }
    }
}
