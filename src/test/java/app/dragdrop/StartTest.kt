/*
 * Robolectric tests of what the home screen does when it starts. They cover a first start's
 * default preferences, tables, gestures and dock; an upgrade from a stored older version that runs
 * only the steps it needs; equality of app entries read from the cache; and the uncaught-exception
 * handler, which writes a log and sets a flag. rows reads any query back as string lists for exact
 * comparison.
 */
package app.dragdrop

import android.content.ComponentName
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.database.sqlite.SQLiteDatabase
import androidx.preference.PreferenceManager
import g.app.gl.al.cache.AppModel
import g.app.gl.al.cache.CachedInfo
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every column is read as a string, in cursor order.
     */
    private fun rows(db: SQLiteDatabase, sql: String): List<List<String?>> {
        val cursor = db.rawQuery(sql, null)
        val result = ArrayList<List<String?>>()
        while (cursor.moveToNext()) result.add((0 until cursor.columnCount).map { cursor.getString(it) })
        cursor.close()
        return result
    }

    @Test
    fun firstStartWritesTheDefaultPrefsTablesAndDock() {
        val pm = shadowOf(app.packageManager)
        // Two of the default dock apps are installed; the dock assertion shows which ones are
        // kept.
        pm.addActivityIfNotPresent(ComponentName("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail"))
        pm.addActivityIfNotPresent(ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"))

        Robolectric.buildActivity(HomeActivity::class.java).setup()

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The version is stored as the string "37".
        assertEquals("37", prefs.getString("VERSION", null))
        assertTrue(prefs.getBoolean("ADDED_VALUES", false))
        assertTrue(prefs.getBoolean("ADDED_GESTURES", false))
        // The default of -10 means the check passes only if a value was written.
        assertTrue(prefs.getInt("STATUSHEIGHT", -10) >= 0)
        assertTrue(prefs.getInt("HOMEIMGHEIGHT", 0) > 0)
        assertEquals("g.app.gl.al.SWIPEPAGETOLEFT", prefs.getString("swipeleftcna", null))

        val db = AppDatabase.getDatabase()
        assertEquals(listOf(listOf("0")), rows(db, "SELECT * FROM locked"))
        assertEquals(listOf(listOf("0")), rows(db, "SELECT * FROM owner"))
        assertEquals(listOf(listOf("0", "0")), rows(db, "SELECT * FROM passwordpattern"))
        assertEquals(1, rows(db, "SELECT * FROM theme").size)
        assertEquals(listOf("doubletap", "longclick", "swipeup", "swipeleft", "swiperight"),
            rows(db, "SELECT type FROM swipe").map { it[0] })
        // A first start creates a single page, with id 0.
        assertEquals(listOf(listOf("0")), rows(db, "SELECT * FROM page_table"))
        // Only the installed default apps reach the dock, at their own slots.
        assertEquals(listOf(listOf("-1", "0", "com.google.android.gm", "[!]"), listOf("-1", "2", "com.android.vending", "[!]")),
            rows(db, "SELECT pageid,x,pname,label FROM drag_drop_table ORDER BY x"))
        assertTrue(File(app.filesDir, "geshome").exists())
        // The started activity registers itself as the home listener.
        assertTrue(AppSettings.INSTANCE.getHomeListener() is HomeActivity)
    }

    @Test
    fun upgradeRunsOnlyTheStepsBelowTheStoredVersion() {
        // An install of version 36, whose folderapps table predates the position column.
        AppDatabase.open(app)
        val db = AppDatabase.getDatabase()
        // The new folderapps table has three columns; the upgrade must add the fourth.
        db.execSQL("DROP TABLE folderapps")
        db.execSQL("CREATE TABLE folderapps(id INTEGER, pname TEXT, cname TEXT)")
        // These flags and the stored version make this look like an earlier install, so the
        // first-start work is skipped.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("ADDED_VALUES", true).putBoolean("ADDED_GESTURES", true)
            .putInt("STATUSHEIGHT", 60).putString("VERSION", "36").commit()

        Robolectric.buildActivity(HomeActivity::class.java).setup()

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("37", prefs.getString("VERSION", null))
        // Below 37: the folder widths, the notch flag and the status height row.
        assertTrue(prefs.contains("FOLDERTXTWIDTH"))
        assertTrue(prefs.getBoolean("REMEMBERPOSDRAWER", false))
        // The stored status height of 60 is copied into augutils.
        assertEquals(listOf(listOf("statusHeight", "60")), rows(db, "SELECT * FROM augutils"))
        // The upgrade added the missing column to folderapps.
        assertEquals(4, db.rawQuery("SELECT * FROM folderapps", null).use { it.columnCount })
        // The steps below 34 and lower did not run.
        assertFalse(prefs.contains("FOR_OWNER_ONLY"))
        assertFalse(prefs.contains("SWIPE"))
        // The two gestures gated by their own flag were added once.
        assertEquals(listOf("doubletap", "longclick"), rows(db, "SELECT type FROM swipe").map { it[0] })
    }

    @Test
    fun anAppReadTwiceFromTheCacheIsOneSetEntry() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Saves one app whose default icon is the same drawable as its icon.
        CachedInfo.save(AppModel(AppDetail().apply {
            packageName = "com.cached"; className = "com.cached.Main"; label = "Cached"
            icon = ColorDrawable(Color.RED); defaultIcon = icon
        }))
        // Each read decodes its own icon drawable.
        assertEquals(1, hashSetOf(CachedInfo.find("com.cached", "com.cached.Main"),
            CachedInfo.find("com.cached", "com.cached.Main")).size)
    }

    @Test
    fun crashHandlerLogsTheCrashAndFlagsIt() {
        // AppSettings.prefs is cleared first; the flag is then read from the default preferences.
        AppSettings.prefs = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertNotNull(handler)
        val previous = System.getSecurityManager()
        // System.exit ends the crash handler; here it is stopped so the test can look.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            handler!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } catch (expected: SecurityException) {
        } finally {
            // The previous security manager is restored even if the handler fails in some other
            // way.
            System.setSecurityManager(previous)
        }
        // The handler writes the log to error_log.txt in the app's external files directory.
        val log = File(app.getExternalFilesDir(null), "error_log.txt").readText()
        assertTrue(log.contains("java.lang.IllegalStateException: boom"))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AUGCRASHED", false))
    }
}
