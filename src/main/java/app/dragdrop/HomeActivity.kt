package app.dragdrop

import android.app.ActivityManager
import android.content.ContentValues
import android.content.Intent
import android.content.res.Resources
import android.gesture.GestureStore
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.drag.DragDropDao
import app.drag.DragInfo
import g.app.gl.al.cache.AppModel
import g.app.gl.al.cache.CachedInfo
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import g.app.gl.al.setup.GestureFileHelper
import g.app.gl.al.setup.VersionMigrator
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil

/**
 * The home screen and the launcher's start: it loads the preferences, the database and the
 * installed apps, runs the first-run setup or the upgrade, and listens for the system's changes.
 */
class HomeActivity : AppCompatActivity(), AppCleanup {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSettings.INSTANCE.setPrefs(PreferenceManager.getDefaultSharedPreferences(this))
        AppSettings.INSTANCE.setRepo(AppRepository(this))
        AppDatabase.open(this)
        loadApps()
        val metrics = resources.displayMetrics
        VersionMigrator(this, metrics.widthPixels, metrics.heightPixels)
        AppSettings.INSTANCE.setHomeListener(this)
        refreshUserImages()
        setContentView(R.layout.activity_home)
    }

    override fun onDestroy() {
        if (AppSettings.INSTANCE.getHomeListener() === this) {
            AppSettings.INSTANCE.setHomeListener(null)
        }
        AppDatabase.close()
        super.onDestroy()
    }

    /**
     * Builds the app list from the launcher activities: each entry comes from the icon cache
     * while its package is unchanged, else from the package manager (and is cached). Apps in the
     * hide table go to the hidden list, the others to the drawer.
     */
    private fun loadApps() {
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val hidden = HashSet<String>()
        val cursor = AppDatabase.getDatabase().rawQuery("SELECT name FROM hide", null)
        while (cursor.moveToNext()) hidden.add(cursor.getString(0))
        cursor.close()

        val allApps = ArrayList<AppDetail>()
        val appsByKey = HashMap<String, AppDetail>()
        for (info in packageManager.queryIntentActivities(launcherIntent, 0)) {
            val activity = info.activityInfo
            val app = CachedInfo.find(activity.packageName, activity.name)?.toAppDetail()
                ?: AppDetail().apply {
                    packageName = activity.packageName
                    className = activity.name
                    label = info.loadLabel(packageManager).toString()
                    icon = info.loadIcon(packageManager)
                    defaultIcon = icon
                    CachedInfo.save(AppModel(this))
                }
            allApps.add(app)
            appsByKey[app.packageName + "/" + app.className] = app
        }
        allApps.sortWith(AppLabelComparator)
        AppSettings.INSTANCE.setAllApps(allApps)
        AppSettings.INSTANCE.setAppsByKey(appsByKey)
        AppSettings.INSTANCE.setHiddenApps(allApps.filter { it.packageName in hidden }.toMutableList())
        AppSettings.INSTANCE.setDrawerApps(allApps.filter { it.packageName !in hidden }.toMutableList())
        if (AppSettings.INSTANCE.getPinnedApps() == null) {
            AppSettings.INSTANCE.setPinnedApps(ArrayList())
        }
        applyIconPackAndEdits()
    }

    /** Calendar icons follow the date, so the list is read again when the screen comes on. */
    override fun onScreenOn() {
        loadApps()
    }

    override fun onPackageChanged(intent: Intent) {
        loadApps()
    }

    override fun onWidgetBroadcast(intent: Intent) {
    }

    /** Lookups of the live entries behind stored items. */
    object Helper {

        /** The installed app of this package and class, from the drawer's list. */
        fun findItem(packageName: String?, className: String?): AppDetail? = findApp(packageName, className)

        /** An entry shown on a page (re-iconed entries are kept in allItems), else the app. */
        fun findItemInPage(packageName: String?, className: String?): AppDetail? =
            AppSettings.INSTANCE.getAllItems().firstOrNull {
                it.packageName == packageName && it.className == className
            } ?: findApp(packageName, className)
    }

    companion object {

        @JvmField
        val helper = Helper

        /** Rounds up, so any positive dp gives at least one pixel. */
        @JvmStatic
        fun dpToPx(dp: Int): Int = ceil(dp * Resources.getSystem().displayMetrics.density).toInt()

        /** Whether the device draws an on-screen navigation bar. */
        @JvmStatic
        fun hasNavigationBar(): Boolean {
            val resources = Resources.getSystem()
            val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
            return id > 0 && resources.getBoolean(id)
        }

        fun findApp(packageName: String?, className: String?): AppDetail? =
            AppSettings.INSTANCE.getAppsByKey()?.get("$packageName/$className")

        /** Registers a stored folder item (its id is in the package name) as a home folder. */
        fun addFolder(item: DragInfo) {
            AppDatabase.getDragDropDb()
                .execSQL("INSERT INTO drag_drop_folder_table VALUES(?)", arrayOf<Any?>(item.packageName))
        }

        /** Creates the gesture library file when there is none, and records that it exists. */
        fun addDefaultGestures() {
            val context = AppSettings.INSTANCE.getRepo().getContext()
            val file = File(context.filesDir.toString() + GestureFileHelper.getFilePath())
            if (!file.exists()) {
                GestureStore().save(FileOutputStream(file), true)
            }
            AppSettings.INSTANCE.getPrefs().edit().putBoolean("ADDED_GESTURES", true).apply()
        }
    }

    /** The locker's owner and guest pictures (files ownerimg, guestimg), once the crop screen saved them. */
    var ownerImage: Bitmap? = null
        private set
    var guestImage: Bitmap? = null
        private set

    /**
     * The end of loadApps: the icon pack chosen in the prefs is read again and applied, then the
     * user's own icons and labels, which win over the pack's.
     */
    private fun applyIconPackAndEdits() {
        // FolderIconBuilder (drawer folders) keeps its icons in this list.
        if (AppSettings.INSTANCE.getFolderIcons() == null) {
            AppSettings.INSTANCE.setFolderIcons(ArrayList())
        }
        AppSettings.INSTANCE.setIconSize((getSystemService(ACTIVITY_SERVICE) as ActivityManager).launcherLargeIconSize)
        AppSettings.INSTANCE.setLayoutConfig(LayoutConfig(this))
        AppSettings.INSTANCE.getLayoutConfig().applyIconPack()
        val cursor = AppDatabase.getDrawerEditDatabase()
            .rawQuery("SELECT pname, cname, icon, label FROM drawer_edit_table", null)
        while (cursor.moveToNext()) {
            val app = findApp(cursor.getString(0), cursor.getString(1)) ?: continue
            if (!DragDropDao.isDiyEnabled(app.packageName)) continue
            val icon = IconCodec.decodeIcon(this, cursor.getBlob(2))
            if (icon != null) {
                app.icon = icon
                app.hasCustomIcon = true
            }
            val label = cursor.getString(3)
            if (label != null && label != AppSettings.INSTANCE.defaultLabel()) {
                app.originalLabel = app.label
                app.label = label
            }
        }
        cursor.close()
    }

    /** Shows the stored pages and apps again; for now the app list is read again. */
    fun refreshPages() {
        loadApps()
    }

    override fun saveIconLabel(id: Int, icon: ByteArray?, label: String, iconChanged: Boolean) {
        val values = ContentValues()
        values.put("label", label)
        if (iconChanged) values.put("current_icon", icon)
        AppDatabase.getDragDropDb().update("drag_drop_table", values, "id=?", arrayOf(id.toString()))
        refreshPages()
    }

    /** The edit screen stored the row (the marker when the app's own label is kept); the reload shows it. */
    override fun saveDrawerEntry(packageName: String, className: String, drawable: Drawable?, label: String, iconChanged: Boolean) {
        refreshPages()
    }

    override fun refreshUserImages() {
        ownerImage = readUserImage("OWNERIMG", "ownerimg")
        guestImage = readUserImage("GUESTIMG", "guestimg")
    }

    private fun readUserImage(pref: String, fileName: String): Bitmap? =
        if (AppSettings.INSTANCE.getPrefs().getBoolean(pref, false)) {
            openFileInput(fileName).use { BitmapFactory.decodeStream(it) }
        } else null

    /** Opens the icon and label edit of a page or dock item, a page folder too (from its title). */
    fun editItem(item: DragInfo) =
        startIconEdit(item.packageName, item.className, AppSettings.INSTANCE.dragDropSource(), item.id)

    /** Opens the icon and label edit of a drawer app, or of a drawer folder (its id, the folder package). */
    fun editDrawerEntry(packageName: String, className: String) =
        startIconEdit(packageName, className, AppSettings.INSTANCE.getDrawerName(), 0)

    private fun startIconEdit(packageName: String?, className: String?, from: String, id: Int) {
        startActivity(
            Intent(this, IconEdit::class.java).putExtra("packageName", packageName)
                .putExtra("className", className).putExtra("from", from).putExtra("id", id)
        )
    }

    /** Opens the crop screen that sets the system wallpaper. */
    fun openWallpaperSet() {
        startActivity(Intent(this, WallpaperSet::class.java))
    }
}
