package g.app.gl.al.setup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.dragdrop.AppSettings

/**
 * Holds the launcher's one database. Its handles (drag-drop, folders, lock, settings, swipe,
 * hide) all reach the same tables; the names say which tables a caller works on.
 */
object AppDatabaseHolder {

    fun database(): SQLiteDatabase = AppDatabase.getDatabase()

    fun settingsDatabase(): SQLiteDatabase = AppDatabase.getDatabase()

    fun lockDatabase(): SQLiteDatabase = AppDatabase.getDatabase()

    fun openLockDatabase(context: Context) = AppDatabase.open(context)

    fun openSettingsDatabase(context: Context) = AppDatabase.open(context)

    fun closeLockDatabase() = AppDatabase.close()

    fun closeSettingsDatabase() = AppDatabase.close()

    /**
     * Every table the launcher reads or writes, created on the first open, with the columns in
     * the order the code reads them.
     */
    class AppDatabase private constructor(context: Context) :
        SQLiteOpenHelper(context, NAME, null, SCHEMA_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            TABLES.forEach { db.execSQL(it) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }

        companion object {
            private const val NAME = "launcher.db"
            private const val SCHEMA_VERSION = 1
            private val TABLES = listOf(
                "CREATE TABLE drag_drop_table(id INTEGER PRIMARY KEY AUTOINCREMENT, pageid INTEGER," +
                    " x INTEGER, y INTEGER, spanx INTEGER, spany INTEGER, pname TEXT, cname TEXT," +
                    " label TEXT, current_icon BLOB, icon BLOB, intent TEXT, widgetid INTEGER)",
                "CREATE TABLE drag_drop_folder_table(id INTEGER)",
                "CREATE TABLE page_table(pageid INTEGER)",
                "CREATE TABLE drawer_edit_table(pname TEXT, cname TEXT, icon BLOB, label TEXT)",
                "CREATE TABLE folder(id INTEGER, name TEXT)",
                "CREATE TABLE folderapps(id INTEGER, pname TEXT, cname TEXT, position INTEGER)",
                "CREATE TABLE hide(name TEXT)",
                "CREATE TABLE swipe(type TEXT, pname TEXT, cname TEXT)",
                "CREATE TABLE lockedapps(name TEXT)",
                "CREATE TABLE locked(no INTEGER)",
                "CREATE TABLE owner(no INTEGER)",
                "CREATE TABLE password(mode INTEGER, password TEXT)",
                "CREATE TABLE passwordpattern(hidePath INTEGER, vibrate INTEGER)",
                "CREATE TABLE passwordhide(password TEXT)",
                "CREATE TABLE augutils(name TEXT, value TEXT)",
                "CREATE TABLE theme(adaptive INTEGER, theme INTEGER, bottomMargin INTEGER)",
                "CREATE TABLE forgot(question INTEGER, custom TEXT)",
                "CREATE TABLE forgotans(answer TEXT)",
                "CREATE TABLE app_cache(pname TEXT, cname TEXT, icon BLOB, default_icon BLOB," +
                    " label TEXT, special TEXT)"
            )

            private var helper: AppDatabase? = null
            private var helperContext: Context? = null
            private var openCount = 0

            /** Java callers that know this class as a Kotlin object reach it here. */
            @JvmField
            val INSTANCE = this

            /** Opens the database for this application; a new application gets a new helper. */
            fun open(context: Context) {
                val appContext = context.applicationContext ?: context
                if (helper == null || helperContext !== appContext) {
                    helper?.close()
                    helper = AppDatabase(appContext)
                    helperContext = appContext
                    openCount = 0
                }
                openCount++
            }

            /**
             * Ends one user's use. The connection stays open while another user (the home screen,
             * the locker service) still holds it.
             */
            fun close() {
                if (openCount > 0) openCount--
                if (openCount == 0) {
                    helper?.close()
                }
            }

            fun getDatabase(): SQLiteDatabase {
                if (helper == null) open(AppSettings.INSTANCE.getRepo().getContext())
                return helper!!.writableDatabase
            }

            val readableDb: SQLiteDatabase
                get() = getDatabase()

            val readableDatabase: SQLiteDatabase
                get() = getDatabase()

            fun getDragDropDb(): SQLiteDatabase = getDatabase()

            fun getFolderDb(): SQLiteDatabase = getDatabase()

            fun getPasswordDb(): SQLiteDatabase = getDatabase()

            fun getLockDb(): SQLiteDatabase = getDatabase()

            fun getSwipeDb(): SQLiteDatabase = getDatabase()

            fun getFolderDatabase(): SQLiteDatabase = getDatabase()

            fun getDrawerEditDatabase(): SQLiteDatabase = getDatabase()

            fun getWritableDatabase(): SQLiteDatabase = getDatabase()

            /** The handles AppsController reads as properties (hide, lockedapps, ...). */
            val hideDb: SQLiteDatabase get() = getDatabase()

            val lockedDb: SQLiteDatabase get() = getDatabase()

            val dragDropDb: SQLiteDatabase @JvmName("dragDropDbHandle") get() = getDatabase()

            val folderDb: SQLiteDatabase @JvmName("folderDbHandle") get() = getDatabase()

            val swipeDb: SQLiteDatabase @JvmName("swipeDbHandle") get() = getDatabase()

            /** The folder overlay's handles: folder tables, and drag_drop_table. */
            val folderdb: SQLiteDatabase get() = getDatabase()

            val viewdb: SQLiteDatabase get() = getDatabase()

            // Handles and clears under the names the backup sections call.

            fun database(): SQLiteDatabase = getDatabase()

            fun folderDb(): SQLiteDatabase = getDatabase()

            fun drawerEditDb(): SQLiteDatabase = getDatabase()

            fun clearLockedApps() = getDatabase().execSQL("DELETE FROM lockedapps")

            fun clearDiyApps() = getDatabase().execSQL("DELETE FROM drawer_edit_table")

            /** Empties the home layout: its items, pages and folder ids. */
            fun clearLayout() {
                getDatabase().execSQL("DELETE FROM drag_drop_table")
                getDatabase().execSQL("DELETE FROM page_table")
                getDatabase().execSQL("DELETE FROM drag_drop_folder_table")
            }
        }
    }
}
