/*
 * Robolectric tests of the launcher's quick actions. One path goes from the widget picker's own
 * entry to a page item whose intent opens Shortcuts, which asks for a permission before running
 * the chosen action. The other tests drive QuickActionHandler.handleEvent directly for torch,
 * Bluetooth and call. Contacts is a content provider installed under the contacts authority, and
 * it answers the call action's lookup from a fixed list.
 */
package app.dragdrop

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ListView
import android.widget.RelativeLayout
import g.app.gl.al.Shortcuts
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuickActionsTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Phone rows whose name starts with the LIKE argument's text, in name order. */
    class Contacts : ContentProvider() {
        // Two pairs of names share a prefix, so one query can return several matches or an exact
        // match among them.
        private val rows = listOf("Anna" to "222", "Anna Bell" to "111", "Bob" to "333", "Bobby" to "4*4#")
        override fun onCreate() = true
        // The URI, projection, selection and sort are ignored. The first argument, with any
        // trailing "%" removed, is matched case-insensitively as a prefix, and rows come back in
        // list order. For example, "ann%" returns Anna and Anna Bell.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
            val prefix = args!![0].removeSuffix("%")
            rows.filter { it.first.startsWith(prefix, ignoreCase = true) }.forEach { cursor.addRow(arrayOf(it.first, it.second)) }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun quickActionEntryOpensTheScreenWhichAsksForThePermissionAndThenRunsTheAction() {
        val camera = app.getSystemService(CameraManager::class.java)
        // Registers camera "0" so the torch mode can be set and read back.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.showWidgetPicker()
        // The picker is the last child added to home_root. Its first panel's first item opens the
        // second panel, which lists the launcher's own entries.
        val layer = home.findViewById<FrameLayout>(R.id.home_root)!!.let { it.getChildAt(it.childCount - 1) } as RelativeLayout
        layer.getChildAt(0).findViewById<GridView>(R.id.widget_prev_img_gridView)!!.performItemClick(null, 0, 0)
        val own = layer.getChildAt(1).findViewById<GridView>(R.id.widget_prev_img_gridView)!!
        val entry = (own.adapter.getItem(0) as WidgetPickerItem)
        assertEquals(app.getString(R.string.aug_shortcut), entry.label)
        // A long click places the entry on a page.
        own.onItemLongClickListener!!.onItemLongClick(own, own.adapter.getView(0, null, own), 0, 0)

        // pageid >= 0 skips the dock rows stored under -1.
        val cursor = AppDatabase.getDatabase().rawQuery("SELECT cname, label, intent FROM drag_drop_table WHERE pageid >= 0", null)
        cursor.moveToFirst()
        assertEquals(listOf("+", entry.label), listOf(cursor.getString(0), cursor.getString(1)))
        val intent = Intent.parseUri(cursor.getString(2), 0)
        cursor.close()
        // The stored intent resolves to the Shortcuts activity.
        assertEquals("g.app.gl.al.Shortcuts", app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)

        val screen = Robolectric.buildActivity(Shortcuts::class.java, intent).setup().get()
        val list = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        // The action at position 1 needs the camera, as the permission request below shows.
        list.performItemClick(null, 1, 0)
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(300, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // Nothing is shown until the permission answer arrives.
        assertNull(ShadowToast.getLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The result is delivered by hand with request code 300, the code the screen asked with.
        screen.onRequestPermissionsResult(300, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(shadowOf(camera).getTorchMode("0"))
        assertEquals(app.getString(R.string.torch_is_on), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun torchOnADeviceWithoutACameraLightsNothingAndSaysNothing() {
        // The permission is granted but no camera is registered, so the torch has nothing to
        // switch.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(Shortcuts::class.java).setup().get()
        QuickActionHandler(screen, screen).handleEvent("torch", "on")
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun bluetoothOffWithoutAnAdapterSaysItIsNotSupported() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN)
        val screen = Robolectric.buildActivity(Shortcuts::class.java).setup().get()
        QuickActionHandler(screen, screen).handleEvent("bluetooth", "off")
        assertEquals(app.getString(R.string.bt_is_not_supported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun callPicksTheOnlyMatchOrTheExactNameElseTellsWhy() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        val screen = Robolectric.buildActivity(Shortcuts::class.java).setup().get()
        val handler = QuickActionHandler(screen, screen)
        // Runs the action, drains the main looper and returns the data of the next started
        // activity, or null when no activity started. Reading it removes it, so each call sees
        // only its own launch.
        fun call(name: String): String? {
            handler.handleEvent("call", name)
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(screen).nextStartedActivity?.dataString
        }

        // "bobb" matches only Bobby. In the dialled URI "#" is encoded as %23 while "*" stays as
        // it is.
        assertEquals("tel:4*4%23", call("bobb"))
        // " Bob " matches Bob and Bobby; after trimming, the exact name wins, giving 333.
        assertEquals("tel:333", call(" Bob "))
        // "ann" matches Anna and Anna Bell with no exact name, so nothing is dialled and the toast
        // reports the count 2.
        assertNull(call("ann"))
        assertEquals(app.getString(R.string.there_r_number_mathing_contacts, "2", "ann"), ShadowToast.getTextOfLatestToast())
        // No contact starts with "carl".
        assertNull(call("carl"))
        assertEquals(app.getString(R.string.there_r_no_cntacts_start_with) + "carl", ShadowToast.getTextOfLatestToast())
    }
}
