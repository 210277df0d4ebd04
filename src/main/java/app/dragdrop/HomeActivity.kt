package app.dragdrop

import android.content.Intent
import android.content.res.Resources
import android.gesture.GestureStore
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.drag.DragInfo
import g.app.gl.al.cache.AppModel
import g.app.gl.al.cache.CachedInfo
import g.app.gl.al.home.HomeScreenAdapter
import g.app.gl.al.home.HomeScreenItem
import g.app.gl.al.home.ItemDragTouchCallback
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
    }

    /** The page overview over the home screen while it shows; Back closes it. */
    private var pageOverview: RecyclerView? = null
    private val closeOverviewOnBack = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = closePageOverview()
    }

    /**
     * Shows the pages in their order (page_table's rows), the home page marked, and a placeholder
     * that adds a page while there is room. Tap a page to make it home, long-press to move it.
     */
    fun showPageOverview() {
        if (pageOverview != null) return
        val items = ArrayList<HomeScreenItem>()
        val homePage = AppSettings.INSTANCE.getPrefs().getInt("MAINHOMEPAGE", 0)
        val cursor = AppDatabase.getDragDropDb().rawQuery("SELECT pageid FROM page_table", null)
        while (cursor.moveToNext()) {
            val item = HomeScreenItem()
            item.setPageId(cursor.getInt(0))
            item.setPosition(items.size)
            item.setHome(items.size == homePage)
            items.add(item)
        }
        cursor.close()
        if (items.size < AppSettings.INSTANCE.getMaxCols()) {
            items.add(HomeScreenItem().apply { setPlaceholder(true); setPosition(items.size) })
        }
        val metrics = resources.displayMetrics
        val adapter = HomeScreenAdapter(items, metrics.widthPixels / 4, metrics.heightPixels / 4)
        val touchHelper = ItemTouchHelper(ItemDragTouchCallback(adapter))
        adapter.setItemTouchHelper(touchHelper)
        val overview = RecyclerView(this)
        overview.layoutManager = GridLayoutManager(this, 3)
        overview.adapter = adapter
        overview.setBackgroundColor(0xCC000000.toInt())
        overview.isClickable = true
        touchHelper.attachToRecyclerView(overview)
        findViewById<FrameLayout>(R.id.home_root)!!.addView(overview,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        pageOverview = overview
        onBackPressedDispatcher.addCallback(this, closeOverviewOnBack)
    }

    fun closePageOverview() {
        val overview = pageOverview ?: return
        closeOverviewOnBack.remove()
        findViewById<FrameLayout>(R.id.home_root)!!.removeView(overview)
        pageOverview = null
        refreshPages()
    }

    fun refreshPages() {
        // the lead redraws the pages here
    }
}
