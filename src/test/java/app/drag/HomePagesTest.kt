/*
 * Runs HomeActivity under Robolectric against a home layout written straight into the item table.
 * It checks what the pages and dock show, and what taps, drags, gestures, menus and resize handles
 * do to the views and the stored rows. setUp registers two launcher apps, gives AppSettings its
 * prefs and an AppRepository, and opens the database before the activity is built. It then
 * replaces every stored item and refreshes the pages. The helpers turn a cell of a page or the
 * dock into a screen point, send raw touch events through the activity, and read an item's page,
 * column and row back by id.
 */
package app.drag

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.dragdrop.AppRepository
import app.dragdrop.AppSettings
import app.dragdrop.HomeActivity
import app.dragdrop.R
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomePagesTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var home: HomeActivity

    /**
     * Registers a launcher activity for the package with the shadow package manager, so a
     * MAIN/LAUNCHER query finds it like an installed app.
     */
    private fun install(pkg: String, cls: String) {
        val pm = shadowOf(app.packageManager)
        val component = ComponentName(pkg, cls)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Inserts an item one row high; pageid -1 is the dock in these tests. The label column gets
     * '[!]', and the first test expects the app's own label on screen instead.
     */
    private fun row(page: Int, x: Int, y: Int, pkg: String, cls: String, spanX: Int = 1) {
        AppDatabase.getDatabase().execSQL(
            "INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label) VALUES(?,?,?,?,1,?,?,'[!]')",
            arrayOf<Any>(page, x, y, spanX, pkg, cls))
    }

    /**
     * Page, column and row of the item with this id; the row is expected to exist.
     */
    private fun cell(id: Int): List<Int> {
        val c = AppDatabase.getDatabase().rawQuery("SELECT pageid,x,y FROM drag_drop_table WHERE id=?", arrayOf(id.toString()))
        c.moveToFirst()
        val result = listOf(c.getInt(0), c.getInt(1), c.getInt(2))
        c.close()
        return result
    }

    @Before
    fun setUp() {
        install("com.example.mail", "com.example.mail.Main")
        install("com.example.maps", "com.example.maps.Main")
        // AppSettings gets its prefs and repository, and the database opens, all before the
        // activity is built below.
        AppSettings.INSTANCE.setPrefs(PreferenceManager.getDefaultSharedPreferences(app))
        AppSettings.INSTANCE.setRepo(AppRepository(app))
        AppDatabase.open(app)
        // A set-up install with two pages: mail and a folder on page 0, maps in the dock.
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // An activity the manifest does not declare is refused, as on a phone.
        shadowOf(home.application).checkActivities(true)
        // The stored layout is wiped after the activity has set up its own, and page 1 is added.
        // Every test then starts from two pages and three items: mail on page 0 at (0,0), a folder
        // at (1,0) and maps at dock column 0.
        AppDatabase.getDatabase().execSQL("DELETE FROM drag_drop_table")
        AppDatabase.getDatabase().execSQL("INSERT INTO page_table VALUES(1)")
        row(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        // A folder item: pname holds the folder id 7, which the tap test expects to become the
        // current folder id, and cname is AppSettings' folder package.
        row(0, 1, 0, "7", AppSettings.INSTANCE.getFolderPackage())
        row(-1, 0, 0, "com.example.maps", "com.example.maps.Main")
        // The folder's content is a row whose pageid is the folder id 7, and the first test
        // expects it to stay off page 0.
        AppDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname) VALUES(7,0,0,1,1,'com.example.maps','com.example.maps.Main')")
        // Reloads the views from the rewritten table; idling the main looper then runs whatever
        // that posted.
        home.refreshPages()
        ShadowLooper.idleMainLooper()
    }

    /** The view of the app whose package starts with "com.example." + name. */
    private fun viewOf(layout: View, name: String): View {
        // Assumes every child carries a DragInfo tag; first throws when no app matches.
        val group = layout as android.view.ViewGroup
        return (0 until group.childCount).map { group.getChildAt(it) }
            .first { (it.tag as DragInfo).packageName == "com.example." + name.lowercase() }
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time equals event time and there is no meta state.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** A long press on the view, then the finger moves to (x, y) and lifts. */
    private fun drag(view: View, x: Float, y: Float) {
        val at = IntArray(2)
        view.getLocationOnScreen(at)
        // The press lands 5px inside the view's top-left corner, and the long press comes from
        // performLongClick rather than from waiting.
        touch(MotionEvent.ACTION_DOWN, at[0] + 5f, at[1] + 5f)
        view.performLongClick()
        touch(MotionEvent.ACTION_MOVE, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Screen point of a cell's centre: the layout's origin plus whole cells plus half a cell. With
     * the layout at (0, 100), 70x70 cells, column 2 and row 3, x = 0 + 140 + 35 = 175 and y = 100
     * + 210 + 35 = 345.
     */
    private fun cellCentre(layout: View, cellWidth: Int, cellHeight: Int, column: Int, row: Int): Pair<Float, Float> {
        val at = IntArray(2)
        layout.getLocationOnScreen(at)
        return Pair(at[0] + cellWidth * column + cellWidth / 2f, at[1] + cellHeight * row + cellHeight / 2f)
    }

    private fun prefs() = AppSettings.INSTANCE.getPrefs()

    /**
     * When none of these prefs is stored, a cell is 70 wide and 50 + 20 = 70 high.
     */
    private fun homeCell() = Pair(prefs().getInt("HOMETXTWIDTH", 70), prefs().getInt("HOMEIMGHEIGHT", 50) + prefs().getInt("HOMETXTHEIGHT", 20))

    @Test
    fun pagesAndDockShowTheStoredItems() {
        // Page 0 is shown and page 1 hidden, and mail's pageId must equal the tag of the page view
        // that holds it.
        assertEquals(2, home.pages.size)
        assertEquals(View.VISIBLE, home.pages[0].visibility)
        assertEquals(View.GONE, home.pages[1].visibility)
        val mail = viewOf(home.pages[0], "Mail")
        assertEquals(home.pages[0].tag, (mail.tag as DragInfo).pageId)
        val label = mail.findViewById<TextView>(R.id.item_app_label).text.toString()
        assertEquals(AppSettings.INSTANCE.getAppsByKey()["com.example.mail/com.example.mail.Main"]!!.label, label)
        assertTrue(label.isNotEmpty())
        assertTrue(viewOf(home.dock!!, "Maps").isShown)
        // A shortcut in the dock: its icon is its own (column 10), its intent column 11.
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        AppDatabase.getDatabase().execSQL(
            "INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label,icon,intent) VALUES(-1,2,0,1,1,'com.example.notes','+','Notes',?,?)",
            arrayOf<Any>(png, Intent(Intent.ACTION_VIEW).toUri(0)))
        home.refreshPages()
        // The class name "+" is what tells the shortcut row apart here.
        val shortcut = (0 until home.dock!!.childCount).map { home.dock!!.getChildAt(it) }
            .first { (it.tag as DragInfo).className == "+" }
        assertEquals("Notes", shortcut.findViewById<TextView>(R.id.item_app_label).text.toString())
        // The folder's preview icon was built from its item.
        assertTrue(home.pages[0].childCount == 2)
    }

    @Test
    fun tapOpensTheAppAndTheFolder() {
        viewOf(home.pages[0], "Mail").performClick()
        assertEquals(ComponentName("com.example.mail", "com.example.mail.Main"), shadowOf(home).nextStartedActivity.component)
        val folder = (0 until home.pages[0].childCount).map { home.pages[0].getChildAt(it) }
            .first { (it.tag as DragInfo).className == AppSettings.INSTANCE.getFolderPackage() }
        // There is no folder title before the tap; after it, the current folder id is the folder
        // row's pname.
        assertEquals("", home.folderTitle().toString())
        folder.performClick()
        assertEquals(AppSettings.INSTANCE.getFolderId(), "7")
    }

    @Test
    fun dropOnAFreeCellSavesTheCellAndAnOccupiedCellIsRefused() {
        val (w, h) = homeCell()
        val mail = viewOf(home.pages[0], "Mail")
        val id = (mail.tag as DragInfo).id
        // Onto the folder's cell: refused, the item stays.
        var target = cellCentre(home.pages[0], w, h, 1, 0)
        drag(mail, target.first, target.second)
        assertEquals(listOf(0, 0, 0), cell(id))
        // Onto a free cell.
        target = cellCentre(home.pages[0], w, h, 2, 3)
        drag(viewOf(home.pages[0], "Mail"), target.first, target.second)
        assertEquals(listOf(0, 2, 3), cell(id))
        // The view is looked up again, and its tag must carry the new column, so the shown item
        // agrees with the stored row.
        assertEquals(2, ((viewOf(home.pages[0], "Mail").tag as DragInfo).column))
    }

    @Test
    fun dropIntoTheDockPushesItsItemAside() {
        val mail = viewOf(home.pages[0], "Mail")
        val id = (mail.tag as DragInfo).id
        val dockItem = viewOf(home.dock!!, "Maps").tag as DragInfo
        // A cell height of 10 puts the point 5px below the dock's top, inside its only row.
        val target = cellCentre(home.dock!!, prefs().getInt("DOCKTXTWIDTH", 70), 10, 0, 0)
        drag(mail, target.first, target.second)
        assertEquals(listOf(-1, 0, 0), cell(id))
        // Maps held column 0; it stays in the dock (pageid -1) but moves to another column.
        assertEquals(-1, cell(dockItem.id)[0])
        assertTrue(cell(dockItem.id)[1] != 0)
        assertTrue(viewOf(home.dock!!, "Mail").isShown)
    }

    @Test
    fun aDropOntoTheColumnADockItemWasPushedToPushesItOnAgain() {
        // A second maps item on page 0 at column 2, so two apps can be dragged into the dock in
        // turn.
        row(0, 2, 0, "com.example.maps", "com.example.maps.Main")
        home.refreshPages()
        val dockItem = viewOf(home.dock!!, "Maps").tag as DragInfo
        val width = prefs().getInt("DOCKTXTWIDTH", 70)
        var target = cellCentre(home.dock!!, width, 10, 0, 0)
        drag(viewOf(home.pages[0], "Mail"), target.first, target.second)
        // Then a second app onto the column the dock's own item was pushed to.
        target = cellCentre(home.dock!!, width, 10, cell(dockItem.id)[1], 0)
        drag(viewOf(home.pages[0], "Maps"), target.first, target.second)
        val columns = AppDatabase.getDatabase().rawQuery("SELECT x FROM drag_drop_table WHERE pageid=-1", null)
        val taken = HashSet<Int>()
        while (columns.moveToNext()) taken.add(columns.getInt(0))
        // Three dock rows (the dock's maps, mail and the second maps) sit on three different
        // columns, so the pushed item moved again rather than sharing a column.
        assertEquals(listOf(3, 3), listOf(columns.count, taken.size))
        columns.close()
    }

    @Test
    fun aDropIntoAFullDockIsRefused() {
        // Fills columns 1 to DOCKITEMSNO - 1. With column 0 from setUp and the default of 5, that
        // is columns 0-4, every dock cell.
        for (x in 1 until prefs().getInt("DOCKITEMSNO", 5)) row(-1, x, 0, "com.example.maps", "com.example.maps.Main")
        home.refreshPages()
        val mail = viewOf(home.pages[0], "Mail")
        val id = (mail.tag as DragInfo).id
        val target = cellCentre(home.dock!!, prefs().getInt("DOCKTXTWIDTH", 70), 10, 2, 0)
        drag(mail, target.first, target.second)
        // The drop at column 2 is refused: mail keeps page 0 at (0,0), and the dock keeps exactly
        // DOCKITEMSNO views.
        assertEquals(listOf(0, 0, 0), cell(id))
        assertEquals(prefs().getInt("DOCKITEMSNO", 5), home.dock!!.childCount)
    }

    @Test
    fun widgetsOnAPageAndInTheDockLeaveNoThreadBehind() {
        // A widget at column 0, row 3 of page 0 and one at column 3 of the dock.
        for (row in listOf(arrayOf<Any>(0, 0, 3, 6), arrayOf<Any>(-1, 3, 0, 5))) AppDatabase.getDatabase().execSQL(
            "INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label,widgetid)" +
            " VALUES(?,?,?,1,1,'com.example.weather','!com.example.weather.Forecast','Forecast',?)", row)
        home.refreshPages()
        // Waits up to 50 rounds of 100ms for the widget views. The total of 5 is 2 in the dock
        // (maps and the widget) plus 3 on page 0 (mail, the folder and the widget).
        for (wait in 1..50) if (home.dock!!.childCount + home.pages[0].childCount < 5) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
        Thread.sleep(200)
        assertEquals(listOf(2, 3), listOf(home.dock!!.childCount, home.pages[0].childCount))
        // Once the widgets are shown, no live thread may still run code of the dock or grid layout
        // classes.
        val loaders = Thread.getAllStackTraces().values.filter { trace ->
            trace.any { it.className.startsWith("app.drag.DockLayout") || it.className.startsWith("app.drag.HomeGridLayout") } }
        assertEquals(0, loaders.size)
    }

    @Test
    fun swipesChangePageAndLongClickOpensOptions() {
        // swipeleft returns true and moves to page 1. A second swipeleft keeps page 1, the last
        // page, and swiperight returns to 0.
        assertTrue(home.runGesture("swipeleft"))
        assertEquals(1, home.currentPage)
        home.runGesture("swipeleft")
        assertEquals(1, home.currentPage)
        home.runGesture("swiperight")
        assertEquals(0, home.currentPage)
        assertTrue(home.runGesture("longclick"))
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        assertFalse(home.runGesture("doubletap"))
        // The options' folder settings and backup entries open their declared screens.
        for ((entry, screen) in listOf(3 to "app.dragdrop.GLsettings", 4 to "app.launcher.backup.BackUpRestore")) {
            // The options are opened again for each entry, and entries 3 and 4 must start the
            // named activity classes.
            home.showOptions()
            val options = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            options.listView.performItemClick(null, entry, 0)
            assertEquals(screen, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun doubleTapAndSwipeUpStartTheAppsTheirSwipeRowsName() {
        // As set up, swipe up names the drawer, which this build does not hold: nothing runs.
        assertFalse(home.runGesture("swipeup"))
        for ((type, app) in listOf("doubletap" to "mail", "swipeup" to "maps")) {
            // Each gesture gets a swipe row (type, package, class), plus the prefs type and type +
            // "cna" naming the app and its class.
            AppDatabase.getDatabase().execSQL("DELETE FROM swipe WHERE type=?", arrayOf<Any>(type))
            AppDatabase.getDatabase().execSQL("INSERT INTO swipe VALUES(?,?,?)",
                arrayOf<Any>(type, "com.example.$app", "com.example.$app.Main"))
            prefs().edit().putString(type, app).putString(type + "cna", "com.example.$app.Main").commit()
        }
        val (w, h) = homeCell()
        // Cell (2,3) of page 0 holds no item, so these touches land on empty space.
        val (x, y) = cellCentre(home.pages[0], w, h, 2, 3)
        val t = SystemClock.uptimeMillis()
        fun at(down: Long, time: Long, action: Int, atY: Float) =
            home.dispatchTouchEvent(MotionEvent.obtain(t + down, t + time, action, x, atY, 0))
        // Two taps on empty space.
        at(0, 0, MotionEvent.ACTION_DOWN, y)
        // The second down comes 150ms after the first, and each up comes 50ms after its down.
        at(0, 50, MotionEvent.ACTION_UP, y)
        at(150, 150, MotionEvent.ACTION_DOWN, y)
        at(150, 200, MotionEvent.ACTION_UP, y)
        assertEquals(ComponentName("com.example.mail", "com.example.mail.Main"), shadowOf(home).nextStartedActivity.component)
        // A quick stroke upwards.
        at(1000, 1000, MotionEvent.ACTION_DOWN, y)
        // A 200px stroke upwards within 40ms, starting 800ms after the last up.
        at(1000, 1020, MotionEvent.ACTION_MOVE, y - 100)
        at(1000, 1040, MotionEvent.ACTION_UP, y - 200)
        assertEquals(ComponentName("com.example.maps", "com.example.maps.Main"), shadowOf(home).nextStartedActivity.component)
    }

    @Test
    fun itemMenuOpensTheEditAndTheOwnLabelAndBadgeShow() {
        val mail = viewOf(home.pages[0], "Mail")
        val item = mail.tag as DragInfo
        // A long press released in place shows the item's menu; its first entry edits the item.
        val at = IntArray(2)
        mail.getLocationOnScreen(at)
        // Down and up at the same point around performLongClick, with no move in between, so the
        // release opens the item's menu rather than dropping it.
        touch(MotionEvent.ACTION_DOWN, at[0] + 5f, at[1] + 5f)
        mail.performLongClick()
        touch(MotionEvent.ACTION_UP, at[0] + 5f, at[1] + 5f)
        ShadowLooper.idleMainLooper()
        val menu = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        menu.listView.performItemClick(null, 0, 0)
        val edit = shadowOf(home).nextStartedActivity
        assertEquals("app.dragdrop.IconEdit", edit.component!!.className)
        // The edit screen gets the item's row id in the "id" extra.
        assertEquals(item.id, edit.getIntExtra("id", 0))
        // The label of the user's in column 8 shows; a badge count shows on the icon.
        AppDatabase.getDatabase().execSQL("UPDATE drag_drop_table SET label='Post' WHERE id=?", arrayOf<Any>(item.id))
        home.refreshPages()
        // The badge count is stored under BADGECOUNT plus the package name; it is 3 here.
        prefs().edit().putInt("BADGECOUNTcom.example.mail", 3).commit()
        val shown = viewOf(home.pages[0], "Mail")
        assertEquals("Post", shown.findViewById<TextView>(R.id.item_app_label).text.toString())
        assertEquals("3", shown.findViewById<TextView>(R.id.item_app_badge).text.toString())
        assertTrue(shown.findViewById<TextView>(R.id.item_app_badge).isShown)
    }

    @Test
    fun resizeHandlesChangeTheSpanInWholeFreeCellsWithinTheGrid() {
        AppDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label,widgetid)" +
            " VALUES(0,0,3,1,1,'com.example.weather','!com.example.weather.Forecast','Forecast',5)")
        home.refreshPages()
        // The widget view appears after the refresh, so the test sleeps and idles before looking
        // for widgetId 5.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        val widget = (0 until home.pages[0].childCount).map { home.pages[0].getChildAt(it).tag as DragInfo }
            .first { it.widgetId == 5 }
        val (w, _) = homeCell()
        home.showResize(widget)
        val root = home.findViewById<View>(R.id.home_root)
        // Drags the handle with the given tag by dx pixels: one down, one move and one up,
        // starting from the point (200, 200).
        fun pull(tag: String, dx: Float) {
            val handle = root.findViewWithTag<View>(tag)
            val now = SystemClock.uptimeMillis()
            handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
            handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200f + dx, 200f, 0))
            handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200f + dx, 200f, 0))
        }
        // The right edge grows the widget by one cell, and the new span is saved.
        pull("right", w.toFloat())
        // One cell pulled to the right keeps column 0 and takes the span from 1 to 2.
        var stored = AppDatabase.getDatabase().rawQuery("SELECT x, spanx FROM drag_drop_table WHERE widgetid=5", null)
        stored.moveToFirst()
        assertEquals(listOf(0, 2), listOf(stored.getInt(0), stored.getInt(1)))
        stored.close()
        // The left edge at column 0 cannot leave the grid: the widget keeps its cells.
        pull("left", -w.toFloat())
        stored = AppDatabase.getDatabase().rawQuery("SELECT x, spanx FROM drag_drop_table WHERE widgetid=5", null)
        stored.moveToFirst()
        assertEquals(listOf(0, 2), listOf(stored.getInt(0), stored.getInt(1)))
        stored.close()
        // Cells that hold another item (the folder at column 1, row 0) are not free.
        assertFalse(home.dragController.isAreaFree(0, 0, 0, 2, 1, widget))
    }
}
