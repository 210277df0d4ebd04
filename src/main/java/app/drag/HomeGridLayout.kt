/*
 * Lays out one home-screen page as a grid of app icons, folders, shortcuts and widgets read from
 * the drag_drop_table rows of its page, placing each view by absolute margins computed from cell
 * size. attach must run first: it stores the DragController and DragListener, reads grid settings
 * from preferences, then loads rows and dispatches each by className to a binder that inflates a
 * view, tags it with its DragInfo and registers it with the controller. Widgets on load are built
 * on a worker thread and attached later on the UI thread. Later calls move, refresh, remove or
 * rebuild items, keeping the database, the controller and the child views in step.
 */
package app.drag

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import app.dragdrop.AUGApplication.Companion as AUGApplication
import app.dragdrop.AppSettings.INSTANCE as AppConstants
import app.dragdrop.FolderIconManager
import app.dragdrop.HomeActivity
import app.dragdrop.IconCodec
import app.dragdrop.MyAppWidgetHostView
import app.dragdrop.R
import g.app.gl.al.cache.IconCache
import g.app.gl.al.setup.AppDatabaseHolder
import g.app.gl.al.setup.CalendarIconResolver
import g.app.gl.al.views.MyAbsoluteLayout

/**
 * mTag is stored as the view tag and read back as the page id in attach; pageIndex identifies this
 * page in every DragController call.
 */
class HomeGridLayout(
    private val mContext: Context,
    mTag: Int,
    private val pageIndex: Int
) : MyAbsoluteLayout(mContext) {

    /**
     * Grid size in cells and metrics in pixels, all filled by loadSettings; every position is
     * column times cellWidth and row times cellHeight.
     */
    private var maxRows = 0
    private var maxColumns = 0
    private var iconSize = 0
    private var labelTextSize = 0
    private var labelTextColor = 0
    private var cellHeight = 0
    private var cellWidth = 0
    /**
     * Inset applied by toggleWidgetPadding, set from 5dp in init.
     */
    private var padding = 0

    private var pageId = 0

    private var dragController: DragController? = null
    /**
     * One LayoutParams object shared by the icon containers of every app item, so sizing it once
     * sizes them all.
     */
    private var iconLayoutParams: ViewGroup.LayoutParams? = null
    private var dragListener: DragListener? = null
    private var touchAnimation: Animation? = null
    private var draggedAnimation: Animation? = null

    /**
     * Fetched lazily by bindAppItem and cleared after a load pass.
     */
    private var packageManager: PackageManager? = null

    init {
        // With splitting off, a gesture's pointers are not split between different children.
        isMotionEventSplittingEnabled = false
        tag = mTag
        padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 5f,
            resources.displayMetrics
        ).toInt()
    }

    // ── Occupancy check ──────────────────────────────────────────────────

    private fun isCellOccupied(item: DragInfo): Boolean {
        // Only the anchor cell of each tagged child is compared with the item's anchor; spans are
        // not considered, and untagged children are skipped.
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.tag != null) {
                val other = child.tag as DragInfo
                if (other.column == item.column && item.row == other.row) return true
            }
        }
        return false
    }

    // ── App item binding ─────────────────────────────────────────────────

    private fun bindAppItem(item: DragInfo, isFirstBind: Boolean = false) {
        // Fills the item's cached icon and label; isFirstBind is true on the initial attach load
        // and false otherwise.
        IconCache.instance.fillFromCache(item, isFirstBind)
        var label = item.label
        // A missing label or the none marker falls back to the item's name.
        if (item.label == null || item.label == AppConstants.noneLabel)
            label = item.name

        if (packageManager == null) packageManager = mContext.packageManager
        val launchIntent = packageManager!!.getLaunchIntentForPackage(item.packageName!!)

        // With no launchable activity the item keeps a generic icon and label and its intent stays
        // null.
        if (launchIntent == null) {
            item.drawable = CalendarIconResolver(mContext).resolve(R.drawable.android_icon)
            item.label = mContext.getString(R.string.app)
            label = mContext.getString(R.string.app)
        }
        // The launch intent is pointed at the stored class rather than the package's default
        // launcher activity.
        launchIntent?.component = ComponentName(item.packageName!!, item.className!!)
        item.intent = launchIntent
        addItemView(item, label)
    }

    // ── View creation ────────────────────────────────────────────────────

    private fun addItemView(item: DragInfo, label: String?) {
        // Every item kind ends here, so the view, its listeners and its controller entry are set
        // up the same way.
        item.label = label

        val itemView = LayoutInflater.from(mContext).inflate(R.layout.list_item, null, false)
        // Example with default settings: row 2, column 3 gives topMargin 140 and leftMargin 210 in
        // a 70 by 70 cell.
        val lp = LayoutParams(cellWidth, cellHeight)
        lp.topMargin = cellHeight * item.row
        lp.leftMargin = cellWidth * item.column
        addView(itemView, lp)

        val iconContainer = itemView.findViewById<View>(R.id.item_app_icon_count_holder)
        // The shared params are taken from the first container inflated after a reset and resized
        // to iconSize; later containers reuse that object.
        if (iconLayoutParams == null) {
            iconLayoutParams = iconContainer.layoutParams
            iconLayoutParams!!.height = iconSize
            iconLayoutParams!!.width = iconSize
        }
        iconContainer.layoutParams = iconLayoutParams

        val iconImage = iconContainer.findViewById<ImageView>(R.id.item_app_icon)
        iconImage.setImageDrawable(item.drawable)

        val labelView = itemView.findViewById<TextView>(R.id.item_app_label)
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize.toFloat())
        labelView.setTextColor(labelTextColor)
        labelView.text = label

        // The tag holds the DragInfo that the listeners, isCellOccupied and removeView cast back
        // from the view.
        itemView.tag = item
        itemView.setOnTouchListener(TouchAnimListener())
        itemView.setOnClickListener(ItemTapListener())
        itemView.setOnLongClickListener(ItemLongClickListener())

        item.view = itemView
        // dragController must already be set by attach, or this throws.
        dragController!!.addItem(item, animate = false, pageIndex = pageIndex)
    }

    // ── DB loading ───────────────────────────────────────────────────────

    private fun loadItems(reuse: Boolean) {
        val db = AppDatabaseHolder.AppDatabase.readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM drag_drop_table WHERE pageid=$pageId",
            null
        )
        // An empty page returns before the shared icon params are reset.
        if (cursor.count < 1) {
            cursor.close()
            return
        }

        // Cleared so the first item built in this pass resizes the shared params with the iconSize
        // just loaded.
        iconLayoutParams = null

        while (cursor.moveToNext()) {
            val item = DragInfo()
            item.id = cursor.getInt(0)
            item.pageId = cursor.getInt(1)
            item.column = cursor.getInt(2)
            item.row = cursor.getInt(3)
            // Rows whose anchor lies outside the current grid are skipped for this pass but stay
            // in the database.
            if (item.column >= maxColumns || item.row >= maxRows) continue
            item.originColumn = item.column
            item.originRow = item.row
            item.lastColumn = item.column
            item.lastRow = item.row
            item.spanX = cursor.getInt(4)
            item.spanY = cursor.getInt(5)
            item.packageName = cursor.getString(6)
            item.className = cursor.getString(7)
            item.action = cursor.getString(8)
            item.iconBytes = cursor.getBlob(9)
            item.iconBlob = cursor.getBlob(10)
            item.extra = cursor.getString(11)
            item.label = ""

            when {
                item.className == AppConstants.folderPackage -> {
                    // The flag is inverted: attach loads with reuse false, so the fills
                    // receive true.
                    addLoadedItem(item, !reuse)
                }
                item.className!!.contains(AppConstants.widgetPrefix) -> {
                    // Column 12 holds the widget id and is read only for widget rows.
                    item.widgetId = cursor.getInt(12)
                    addWidgetAsync(item)
                }
                item.className!!.contains(AppConstants.shortcutMarker) -> {
                    addIntentItem(item)
                }
                else -> {
                    bindAppItem(item, !reuse)
                }
            }
        }
        cursor.close()
        // Released after the pass; bindAppItem fetches it again when needed.
        packageManager = null
    }

    private fun addLoadedItem(item: DragInfo, fromStore: Boolean = false) {
        // A folder whose icon cannot be built has its row deleted instead of being shown.
        IconCache.instance.fillFromFolder(item, fromStore)
        if (item.drawable == null) {
            DragDropDao.removeItem(item)
            return
        }
        addItemView(item, item.label)
    }

    private fun addIntentItem(item: DragInfo) {
        // The first icon column is preferred when non-empty, otherwise the second is decoded.
        item.drawable = if (item.iconBytes != null && item.iconBytes!!.isNotEmpty())
            IconCodec.decodeIcon(context, item.iconBytes)
        else
            IconCodec.decodeIcon(context, item.iconBlob)

        if (item.drawable == null) {
            DragDropDao.removeItem(item)
            return
        }
        // A URI that does not parse deletes the row, the same as a missing icon.
        try {
            item.intent = Intent.parseUri(item.intentUri, 0)
        } catch (_: Exception) {
            DragDropDao.removeItem(item)
            return
        }
        addItemView(item, item.label)
    }

    // ── Widget creation ──────────────────────────────────────────────────

    private fun addWidget(item: DragInfo) {
        // A widget id of -1 has no bound widget, so its row is deleted.
        if (item.widgetId == -1) {
            DragDropDao.removeItem(item)
            return
        }

        var needsUpdate = false
        // Spans are clipped to the grid edge and saved; for example column 3, spanX 2 on a
        // 4-column grid becomes spanX 1.
        if (item.column + item.spanX > maxColumns) {
            item.spanX = maxColumns - item.column
            needsUpdate = true
        }
        if (item.row + item.spanY > maxRows) {
            item.spanY = maxRows - item.row
            needsUpdate = true
        }
        if (needsUpdate) DragDropDao.updateItem(item)

        // A hidden widget shows a placeholder of the same size unless the screen is locked or the
        // show-hidden preference is set; its long press passes true to the listener.
        if (HomeActivity.helper.isHiddenWidget(item.packageName!!)
            && !AppConstants.isLocked
            && !AppConstants.prefs.getBoolean("HIDEDSHOWWIDGET", false)
        ) {
            val hiddenView = LayoutInflater.from(mContext)
                .inflate(R.layout.widget_hided, null, false)
            val w = cellWidth * item.spanX
            val h = cellHeight * item.spanY
            val lp = LayoutParams(w, h)
            lp.topMargin = cellHeight * item.row
            lp.leftMargin = cellWidth * item.column
            addView(hiddenView, lp)
            item.view = hiddenView
            hiddenView.tag = item
            hiddenView.setOnTouchListener(WidgetTouchListener())
            hiddenView.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(item, animate = false, pageIndex = pageIndex)
            return
        }

        // Built synchronously on the calling thread, unlike addWidgetAsync.
        val widgetProviderInfo = AUGApplication.widgetManager
            .getAppWidgetInfo(item.widgetId)
        val awh = AUGApplication.widgetHost
            .createView(mContext.applicationContext, item.widgetId, widgetProviderInfo) as MyAppWidgetHostView
        awh.setPadding(0, 0, 0, 0)

        val w = cellWidth * item.spanX
        val h = cellHeight * item.spanY
        awh.minimumHeight = h
        awh.minimumWidth = w
        // The widget is told its size is exactly the span's pixel area, with min and max equal.
        awh.updateAppWidgetSize(null, w, h, w, h)
        awh.layoutParams = ViewGroup.LayoutParams(w, h)

        val frame = LayoutInflater.from(mContext).inflate(R.layout.widgets, null, false) as WidgetHost
        val lp = LayoutParams(w, h)
        lp.topMargin = cellHeight * item.row
        lp.leftMargin = cellWidth * item.column
        addView(frame, lp)

        frame.addView(awh)
        // Padding stored per widget id by toggleWidgetPadding, 0 by default.
        val widgetPaddingSize = AppConstants.prefs.getInt("WIDGETPADDING${item.widgetId}", 0)
        frame.setPadding(widgetPaddingSize, widgetPaddingSize, widgetPaddingSize, widgetPaddingSize)
        item.view = frame
        frame.tag = item
        // A click listener is set only when the widget's provider info could not be found.
        if (widgetProviderInfo == null) frame.setOnClickListener(ItemClickListener())
        frame.setOnLongClickListener(ItemLongClickListener())
        dragController!!.addItem(item, animate = false, pageIndex = pageIndex)
    }

    /**
     * Same checks and placeholder as addWidget, used during loading so building widget views does
     * not happen on the calling thread.
     */
    private fun addWidgetAsync(item: DragInfo) {
        if (item.widgetId == -1) {
            DragDropDao.removeItem(item)
            return
        }

        var needsUpdate = false
        if (item.column + item.spanX > maxColumns) {
            item.spanX = maxColumns - item.column
            needsUpdate = true
        }
        if (item.row + item.spanY > maxRows) {
            item.spanY = maxRows - item.row
            needsUpdate = true
        }
        if (needsUpdate) DragDropDao.updateItem(item)

        if (HomeActivity.helper.isHiddenWidget(item.packageName!!)
            && !AppConstants.isLocked
            && !AppConstants.prefs.getBoolean("HIDEDSHOWWIDGET", false)
        ) {
            val hiddenView = LayoutInflater.from(mContext)
                .inflate(R.layout.widget_hided, null, false)
            val w = cellWidth * item.spanX
            val h = cellHeight * item.spanY
            val lp = LayoutParams(w, h)
            lp.topMargin = cellHeight * item.row
            lp.leftMargin = cellWidth * item.column
            addView(hiddenView, lp)
            item.view = hiddenView
            hiddenView.tag = item
            hiddenView.setOnTouchListener(WidgetTouchListener())
            hiddenView.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(item, animate = false, pageIndex = pageIndex)
            return
        }

        // The widget view is built on a background thread with its own looper,
        // then attached to the layout on the UI thread.
        Thread {
            try {
                // Gives the worker thread a looper of its own before the widget view is created.
                Looper.prepare()
                val widgetProviderInfo = AUGApplication.widgetManager
                    .getAppWidgetInfo(item.widgetId)
                val awh = AUGApplication.widgetHost
                    .createView(mContext.applicationContext, item.widgetId, widgetProviderInfo) as MyAppWidgetHostView
                awh.setPadding(0, 0, 0, 0)

                val w = cellWidth * item.spanX
                val h = cellHeight * item.spanY
                awh.minimumHeight = h
                awh.minimumWidth = w
                awh.updateAppWidgetSize(null, w, h, w, h)
                awh.layoutParams = ViewGroup.LayoutParams(w, h)

                addWidgetHost(item, awh)

                // The looper is told to quit first, so loop() runs what is already queued and then
                // returns, and the thread ends.
                Looper.myLooper()?.quitSafely()
                Looper.loop()
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * View.post queues the attach on this layout's thread, so views are added to the layout from
     * the UI thread even when called from the worker.
     */
    private fun addWidgetHost(item: DragInfo, widget: MyAppWidgetHostView) {
        post {
            val frame = LayoutInflater.from(mContext).inflate(R.layout.widgets, null, false) as WidgetHost
            val w = cellWidth * item.spanX
            val h = cellHeight * item.spanY
            val lp = LayoutParams(w, h)
            lp.topMargin = cellHeight * item.row
            lp.leftMargin = cellWidth * item.column
            addView(frame, lp)

            frame.addView(widget)
            val widgetPaddingSize = AppConstants.prefs.getInt("WIDGETPADDING${item.widgetId}", 0)
            frame.setPadding(widgetPaddingSize, widgetPaddingSize, widgetPaddingSize, widgetPaddingSize)
            item.view = frame
            frame.tag = item
            if (widget.appWidgetInfo == null) frame.setOnClickListener(ItemClickListener())
            frame.setOnLongClickListener(ItemLongClickListener())
            dragController!!.addItem(item, animate = false, pageIndex = pageIndex)
        }
    }

    // ── Animation ────────────────────────────────────────────────────────

    private fun animateMove(
        checkDrag: Boolean, view: View,
        lp: LayoutParams, startLeft: Int, startTop: Int,
        toLeft: Int, toTop: Int
    ) {
        // Deltas are taken from the current margins, so a move that starts mid-animation continues
        // from where the view is.
        val anim = WidgetMoveAnimation(
            lp, startLeft, toLeft - startLeft, startTop, toTop - startTop, view
        )
        anim.duration = 200
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // When a drag is still active and the view ended exactly on its target, the
                // dragged animation is played on it.
                if (checkDrag && dragController!!.isDragInProgress) {
                    if (lp.leftMargin == toLeft && lp.topMargin == toTop) {
                        view.startAnimation(draggedAnimation)
                    }
                }
            }
        })
        view.startAnimation(anim)
    }

    private class WidgetMoveAnimation(
        private val viewParams: LayoutParams,
        private val fromLeft: Int, private val deltaLeft: Int,
        private val fromTop: Int, private val deltaTop: Int,
        private val target: View
    ) : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Margins are recomputed each frame; for example from 0 to 140 at interpolatedTime 0.5
            // gives 70.
            viewParams.topMargin = fromTop + (deltaTop * interpolatedTime).toInt()
            viewParams.leftMargin = fromLeft + (deltaLeft * interpolatedTime).toInt()
            // Reassigning layoutParams requests a new layout, so the margin change shows on
            // screen.
            target.layoutParams = viewParams
        }
    }

    // ── Settings ─────────────────────────────────────────────────────────

    private fun loadSettings() {
        maxRows = AppConstants.prefs.getInt("HOMEROWNO", 5)
        maxColumns = AppConstants.prefs.getInt("HOMECOLUMNNO", 4)
        iconSize = AppConstants.prefs.getInt("HOMEIMGHEIGHT", 50)
        labelTextSize = AppConstants.prefs.getInt("HOMETXTSIZE", 10)
        labelTextColor = AppConstants.prefs.getInt("HOMETXTCLR", Color.WHITE)
        cellWidth = AppConstants.prefs.getInt("HOMETXTWIDTH", 70)
        // Cell height covers the icon plus the label area, 50 plus 20 equals 70 by default.
        cellHeight = iconSize + AppConstants.prefs.getInt("HOMETXTHEIGHT", 20)
    }

    private fun loadAnimationsAndItems(reuse: Boolean = false) {
        loadItems(reuse)
    }

    // ── Public API ───────────────────────────────────────────────────────

    fun attach(dragController: DragController, listener: DragListener) {
        this.dragController = dragController
        dragListener = listener
        // The tag set in init becomes the page id that selects rows in loadItems.
        pageId = tag as Int
        touchAnimation = AnimationUtils.loadAnimation(mContext, R.anim.touch_anim)
        draggedAnimation = AnimationUtils.loadAnimation(mContext, R.anim.draged_anim)
        loadSettings()
        // Called with reuse false, which the loaders turn into true for the cache fills.
        loadAnimationsAndItems()
    }

    /**
     * Only the settings and controller layout are refreshed; existing child views are not rebuilt.
     */
    fun reload() {
        loadSettings()
        dragController!!.layoutPage(pageIndex)
    }

    fun reset() {
        loadSettings()
        // The override also clears this page's items in the controller before the reload.
        removeAllViews()
        loadAnimationsAndItems(reuse = true)
    }

    fun refreshItem(itemInfo: DragInfo) {
        // The item is removed first so its own anchor cell is free when addItem checks occupancy.
        removeItemFromView(itemInfo)
        addItem(itemInfo)
    }

    /**
     * Deletes the row, the controller entry and the view; super.removeView avoids the override,
     * which would call back here.
     */
    fun deleteWidget(itemInfo: DragInfo) {
        DragDropDao.removeItem(itemInfo)
        dragController!!.removeItem(itemInfo, animate = false, pageIndex = pageIndex)
        super.removeView(itemInfo.view)
    }

    /**
     * Unlike deleteWidget, the database row is kept.
     */
    fun removeItemFromView(itemInfo: DragInfo) {
        dragController!!.removeItem(itemInfo, animate = false, pageIndex = pageIndex)
        super.removeView(itemInfo.view)
    }

    fun removeWidget(item: DragInfo?) {
        if (item == null) return
        // Frees the widget id in the host and drops its padding preference before removing the
        // item.
        AUGApplication.widgetHost.deleteAppWidgetId(item.widgetId)
        AppConstants.prefs.edit()
            .remove("WIDGETPADDING${item.widgetId}")
            .apply()
        deleteWidget(item)
        super.removeView(item.view)
    }

    fun addItem(itemInfo: DragInfo) {
        // An occupied anchor cell drops the request without adding anything.
        if (isCellOccupied(itemInfo)) return
        when {
            itemInfo.className == AppConstants.folderPackage -> {
                // Folder icon data and drawable are cleared and FolderIconManager's entry for the
                // package removed, so addLoadedItem builds the icon with fromStore false.
                itemInfo.iconBytes = null
                FolderIconManager().removeFolder(itemInfo.packageName!!)
                itemInfo.drawable = null
                addLoadedItem(itemInfo)
            }
            itemInfo.className!!.contains(AppConstants.widgetPrefix) -> addWidget(itemInfo)
            itemInfo.className!!.contains(AppConstants.shortcutMarker) -> addIntentItem(itemInfo)
            else -> bindAppItem(itemInfo)
        }
    }

    override fun removeAllViews() {
        super.removeAllViews()
        dragController!!.clearItems(animate = false, pageIndex = pageIndex)
    }

    /**
     * Any removeView call on this layout deletes the item's row too, and the view must carry a
     * DragInfo tag.
     */
    override fun removeView(view: View) {
        deleteWidget(view.tag as DragInfo)
    }

    fun moveItem(itemInfo: DragInfo, animate: Boolean, checkDrag: Boolean) {
        // The destination comes from targetColumn and targetRow, not the item's current cell.
        val toLeft = cellWidth * itemInfo.targetColumn
        val toTop = cellHeight * itemInfo.targetRow
        val view = itemInfo.view!!
        val lp = view.layoutParams as LayoutParams
        if (animate) {
            animateMove(checkDrag, view, lp, lp.leftMargin, lp.topMargin, toLeft, toTop)
        } else {
            // Clearing a running move animation stops it from overwriting the margins set here.
            view.clearAnimation()
            lp.topMargin = toTop
            lp.leftMargin = toLeft
            view.layoutParams = lp
        }
    }

    fun toggleWidgetPadding(itemInfo: DragInfo) {
        val hostView = itemInfo.view as ViewGroup
        // The top padding decides the state: zero switches to the 5dp inset, anything else back to
        // zero, and the choice is saved under the widget's key.
        val padSize = if (hostView.paddingTop == 0) padding else 0
        hostView.setPadding(padSize, padSize, padSize, padSize)
        AppConstants.prefs.edit()
            .putInt("WIDGETPADDING${itemInfo.widgetId}", padSize)
            .apply()
    }

    // ── Inner listener classes ───────────────────────────────────────────

    private inner class TouchAnimListener : OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                v.startAnimation(touchAnimation)
                HomeActivity.helper.isTouchActive = true
            }
            // Returning false lets the click and long-click listeners still receive the gesture.
            return false
        }
    }

    private inner class ItemClickListener : OnClickListener {
        override fun onClick(v: View) {
            dragListener!!.onItemClick(v.tag as DragInfo)
        }
    }

    private inner class ItemTapListener : OnClickListener {
        override fun onClick(v: View) {
            dragListener!!.onItemTap(v.tag as DragInfo)
        }
    }

    private inner class ItemLongClickListener(
        private val isHiddenWidget: Boolean = false
    ) : OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            // The controller learns which item is dragged before the listener is notified;
            // returning true consumes the press so no click follows.
            dragController!!.setDraggedItem(v.tag as DragInfo)
            dragListener!!.onItemLongPress(v, isHiddenWidget)
            return true
        }
    }

    private inner class WidgetTouchListener : OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Only marks touch as active, without the press animation used for icons.
            if (event.action == MotionEvent.ACTION_DOWN) {
                HomeActivity.helper.isTouchActive = true
            }
            return false
        }
    }
}
