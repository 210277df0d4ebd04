package app.dragdrop

import android.app.ActivityManager
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.gesture.GestureStore
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.drag.DockDragController
import app.drag.DockLayout
import app.drag.DragController
import app.drag.DragDropDao
import app.drag.DragInfo
import app.drag.DragListener
import app.drag.HomeGridLayout
import app.gl.al.folder.FolderController
import app.launcher.backup.BackUpRestore
import g.app.gl.al.cache.AppModel
import g.app.gl.al.cache.CachedInfo
import g.app.gl.al.drag.grid.DragController as FolderDragController
import g.app.gl.al.home.HomeScreenAdapter
import g.app.gl.al.home.HomeScreenItem
import g.app.gl.al.home.ItemDragTouchCallback
import g.app.gl.al.resize.ResizeHandles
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
class HomeActivity : AppCompatActivity(), AppCleanup, DragListener, DockDragController.Listener {

    lateinit var dragController: DragController
        private set

    /** The pages in page_table's order, and the index of the one shown. */
    val pages = ArrayList<HomeGridLayout>()
    var currentPage = 0
        private set
    var dock: DockLayout? = null
        private set

    private lateinit var pagesHolder: FrameLayout
    private lateinit var dropView: View
    private lateinit var gestures: GestureDetector
    private var resizeHost: RelativeLayout? = null

    // The drag under way: where the finger went down, whether it left its cell, and its target.
    private var downX = 0f
    private var downY = 0f
    private var dragMoved = false
    private var overDock = false
    private var dropColumn = -1
    private var dropRow = -1
    private var edgeArmed = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSettings.INSTANCE.setPrefs(PreferenceManager.getDefaultSharedPreferences(this))
        AppSettings.INSTANCE.setRepo(AppRepository(this))
        AppDatabase.open(this)
        loadApps()
        val metrics = resources.displayMetrics
        VersionMigrator(this, metrics.widthPixels, metrics.heightPixels)
        // After a reboot or a lost process nothing else brings the locker back.
        LockActivity.startLocker(this)
        AppSettings.INSTANCE.setHomeListener(this)
        refreshUserImages()
        registerReceivers()
        setContentView(R.layout.activity_home)
        pagesHolder = findViewById(R.id.home_pages)
        dropView = findViewById(R.id.drop_position)
        gestures = GestureDetector(this, HomeGestures())
        buildPages()
        showPage(AppSettings.INSTANCE.getPrefs().getInt("MAINHOMEPAGE", 0).coerceAtMost(pages.size - 1).coerceAtLeast(0))
        AppSettings.INSTANCE.getPrefs().registerOnSharedPreferenceChangeListener(badgeListener)
    }

    override fun onDestroy() {
        unregisterReceivers()
        AppSettings.INSTANCE.getPrefs().unregisterOnSharedPreferenceChangeListener(badgeListener)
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

    /**
     * Builds one HomeGridLayout for each row of page_table, in its order, and the dock, and
     * attaches them all to a new drag controller with this activity as their listener.
     */
    private fun buildPages() {
        val prefs = AppSettings.INSTANCE.getPrefs()
        pagesHolder.removeAllViews()
        pages.clear()
        dragController = DragController(this)
        dragController.dock.loadSettings()
        for ((index, id) in DragDropDao.pageIds().withIndex()) {
            val page = HomeGridLayout(this, id, index)
            pagesHolder.addView(page, FrameLayout.LayoutParams(MATCH, MATCH))
            dragController.setGrid(index, prefs.getInt("HOMECOLUMNNO", 4), prefs.getInt("HOMEROWNO", 5))
            page.attach(dragController, this)
            pages.add(page)
        }
        val dockHolder = findViewById<FrameLayout>(R.id.home_dock)
        dockHolder.removeAllViews()
        val dockLayout = DockLayout(this)
        dockHolder.addView(dockLayout, FrameLayout.LayoutParams(MATCH, prefs.getInt("DOCKHEIGHT", dpToPx(80))))
        dragController.setGrid(DragController.DOCK, prefs.getInt("DOCKITEMSNO", 5), 1)
        dockLayout.attach(dragController, this)
        dock = dockLayout
        showBadges()
    }

    /**
     * Shows each app item's unread count (BadgeHandler's BADGECOUNT<package>) on its icon, where
     * the prefs show badges on the pages (UNREADBADGEHOME) or the dock (UNREADBADGEDOCK).
     */
    fun showBadges() {
        val prefs = AppSettings.INSTANCE.getPrefs()
        val layouts = pages.filter { prefs.getBoolean("UNREADBADGEHOME", true) } +
            listOfNotNull(dock).filter { prefs.getBoolean("UNREADBADGEDOCK", true) }
        for (layout in layouts) {
            for (i in 0 until layout.childCount) {
                val view = layout.getChildAt(i)
                val badge = view.findViewById<TextView>(R.id.item_app_badge) ?: continue
                val count = BadgeUtils.getBadgeCount((view.tag as? DragInfo)?.packageName ?: continue)
                badge.text = count.toString()
                badge.visibility = if (count > 0) View.VISIBLE else View.GONE
            }
        }
    }

    private val badgeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key.startsWith("BADGECOUNT")) showBadges()
    }

    /**
     * Reads the app list again and redraws the pages and the dock from the database, keeping the
     * page shown. The previews of all home folders are built first (a folder found empty is
     * removed there).
     */
    fun refreshPages() {
        loadApps()
        val cursor = AppDatabase.getDragDropDb().rawQuery("SELECT id FROM drag_drop_folder_table", null)
        val ids = ArrayList<String>()
        while (cursor.moveToNext()) ids.add(cursor.getString(0))
        cursor.close()
        for (id in ids) {
            FolderIconManager().getFolder(id, this, true)
        }
        val shown = currentPage
        buildPages()
        showPage(Math.min(shown, pages.size - 1))
    }

    /** Shows one page; an index past either end keeps the page shown. */
    fun showPage(index: Int) {
        if (index < 0 || index >= pages.size) return
        currentPage = index
        for ((i, page) in pages.withIndex()) page.visibility = if (i == index) View.VISIBLE else View.GONE
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.rawX
            downY = ev.rawY
        }
        if (::dragController.isInitialized && dragController.isDragInProgress) {
            val handled = super.dispatchTouchEvent(ev)
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> onDragMoved(ev.rawX, ev.rawY)
                MotionEvent.ACTION_UP -> onDrop(ev.rawX, ev.rawY)
                MotionEvent.ACTION_CANCEL -> endDrag()
            }
            return handled
        }
        // The home gestures see only a touch that went down with no folder, page overview or
        // widget picker shown, so the rest of one that closed it does not fling the pages.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) homeTouch = !isOverlayShown()
        if (::gestures.isInitialized && resizeHost == null && homeTouch) gestures.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    private var homeTouch = false

    /** Whether a folder, the page overview or the widget picker is shown over the pages. */
    private fun isOverlayShown(): Boolean =
        folderController?.isOpen == true || pageOverview != null ||
            (widgetAdderHolder.isInitialized() && widgetAdder.isShown)

    private fun prefInt(key: String, default: Int) = AppSettings.INSTANCE.getPrefs().getInt(key, default)

    private fun homeCellWidth() = prefInt("HOMETXTWIDTH", 70)

    private fun homeCellHeight() = prefInt("HOMEIMGHEIGHT", 50) + prefInt("HOMETXTHEIGHT", 20)

    private fun dockCellWidth() = prefInt("DOCKTXTWIDTH", 70)

    private fun dockCellHeight() = prefInt("DOCKIMGHEIGHT", 50) + prefInt("DOCKTXTHEIGHT", 20)

    private fun screenRect(view: View): Rect {
        val at = IntArray(2)
        view.getLocationOnScreen(at)
        return Rect(at[0], at[1], at[0] + view.width, at[1] + view.height)
    }

    /** Follows the finger: pushes dock items aside over the dock, else marks the page's cell. */
    private fun onDragMoved(x: Float, y: Float) {
        val item = dragController.currentItem ?: return
        if (!dragMoved && Math.hypot((x - downX).toDouble(), (y - downY).toDouble()) < dpToPx(8)) return
        dragMoved = true
        val dockView = dock!!
        val dockRect = screenRect(dockView)
        if (y >= dockRect.top) {
            if (!overDock) {
                dragController.dock.startDrag(item)
                overDock = true
            }
            dropColumn = ((x - dockRect.left) / dockCellWidth()).toInt()
                .coerceIn(0, prefInt("DOCKITEMSNO", 5) - 1)
            dropRow = 0
            dragController.dock.onDragMoved(dropColumn)
            showDropPosition(dockView, dockCellWidth(), dockCellHeight(), item)
            return
        }
        if (overDock) {
            overDock = false
            dragController.dock.resetDrag()
        }
        // Near the left or right edge the neighbouring page is shown, once per visit of the edge.
        val width = pagesHolder.width
        val edge = width / 20
        if (x < edge || x > width - edge) {
            if (edgeArmed) {
                edgeArmed = false
                showPage(if (x < edge) currentPage - 1 else currentPage + 1)
            }
        } else {
            edgeArmed = true
        }
        val page = pages.getOrNull(currentPage) ?: return
        val pageRect = screenRect(page)
        dropColumn = ((x - pageRect.left) / homeCellWidth()).toInt()
        dropRow = ((y - pageRect.top) / homeCellHeight()).toInt()
        showDropPosition(page, homeCellWidth(), homeCellHeight(), item)
    }

    /** Outlines the cells the item would take, when they are free. */
    private fun showDropPosition(layout: View, cellWidth: Int, cellHeight: Int, item: DragInfo) {
        val index = if (layout === dock) DragController.DOCK else currentPage
        if (index != DragController.DOCK &&
            !dragController.isAreaFree(index, dropColumn, dropRow, item.spanX, item.spanY, item)) {
            dropView.visibility = View.GONE
            return
        }
        val root = screenRect(findViewById(R.id.home_root))
        val rect = screenRect(layout)
        val lp = dropView.layoutParams as FrameLayout.LayoutParams
        lp.width = cellWidth * item.spanX
        lp.height = cellHeight * item.spanY
        lp.leftMargin = rect.left - root.left + cellWidth * dropColumn
        lp.topMargin = rect.top - root.top + cellHeight * dropRow
        dropView.layoutParams = lp
        dropView.visibility = View.VISIBLE
    }

    /**
     * Ends a drag: a free cell of the page shown, or a dock column DockDragController accepts,
     * takes the item (its cell and page are saved); any other drop leaves it where it was. A long
     * press released without moving shows the item's menu instead.
     */
    private fun onDrop(x: Float, y: Float) {
        val item = dragController.currentItem
        if (item == null) {
            endDrag()
            return
        }
        if (!dragMoved) {
            endDrag()
            showItemMenu(item)
            return
        }
        onDragMoved(x, y)
        if (overDock) {
            if (dragController.dock.dropItem(item.spanX, dropColumn)) {
                moveTo(item, DragController.DOCK, dropColumn, 0)
            }
        } else if (dragController.isAreaFree(currentPage, dropColumn, dropRow, item.spanX, item.spanY, item)) {
            moveTo(item, currentPage, dropColumn, dropRow)
        }
        endDrag()
    }

    private fun endDrag() {
        dragController.endDrag()
        dragController.dock.resetDrag()
        dropView.visibility = View.GONE
        dragMoved = false
        overDock = false
        edgeArmed = true
    }

    /** The layout that shows an item: the dock, or the page of its page id. */
    private fun layoutOf(item: DragInfo): View? =
        if (item.pageId == -1) dock else pages.firstOrNull { it.tag == item.pageId }

    /** Moves an item to a cell of a page (by index) or of the dock, saves it and shows it there. */
    private fun moveTo(item: DragInfo, index: Int, column: Int, row: Int) {
        when (val from = layoutOf(item)) {
            is DockLayout -> from.removeItemFromView(item)
            is HomeGridLayout -> from.removeItemFromView(item)
        }
        item.x = column
        item.y = row
        item.pageId = if (index == DragController.DOCK) -1 else pages[index].tag as Int
        DragDropDao.updateItem(item)
        if (index == DragController.DOCK) dock!!.addItem(item) else pages[index].addItem(item)
    }

    /** The item's menu: edit its icon and label, remove it, and resize it when it is a widget. */
    private fun showItemMenu(item: DragInfo) {
        val isWidget = item.className?.contains(AppSettings.INSTANCE.getWidgetPrefix()) == true
        val labels = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        if (!isWidget) {
            labels.add(getString(R.string.edit_icon_label))
            actions.add { editItem(item) }
        }
        labels.add(getString(R.string.remove))
        actions.add { removeItem(item) }
        if (isWidget && item.pageId != -1) {
            labels.add(getString(R.string.resize))
            actions.add { showResize(item) }
        }
        AlertDialog.Builder(this)
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .show()
    }

    /** Deletes the item's row and view; a widget's id is given back to the host. */
    fun removeItem(item: DragInfo) {
        val isWidget = item.className?.contains(AppSettings.INSTANCE.getWidgetPrefix()) == true
        when (val layout = layoutOf(item)) {
            is DockLayout -> if (isWidget) layout.deleteWidget(item) else layout.deleteItem(item)
            is HomeGridLayout -> if (isWidget) layout.removeWidget(item) else layout.deleteWidget(item)
        }
    }

    /** Shows resize handles around a placed widget; a tap beside them ends the resize. */
    fun showResize(item: DragInfo) {
        val page = layoutOf(item) as? HomeGridLayout ?: return
        val host = RelativeLayout(this)
        val root = findViewById<FrameLayout>(R.id.home_root)
        val rootRect = screenRect(root)
        val pageRect = screenRect(page)
        val lp = FrameLayout.LayoutParams(page.width, page.height)
        lp.leftMargin = pageRect.left - rootRect.left
        lp.topMargin = pageRect.top - rootRect.top
        root.addView(host, lp)
        host.setOnClickListener { closeResize() }
        resizeHost = host
        host.measure(
            View.MeasureSpec.makeMeasureSpec(page.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(page.height, View.MeasureSpec.EXACTLY)
        )
        host.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + page.width, lp.topMargin + page.height)
        ResizeHandles(
            this, host, item, dragController, homeCellWidth(), homeCellHeight(),
            prefInt("HOMEROWNO", 5), prefInt("HOMECOLUMNNO", 4), 0
        )
    }

    fun closeResize() {
        val host = resizeHost ?: return
        (host.parent as ViewGroup).removeView(host)
        resizeHost = null
        refreshPages()
    }

    override fun onBackPressed() {
        if (resizeHost != null) closeResize() else super.onBackPressed()
    }

    /** The options: a list of the screens the launcher offers. */
    fun showOptions() {
        val entries = optionEntries()
        AlertDialog.Builder(this)
            .setTitle(R.string.options)
            .setItems(entries.map { getString(it.first) }.toTypedArray()) { _, which -> entries[which].second() }
            .show()
    }

    private fun optionEntries(): List<Pair<Int, () -> Unit>> = listOf(
        Pair(R.string.home_screen_pages, { showPageOverview() }),
        Pair(R.string.widgets_and_shortcuts, { showWidgetPicker() }),
        Pair(R.string.set_wallpaper, { openWallpaperSet() }),
        Pair(R.string.folder_settings_title, {
            startActivity(Intent(this, GLsettings::class.java).putExtra("which", "folder"))
        }),
        Pair(R.string.bkup_title, { startActivity(Intent(this, BackUpRestore::class.java)) }),
        Pair(R.string.locker_title, { startActivity(Intent(this, LockActivity::class.java)) })
    )

    /**
     * Runs the action stored for a gesture (prefs "<gesture>cna"): the page swipes and the
     * options here; "None" does nothing; else the app that the gesture's swipe row names is
     * started. False when nothing ran (the launcher's own actions this build does not hold).
     */
    fun runGesture(gesture: String): Boolean {
        when (AppSettings.INSTANCE.getPrefs().getString(gesture + "cna", null)) {
            "g.app.gl.al.SWIPEPAGETOLEFT" -> showPage(currentPage + 1)
            "g.app.gl.al.SWIPEPAGETORIGHT" -> showPage(currentPage - 1)
            "g.app.gl.al.OPTIONS" -> showOptions()
            "None" -> return false
            else -> return startGestureApp(gesture)
        }
        return true
    }

    /** Starts the app of the gesture's swipe row (type, pname, cname); a launcher's own row starts nothing. */
    private fun startGestureApp(gesture: String): Boolean {
        val cursor = AppDatabase.getSwipeDb().rawQuery("SELECT pname, cname FROM swipe WHERE type=?", arrayOf(gesture))
        val row = if (cursor.moveToFirst()) Pair(cursor.getString(0), cursor.getString(1)) else null
        cursor.close()
        val (pname, cname) = row ?: return false
        if (pname == AppSettings.INSTANCE.getOwnPackage()) return false
        try {
            startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(pname, cname).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            return false
        }
        return true
    }

    private inner class HomeGestures : GestureDetector.SimpleOnGestureListener() {
        /** A sideways fling swipes left or right, an upward one is swipe up. */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                return velocityY < 0 && runGesture("swipeup")
            }
            return runGesture(if (velocityX < 0) "swipeleft" else "swiperight")
        }

        /** Only a double tap on empty space of the page. */
        override fun onDoubleTap(e: MotionEvent): Boolean = onEmptySpace(e) && runGesture("doubletap")

        /** Only a long press on empty space of the page. */
        override fun onLongPress(e: MotionEvent) {
            if (onEmptySpace(e)) runGesture("longclick")
        }

        /** Whether the touch is on the page shown, beside its items, with no drag under way. */
        private fun onEmptySpace(e: MotionEvent): Boolean {
            if (dragController.isDragInProgress) return false
            val page = pages.getOrNull(currentPage) ?: return false
            val at = IntArray(2)
            page.getLocationOnScreen(at)
            for (i in 0 until page.childCount) {
                val child = page.getChildAt(i)
                val left = at[0] + child.left
                val top = at[1] + child.top
                if (e.rawX >= left && e.rawX < left + child.width && e.rawY >= top && e.rawY < top + child.height) return false
            }
            return e.rawY < screenRect(page).bottom
        }
    }

    // The pages' and the dock's taps.

    override fun onItemTap(item: DragInfo) = openItem(item)

    override fun onOpenItem(item: DragInfo) = openItem(item)

    override fun onItemClick(item: DragInfo) = removeItem(item)

    override fun onDeleteItem(item: DragInfo) = removeItem(item)

    override fun onItemLongPress(view: View, hidden: Boolean) {
        dragMoved = false
        overDock = false
    }

    /** Opens an app or shortcut by its intent, or a folder by its id. */
    private fun openItem(item: DragInfo) {
        if (item.className == AppSettings.INSTANCE.getFolderPackage()) {
            openFolder(item.packageName!!)
            return
        }
        val intent = item.intent ?: return
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            Toast.makeText(this, R.string.app, Toast.LENGTH_SHORT).show()
        }
    }

    // The dock's pushing rules ask these.

    override fun isEditable(): Boolean = false

    override fun canDockAt(currDraggedPositionX: Int): Boolean =
        AppSettings.INSTANCE.getPrefs().getBoolean("DOCK", true) &&
            currDraggedPositionX >= 0 && currDraggedPositionX < prefInt("DOCKITEMSNO", 5)

    /** No drop makes or fills a folder here (isEditable is false), so no target is kept. */
    override fun setTargetItem(targetInfo: DragInfo?) {
    }

    /** A dock item pushed aside: its new column is saved and shown. */
    override fun saveItem(itemToSave: DragInfo) {
        DragDropDao.updateItem(itemToSave)
        dock?.moveItem(itemToSave, true, false)
    }

    /** Lookups of the live entries behind stored items. */
    object Helper {

        /** Whether the package is one of the hidden apps. */
        fun isHiddenWidget(packageName: String): Boolean =
            AppSettings.INSTANCE.getHiddenApps()?.any { it.packageName == packageName } == true

        fun isWidgetPackage(packageName: String): Boolean = isHiddenWidget(packageName)

        /** Set while a finger is down on an item. */
        var isTouchActive: Boolean
            get() = AppSettings.INSTANCE.isBusy()
            set(value) = AppSettings.INSTANCE.setBusy(value)

        fun setBusy(busy: Boolean) {
            isTouchActive = busy
        }

        /** The installed app of this package and class, from the drawer's list. */
        fun findItem(packageName: String?, className: String?): AppDetail? = findApp(packageName, className)

        /** An entry shown on a page (re-iconed entries are kept in allItems), else the app. */
        fun findItemInPage(packageName: String?, className: String?): AppDetail? =
            AppSettings.INSTANCE.getAllItems().firstOrNull {
                it.packageName == packageName && it.className == className
            } ?: findApp(packageName, className)
    }

    companion object {

        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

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

        // Statics under the names the backup sections call.

        fun dp(dp: Int): Int = dpToPx(dp)

        fun getStatusBarHeight(): Int = statusBarHeight()

        fun topInset(): Int = statusBarHeight()

        fun getNavBarHeight(): Int = navigationBarHeight()

        fun bottomInset(): Int = navigationBarHeight()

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
        for (pageId in DragDropDao.pageIds()) {
            val item = HomeScreenItem()
            item.setPageId(pageId)
            item.setPosition(items.size)
            item.setHome(items.size == homePage)
            items.add(item)
        }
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

    /** Made on the first use, so asking whether the picker is shown does not make it. */
    private val widgetAdderHolder = lazy { WidgetAdder(this) }
    private val widgetAdder by widgetAdderHolder

    /** Opens the widget and shortcut picker over the home screen (R.id.home_root). */
    fun showWidgetPicker() {
        widgetAdder.show()
    }

    /**
     * The page that added items go to: the page shown (its page id), else the first page; a
     * page is made when there is none.
     */
    fun currentPageId(): Int {
        val ids = DragDropDao.pageIds()
        if (ids.isEmpty()) return DragDropDao.nextPageId()
        val shown = pages.getOrNull(currentPage)?.tag as? Int
        return if (shown != null && shown in ids) shown else ids[0]
    }

    override fun pinItem(item: DragInfo) {
        refreshPages()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        widgetAdder.onActivityResult(requestCode, resultCode, data)
    }

    // The folder overlay (FolderController) and what it calls back.

    private var folderController: FolderController? = null
    private var folderDragController: FolderDragController? = null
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
        root.addView(host, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(dragHost, FrameLayout.LayoutParams(MATCH, MATCH))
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

    fun onDragControllerReady(controller: FolderDragController) {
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
        folderController?.close()
        folderBack.isEnabled = false
        startIconEdit(folderId, AppSettings.INSTANCE.getFolderPackage(), AppSettings.INSTANCE.getHomeName(), rowId)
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
