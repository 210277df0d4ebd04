/*
 * Tests Passwordservice, which covers a listed app with a PIN or pattern lock in an overlay
 * window. setUp opens the database and seeds the locked flag and the "finger" setting. Each test
 * then inserts a password row (mode 0 gives the PIN lock, mode 1 the pattern lock) and one locked
 * package before the service is created. An app is brought to the front through UsageStatsManager
 * stats and a foreground event, and the main looper is then advanced so scheduled work runs. The
 * lock is found among the WindowManager's views by its overlay window type, and its keys are
 * pressed by their text.
 */
package g.app.gl.locker

import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.widget.TextView
import app.dragdrop.LockActivity
import app.dragdrop.R
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import g.app.gl.password.LockView
import g.app.gl.password.PatternView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PasswordserviceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppDatabase.open(app)
        // The last test expects this value to be reset to 0 when the service stops without overlay
        // permission.
        AppDatabase.getDatabase().execSQL("INSERT INTO locked VALUES(1)")
        // Fingerprint is off by default; one test sets it to 'true' before starting the locker.
        AppDatabase.getDatabase().execSQL("INSERT INTO augutils VALUES('finger','false')")
    }

    /** Starts the locker with this password over this app (each test its own: the service keeps the last app). */
    private fun startLocker(mode: Int, password: String, locked: String): Passwordservice {
        AppDatabase.getDatabase().execSQL("INSERT INTO password VALUES(?,?)", arrayOf<Any?>(mode, password))
        AppDatabase.getDatabase().execSQL("INSERT INTO lockedapps VALUES(?)", arrayOf<Any?>(locked))
        return Robolectric.buildService(Passwordservice::class.java).create().get()
    }

    /**
     * Records a daily usage entry and a MOVE_TO_FOREGROUND event at the current time, then
     * advances the main looper by 300 ms so checks the service schedules there can see the new app
     * in front.
     */
    private fun bringToFront(packageName: String) {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
            .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build())
        usage.addEvent(packageName, now, UsageEvents.Event.MOVE_TO_FOREGROUND)
        idle(300)
    }

    /**
     * idleFor moves the looper clock forward and runs every task due within that span, so delayed
     * fades and removals finish.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The lock view in the service's overlay window, if one is shown. */
    private fun shownLock(): LockView? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
            .map { it.findViewById<View>(R.id.PASSWORD_VIEW_ID) }.filterIsInstance<LockView>().firstOrNull()

    private fun enter(lock: View, pin: String) {
        // Presses each digit by its label, then OK to submit.
        pin.forEach { press(lock, it.toString()) }
        press(lock, "OK")
    }

    private fun press(view: View, key: String) {
        val found = ArrayList<View>()
        view.findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT)
        // single() throws unless exactly one view matches, so each key label must match only one
        // view in the lock.
        found.single().performClick()
    }

    @Test
    fun lockedAppIsCoveredAndTheRightPinUncoversIt() {
        startLocker(0, "1234", "com.pin")
        bringToFront("com.pin")
        val lock = shownLock()!!
        // A wrong PIN, followed by 600 ms so the lock's reaction has finished before the check.
        enter(lock, "1235")
        idle(600)
        assertNotNull("a wrong PIN keeps the lock", shownLock())
        enter(lock, "1234")
        idle(600)
        assertNull(shownLock())
        // The screen going off locks the app in front again.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // A screen-off broadcast brings the lock back within 100 ms.
        idle(100)
        assertNotNull(shownLock())
    }

    @Test
    fun screenOffRightAfterUnlockingKeepsTheNewLock() {
        startLocker(0, "1234", "com.soon")
        bringToFront("com.soon")
        val lock = shownLock()!!
        enter(lock, "1234")
        // Within the half second the unlocked lock takes to fade out and go.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // 600 ms passes the old lock's fade, so the assertion requires that the lock added on
        // screen-off survives the old one's delayed removal.
        idle(600)
        assertNotNull(shownLock())
    }

    @Test
    fun wrongPatternKeepsTheLock() {
        startLocker(1, "1236", "com.pattern")
        bringToFront("com.pattern")
        // The cast fails unless mode 1 produced a PatternView.
        val lock = shownLock() as PatternView
        val grid = (0 until lock.childCount).map { lock.getChildAt(it) }.filterIsInstance<PatternView.Grid>().single()
        // A cell is a third of the grid's width, so x at cell/2, 1.5 cells and 2.5 cells hits the
        // three column centres; with a 300 px grid that is 50, 150 and 250, all at y = 50.
        val cell = grid.width / 3f
        // Along the top row: dots 1, 2, 3.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell / 2, cell / 2, 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, cell * 1.5f, cell / 2, 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, cell * 2.5f, cell / 2, 0))
        // Lifting ends the pattern 1-2-3, which does not match the stored "1236".
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, cell * 2.5f, cell / 2, 0))
        idle(600)
        assertNotNull(shownLock())
        val found = ArrayList<View>()
        lock.findViewsWithText(found, app.getString(R.string.lock_wrong_pattern), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, found.size)
        // "Forgot" goes home and opens the password screen to answer the question.
        press(lock, app.getString(R.string.lock_forgot))
        // Each nextStartedActivity call removes one recorded start, so these two asserts read two
        // different intents.
        assertEquals("fromService", shadowOf(app).nextStartedActivity.getStringExtra("forgotted"))
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertNull(shownLock())
    }

    @Test
    fun withFingerprintOnFakeLockOpensTooAndUnlockingThereHidesBoth() {
        // Turns fingerprint on before the service is created.
        AppDatabase.getDatabase().execSQL("UPDATE augutils SET value='true' WHERE name='finger'")
        startLocker(0, "1234", "com.finger")
        bringToFront("com.finger")
        assertNotNull(shownLock())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(FakeLock::class.java.name, intent.component!!.className)
        // The service's own intent is reused to build FakeLock, so it gets the extras the service
        // put on it.
        val fake = Robolectric.buildActivity(FakeLock::class.java, intent).setup().get()
        val lock = fake.findViewById<LockView>(R.id.PASSWORD_VIEW_ID)
        enter(lock, "1234")
        idle(600)
        assertNull(shownLock())
        // Unlocking in FakeLock also removes the overlay and finishes the activity.
        assertTrue(fake.isFinishing)
    }

    @Test
    fun destroyingAnOlderFakeLockKeepsTheNewerOnesCallback() {
        Passwordservice.mIsStop = false
        // FakeLock is built here without a service; the intent carries the password, pattern flag
        // and package extras, and the static stop flag is set to false first.
        val intent = Intent(app, FakeLock::class.java).putExtra("password", "1234")
            .putExtra("pattern", false).putExtra("pname", "com.fake")
        val older = Robolectric.buildActivity(FakeLock::class.java, intent).setup()
        Robolectric.buildActivity(FakeLock::class.java, intent).setup()
        val newer = FakeLock.getCallback()!!
        older.destroy()
        // Destroying the older instance must leave the static callback pointing at the newer one.
        assertSame(newer, FakeLock.getCallback())
    }

    @Test
    fun appNotInTheListIsNotCovered() {
        startLocker(0, "1234", "com.locked")
        bringToFront("com.other")
        // Another package in front gets no overlay.
        assertNull(shownLock())
    }

    @Test
    @Config(shadows = [DeniedOverlay::class])
    fun withoutOverlayPermissionItNotifiesAndStops() {
        val service = startLocker(0, "1234", "com.nodraw")
        bringToFront("com.nodraw")
        // With DeniedOverlay, adding the lock throws, and the service posts a notification under
        // id 1338.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1338)
        assertEquals(app.getString(R.string.no_draw_notification),
            shadowOf(notification).contentText.toString())
        assertEquals(LockActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The notification opens LockActivity, and the service has called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf)
        // use closes the cursor after the check that the locked flag is now 0.
        AppDatabase.getDatabase().rawQuery("SELECT * FROM locked", null).use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
    }

    /** The system's answer to an overlay without the draw-over-apps permission. */
    @Implements(WindowManagerImpl::class)
    class DeniedOverlay : ShadowWindowManagerImpl() {
        @Implementation
        override fun addView(view: View, params: ViewGroup.LayoutParams) {
            // Throws for every view and window type, so every addView fails in a test that uses
            // this shadow.
            throw WindowManager.BadTokenException("permission denied for window type 2038")
        }
    }
}
