package app.dragdrop

import android.content.Intent
import android.content.res.Resources
import android.gesture.GestureStore
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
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

        // Statics under the names the backup sections call.

        fun dp(dp: Int): Int = dpToPx(dp)

        /** The status bar height the first-run setup measured. */
        fun getStatusBarHeight(): Int = AppSettings.INSTANCE.getPrefs().getInt("STATUSHEIGHT", 0)

        fun statusBarHeight(): Int = getStatusBarHeight()

        fun topInset(): Int = getStatusBarHeight()

        /** The navigation bar height the first-run setup measured (0 without a bar). */
        fun getNavBarHeight(): Int = AppSettings.INSTANCE.getPrefs().getInt("NAVHEIGHT", 0)

        fun navigationBarHeight(): Int = getNavBarHeight()

        fun bottomInset(): Int = getNavBarHeight()

        /**
         * A folder (its id) whose rows were just written: its cached icon and label are dropped,
         * so the home screen builds them from the new rows.
         */
        fun addFolder(folderId: String) {
            CacheCleaner.clear(folderId)
        }

        fun onFolderAdded(folderId: String) = addFolder(folderId)

        /** The launcher's own entries (its actions and pages), which no package lookup finds. */
        fun isInternalItem(packageName: String): Boolean =
            packageName == AppSettings.INSTANCE.getOwnPackage()

        /** Whether the package is in the hide table. */
        fun isPackageHidden(packageName: String): Boolean =
            AppDatabase.getDatabase().rawQuery("SELECT name FROM hide WHERE name=?", arrayOf(packageName))
                .use { it.count > 0 }

        /** Whether a hidden app has this class. */
        fun isComponentHidden(className: String): Boolean =
            AppSettings.INSTANCE.getHiddenApps()?.any { it.className == className } == true

        /** Hidden apps are kept out of folders. */
        fun isExcludedApp(packageName: String, className: String): Boolean =
            isPackageHidden(packageName) || isComponentHidden(className)
    }
}
