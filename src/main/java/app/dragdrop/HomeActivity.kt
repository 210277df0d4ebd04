package app.dragdrop

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.gesture.GestureStore
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.drag.DragInfo
import app.gl.al.folder.FolderController
import g.app.gl.al.cache.AppModel
import g.app.gl.al.cache.CachedInfo
import g.app.gl.al.drag.grid.DragController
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

        /** The navigation bar's height in pixels, as measured at setup (NAVHEIGHT). */
        @JvmStatic
        fun navigationBarHeight(): Int = AppSettings.INSTANCE.getPrefs().getInt("NAVHEIGHT", 0)

        /** The status bar's height in pixels, as measured at setup (STATUSHEIGHT). */
        @JvmStatic
        fun statusBarHeight(): Int = AppSettings.INSTANCE.getPrefs().getInt("STATUSHEIGHT", 0)
    }

    // The folder overlay (FolderController) and what it calls back.

    private var folderController: FolderController? = null
    private var folderDragController: DragController? = null
    private var folderTitleText: CharSequence = ""

    /** Back closes an open folder. */
    private val folderBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            onFolderBackgroundClick()
        }
    }

    /** A changed folder pref drops the controller, so the next folder opens with it. */
    private val folderPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key.startsWith("FOLDER")) {
            folderController?.close()
            folderController = null
            folderBack.isEnabled = false
        }
    }

    /** The folder layer and, above it, the layer a dragged item is drawn on. */
    private val folderLayers: Pair<RelativeLayout, RelativeLayout> by lazy {
        val root = findViewById<FrameLayout>(R.id.home_root)
        val host = RelativeLayout(this)
        val dragHost = RelativeLayout(this)
        root.addView(host, FrameLayout.LayoutParams(-1, -1))
        root.addView(dragHost, FrameLayout.LayoutParams(-1, -1))
        onBackPressedDispatcher.addCallback(this, folderBack)
        AppSettings.INSTANCE.getPrefs().registerOnSharedPreferenceChangeListener(folderPrefsListener)
        Pair(host, dragHost)
    }

    init {
        // The drawer folders' preview cache (FolderIconBuilder) lives as long as the process.
        if (AppSettings.INSTANCE.getFolderIcons() == null) {
            AppSettings.INSTANCE.setFolderIcons(ArrayList())
        }
    }

    /** Opens the home folder with this id (its drag_drop_table row's pname) over the home screen. */
    fun openFolder(folderId: String) {
        var controller = folderController
        if (controller == null) {
            controller = FolderController(
                this, folderLayers.first, folderLayers.second, navigationBarHeight(),
                resources.displayMetrics.heightPixels
            )
            controller.setupFolder()
            folderController = controller
        }
        folderBack.isEnabled = controller.open(folderId, true, true)
    }

    fun updateFolderTitle(title: String) {
        folderTitleText = title
    }

    fun folderTitle(): CharSequence = folderTitleText

    fun findApp(packageName: String?, className: String?): AppDetail? = Companion.findApp(packageName, className)

    /** A tap around the folder (or back) closes it, ending a drag first. */
    fun onFolderBackgroundClick() {
        val controller = folderController ?: return
        if (folderDragController?.isDragging == true) {
            controller.resetController()
        }
        controller.hideFolder()
        folderBack.isEnabled = false
    }

    fun onDragControllerReady(controller: DragController) {
        folderDragController = controller
    }

    /** Starts a drag of the item, held by its centre, while the home screen stays busy. */
    fun onFolderItemLongClick(app: AppDetail, view: View) {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        AppSettings.INSTANCE.setBusy(true)
        folderController!!.startDrag(view, view.width / 2f, view.height / 2f, rect)
    }

    fun onDragReset() {
        AppSettings.INSTANCE.setBusy(false)
    }

    /**
     * Opens a folder inside the folder in its place, starts a shortcut's intent or the app's
     * launcher activity; FOLDERCLOSEONLAUNCH closes the folder after a start.
     */
    fun onFolderItemClick(app: AppDetail) {
        if (app.className == AppSettings.INSTANCE.getFolderPackage()) {
            folderController!!.close()
            openFolder(app.packageName)
            return
        }
        try {
            val intent = if (app.intentUri != null) {
                Intent.parseUri(app.intentUri, 0)
            } else {
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app.packageName, app.className)
            }
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            return
        }
        if (AppSettings.INSTANCE.getPrefs().getBoolean("FOLDERCLOSEONLAUNCH", false)) {
            folderController!!.close()
            folderBack.isEnabled = false
        }
    }

    /**
     * The folder's title opens IconEdit on the folder's row in drag_drop_table; the folder closes,
     * so it shows the new name when it opens again.
     */
    fun onFolderTitleClick() {
        val folderId = AppSettings.INSTANCE.getFolderId()
        val cursor = AppDatabase.getDragDropDb().rawQuery(
            "SELECT id FROM drag_drop_table WHERE pname=? AND cname=?",
            arrayOf(folderId, AppSettings.INSTANCE.getFolderPackage())
        )
        val rowId = if (cursor.moveToNext()) cursor.getInt(0) else 0
        cursor.close()
        val intent = Intent().setClassName(this, "app.dragdrop.IconEdit")
            .putExtra("packageName", folderId)
            .putExtra("className", AppSettings.INSTANCE.getFolderPackage())
            .putExtra("from", AppSettings.INSTANCE.getHomeName())
            .putExtra("id", rowId)
        folderController?.close()
        folderBack.isEnabled = false
        startActivity(intent)
    }

    /**
     * Builds the folder's preview anew: a home folder's (FolderIconManager) or a drawer folder's
     * (FolderIconBuilder); then the pages show it.
     */
    fun updateFolderPreview(folderId: String) {
        val cursor = AppDatabase.getDragDropDb()
            .rawQuery("SELECT id FROM drag_drop_folder_table WHERE id=?", arrayOf(folderId))
        val homeFolder = cursor.moveToNext()
        cursor.close()
        if (homeFolder) {
            FolderIconManager().removeFolder(folderId)
            FolderIconManager().getFolder(folderId, this, true)
        } else {
            FolderIconBuilder().removeFolder(folderId)
            FolderIconBuilder().getFolderIcon(folderId, this)
        }
        refreshPages()
    }

    /**
     * Whether the device shows a navigation bar, as found at setup (ISNAVINDISP). Its JVM name
     * differs from the companion's static hasNavigationBar(), which has the same signature.
     */
    @JvmName("hasNavigationBarShown")
    fun hasNavigationBar(): Boolean = AppSettings.INSTANCE.getPrefs().getBoolean("ISNAVINDISP", false)

    fun navigationBarColor(): Int = AppSettings.INSTANCE.getPrefs().getInt("NAVBARCLR", Color.BLACK)

    /**
     * Brings the pages up to date. So far it builds the previews of all home folders into the
     * cache the pages and the dock draw from (a folder found empty is removed there); redrawing
     * the pages joins here with them.
     */
    fun refreshPages() {
        val cursor = AppDatabase.getDragDropDb().rawQuery("SELECT id FROM drag_drop_folder_table", null)
        val ids = ArrayList<String>()
        while (cursor.moveToNext()) ids.add(cursor.getString(0))
        cursor.close()
        for (id in ids) {
            FolderIconManager().getFolder(id, this, true)
        }
    }
}
