/*
 * Checks that a shortcut request from another app becomes a home-screen item, and that the same
 * kind of request is refused with a toast once the page is full. The test starts HomeActivity,
 * sets a 4-column by 5-row grid and hands the first request to ShortcutReceiver. It then drains
 * the main looper and reads the stored row straight from the database. Next it fills the page and
 * sends a second request as a real broadcast to the manifest's receiver class.
 */
package app.dragdrop

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import app.drag.DragDropDao
import app.drag.DragInfo
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddShortcutTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The shortcut's target is a view intent for a URL that ends in the name, and the test reads
     * that URL back from the stored row; the icon is a 4x4 bitmap.
     */
    private fun request(name: String) = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
        .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/$name")))
        .putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
        .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))

    @Test
    fun anotherAppsShortcutRequestIsPlacedOrRefused() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // commit writes the grid size before the request is handled, and this 4x5 size decides
        // which cells the later saves occupy.
        AppSettings.INSTANCE.getPrefs().edit().putInt("HOMECOLUMNNO", 4).putInt("HOMEROWNO", 5).commit()
        // The home screen's receiver hands the request to the manifest's receiver.
        ShortcutReceiver().handle(request("Example"))
        // Runs the work posted to the main looper, so the row exists before the query.
        shadowOf(Looper.getMainLooper()).idle()

        val cursor = AppDatabase.getDatabase().rawQuery(
            "SELECT pageid, x, y, cname, label, intent, icon FROM drag_drop_table WHERE pageid >= 0", null
        )
        assertTrue(cursor.moveToFirst())
        // The first five columns come back as strings: page 0, cell (0,0), class name "+" and the
        // label taken from the request.
        assertEquals(listOf("0", "0", "0", "+", "Example"), (0..4).map { cursor.getString(it) })
        // The intent column holds the target as a URI string, and parseUri turns it back into an
        // intent.
        assertEquals("https://example.com/Example", Intent.parseUri(cursor.getString(5), 0).dataString)
        assertTrue(cursor.getBlob(6).isNotEmpty())
        cursor.close()

        // With every page full, the request is refused with a message.
        DragDropDao.saveItem(DragInfo().also { it.spanX = 4; it.spanY = 5; it.x = 0; it.y = 1; it.className = "c" })
        DragDropDao.saveItem(DragInfo().also { it.spanX = 3; it.x = 1; it.className = "c" })
        // setClassName addresses the broadcast to that receiver class, so the request arrives
        // through the manifest path.
        app.sendBroadcast(request("Other").setClassName(app, "g.app.gl.al.shortcut.AddToHomeShortcutListener"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.cant_add_shortcut), ShadowToast.getTextOfLatestToast())
    }
}
