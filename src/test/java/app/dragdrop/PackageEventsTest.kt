/*
 * Robolectric tests of how the launcher reacts to package broadcasts: uninstall with the home
 * screen stopped, replacing and final removal while it runs, a package update, and badge counts.
 * install adds or updates one launchable activity with a label and a last-update time. count and
 * cachedLabel query the database with the package as their only argument. broadcast sends an
 * intent and drains the main looper, so receivers have run before the assertions that follow.
 */
package app.dragdrop

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.net.Uri
import android.os.Looper
import androidx.preference.PreferenceManager
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class PackageEventsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val pkg = "com.example.mail"
    private val cls = "com.example.mail.Inbox"

    /**
     * Every query passed in must have exactly one "?", which binds the package name.
     */
    private fun count(sql: String): Int =
        AppDatabase.getDatabase().rawQuery(sql, arrayOf(pkg)).use { it.count }

    private fun install(label: String, updated: Long) {
        val packages = shadowOf(app.packageManager)
        val component = ComponentName(pkg, cls)
        // addActivityIfNotPresent returns the existing info on a repeat call, so a second install
        // relabels the same activity.
        packages.addOrUpdateActivity(packages.addActivityIfNotPresent(component).apply { nonLocalizedLabel = label })
        // The app cache compares this time; the last test shows that an equal time keeps the
        // stored label.
        packages.getInternalMutablePackageInfo(pkg).lastUpdateTime = updated
        // Clearing first keeps repeated installs from piling up duplicate launcher filters.
        packages.clearIntentFilterForActivity(component)
        packages.addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun cachedLabel(): String? = AppDatabase.getDatabase()
        .rawQuery("SELECT label FROM app_cache WHERE pname=?", arrayOf(pkg))
        .use { if (it.count == 1 && it.moveToFirst()) it.getString(0) else null }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun uninstallWhileHomeIsNotRunningLeavesNoTrace() {
        // With no home listener the home screen counts as not running. The repository and database
        // are set up here by hand because no activity does it.
        AppSettings.INSTANCE.setHomeListener(null)
        AppSettings.INSTANCE.setRepo(AppRepository(app))
        AppDatabase.open(app)
        val db = AppDatabase.getDatabase()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The package is also the chosen icon pack and the swipe-up action, and both must be reset
        // after removal.
        prefs.edit().putString("ICONPACKPACKAGE", pkg).putBoolean("ICONPACK", true)
            .putString("swipeup", "Mail").putString("swipeupcna", cls).commit()
        // On a page, in a drawer folder (its only app; the folder sits on a page), locked,
        // hidden, re-iconed, on a swipe and cached.
        db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,pname,cname) VALUES(0,1,1,?,?)", arrayOf(pkg, cls))
        db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,pname,cname) VALUES(0,3,1,'com.other','com.other.A')")
        db.execSQL("INSERT INTO folder VALUES(7,'Mail')")
        db.execSQL("INSERT INTO folderapps VALUES(7,?,?,0)", arrayOf(pkg, cls))
        // A page item whose pname is the folder id "7" and whose cname is "folder" stands for
        // folder 7.
        db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,pname,cname) VALUES(0,2,1,'7','folder')")
        db.execSQL("INSERT INTO lockedapps VALUES(?)", arrayOf(pkg))
        db.execSQL("INSERT INTO hide VALUES(?)", arrayOf(pkg))
        db.execSQL("INSERT INTO drawer_edit_table(pname,cname,label) VALUES(?,?,'M')", arrayOf(pkg, cls))
        db.execSQL("INSERT INTO swipe VALUES('swipeup',?,?)", arrayOf(pkg, cls))
        db.execSQL("INSERT INTO app_cache(pname,cname,label) VALUES(?,?,'Mail')", arrayOf(pkg, cls))
        val gestures = GestureLibraries.fromFile("${app.filesDir}/geshome")
        val gesture = Gesture().apply {
            addStroke(GestureStroke(arrayListOf(GesturePoint(0f, 0f, 0), GesturePoint(50f, 80f, 10))))
        }
        // Gesture entries whose names contain the package and class; the gesture shape is
        // unimportant.
        gestures.addGesture("Mail/OnApp?!/[!na]$pkg[!cln]$cls", gesture)
        // The folder's gesture too; a large file makes the two removals overlap.
        gestures.addGesture("Mail/OnApp?!/[!na]7[!cln]folder", gesture)
        // 3000 filler entries make the file large, so saving and loading take long enough for the
        // two removals to overlap.
        repeat(3000) { gestures.addGesture("keep", gesture) }
        gestures.save()

        // AsyncTasks run inline on the calling thread, so their database work is done when
        // broadcast returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // Robolectric files the manifest's filters by action only, so the receiver is named.
        broadcast(Intent("android.intent.action.PACKAGE_FULLY_REMOVED", Uri.parse("package:$pkg"))
            .setClass(app, AppsController::class.java))

        // The package name never equals 'Mail', so the folder clause counts any row left for
        // folder 7. The folder row goes away once its only app is gone.
        for (sql in listOf("drag_drop_table WHERE pname=? OR pname='7'", "folderapps WHERE pname=? OR id=7",
                "folder WHERE id=7 AND name<>?", "lockedapps WHERE name=?", "hide WHERE name=?",
                "drawer_edit_table WHERE pname=?", "swipe WHERE pname=?", "app_cache WHERE pname=?")) {
            // The SQL is the failure message, naming the table that still holds data.
            assertEquals(sql, 0, count("SELECT * FROM $sql"))
        }
        // Only the unrelated com.other row survives.
        assertEquals(1, count("SELECT * FROM drag_drop_table WHERE pname<>?"))
        assertEquals("None", prefs.getString("swipeup", null))
        assertEquals("None", prefs.getString("swipeupcna", null))
        // The icon pack falls back to the launcher's own package.
        assertEquals("g.app.gl.al", prefs.getString("ICONPACKPACKAGE", null))
        // The gestures are cleaned on a thread of their own.
        var names = emptySet<String>()
        // Polls up to 50 times at 100 ms, about 5 s, because the gesture cleanup runs on its own
        // thread.
        for (i in 0 until 50) {
            val library = GestureLibraries.fromFile("${app.filesDir}/geshome")
            // A failed load counts as no entries and keeps the loop polling.
            names = if (library.load()) library.gestureEntries else emptySet()
            if (names == setOf("keep")) break
            Thread.sleep(100)
        }
        assertEquals(setOf("keep"), names)
    }

    @Test
    fun badgeBroadcastSetsTheCount() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()

        broadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count_package_name", pkg).putExtra("badge_count", 5))

        // The count is stored under the package from the extras.
        assertEquals(5, BadgeUtils.getBadgeCount(pkg))
    }

    @Test
    fun removalWhileRunningKeepsTheItemsOfAReplacedPackage() {
        install("Mail", 1)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        AppDatabase.getDatabase().execSQL(
            "INSERT INTO drag_drop_table(pageid,x,y,pname,cname) VALUES(0,1,1,?,?)", arrayOf(pkg, cls))
        val removed = Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$pkg"))

        // A removal flagged as replacing must leave the page item in place.
        broadcast(Intent(removed).putExtra(Intent.EXTRA_REPLACING, true))
        assertEquals(1, count("SELECT * FROM drag_drop_table WHERE pname=?"))

        // A real removal: with its filter cleared and its package gone, the app no longer resolves
        // as launchable.
        shadowOf(app.packageManager).apply {
            clearIntentFilterForActivity(ComponentName(pkg, cls))
            removePackage(pkg)
        }
        broadcast(removed)
        assertEquals(0, count("SELECT * FROM drag_drop_table WHERE pname=?"))
        // The app also leaves the in-memory list.
        assertEquals(null, HomeActivity.findApp(pkg, cls))
    }

    @Test
    fun secondStartReadsTheCacheAndAnUpdateReplacesTheRow() {
        install("Mail", 1)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The first start writes the label into app_cache.
        assertEquals("Mail", cachedLabel())

        // Same update time: the stored label is shown, not the package's new one.
        install("Renamed", 1)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals("Mail", HomeActivity.findApp(pkg, cls)!!.label)

        // A newer update time, so the cache has to refresh the row.
        install("Mail 2", 2)
        // Added with the replacing flag, which signals an update.
        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")).putExtra(Intent.EXTRA_REPLACING, true))
        assertEquals("Mail 2", cachedLabel())
        assertEquals("Mail 2", HomeActivity.findApp(pkg, cls)!!.label)
    }
}
