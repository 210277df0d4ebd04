/*
 * Tests the home screen's page overview against the app database and the "MAINHOMEPAGE"
 * preference. The first two tests build HomeActivity, open the overview RecyclerView and drive it
 * by clicking item hosts and delete buttons. They check the results through raw SQL on page_table
 * and drag_drop_table, the stored home index and each item's home mark. The last two tests seed
 * the database directly and call DragDropDao without an activity. Page order is compared in the
 * row order the queries return.
 */
package g.app.gl.al.home

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.drag.DragDropDao
import app.dragdrop.HomeActivity
import app.dragdrop.R
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageOverviewTest {

    /**
     * Collects the first column of every row as a string, so integer columns such as pageid come
     * back as "0", "1" and so on; the cursor is closed once the loop has read every row.
     */
    private fun column(sql: String): List<String> {
        val cursor = AppDatabase.getDatabase().rawQuery(sql, null)
        val result = ArrayList<String>()
        while (cursor.moveToNext()) result.add(cursor.getString(0))
        cursor.close()
        return result
    }

    /**
     * Idles the main looper first so pending adapter changes are bound and laid out; otherwise the
     * view holder for a just-added position can be null and the !! throws.
     */
    private fun host(overview: RecyclerView, position: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        return overview.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<View>(R.id.home_screen_item_host)!!
    }

    private fun label(overview: RecyclerView, position: Int) =
        host(overview, position).findViewById<TextView>(R.id.home_screen_item_label)!!.text.toString()

    /** Opens the page overview, the last layer of the home screen's root. */
    private fun openOverview(activity: HomeActivity): RecyclerView {
        activity.showPageOverview()
        val root = activity.findViewById<FrameLayout>(R.id.home_root)!!
        // The cast throws ClassCastException if something other than a RecyclerView sits on top of
        // home_root.
        return root.getChildAt(root.childCount - 1) as RecyclerView
    }

    /**
     * VISIBLE marks the home page's item and GONE marks the others.
     */
    private fun homeMark(overview: RecyclerView, position: Int) =
        host(overview, position).findViewById<View>(R.id.home_screen_item_home)!!.visibility

    @Test
    fun overviewAddsPagesMakesHomeDeletesAndReorders() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val overview = openOverview(activity)
        // A fresh activity has one page followed by the "Add page" placeholder, and that page is
        // home.
        assertEquals(listOf("Page 1", "Add page"), listOf(label(overview, 0), label(overview, 1)))
        assertEquals(View.VISIBLE, homeMark(overview, 0))

        // The placeholder becomes a page, twice.
        host(overview, 1).performClick()
        // The first click turned the placeholder at 1 into a page and pushed the placeholder to 2,
        // so this click adds the third page; ids are handed out as 0, 1, 2.
        host(overview, 2).performClick()
        assertEquals(listOf("0", "1", "2"), column("SELECT pageid FROM page_table"))
        assertEquals(listOf("Page 3", "Add page"), listOf(label(overview, 2), label(overview, 3)))

        // Tap the third page: it is home now.
        host(overview, 2).performClick()
        // Tapping a real page stores its position, here 2, and the home mark moves from position 0
        // to 2.
        assertEquals(2, prefs.getInt("MAINHOMEPAGE", -1))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(homeMark(overview, 0), homeMark(overview, 2)))

        // Delete the second page with its item; the home page moves up to the second place.
        val db = AppDatabase.getDatabase()
        // Gives pages 1 and 2 one item each, so the delete can be checked to drop only the deleted
        // page's item; the query below keeps only rows with pageid >= 0.
        db.execSQL("INSERT INTO drag_drop_table(pageid, pname) VALUES(1, 'one'), (2, 'two')")
        host(overview, 1).findViewById<View>(R.id.home_screen_item_delete)!!.performClick()
        assertEquals(listOf("0", "2"), column("SELECT pageid FROM page_table"))
        assertEquals(listOf("two"), column("SELECT pname FROM drag_drop_table WHERE pageid >= 0"))
        // The home index follows its page: page id 2 was at position 2 and is at position 1 after
        // position 1 is deleted, and its label becomes "Page 2" because labels count positions,
        // not ids.
        assertEquals(1, prefs.getInt("MAINHOMEPAGE", -1))
        assertEquals("Page 2", label(overview, 1))

        // Move the home page to the front: the pages' order follows, the items stay.
        (overview.adapter as HomeScreenAdapter).onItemMove(1, 0)
        // onItemMove(1, 0) is called directly, as a drag would; page_table rows reorder to 2, 0
        // while the item keeps pageid 2, and the home index moves from 1 to 0 with its page.
        assertEquals(listOf("2", "0"), column("SELECT pageid FROM page_table"))
        assertEquals(listOf("2"), column("SELECT pageid FROM drag_drop_table WHERE pname = 'two'"))
        assertEquals(0, prefs.getInt("MAINHOMEPAGE", -1))

        // Delete the home page, then tap the page that took its place: that one is home.
        host(overview, 0).findViewById<View>(R.id.home_screen_item_delete)!!.performClick()
        // Only page 0 remains after the delete, at position 0, and tapping it makes it home.
        host(overview, 0).performClick()
        assertEquals(View.VISIBLE, homeMark(overview, 0))

        // Back closes the overview.
        activity.onBackPressedDispatcher.onBackPressed()
        // indexOfChild gives -1 once the overview has been removed from home_root.
        assertEquals(-1, activity.findViewById<FrameLayout>(R.id.home_root)!!.indexOfChild(overview))
    }

    @Test
    fun deletingTheLastPageWhileItIsHomeKeepsTheHomeWithinThePages() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val overview = openOverview(activity)
        // Three pages, the last one home; then it is deleted.
        host(overview, 1).performClick()
        host(overview, 2).performClick()
        // The third click taps the new third page and makes it home with index 2; deleting it
        // leaves two pages, so the index is pulled back to 1, the new last page.
        host(overview, 2).performClick()
        host(overview, 2).findViewById<View>(R.id.home_screen_item_delete)!!.performClick()
        assertEquals(1, prefs.getInt("MAINHOMEPAGE", -1))
        assertEquals(View.VISIBLE, homeMark(overview, 1))

        // An index stored past the end still shows one page after a restart.
        prefs.edit().putInt("MAINHOMEPAGE", 5).commit()
        val restarted = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Only the second of the two pages is visible, so a stored index of 5 lands on the last
        // page.
        assertEquals(listOf(View.GONE, View.VISIBLE), restarted.pages.map { it.visibility })
    }

    /**
     * Opens the database without an activity and seeds pages 0 to 2 with one item each, plus a
     * dock item on pageid -1.
     */
    private fun threePagesWithOneItemEachAndTheDock() {
        AppDatabase.open(RuntimeEnvironment.getApplication())
        val db = AppDatabase.getDatabase()
        db.execSQL("INSERT INTO page_table VALUES(0), (1), (2)")
        db.execSQL("INSERT INTO drag_drop_table(pageid, pname) VALUES(-1, 'dock'), (0, 'a'), (1, 'b'), (2, 'c')")
    }

    @Test
    fun deletePageTakesOnlyItsOwnItems() {
        threePagesWithOneItemEachAndTheDock()
        DragDropDao.deletePage(1)
        assertEquals(listOf("0", "2"), column("SELECT pageid FROM page_table"))
        // Only page 1's item "b" goes; the dock row and the other pages' rows stay, read in id
        // order.
        assertEquals(listOf("dock", "a", "c"), column("SELECT pname FROM drag_drop_table ORDER BY id"))
    }

    @Test
    fun swapPagesSwapsTheOrderAndKeepsTheItems() {
        threePagesWithOneItemEachAndTheDock()
        DragDropDao.swapPages(2, 0)
        // Only the page rows change order; every item keeps its pageid, so items follow their page
        // by id, not by position.
        assertEquals(listOf("2", "1", "0"), column("SELECT pageid FROM page_table"))
        assertEquals(listOf("-1 dock", "0 a", "1 b", "2 c"),
            column("SELECT pageid || ' ' || pname FROM drag_drop_table ORDER BY id"))
    }
}
