/*
 * Robolectric tests of the locker. PasswordActivity stores a PIN and a recovery question.
 * LockActivity's list and switch store the locked apps and the on flag, and start Passwordservice.
 * HomeActivity starts that service at launch when the stored flag is on. A forgotten-password
 * dialog checks the stored answer. Every test uses the app database opened in setUp, and rows
 * reads any query back as string lists for exact comparison.
 */
package app.dragdrop

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import g.app.gl.locker.Passwordservice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LockerSetupTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The helpers and the inserts call getDatabase(), so the database must be open before each
        // test.
        AppDatabase.open(app)
    }

    /**
     * generateSequence stops at the first null, which moveToNext() returning false produces after
     * the last row. Each column is read as a string, so numbers compare as text and SQL NULLs stay
     * null.
     */
    private fun rows(sql: String): List<List<String?>> = AppDatabase.getDatabase().rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
    }

    @Test
    fun setPinAndQuestionThenLockAnAppAndTurnTheLockerOn() {
        val password = Robolectric.buildActivity(PasswordActivity::class.java).setup().get()
        password.findViewById<TextView>(R.id.password_mode_pin).performClick()
        password.findViewById<EditText>(R.id.password_pin).setText("2580")
        password.findViewById<Spinner>(R.id.forgot_qn).setSelection(2)
        password.findViewById<EditText>(R.id.forgot_ans).setText(" Rice ")
        password.findViewById<TextView>(R.id.forgot_ok).performClick()
        // One row holding the PIN as typed.
        assertEquals(listOf(listOf("0", "2580")), rows("SELECT * FROM password"))
        // The spinner position 2 is what gets stored as the question id.
        assertEquals(listOf(listOf("2", "")), rows("SELECT * FROM forgot"))
        // The answer is stored trimmed: " Rice " becomes "Rice".
        assertEquals(listOf(listOf("Rice")), rows("SELECT * FROM forgotans"))
        // Confirming the form closes the screen.
        assertTrue(password.isFinishing)

        // Adds a launchable app so the locker list has an entry; the assertion below shows it sits
        // at position 0.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.locked", "com.locked.Main"))
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("com.locked", "com.locked.Main"),
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val locker = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        val apps = locker.findViewById<ListView>(R.id.locker_apps)
        shadowOf(apps).performItemClick(0)
        assertEquals(listOf(listOf("com.locked")), rows("SELECT * FROM lockedapps"))
        // Setting isChecked fires the switch's listener, which both stores the flag and starts the
        // service.
        locker.findViewById<Switch>(R.id.locker_switch).isChecked = true
        assertEquals(listOf(listOf("1")), rows("SELECT * FROM locked"))
        // nextStartedService removes the intent it returns from the queue.
        assertEquals(Passwordservice::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun theHomeScreenStartsTheLockerWhenItStartsWithTheLockerOn() {
        // The first start sets the locker off: no service.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The first start stores 0 in locked, so no service starts.
        assertNull(shadowOf(app).nextStartedService)
        // The switch stored it on; the process ended; the home screen starts again.
        AppDatabase.getDatabase().execSQL("DELETE FROM locked")
        AppDatabase.getDatabase().execSQL("INSERT INTO locked VALUES(1)")
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(Passwordservice::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    private fun openForgotten(): PasswordActivity {
        // Question id 4 carries its own text. The helper is called twice in one test, so these
        // tables can hold more than one row by the second call.
        AppDatabase.getDatabase().execSQL("INSERT INTO forgot VALUES(4, 'First pet')")
        AppDatabase.getDatabase().execSQL("INSERT INTO forgotans VALUES('Rex')")
        // The "forgotted" extra makes the activity open the question dialog as soon as it starts.
        val intent = Intent(app, PasswordActivity::class.java).putExtra("forgotted", "fromService")
        return Robolectric.buildActivity(PasswordActivity::class.java, intent).setup().get()
    }

    @Test
    fun forgottenPasswordAsksTheQuestionFirst() {
        val activity = openForgotten()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog shows the stored question text followed by " ?".
        assertEquals("First pet ?", dialog.findViewById<TextView>(R.id.forgot_custom_qn_hint).text.toString())
        val answer = dialog.findViewById<EditText>(R.id.forgot_ans)
        // "rex" differs only in case from "Rex", and it is rejected: the dialog stays open and the
        // hint changes.
        answer.setText("rex")
        dialog.findViewById<TextView>(R.id.forgot_ok).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.forgot_wrong_ans), answer.hint.toString())
        // A trailing space is accepted, so the typed answer is trimmed before it is compared,
        // case-sensitively.
        answer.setText("Rex ")
        dialog.findViewById<TextView>(R.id.forgot_ok).performClick()
        // Runs the work posted to the main looper, including the dismissal.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // A correct answer closes only the dialog; the cancel button below finishes the activity.
        assertFalse(activity.isFinishing)

        val cancelled = openForgotten()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).findViewById<TextView>(R.id.forgot_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cancelled.isFinishing)
    }
}
