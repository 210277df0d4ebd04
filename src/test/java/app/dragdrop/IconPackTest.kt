/*
 * Robolectric tests for the icon-pack feature. installPack registers a fake package with
 * Robolectric and gives it its own Resources: an appfilter XML served through a proxied parser,
 * and drawables that resolve by id to plain colour drawables. It then writes the preferences that
 * choose that pack, so the pack must be installed before the home screen starts. Each test starts
 * the home screen through EditTestSupport, then reads icons from HomeActivity.findApp or from the
 * views on the pages and the dock. Icons are compared by identity, by bitmap contents or by single
 * pixel colours.
 */
package app.dragdrop

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ImageView
import androidx.preference.PreferenceManager
import app.drag.DragDropDao
import app.drag.DragInfo
import app.dragdrop.EditTestSupport.mail
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class IconPackTest {

    private val app = RuntimeEnvironment.getApplication()
    private val pack = "com.example.pack"
    /**
     * The same default preferences the launcher reads; the tests write "ICONPACK" and
     * "ICONPACKPACKAGE" here and read back what the launcher changed.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /** Installs the pack with these drawables (name to colour) and, unless null, this appfilter. */
    private fun installPack(appfilter: String?, drawables: Map<String, Int>) {
        val pm = shadowOf(app.packageManager)
        // The package must exist in the package manager: the last test shows that a chosen pack
        // that is not installed gets turned off.
        pm.installPackage(PackageInfo().apply {
            packageName = pack
            applicationInfo = ApplicationInfo().apply { packageName = pack }
        })
        // The order of this list fixes the resource ids below. For example, mapOf("mail" to RED,
        // "back" to BLUE) gives mail id 2 and back id 3.
        val names = drawables.keys.toList()
        @Suppress("DEPRECATION")
        ShadowPackageManager.resources[pack] = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            // Id 1 is reserved for the appfilter and is returned only when one was given.
            // Drawables start at 2. Id 0 is the usual Resources answer for "not found", which is
            // how a pack without an appfilter looks.
            override fun getIdentifier(name: String, type: String, pkg: String?): Int = when {
                type == "xml" && name == "appfilter" && appfilter != null -> 1
                type == "drawable" && name in names -> 2 + names.indexOf(name)
                else -> 0
            }

            // The id is ignored and every call gets a fresh parser over the appfilter text.
            // getIdentifier hands out id 1 only for a non-null appfilter, which is what the !!
            // relies on.
            override fun getXml(id: Int): XmlResourceParser {
                val parser = XmlPullParserFactory.newInstance().newPullParser()
                parser.setInput(StringReader(appfilter!!))
                // XmlResourceParser is an interface, so a dynamic proxy forwards each call by name
                // and parameter types to the plain pull parser. Only methods that the pull parser
                // also declares can be called this way; any other lookup throws.
                return Proxy.newProxyInstance(XmlResourceParser::class.java.classLoader,
                    arrayOf(XmlResourceParser::class.java)) { _, method, args ->
                    parser.javaClass.getMethod(method.name, *method.parameterTypes).invoke(parser, *(args ?: emptyArray()))
                } as XmlResourceParser
            }
        }
        // Registers a colour drawable under the same 2 + index ids that getIdentifier returns, so
        // a name resolves to its colour.
        names.forEachIndexed { i, name -> pm.addDrawableResolution(pack, 2 + i, ColorDrawable(drawables.getValue(name))) }
        // commit() writes synchronously, so the prefs are in place before the home screen starts.
        prefs.edit().putBoolean("ICONPACK", true).putString("ICONPACKPACKAGE", pack).commit()
    }

    /**
     * True when the icon is the same object as the default icon, or when both are bitmaps with
     * equal pixels. A non-bitmap icon that is not the same object counts as false.
     */
    private fun showsOwnIcon(app: AppDetail): Boolean = app.icon === app.defaultIcon ||
        (app.icon as? BitmapDrawable)?.bitmap?.sameAs((app.defaultIcon as? BitmapDrawable)?.bitmap) == true

    /**
     * Assumes the icon is a BitmapDrawable; any other drawable throws ClassCastException.
     */
    private fun pixel(app: AppDetail, x: Int, y: Int): Int = (app.icon as BitmapDrawable).bitmap.getPixel(x, y)

    @Test
    fun packIconsAndItsFrameAreAppliedWhenTheAppListLoads() {
        // The appfilter maps mail's component to the "mail" drawable and names "back" as the layer
        // drawn behind other apps' icons.
        installPack(
            "<resources><item component=\"ComponentInfo{${mail.packageName}/${mail.className}}\" drawable=\"mail\"/>" +
                "<iconback img1=\"back\"/></resources>",
            mapOf("mail" to Color.RED, "back" to Color.BLUE)
        )
        EditTestSupport.startHome()
        // The expected bitmap width of every pack-drawn icon.
        val size = (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).launcherLargeIconSize

        // The pack's own icon for the app it names, drawn at the launcher icon size.
        val mailApp = HomeActivity.findApp(mail.packageName, mail.className)!!
        assertFalse(showsOwnIcon(mailApp))
        assertEquals(size, (mailApp.icon as BitmapDrawable).bitmap.width)
        // The centre pixel is the pack's red drawable.
        assertEquals(Color.RED, pixel(mailApp, size / 2, size / 2))
        // Another app keeps its icon, scaled into the pack's back layer.
        val other = HomeActivity.findApp(app.packageName, HomeActivity::class.java.name)!!
        assertFalse(showsOwnIcon(other))
        // The corner pixel comes from the blue back layer, outside the scaled-down app icon.
        assertEquals(Color.BLUE, pixel(other, 0, 0))
    }

    /** The icons that mail's views on the pages and the dock show. */
    private fun mailIconsShown(home: HomeActivity): List<BitmapDrawable> = (home.pages + home.dock!!).flatMap { layout ->
        (0 until layout.childCount).map { layout.getChildAt(it) }
            .filter { (it.tag as? DragInfo)?.packageName == mail.packageName }
            .map { it.findViewById<ImageView>(R.id.item_app_icon).drawable as BitmapDrawable }
    }

    @Test
    fun thePagesAndTheDockShowThePackIconsAfterAStartAndTheOwnOnesOnceThePackIsGone() {
        installPack("<resources><item component=\"ComponentInfo{${mail.packageName}/${mail.className}}\" drawable=\"mail\"/></resources>",
            mapOf("mail" to Color.RED))
        EditTestSupport.startHome()
        // Mail on the first page and in the dock's first column; app_cache holds its own icon.
        val db = AppDatabase.getDatabase()
        // Rows with pageid -1 are the dock; clearing them leaves column 0 free for mail.
        db.execSQL("DELETE FROM drag_drop_table WHERE pageid=?", arrayOf(-1))
        // One row on the first page and one in the dock, both at x 0.
        for (page in listOf(DragDropDao.pageIds()[0], -1)) {
            db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname) VALUES(?,0,0,1,1,?,?)",
                arrayOf<Any>(page, mail.packageName, mail.className))
        }

        // A second start, so the home screen reads the rows inserted above.
        val home = EditTestSupport.startHome()
        val shown = mailIconsShown(home)
        // Two views: one on the page and one in the dock.
        assertEquals(2, shown.size)
        val size = (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).launcherLargeIconSize
        for (icon in shown) assertEquals(Color.RED, icon.bitmap.getPixel(size / 2, size / 2))

        // The pack is uninstalled while the home screen runs: its redraw shows mail's own icon.
        shadowOf(app.packageManager).removePackage(pack)
        // The change handler is called directly with a removal intent for the pack.
        home.onPackageChanged(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$pack")))
        // Mail's default icon is the reference each shown bitmap must equal after the redraw.
        val own = (HomeActivity.findApp(mail.packageName, mail.className)!!.defaultIcon as BitmapDrawable).bitmap
        assertEquals(listOf(true, true), mailIconsShown(home).map { it.bitmap.sameAs(own) })
    }

    @Test
    fun aBrokenOrRemovedPackFallsBackToTheDefault() {
        // Installed, but without an appfilter: the prefs go back to the default pack.
        installPack(null, emptyMap())
        EditTestSupport.startHome()
        // The default of true means a false here can only come from a value the launcher wrote.
        assertFalse(prefs.getBoolean("ICONPACK", true))
        assertEquals(listOf("g.app.gl.al", "Default"),
            listOf(prefs.getString("ICONPACKPACKAGE", null), prefs.getString("ICONPACKPACKAGELABEL", null)))
        assertTrue(showsOwnIcon(HomeActivity.findApp(mail.packageName, mail.className)!!))

        // Chosen, but not installed (any more): the pack is turned off.
        prefs.edit().putBoolean("ICONPACK", true).putString("ICONPACKPACKAGE", "com.example.gone").commit()
        EditTestSupport.startHome()
        assertFalse(prefs.getBoolean("ICONPACK", true))
        assertTrue(showsOwnIcon(HomeActivity.findApp(mail.packageName, mail.className)!!))
    }
}
