/*
 * Robolectric tests for the crop screen WallpaperSet. open() launches it with the given extras,
 * checks that it asks for a picture with ACTION_PICK and answers that request with
 * EditTestSupport.picture. crop() then presses the crop button and waits for the screen to finish.
 * The first test runs each mode. DIYicon stores a square icon blob in drag_drop_table, OWNER
 * writes the ownerimg file and the OWNERIMG pref, and no mode frames the whole screen and lets a
 * drag pan the picture. The second test follows a refused storage permission through its dialog to
 * the app settings, and back to the picture request.
 */
package app.dragdrop

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import app.dragdrop.EditTestSupport.mail
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class WallpaperSetTest {

    /**
     * The test application context, shared by every helper and both tests for granting permissions
     * and opening files.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the crop screen and answers its picker with a picture. */
    private fun open(extras: Bundle?): WallpaperSet {
        // open() grants storage and mounts external storage before launching, so the screen goes
        // straight to the picker; the second test shows that a refusal brings a dialog instead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val intent = Intent(app, WallpaperSet::class.java)
        if (extras != null) intent.putExtras(extras)
        val screen = Robolectric.buildActivity(WallpaperSet::class.java, intent).setup().get()
        // Runs the work posted during setup so that the pick request has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Delivers the picked picture back through the screen's result callback as RESULT_OK.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(EditTestSupport.picture))
        return screen
    }

    /**
     * The crop frame is the cp_img view itself, so its laid-out width and height are the size the
     * saved crop is compared with.
     */
    private fun frame(screen: WallpaperSet): Pair<Int, Int> =
        screen.findViewById<View>(R.id.cp_img)!!.let { Pair(it.width, it.height) }

    /** Crops (the save runs on a worker thread) and returns the frame's size. */
    private fun crop(extras: Bundle?): Pair<Int, Int> {
        val screen = open(extras)
        screen.findViewById<View>(R.id.crop_crop)!!.performClick()
        // The save runs off the main thread, so this polls for up to 10 s. Every 20 ms it idles
        // the main looper so that work posted back from the worker can run and finish the screen.
        val end = System.currentTimeMillis() + 10000
        while (!screen.isFinishing && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A frame width above zero proves the view was laid out; otherwise the size comparisons
        // below could match two empty sizes.
        assertTrue(screen.isFinishing)
        assertTrue(frame(screen).first > 0)
        return frame(screen)
    }

    @Test
    fun eachModeSavesTheFramedCropWhereItBelongs() {
        // The home activity is kept so the test can later read the owner image it loaded.
        val home = EditTestSupport.startHome()
        val db = AppDatabase.getDatabase()
        // The new row's id is passed as the "id" extra, so the crop writes its icon into this row.
        val id = db.insert("drag_drop_table", null, ContentValues().apply {
            put("pageid", 0); put("pname", mail.packageName); put("cname", mail.className); put("label", "[!]")
        }).toInt()

        // An entry's icon, from the edit screen's gallery choice: a square frame.
        val iconFrame = crop(Bundle().apply {
            putString("which", "DIYicon"); putString("from", "HOME"); putInt("id", id)
            putString("packageName", mail.packageName); putString("className", mail.className)
            putString("label", "[!]"); putString("currentLabel", "Mail")
        })
        val cursor = db.rawQuery("SELECT current_icon, label FROM drag_drop_table WHERE id=?", arrayOf(id.toString()))
        assertTrue(cursor.moveToNext())
        // current_icon holds encoded image bytes; decoding them gives the saved icon's pixel size.
        val icon = BitmapFactory.decodeByteArray(cursor.getBlob(0), 0, cursor.getBlob(0).size)
        assertEquals(iconFrame, Pair(icon.width, icon.height))
        assertEquals(iconFrame.first, iconFrame.second)
        // The label column keeps the inserted "[!]" even though "Mail" was passed as currentLabel.
        assertEquals("[!]", cursor.getString(1))
        cursor.close()

        // The locker's owner picture: the same square frame, a file and a pref, and the home screen reads it.
        val ownerFrame = crop(Bundle().apply { putString("which", "OWNER") })
        val owner = app.openFileInput("ownerimg").use { BitmapFactory.decodeStream(it) }
        assertEquals(ownerFrame, Pair(owner.width, owner.height))
        assertTrue(AppSettings.INSTANCE.getPrefs().getBoolean("OWNERIMG", false))
        // The home screen's owner image has the frame's width, which shows that it reads the file
        // just written.
        assertEquals(ownerFrame.first, home.ownerImage!!.width)

        // No mode: the system wallpaper, framed by the whole screen. (Robolectric's WallpaperManager
        // cannot load on SDK 35 here, so the crop itself is not run.)
        val wallpaper = open(null)
        val screenFrame = frame(wallpaper)
        // The frame spans the full display width and is taller than the square frame, so it
        // follows the screen's shape.
        assertEquals(app.resources.displayMetrics.widthPixels, screenFrame.first)
        assertTrue(screenFrame.second > ownerFrame.second)
        // The picture covers the screen; a drag to the left pans it (up is held at the edge).
        val image = wallpaper.findViewById<ImageView>(R.id.cp_img)!!
        // A press at x = 100 and a move to x = 60 at the same y is a drag of 60 − 100 = −40 px. It
        // should shift the image matrix by −40 in x and by 0 in y.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 60f)) {
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
        }
        val values = FloatArray(9).also { image.imageMatrix.getValues(it) }
        assertEquals(listOf(-40f, 0f), listOf(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]))
    }

    @Test
    fun refusedStoragePermissionShowsItsDialogThatLeadsToTheSettings() {
        // No permission is granted here, so the screen starts without storage access.
        val controller = Robolectric.buildActivity(WallpaperSet::class.java).setup()
        val screen = controller.get()
        // The permission callback is called directly with request code 500 and a denial, as if the
        // system had answered a request.
        screen.onRequestPermissionsResult(
            500, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog's positive button should start the app details settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        // Granted there, back on the crop screen: the picture is asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Driving the activity through stop and restart to resume makes the screen check again on
        // its return. With the permission now granted, it starts the picture request.
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_PICK, shadowOf(screen).nextStartedActivityForResult.intent.action)
    }
}
