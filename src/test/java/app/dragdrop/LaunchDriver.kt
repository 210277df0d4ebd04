/*
 * A manual driver rather than a check. It asks the package manager for this app's own launcher
 * activity and builds it through its full lifecycle under Robolectric, using native graphics and a
 * fixed screen size. It then draws the window's decor view into a bitmap, saves it as a PNG and
 * prints the content view tree, one view per line, indented by depth.
 */
package app.dragdrop

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the launcher in its host, Robolectric: the application, then the manifest's launcher
 * activity through its lifecycle. Writes target/launch.png and prints the views it shows. Not part
 * of the test run; README says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchDriver {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if the manifest declares no launcher activity for this package.
        val launcher = app.packageManager.queryIntentActivities(query, 0).first().activityInfo
        val intent = Intent(query).setClassName(app, launcher.name)
        // The class is loaded by name; asSubclass throws if it is not an Activity.
        val controller = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(android.app.Activity::class.java), intent)
        val activity = controller.setup().get()
        val root = activity.window.decorView
        // Bitmap.createBitmap rejects a width or height of 0, so a view that was never laid out
        // still yields a 1x1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/launch.png")
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${launcher.name}; window ${root.width}x${root.height} written to ${png.path}")
        // The printed tree starts at the content view, not the decor view that was drawn.
        printViews(activity.findViewById<View>(android.R.id.content)!!, 0)
    }

    private fun printViews(view: View, depth: Int) {
        // Prints the resource entry name of the id. Ids with no entry make the lookup throw, so
        // their number is printed instead. Views without an id print "-".
        val id = if (view.id != View.NO_ID) try {
            view.resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            view.id.toString()
        } else "-"
        // Only TextViews and their subclasses add their text, in quotes.
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.name + " id=" + id + text)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printViews(view.getChildAt(i), depth + 1)
        }
    }
}
