package app.launcher.backup

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.preference.PreferenceManager
import app.drag.DragInfo
import app.dragdrop.HomeActivity
import app.dragdrop.R
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackUpRestoreTest {

    /** The documents the user picks or creates: files of the cache folder, with a size to report. */
    class Documents : ContentProvider() {
        /**
         * Returning true makes the provider available to content resolver calls.
         */
        override fun onCreate() = true
        /**
         * Returns one row with the document's name and size. The size comes from the shared sizes
         * map when a test has set it, so a test can report a large file without writing one;
         * otherwise it is the real file length.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf<Any>(uri.lastPathSegment!!, sizes[uri.lastPathSegment] ?: file(uri).length()))
            }
        /**
         * Opens the cache file in the caller's mode string, which parseMode turns into the
         * matching open flags.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        /**
         * Only query and openFile are served; these answer with no type, no insert and no change.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * A document's last path segment is the file name under cacheDir, so doc("all.aug") maps
         * to cacheDir/all.aug.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters fetch anew on each use, so reads after a clear or a delete see the current state.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val db get() = AppDatabase.getDatabase()

    @Before
    fun setUp() {
        // Registers the provider under the authority "docs", which doc() uses.
        Robolectric.setupContentProvider(Documents::class.java, "docs")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Adds two installed activities that restored entries point to; a locked app whose package
        // is not added here is expected to be left out after restore.
        listOf("com.android.vending" to "com.android.vending.AssetBrowserActivity",
            "com.google.android.gm" to "com.google.android.gm.ConversationListActivityGmail")
            .forEach { shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(it.first, it.second)) }
        // Starting the home activity once gives the database and defaults that the tests then
        // change.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
    }

    private fun doc(name: String) = Uri.parse("content://docs/$name")

    /**
     * Each row becomes its columns joined with "|". A blob prints as its byte list, so X'0102'
     * reads as "[1, 2]", and a null prints as "null".
     */
    private fun rows(table: String) = db.rawQuery("SELECT * FROM $table", null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") {
            if (c.getType(it) == Cursor.FIELD_TYPE_BLOB) c.getBlob(it).contentToString() else c.getString(it) ?: "null" } else null }.toList()
    }

    /**
     * Lists the app's own tables, leaving out SQLite's internal tables, android_metadata and
     * app_cache.
     */
    private fun tables() = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%'" +
            " AND name NOT IN ('android_metadata','app_cache')", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /**
     * Collects the message of every shown android.app.AlertDialog, with null for a dialog that has
     * none.
     */
    private fun messages() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().map { shadowOf(it).message?.toString() }

    /** Runs the main looper until the background work has shown what is awaited. */
    private fun awaitUi(done: () -> Boolean) {
        // Gives the background work about 500 rounds of a looper idle plus a 10 ms sleep, roughly
        // 5 s, before failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Backs up every section to the document [name] and waits for the saved message. */
    private fun backUpTo(name: String) {
        // A new screen per backup; the backup button opens the section picker, which pickAll
        // completes.
        val backup = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        backup.findViewById<android.view.View>(R.id.backup_button)!!.performClick()
        pickAll()
        // Answers the create-document request with doc(name), so the backup is written to that
        // cache file.
        shadowOf(backup).receiveResult(shadowOf(backup).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(doc(name)))
        // Waits for the saved message formatted with the document's name.
        awaitUi { messages().contains(backup.getString(R.string.bkup_saved_file, name)) }
    }

    /** Ticks every item of the open picker and presses its button. */
    private fun pickAll() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Clicks every list row once, so each section the dialog offers is ticked.
        repeat(dialog.listView.adapter.count) { shadowOf(dialog).clickOnItem(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openDocument(activity: BackUpRestore, name: String) {
        // The restore button asks for a document, and the answer is the named cache file.
        activity.findViewById<android.view.View>(R.id.restore_button)!!.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(doc(name)))
    }

    @Test
    fun backupOfEverySectionRestoresIntoAFreshInstall() {
        // Seeds every table with at least one row. The values include commas, '&' and a locked
        // package that has no activity, so all of these pass through the backup format.
        db.execSQL("INSERT INTO page_table VALUES(1)")
        db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label,intent,widgetid) VALUES(1,2,3,1,1,'-5','g.glauncher.folder','Games','',0)")
        db.execSQL("INSERT INTO drag_drop_folder_table VALUES(-5)")
        db.execSQL("INSERT INTO folder VALUES(3,'Tools')")
        db.execSQL("INSERT INTO folderapps VALUES(3,'com.android.vending','com.android.vending.AssetBrowserActivity',0)")
        db.execSQL("INSERT INTO drawer_edit_table VALUES('com.google.android.gm','a.B',X'0102','Mail')")
        db.execSQL("INSERT INTO lockedapps VALUES('com.android.vending'),('com.not.installed')")
        db.execSQL("INSERT INTO password VALUES(0,'1234')")
        db.execSQL("INSERT INTO forgot VALUES(2,'my pet, & friends')")
        // Prefs of int, boolean and string types, one string containing a comma, to check that
        // types and separators survive.
        prefs.edit().putInt("GESTXTSIZECURRENT", 12).putInt("GESTXTSIZESPECIAL", 33).putBoolean("FOLDERTXTVISIBLE", true)
            .putInt("GESTXTCLR", 7).putBoolean("DIYcom.google.android.gm", true).putInt("DOCKBKbkclr", 99)
            .putBoolean("OWNERIMG", true).putString("swipeup", "Mail, inbox=1").putInt("THEME", 1)
            .putBoolean("VALID_PASSWORD", true).commit()
        // Three known bytes for the owner picture, compared byte for byte after restore.
        File(app.filesDir, "ownerimg").writeBytes(byteArrayOf(1, 2, 3))
        // A gesture library saved to the gestures file with one gesture of one two-point stroke.
        val gestures = GestureLibraries.fromFile(File(app.filesDir, "gestures"))
        gestures.addGesture("g.app.gl.al.CONTACT", Gesture().apply {
            addStroke(GestureStroke(arrayListOf(GesturePoint(0f, 0f, 0), GesturePoint(30f, 40f, 5))))
        })
        gestures.save()
        // INSTALLTIMEMLS is left out of the snapshot, so its restored value is never compared.
        val savedPrefs = prefs.all - "INSTALLTIMEMLS"
        val savedRows = tables().associateWith { rows(it) }

        // Back up every section to a new document.
        backUpTo("all.aug")

        // A fresh install: no prefs, no rows, no files; the first start writes the defaults.
        prefs.edit().clear().commit()
        tables().forEach { db.execSQL("DELETE FROM $it") }
        File(app.filesDir, "ownerimg").delete()
        Robolectric.buildActivity(HomeActivity::class.java).setup()

        val restore = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        openDocument(restore, "all.aug")
        pickAll()
        // Restore of every section is complete once the success message shows.
        awaitUi { messages().contains(restore.getString(R.string.rstr_success)) }

        // Each saved pref must come back with the same value; the key is the failure message.
        savedPrefs.forEach { (key, value) -> assertEquals(key, value, prefs.all[key]) }
        // Of the two locked packages, only com.android.vending, whose activity setUp added, is
        // expected back.
        val expectedRows = savedRows + ("lockedapps" to listOf("com.android.vending"))
        // Rows are sorted on both sides, so only content counts, not row order.
        tables().forEach { assertEquals(it, expectedRows[it]!!.sorted(), rows(it).sorted()) }
        assertEquals(listOf(1, 2, 3), File(app.filesDir, "ownerimg").readBytes().map { it.toInt() })
        val restored = GestureLibraries.fromFile(File(app.filesDir, "gestures")).apply { load() }
        assertEquals(setOf("g.app.gl.al.CONTACT"), restored.gestureEntries)
        // A stroke's points array holds x and y pairs, so half its size is the 2 points saved.
        assertEquals(2, restored.getGestures("g.app.gl.al.CONTACT")[0].strokes[0].points.size / 2)
    }

    @Test
    fun backupOverALargerDocumentLeavesNoOldBytes() {
        // A 50000-character file is longer than the backup, so any bytes left from it would follow
        // the end marker.
        File(app.cacheDir, "old.aug").writeText("x".repeat(50000))
        backUpTo("old.aug")
        // The file must end with the backup's end marker, which proves it was cut to the new
        // length.
        assertTrue(File(app.cacheDir, "old.aug").readText().endsWith(" <-[END]->"))
    }

    @Test
    fun drawerFolderNamesAndLabelsWithSeparatorsComeBack() {
        db.execSQL("DELETE FROM folder")
        db.execSQL("INSERT INTO folder VALUES(3,'Tools, old!')")
        db.execSQL("INSERT INTO folderapps VALUES(3,'com.android.vending','com.android.vending.AssetBrowserActivity',0)")
        db.execSQL("INSERT INTO drawer_edit_table VALUES('com.google.android.gm','a.B',NULL,'Mail, & more')")
        // Backs up only the app drawer section through BackupHelper directly, then restores that
        // text into the same database.
        val text = BackupHelper().apply { backup(listOf("[APP-DRAWER]->")); load() }.exportText()
        BackupHelper().apply { parseBackup(text); applyRestore(listOf("[APP-DRAWER]->")) }
        // The comma and '!' in the folder name come back intact.
        assertEquals(listOf("3|Tools, old!"), rows("folder"))
        // The NULL icon is restored as null, and the label keeps its comma and '&'.
        assertEquals(listOf("com.google.android.gm|a.B|null|Mail, & more"), rows("drawer_edit_table"))
    }

    @Test
    fun restoreRefusesABadNameAnOversizeFileAWrongVersionAndACorruptFile() {
        // Four documents, each refused for one reason: a name not ending in .aug, an oversize
        // report, version 2 and an unknown section.
        val files = mapOf("notes.txt" to "[BACKUP]->version=1 <-[END]->[LOCKER]->items= <-[END]->",
            "big.aug" to "[BACKUP]->version=1 <-[END]->[LOCKER]->items= <-[END]->",
            "old.aug" to "[BACKUP]->version=2 <-[END]->[LOCKER]->items= <-[END]->",
            "bad.aug" to "[BACKUP]->version=1 <-[END]->[NOTHING]->x=1 <-[END]->")
        files.forEach { (name, text) -> File(app.cacheDir, name).writeText(text) }
        // The provider reports 11 × 1048576 = 11534336 bytes for big.aug although the file stays
        // short.
        sizes["big.aug"] = 11L * 1048576
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        val expected = mapOf("notes.txt" to R.string.rstr_error_file_corrupted, "big.aug" to R.string.rstr_error_file_size_max,
            "old.aug" to R.string.rstr_error_valid_version, "bad.aug" to R.string.rstr_error_file_corrupted)
        for ((name, message) in expected) {
            // Clears the dialog record so that each document is judged only by its own dialogs.
            ShadowDialog.reset()
            openDocument(activity, name)
            shadowOf(Looper.getMainLooper()).idle()
            // Each expected message is formatted with "10" as its argument; a format argument a
            // string does not use is ignored.
            assertTrue(name, messages().contains(activity.getString(message, "10")))
            // No picker of sections is offered.
            assertTrue(name, ShadowDialog.getShownDialogs().all { (it as AlertDialog).listView == null })
        }
        // The map lives in the companion object and outlives this test, so it is cleared for the
        // tests that follow.
        sizes.clear()
    }

    @Test
    fun widgetQueueBindsEachRestoredWidgetOrDropsIt() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val clock = ComponentName("com.example.clock", "com.example.clock.ClockWidget")
        manager.addInstalledProvider(AppWidgetProviderInfo().apply {
            provider = clock
            configure = ComponentName("com.example.clock", "com.example.clock.Setup")
        })
        // Binding is allowed at first, so the clock widget is bound without a bind screen.
        manager.setAllowedToBindAppWidgets(true)
        db.execSQL("DELETE FROM drag_drop_table")
        // Two widget items with ids 40 and 41; only the clock's provider is installed.
        val widgets = listOf("com.example.clock" to "!com.example.clock.ClockWidget", "com.example.gone" to "!com.example.gone.Widget")
            .mapIndexed { i, (pkg, cls) -> DragInfo().apply { id = 40 + i; packageName = pkg; className = cls; spanX = 2 } }
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()

        // Loads the queue, starts at index 0 and processes the first widget.
        BackUpRestore.setPendingItems(activity, widgets)
        BackUpRestore.setWidgetIndex(activity, 0)
        BackUpRestore.addNextWidgetFrom(activity)
        // The clock is bound at once and asks for its setup; the setup is done.
        val setup = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, setup.intent.action)
        val clockId = setup.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        // Binding is disallowed before the clock's setup returns, so the next widget needs the
        // bind screen.
        manager.setAllowedToBindAppWidgets(false)
        shadowOf(activity).receiveResult(setup.intent, Activity.RESULT_OK,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, clockId))
        // The second may not be bound without the user, who refuses.
        val bind = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.action)
        // A canceled bind drops that widget, and the queue moves on past it.
        shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_CANCELED,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)))

        // Only item 40 is saved, with the id bound for the clock; item 41 left no row.
        assertEquals(listOf("40|com.example.clock|!com.example.clock.ClockWidget|2|$clockId"),
            db.rawQuery("SELECT id,pname,cname,spanx,widgetid FROM drag_drop_table", null).use { c ->
                generateSequence { if (c.moveToNext()) (0..4).joinToString("|") { c.getString(it) } else null }.toList()
            })
        // The success message shows once the queue is done.
        assertTrue(messages().contains(activity.getString(R.string.rstr_success)))
    }

    @Test
    fun widgetQueueGoesOnPastAWidgetWithNoClassName() {
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        // The only item has a package but no class name; the queue passes it and still reports
        // success.
        BackUpRestore.setPendingItems(activity, listOf(DragInfo().apply { packageName = "com.example.clock" }))
        BackUpRestore.addNextWidgetFrom(activity)
        assertTrue(messages().contains(activity.getString(R.string.rstr_success)))
    }

    @Test
    fun widgetSetupThatReturnsNoDataKeepsTheWidget() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        manager.addInstalledProvider(AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.clock", "com.example.clock.ClockWidget")
            configure = ComponentName("com.example.clock", "com.example.clock.Setup")
        })
        manager.setAllowedToBindAppWidgets(true)
        db.execSQL("DELETE FROM drag_drop_table")
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        BackUpRestore.setPendingItems(activity, listOf(DragInfo().apply {
            id = 40; packageName = "com.example.clock"; className = "!com.example.clock.ClockWidget" }))
        BackUpRestore.addNextWidgetFrom(activity)
        val setup = shadowOf(activity).nextStartedActivityForResult.intent
        // The setup result carries RESULT_OK but no data intent.
        shadowOf(activity).receiveResult(setup, Activity.RESULT_OK, null)
        // The widget row is still saved, with the id from the setup request. The rows helper works
        // on a subquery because it selects from whatever follows FROM.
        assertEquals(listOf("40|${setup.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)}"),
            rows("(SELECT id,widgetid FROM drag_drop_table)"))
    }

    companion object {
        /**
         * A static map, so the provider instance that Robolectric creates and the test read and
         * write the same reported sizes.
         */
        val sizes = HashMap<String, Long>()
    }
}
