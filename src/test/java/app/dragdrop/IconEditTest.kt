/*
 * Drives IconEdit, the screen that changes an item's label and icon, from two entry points: a
 * drawer app and a home-page item. Each test reads the intent that HomeActivity started and builds
 * IconEdit from it. Drawer edits are then checked in drawer_edit_table, and page-item edits in the
 * item's own drag_drop_table row. The tests also cover the label rule, the icon sources on offer
 * (gallery first, then icon packs), the crop screen and what HomeActivity shows once the edit
 * screen has stopped.
 */
package app.dragdrop

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.drag.DragDropDao
import app.drag.DragInfo
import app.dragdrop.EditTestSupport.find
import app.dragdrop.EditTestSupport.mail
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IconEditTest {

    /**
     * nextStartedActivity takes the most recent intent off the queue, so this must follow exactly
     * one call that made home start IconEdit.
     */
    private fun openEdit(home: HomeActivity): ActivityController<IconEdit> =
        Robolectric.buildActivity(IconEdit::class.java, shadowOf(home).nextStartedActivity).setup()

    /** Types the text into the label dialog and presses OK; returns the dialog. */
    private fun submitLabel(edit: IconEdit, text: String): AlertDialog {
        // Idling after the click lets the label dialog show before it is looked up.
        edit.findViewById<TextView>(R.id.icon_edit_label)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // find walks the dialog's view tree and returns the first EditText.
        find(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    private fun drawerRows(): List<String?> {
        val cursor = AppDatabase.getDatabase().rawQuery("SELECT label, icon FROM drawer_edit_table", null)
        val rows = ArrayList<String?>()
        // Each row reads as its label plus "+icon" when the icon column is set; for example, a row
        // "Post" with an icon reads "Post+icon".
        while (cursor.moveToNext()) rows.add(cursor.getString(0) + (if (cursor.isNull(1)) "" else "+icon"))
        cursor.close()
        return rows
    }

    @Test
    fun drawerAppGetsItsLabelAndAPackIconAndTheHomeScreenShowsThem() {
        // An activity filtered on the themes category is what makes the package appear as an icon
        // pack.
        EditTestSupport.addActivity(
            android.content.ComponentName("com.example.pack", "com.example.pack.Icons"), "org.adw.launcher.THEMES")
        val home = EditTestSupport.startHome()
        // The label before any edit, which IconEdit must show at first.
        val ownLabel = HomeActivity.findApp(mail.packageName, mail.className)!!.label
        home.editDrawerEntry(mail.packageName, mail.className)
        val controller = openEdit(home)
        val edit = controller.get()
        assertEquals(ownLabel, edit.findViewById<TextView>(R.id.icon_edit_label)!!.text.toString())
        val list = edit.findViewById<ListView>(R.id.icon_edit_list)!!
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it) as AppDetail }
        assertEquals(listOf("Pick from gallery", "com.example.pack"), listOf(items[0].label, items[1].packageName))
        assertEquals(2, items.size)

        // Labels with [, ] or ! are refused and the dialog stays open with the rule.
        val refused = submitLabel(edit, "Mail!")
        assertTrue(refused.isShowing)
        assertEquals("A label cannot contain [, ] or !", find(refused.window!!.decorView, EditText::class.java)!!.error)
        // A refused label writes no drawer row.
        assertEquals(emptyList<String?>(), drawerRows())
        refused.dismiss()
        assertFalse(submitLabel(edit, "Post").isShowing)
        assertEquals(listOf<String?>("Post"), drawerRows())
        // A saved label turns on the custom flag for the package.
        assertTrue(DragDropDao.isDiyEnabled(mail.packageName))

        // An icon from the pack's image picker.
        list.performItemClick(null, 1, 1)
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals("com.example.pack", pick.intent.`package`)
        // The picture URI comes back as the picker's result, and the test expects IconEdit to
        // store it as the icon.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(EditTestSupport.picture))
        assertEquals(listOf<String?>("Post+icon"), drawerRows())

        edit.finish()
        // Stopping IconEdit comes before the checks, which expect HomeActivity's app record to
        // show the new label and icon.
        controller.pause().stop()
        val shown = HomeActivity.findApp(mail.packageName, mail.className)!!
        assertEquals("Post", shown.label)
        assertTrue(shown.hasCustomIcon)
        // The icon must be a new bitmap, not the app's own default.
        assertTrue(shown.icon is BitmapDrawable && shown.icon !== shown.defaultIcon)
    }

    @Test
    fun pageItemEditsGoToItsRowAndTheGalleryPickOpensTheCrop() {
        val home = EditTestSupport.startHome()
        val values = ContentValues().apply {
            // "[!]" holds every character the label rule refuses, so no label typed in IconEdit
            // can equal it. Reset puts it back below.
            put("pageid", 0); put("pname", mail.packageName); put("cname", mail.className); put("label", "[!]")
        }
        val id = AppDatabase.getDatabase().insert("drag_drop_table", null, values).toInt()
        // The DragInfo carries the new row id, so the edits go to that row.
        home.editItem(DragInfo().apply { setId(id); packageName = mail.packageName; className = mail.className })
        val edit = openEdit(home).get()

        submitLabel(edit, "Post")
        assertEquals("Post", rowLabel(id))
        edit.findViewById<TextView>(R.id.icon_edit_reset_label)!!.performClick()
        assertEquals("[!]", rowLabel(id))
        // Editing a page item leaves drawer_edit_table untouched.
        assertEquals(emptyList<String?>(), drawerRows())

        // Position 0 is the gallery entry, which hands off to the crop screen in WallpaperSet. It
        // passes the row id, the source and the current label, and IconEdit finishes.
        edit.findViewById<ListView>(R.id.icon_edit_list)!!.performItemClick(null, 0, 0)
        val crop = shadowOf(edit).nextStartedActivity
        assertEquals(WallpaperSet::class.java.name, crop.component!!.className)
        assertEquals(listOf("DIYicon", "HOME", "[!]"), listOf("which", "from", "label").map { crop.getStringExtra(it) })
        assertEquals(id, crop.getIntExtra("id", 0))
        assertTrue(edit.isFinishing)
    }

    /**
     * Fails the test if the row is missing; otherwise it returns its label.
     */
    private fun rowLabel(id: Int): String {
        val cursor = AppDatabase.getDatabase().rawQuery("SELECT label FROM drag_drop_table WHERE id=?", arrayOf(id.toString()))
        assertTrue(cursor.moveToNext())
        return cursor.getString(0).also { cursor.close() }
    }
}
