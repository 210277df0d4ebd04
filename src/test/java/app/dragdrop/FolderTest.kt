/*
 * Exercises home-screen folders end to end: opening and closing, tapping and dragging items, the
 * option menu, renaming through IconEdit, preview icons and the removal of empty folders. Each
 * test installs launcher apps, starts HomeActivity and writes a folder straight into the database.
 * The folder is a page-0 row whose pname is the folder id, plus a row in drag_drop_folder_table,
 * plus one row per app whose pageid is that id and whose x gives its order. Touches go through the
 * window's decor view, and the main looper is advanced by fixed times so animations and long-press
 * timers fire.
 */
package app.dragdrop

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.drag.DragInfo
import g.app.gl.al.cache.IconCache
import g.app.gl.al.drag.grid.DragGridView
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FolderTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Registers an exported activity with the given label and a MAIN/LAUNCHER filter, so the home
     * screen finds it as an app named by the label.
     */
    private fun install(pkg: String, label: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = pkg
            name = component.className
            nonLocalizedLabel = label
            exported = true
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Installs the apps, starts the home screen and puts folder 7 (these apps, in order) on page 0. */
    private fun home(vararg apps: Pair<String, String>): HomeActivity {
        apps.forEach { install(it.first, it.second) }
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With checkActivities on, starting an intent that no installed activity matches throws,
        // so a tap that starts a wrong component fails the test.
        shadowOf(activity.application).checkActivities(true)
        homeFolder(7, "Work", *apps.map { it.first }.toTypedArray())
        return activity
    }

    /**
     * Example: homeFolder(7, "Work", "c.c", "a.a") writes a folder row at page 0, cell (0,0), with
     * pname "7". It then writes c.c at x=0 and a.a at x=1, both with pageid 7 and the label '[!]'.
     */
    private fun homeFolder(id: Int, label: String, vararg packages: String) {
        val db = AppDatabase.getDragDropDb()
        // The folder id goes into pname as text, while the content rows carry it as their integer
        // pageid.
        db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label) VALUES(0,0,0,1,1,?,?,?)",
            arrayOf<Any>(id.toString(), "g.glauncher.folder", label))
        db.execSQL("INSERT INTO drag_drop_folder_table VALUES(?)", arrayOf<Any>(id))
        packages.forEachIndexed { x, pkg ->
            db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label) VALUES(?,?,0,1,1,?,?,'[!]')",
                arrayOf<Any>(id, x, pkg, "$pkg.Main"))
        }
    }

    /**
     * idleFor moves the looper clock forward and runs every delayed task that falls due in that
     * span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Waits 400 ms after opening so the opening animation ends before the grid is read.
     */
    private fun open(activity: HomeActivity, id: String = "7"): DragGridView {
        activity.openFolder(id)
        idle(400)
        return activity.findViewById(R.id.folder_content)
    }

    private fun labels(grid: DragGridView) = (0 until grid.childCount).map {
        grid.getChildAt(it).findViewById<TextView>(R.id.folder_item_label).text.toString()
    }

    private fun column(sql: String): List<String> {
        val cursor = AppDatabase.getDatabase().rawQuery(sql, null)
        val result = ArrayList<String>()
        while (cursor.moveToNext()) result.add(cursor.getString(0))
        cursor.close()
        return result
    }

    private fun touch(activity: HomeActivity, action: Int, x: Float, y: Float, down: Long) {
        // The down and up events share one down time so they form a single gesture, and each
        // event's own time is now.
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
    }

    /**
     * Gives the centre of a view in screen coordinates, which the tests use as the touch point.
     */
    private fun centre(view: View): Pair<Float, Float> {
        val at = IntArray(2)
        view.getLocationOnScreen(at)
        return Pair(at[0] + view.width / 2f, at[1] + view.height / 2f)
    }

    @Test
    fun aFolderOpensWithItsTitleAndItemsAndClosesOnBackOrATapOutside() {
        val activity = home("c.c" to "Charlie", "a.a" to "Alpha", "b.b" to "Bravo")

        activity.openFolder("7")
        // The animation is checked before any idle, because it is set on the host's parent as soon
        // as openFolder returns.
        assertNotNull(activity.findViewById<View>(R.id.folder_host_all).parent.let { (it as View).animation })
        idle(400)
        assertEquals("Work", activity.findViewById<TextView>(R.id.folder_name).text.toString())
        // Items appear in x order, as homeFolder stored them, not sorted by label.
        assertEquals(listOf("Charlie", "Alpha", "Bravo"), labels(activity.findViewById(R.id.folder_content)))

        activity.onBackPressedDispatcher.onBackPressed()
        idle(400)
        assertNull(activity.findViewById(R.id.folder_host_all))

        // The folder sits at the bottom (FOLDERPOS 3): a tap near the top is outside it.
        open(activity)
        val down = SystemClock.uptimeMillis()
        // (20, 20) lies near the top of the screen, outside a folder placed at the bottom.
        touch(activity, MotionEvent.ACTION_DOWN, 20f, 20f, down)
        touch(activity, MotionEvent.ACTION_UP, 20f, 20f, down)
        idle(400)
        assertNull(activity.findViewById(R.id.folder_host_all))
    }

    @Test
    fun aTapStartsTheItemAndADragMovesItSavedWithANewPreview() {
        val activity = home("c.c" to "Charlie", "a.a" to "Alpha", "b.b" to "Bravo")
        // Keeps the preview built before the move, so the test can later show that a new one
        // replaced it.
        val before = FolderIconManager().getFolder("7", activity, true)
        val grid = open(activity)

        // Child 1 is Alpha, so a tap there must start a.a.Main.
        val (ax, ay) = centre(grid.getChildAt(1))
        var down = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, ax, ay, down)
        touch(activity, MotionEvent.ACTION_UP, ax, ay, down)
        idle(300)
        assertEquals(ComponentName("a.a", "a.a.Main"), shadowOf(activity).nextStartedActivity.component)

        // Long press on Charlie, drag it onto Bravo's place and let go.
        val (cx, cy) = centre(grid.getChildAt(0))
        val (bx, by) = centre(grid.getChildAt(2))
        down = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, cx, cy, down)
        // Holding the finger down for 1000 ms lets the long-press timer fire and start the drag.
        idle(1000)
        // Dropping Charlie on Bravo's cell shifts Alpha and Bravo one place left, so Charlie ends
        // at x=2 both on screen and in the table.
        touch(activity, MotionEvent.ACTION_MOVE, bx, by, down)
        touch(activity, MotionEvent.ACTION_UP, bx, by, down)
        idle(100)

        assertEquals(listOf("Alpha", "Bravo", "Charlie"), labels(grid))
        assertEquals(listOf("a.a", "b.b", "c.c"), column("SELECT pname FROM drag_drop_table WHERE pageid=7 ORDER BY x"))
        // A new preview instance shows that the cached icon for folder 7 was rebuilt after the
        // move.
        assertNotSame(before, FolderIconManager().getFolder("7", activity, true))
        // The home screen must not stay busy once the drop is done.
        assertEquals(false, AppSettings.INSTANCE.isBusy())
    }

    @Test
    fun aLongPressInAnOpenFolderDoesNotOpenTheHomeOptions() {
        val activity = home("a.a" to "Alpha")
        val grid = open(activity)
        val (x, y) = centre(grid.getChildAt(0))
        val down = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, x, y, down)
        // The 1000 ms hold is a long press on a folder item, and no home-options dialog may
        // appear.
        idle(1000)
        touch(activity, MotionEvent.ACTION_UP, x, y, down)
        idle(100)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun theMenuSortsByLabelAndItsSettingsChangeTheNextFolder() {
        // The lowercase "alpha" shows that sorting ignores case. A plain code-point sort would put
        // "Bravo" and "Charlie" before "alpha", because 'B' (66) and 'C' (67) come before 'a'
        // (97).
        val activity = home("c.c" to "Charlie", "a.a" to "alpha", "b.b" to "Bravo")
        var grid = open(activity)

        activity.findViewById<View>(R.id.option).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.folder_option_menu_sort, 0)
        idle(100)
        assertEquals(listOf("alpha", "Bravo", "Charlie"), labels(grid))
        // The sort also rewrites x in the database, so the new order outlasts the open folder.
        assertEquals(listOf("a.a", "b.b", "c.c"), column("SELECT pname FROM drag_drop_table WHERE pageid=7 ORDER BY x"))

        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.folder_option_menu_settings, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(GLsettings::class.java.name, intent.component!!.className)
        assertEquals("folder", intent.getStringExtra("which"))

        // The settings screen is built from the intent the menu started, and the clicks on it set
        // the folder to the centre with a red background.
        val settings = Robolectric.buildActivity(GLsettings::class.java, intent).setup().get()
        settings.findViewById<RadioButton>(R.id.folder_pos_center).performClick()
        val colours = settings.findViewById<RadioGroup>(R.id.folder_back_colours)
        (0 until colours.childCount).map { colours.getChildAt(it) as RadioButton }
            .first { it.text == settings.getString(R.string.colour_red) }.performClick()

        // A reopened folder must pick up the new position and colour while keeping all three
        // items.
        grid = open(activity)
        assertEquals(Gravity.CENTER, activity.findViewById<LinearLayout>(R.id.folder_host_all).gravity)
        assertEquals(Color.rgb(0xb0, 0x20, 0x20), (activity.findViewById<View>(R.id.folder_host).background as ColorDrawable).color)
        assertEquals(3, grid.count)
    }

    @Test
    fun theTitleOpensIconEditOnTheFolderRowAndANewNameShowsOnTheNextOpen() {
        val activity = home("a.a" to "Alpha")
        open(activity)

        // Tapping the title starts IconEdit for the folder row itself and closes the folder.
        activity.findViewById<View>(R.id.folder_name).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("app.dragdrop.IconEdit", intent.component!!.className)
        assertEquals("7", intent.getStringExtra("packageName"))
        assertEquals("g.glauncher.folder", intent.getStringExtra("className"))
        assertEquals("HOME", intent.getStringExtra("from"))
        val rowId = intent.getIntExtra("id", 0)
        // The id extra is the folder's own page row, the one whose pname is "7".
        assertEquals(listOf("7"), column("SELECT pname FROM drag_drop_table WHERE id=$rowId"))
        idle(400)
        assertNull(activity.findViewById(R.id.folder_host_all))

        // IconEdit's save of a drag-drop entry writes the label of that row.
        AppDatabase.getDragDropDb().execSQL("UPDATE drag_drop_table SET label=? WHERE id=?", arrayOf<Any>("Games", rowId))
        // The next open reads the title from that row's label.
        open(activity)
        assertEquals("Games", activity.findViewById<TextView>(R.id.folder_name).text.toString())
    }

    @Test
    fun previewsAreBuiltCachedAndRebuiltWhenTheFolderChanges() {
        val activity = home("a.a" to "Alpha", "b.b" to "Bravo")
        // The page's folder item takes its icon from FolderIconManager's cache.
        val item = DragInfo().apply { packageName = "7"; className = "g.glauncher.folder" }
        // fillFromFolder gives the page item the preview held in FolderIconManager's cache, so the
        // two drawables are the same object.
        IconCache.INSTANCE.fillFromFolder(item, true)
        val home = FolderIconManager().getFolder("7", activity, true)
        assertNotNull(home.icon)
        assertSame(home.icon, item.drawable)

        // A drawer folder of the folder table, through FolderIconBuilder.
        AppDatabase.getFolderDb().execSQL("INSERT INTO folder VALUES(9, 'Tools')")
        AppDatabase.getFolderDb().execSQL("INSERT INTO folderapps VALUES(9, 'b.b', 'b.b.Main', 0)")
        val drawer = FolderIconBuilder().getFolderIcon("9", activity)!!
        assertNotNull(drawer.icon)
        // A second request returns the same instance, which shows that FolderIconBuilder caches by
        // id.
        assertSame(drawer, FolderIconBuilder().getFolderIcon("9", activity))

        // updateFolderPreview drops the cached preview for either kind of folder, so the next
        // request builds a new one.
        activity.updateFolderPreview("7")
        activity.updateFolderPreview("9")
        assertNotSame(home, FolderIconManager().getFolder("7", activity, true))
        assertNotSame(drawer, FolderIconBuilder().getFolderIcon("9", activity))
    }

    @Test
    fun anEmptyFolderDoesNotOpenAndIsRemovedWhenThePagesRefresh() {
        val activity = home("a.a" to "Alpha")
        // Folder 8 has a page row and a folder-table row but no items.
        homeFolder(8, "Empty")

        activity.openFolder("8")
        idle(400)
        assertNull(activity.findViewById(R.id.folder_host_all))

        // A refresh deletes the empty folder's table row and its page item and keeps folder 7.
        activity.refreshPages()
        assertEquals(listOf("7"), column("SELECT id FROM drag_drop_folder_table"))
        assertEquals(listOf<String>(), column("SELECT id FROM drag_drop_table WHERE pname='8'"))
    }
}
