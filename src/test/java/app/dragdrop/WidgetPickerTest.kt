/*
 * Robolectric tests for the widget and shortcut picker that HomeActivity shows as a RelativeLayout
 * layer on top of home_root. The picker is a stack: child 0 lists apps, and tapping an app adds
 * child 1 with that app's widgets or shortcuts. A long press on an entry places it. pick() drives
 * that path, and labels() reads a list's labels whatever the item type. The tests check the list
 * contents, the cell spans derived from a provider's size at two densities, and the bind and
 * configure flow when binding is refused. They also check the page chosen for a placed entry, and
 * DragDropDao's search for a free block.
 */
package app.dragdrop

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.RelativeLayout
import app.drag.DragDropDao
import app.drag.DragInfo
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetHost

@RunWith(RobolectricTestRunner::class)
class WidgetPickerTest {

    /**
     * Shared application context whose package manager the tests fill with fake apps.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Registers a package whose label is nonLocalizedLabel, so the picker has an app name to show.
     */
    private fun install(pkg: String, label: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    /**
     * App rows hold AppDetail and entry rows hold WidgetPickerItem; any other item type makes the
     * cast throw.
     */
    private fun labels(grid: GridView) = (0 until grid.adapter.count).map {
        when (val item = grid.adapter.getItem(it)) {
            is AppDetail -> item.label
            else -> (item as WidgetPickerItem).label
        }
    }

    /** Opens the picker, taps the app at appIndex and long-presses its first entry; returns its list. */
    private fun pick(activity: HomeActivity, appIndex: Int): GridView {
        // The picker layer is the last child of home_root. It is opened only when that child is
        // not already a RelativeLayout, so a second call reuses an open picker.
        if (activity.findViewById<FrameLayout>(R.id.home_root)!!.let { it.getChildAt(it.childCount - 1) } !is RelativeLayout) activity.showWidgetPicker()
        val layer = activity.findViewById<FrameLayout>(R.id.home_root)!!.let { it.getChildAt(it.childCount - 1) } as RelativeLayout
        // Child 0 of the layer is the app list; clicking a position stacks that app's entries as
        // child 1.
        layer.getChildAt(0).findViewById<GridView>(R.id.widget_prev_img_gridView)!!.performItemClick(null, appIndex, 0)
        val options = layer.getChildAt(1).findViewById<GridView>(R.id.widget_prev_img_gridView)!!
        // The long-click listener is called directly with a view built by the adapter for position
        // 0, which places that first entry.
        options.onItemLongClickListener!!.onItemLongClick(options, options.adapter.getView(0, null, options), 0, 0)
        return options
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun pickerListsAppsWithWidgetsOrShortcutsAndPlacesAWidget() {
        // A widget provider (360 x 220 px at density 2 is 180 x 110 dp: 3 x 2 cells) and a
        // shortcut activity of another app.
        install("com.example.weather", "Weather")
        install("com.example.notes", "Notes")
        val provider = AppWidgetProviderInfo().apply {
            this.provider = ComponentName("com.example.weather", "com.example.weather.Forecast")
            providerInfo = ActivityInfo().apply {
                packageName = "com.example.weather"; name = "com.example.weather.Forecast"
                nonLocalizedLabel = "Forecast"; applicationInfo = ApplicationInfo()
            }
            minWidth = 360
            minHeight = 220
        }
        // The provider is installed and binding is allowed, so no bind screen is needed. The host
        // hands out id 7, which is expected in the widgetid column.
        shadowOf(AUGApplication.mAppWidgetManager).addInstalledProvider(provider)
        shadowOf(AUGApplication.mAppWidgetManager).setAllowedToBindAppWidgets(true)
        Shadow.extract<ShadowAppWidgetHost>(AUGApplication.mAppWidgetHost).setAppWidgetIdToAllocate(7)
        // An activity with an ACTION_CREATE_SHORTCUT filter is what makes Notes appear in the app
        // list without any widget.
        val notes = ComponentName("com.example.notes", "com.example.notes.NewNote")
        shadowOf(app.packageManager).addActivityIfNotPresent(notes)
        shadowOf(app.packageManager).addIntentFilterForActivity(notes, IntentFilter(Intent.ACTION_CREATE_SHORTCUT))

        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.showWidgetPicker()
        shadowOf(Looper.getMainLooper()).idle()
        val layer = activity.findViewById<FrameLayout>(R.id.home_root)!!.let { it.getChildAt(it.childCount - 1) } as RelativeLayout
        val apps = layer.getChildAt(0).findViewById<GridView>(R.id.widget_prev_img_gridView)!!
        // These labels fix the list order, so position 2 used below is the Weather app.
        assertEquals(listOf("Launcher", "Notes", "Weather"), labels(apps))

        // Tapping an app stacks its list; Back closes that layer only.
        apps.performItemClick(null, 2, 0)
        // The layer now holds the app list and the Weather entries; Back removes only the top one.
        assertEquals(2, layer.childCount)
        activity.onBackPressed()
        assertEquals(1, layer.childCount)

        // The Weather list has one entry, Forecast, and the long press inside pick() places it on
        // the home page.
        assertEquals(listOf("Forecast"), labels(pick(activity, 2)))
        val cursor = AppDatabase.getDatabase().rawQuery(
            "SELECT pageid, x, y, spanx, spany, pname, cname, label, widgetid FROM drag_drop_table WHERE pageid >= 0", null
        )
        cursor.moveToFirst()
        // The row is expected on page 0 at cell (0, 0) with a 3 × 2 span. Its cname is the
        // provider class behind a "!" prefix, and its widget id is the 7 the host handed out.
        assertEquals(listOf("0", "0", "0", "3", "2", "com.example.weather", "!com.example.weather.Forecast", "Forecast", "7"),
            (0 until cursor.columnCount).map { cursor.getString(it) })
        cursor.close()
        // After placing, the top child of home_root is no longer the picker layer, so the picker
        // has closed.
        assertFalse(activity.findViewById<FrameLayout>(R.id.home_root)!!.let { it.getChildAt(it.childCount - 1) } is RelativeLayout)
    }

    @Test
    @Config(qualifiers = "ldpi")
    fun spansAtASubOneDensityUseTheExactDpSize() {
        // 135 x 90 px at density 0.75 is 180 x 120 dp: 3 x 2 cells.
        install("com.example.weather", "Weather")
        shadowOf(AUGApplication.mAppWidgetManager).addInstalledProvider(AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.weather", "com.example.weather.Forecast")
            providerInfo = ActivityInfo().apply { nonLocalizedLabel = "Forecast"; applicationInfo = ApplicationInfo() }
            minWidth = 135
            minHeight = 90
        })
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.showWidgetPicker()
        val layer = activity.findViewById<FrameLayout>(R.id.home_root)!!.let { it.getChildAt(it.childCount - 1) } as RelativeLayout
        // Opens the second app's list and reads its first entry without placing it.
        layer.getChildAt(0).findViewById<GridView>(R.id.widget_prev_img_gridView)!!.performItemClick(null, 1, 0)
        val entry = layer.getChildAt(1).findViewById<GridView>(R.id.widget_prev_img_gridView)!!.adapter.getItem(0) as WidgetPickerItem
        assertEquals(listOf(3, 2), listOf(entry.spanX, entry.spanY))
    }

    @Test
    fun aRefusedBindGoesThroughTheBindScreenAndTheConfigureActivity() {
        install("com.example.clock", "Clock")
        val provider = ComponentName("com.example.clock", "com.example.clock.Face")
        shadowOf(AUGApplication.mAppWidgetManager).addInstalledProvider(AppWidgetProviderInfo().apply {
            this.provider = provider
            providerInfo = ActivityInfo().apply { nonLocalizedLabel = "Face"; applicationInfo = ApplicationInfo() }
            configure = ComponentName("com.example.clock", "com.example.clock.Setup")
        })
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Position 1 is the Clock app, listed after the first entry.
        pick(activity, 1)

        val bind = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.action)
        // The bind request names the provider to bind.
        assertEquals(provider, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER))
        // The person allows it: the system binds the id, then the provider's setup runs.
        shadowOf(AUGApplication.mAppWidgetManager).bindAppWidgetId(bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), provider)
        shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_OK, Intent())
        // Once binding succeeds, the provider's configure activity is started for a result.
        val setup = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.example.clock.Setup", setup.intent.component!!.className)
        val rows = "SELECT cname FROM drag_drop_table WHERE pageid >= 0"
        // No row exists while the configure activity is open; the row is written only after it
        // returns RESULT_OK.
        assertEquals(0, AppDatabase.getDatabase().rawQuery(rows, null).use { it.count })
        shadowOf(activity).receiveResult(setup.intent, Activity.RESULT_OK, Intent())
        assertEquals(1, AppDatabase.getDatabase().rawQuery(rows, null).use { it.count })
    }

    @Test
    fun aPickedEntryGoesToThePageShown() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Sets a 4 × 5 grid after setup, so a 4 × 5 item fills a whole page.
        AppSettings.INSTANCE.getPrefs().edit().putInt("HOMECOLUMNNO", 4).putInt("HOMEROWNO", 5).commit()
        // A second page is shown while the home page (page 0) is full.
        val page1 = DragDropDao.nextPageId()
        activity.refreshPages()
        activity.showPage(1)
        // Fills page 0 completely, so it has no room for the picked entry.
        DragDropDao.saveItem(DragInfo().also { it.pageId = 0; it.spanX = 4; it.spanY = 5; it.className = "c" })
        pick(activity, 0)
        // Placed entries have cname '+'; exactly one such row is expected, on the page that was
        // shown.
        val pages = AppDatabase.getDatabase().rawQuery("SELECT pageid FROM drag_drop_table WHERE cname='+'", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }
        assertEquals(listOf(page1), pages)
    }

    @Test
    fun freeCellIsTheFirstBlockRowByRowAndPlacingMovesOnToAPageWithRoom() {
        // Starting the home activity prepares the settings and database that DragDropDao reads.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        AppSettings.INSTANCE.getPrefs().edit().putInt("HOMECOLUMNNO", 4).putInt("HOMEROWNO", 5).commit()
        val page1 = DragDropDao.nextPageId()
        // Saves a block of spanX × spanY cells at (x, y) on the given page.
        fun put(page: Int, x: Int, y: Int, spanX: Int, spanY: Int) = DragDropDao.saveItem(DragInfo().also {
            it.pageId = page; it.x = x; it.y = y; it.spanX = spanX; it.spanY = spanY; it.className = "c"
        })
        // Page 0 (4 x 5 cells) is full; page 1 has its first row taken but for one cell.
        put(0, 0, 0, 4, 5)
        put(page1, 0, 0, 3, 1)
        // A full page has no free cell, so the result is null.
        assertNull(DragDropDao.freeCell(0, 1, 1))
        // Row 0 of page 1 has cells 0–2 taken, so the first 1 × 1 block is at (3, 0).
        assertArrayEquals(intArrayOf(3, 0), DragDropDao.freeCell(page1, 1, 1))
        // A 2 × 2 block cannot start at x = 3 in a 4-column row, so the search moves to the next
        // row and finds (0, 1).
        assertArrayEquals(intArrayOf(0, 1), DragDropDao.freeCell(page1, 2, 2))

        // The requested span of 9 is cut to the 4 columns of the grid. Page 0 is full, and row 0
        // of page 1 has one free cell, so the item lands at (0, 1) of page 1. Its className is
        // taken from the tag "+".
        val placed = DragDropDao.placeItem(DragInfo().also { it.spanX = 9; it.spanY = 1; it.tag = "+" })!!
        assertEquals(listOf(page1, 0, 1, 4, "+"), listOf(placed.pageId, placed.x, placed.y, placed.spanX, placed.className))
    }
}
