package app.dragdrop

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.gesture.GestureStore
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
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
        registerReceivers()
        setContentView(R.layout.activity_home)
    }

    override fun onDestroy() {
        unregisterReceivers()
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

    /**
     * Calendar icons follow the date, so their cached rows are dropped and the list is read again
     * when the screen comes on.
     */
    override fun onScreenOn() {
        AppSettings.INSTANCE.getAllApps()?.filter { it.isCalendar || it.isIcCalendar }
            ?.forEach { CacheCleaner.clear(it.packageName) }
        refreshPages()
    }

    /**
     * A package added, changed or removed: a removed one (not one being replaced) loses its rows
     * everywhere as in AppsController, a changed one its cached icons; then the pages are redrawn.
     */
    override fun onPackageChanged(intent: Intent) {
        val packageName = intent.data?.schemeSpecificPart ?: return
        if (intent.action == Intent.ACTION_PACKAGE_REMOVED && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            AppsController().removePackage(this, packageName)
        } else {
            CacheCleaner.clearForPackage(packageName)
        }
        refreshPages()
    }

    /** The shown views of the broadcast's widgets are made again from the host, with their new content. */
    override fun onWidgetBroadcast(intent: Intent) {
        val ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            ?: intArrayOf(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID))
        for (id in ids) {
            refreshWidget(window.decorView, id)
        }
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

    /** Registers AppSettings' receivers for the system's broadcasts while the home screen runs. */
    private fun registerReceivers() {
        val packages = IntentFilter()
        packages.addAction(Intent.ACTION_PACKAGE_ADDED)
        packages.addAction(Intent.ACTION_PACKAGE_CHANGED)
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED)
        packages.addDataScheme("package")
        register(AppSettings.INSTANCE.getPackageReceiver(), packages)
        register(AppSettings.INSTANCE.getWidgetReceiver(), IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        register(AppSettings.INSTANCE.getScreenOnReceiver(), IntentFilter(Intent.ACTION_SCREEN_ON))
        register(AppSettings.INSTANCE.getBadgeReceiver(), IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))
    }

    /** Other apps send the badge and widget broadcasts, so the receivers are exported. */
    private fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    private fun unregisterReceivers() {
        unregisterReceiver(AppSettings.INSTANCE.getPackageReceiver())
        unregisterReceiver(AppSettings.INSTANCE.getWidgetReceiver())
        unregisterReceiver(AppSettings.INSTANCE.getScreenOnReceiver())
        unregisterReceiver(AppSettings.INSTANCE.getBadgeReceiver())
    }

    /**
     * Swaps each shown view of the widget for a new one from the host, which brings the
     * provider's current content; the new view keeps the old one's place, size and tag.
     */
    private fun refreshWidget(view: View, widgetId: Int) {
        if (view !is ViewGroup) return
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (child is AppWidgetHostView && child.appWidgetId == widgetId) {
                val fresh = AUGApplication.mAppWidgetHost.createView(
                    applicationContext, widgetId, AUGApplication.mAppWidgetManager.getAppWidgetInfo(widgetId)
                )
                fresh.setPadding(child.paddingLeft, child.paddingTop, child.paddingRight, child.paddingBottom)
                fresh.minimumWidth = child.minimumWidth
                fresh.minimumHeight = child.minimumHeight
                fresh.tag = child.tag
                view.removeViewAt(i)
                view.addView(fresh, i, child.layoutParams)
            } else {
                refreshWidget(child, widgetId)
            }
        }
    }

    /** Shows the app list and the stored pages and dock again after a change. */
    fun refreshPages() {
        loadApps()
    }
}
