/*
 * Builds and manages a one-row dock of app icons, folders, shortcuts and widgets, each placed as a
 * child of an absolute layout at cell-sized margins. `attach` must run first. It stores the drag
 * controller and listener, reads the page id from the view's tag, and loads sizes from
 * preferences. It then reads this page's database rows and dispatches each row by class name to a
 * binder. Every binder inflates a view and places it at `topMargin = cellHeight * row` and
 * `leftMargin = cellWidth * column`. It tags the view with its item info and registers the item
 * with the drag controller under `pageId`, so the controller's item list and the children change
 * together. Touch, click and long-click listeners forward user actions to the drag listener.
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
import app.drag.DragInfo as dragItemInfo
import app.dragdrop.FolderIconManager
import app.dragdrop.HomeActivity
import app.dragdrop.IconCodec
import app.dragdrop.MyAppWidgetHostView
import app.dragdrop.R
import g.app.gl.al.cache.IconCache.INSTANCE as IconCache
import g.app.gl.al.setup.AppDatabaseHolder
import g.app.gl.al.setup.CalendarIconResolver
import g.app.gl.al.views.MyAbsoluteLayout

class DockLayout(context: Context) : MyAbsoluteLayout(context) {
    private val appContext: Context = context

    /**
     * All grid sizes stay zero until `loadSettings` runs from `attach` or `reload`.
     */
    private var maxRows = 0
    private var maxColumns = 0
    private var iconSize = 0
    private var labelTextSize = 0
    private var labelTextColor = 0
    private var cellHeight = 0
    private var cellWidth = 0
    private var pageId = 0

    /**
     * Set only by `attach`. Every binder and removal dereferences it with `!!`, so calling them
     * before `attach` throws.
     */
    private var dragController: DragController? = null
    /**
     * Shared icon-holder params for every dock icon. `loadItems` resets them to null so the first
     * icon of each load resizes them to the current `iconSize`.
     */
    private var iconLayoutParams: ViewGroup.LayoutParams? = null
    private var dragListener: DragListener? = null

    private var touchAnimation: Animation? = null
    private var draggedAnimation: Animation? = null

    /**
     * Fetched lazily by `bindAppItem` and cleared at the end of `loadItems`.
     */
    private var packageManager: PackageManager? = null
    private val padding: Int

    init {
        // With splitting off, a multi-touch gesture is not divided among several dock children.
        isMotionEventSplittingEnabled = false
        // `attach` casts this tag to `Int` for `pageId`, so any tag set by the caller must stay an
        // `Int`.
        tag = -1

        val dm = resources.displayMetrics
        // 5dp converted to pixels for this screen, e.g. 10 px at density 2.0.
        // `toggleWidgetPadding` applies this value.
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, dm).toInt()
    }

    /**
     * `fromStore` is passed to the icon cache unchanged. The label is the item's title unless that
     * is null or the default name, in which case the package label is used.
     */
    private fun bindAppItem(itemInfo: dragItemInfo, fromStore: Boolean) {
        IconCache.fillFromCache(itemInfo, fromStore)
        var label = itemInfo.title()
        if (itemInfo.title() == null || itemInfo.title() == AppConstants.defaultName)
            label = itemInfo.packageLabel()

        if (packageManager == null)
            packageManager = appContext.packageManager

        // If the package has no launch intent, the generic icon and label are used and the item's
        // intent is stored as null.
        val intent = packageManager!!
            .getLaunchIntentForPackage(itemInfo.packageName()!!)
        if (intent == null) {
            // The app can no longer be launched: show a generic icon and label
            val resolver = CalendarIconResolver(appContext)
            itemInfo.setIcon(resolver.resolve(R.drawable.android_icon))
            itemInfo.setTitle(appContext.getString(R.string.app))
            label = appContext.getString(R.string.app)
        }
        // `?.` leaves a null intent untouched. A non-null launch intent is pointed at the stored
        // class name rather than the package's default activity.
        intent?.component = ComponentName(itemInfo.packageName()!!,
            itemInfo.className()!!)
        itemInfo.setIntent(intent)

        addItemView(itemInfo, label)
    }

    /**
     * Overwrites the item's title with `label`, so the label chosen by the caller becomes the
     * stored title.
     */
    private fun addItemView(itemInfo: dragItemInfo, label: String?) {
        itemInfo.setTitle(label)
        val view = LayoutInflater
            .from(appContext)
            .inflate(R.layout.list_item, null, false)
        // Each item fills exactly one cell. With `cellWidth` 70 and column 3, `leftMargin` is 210;
        // row 0 gives `topMargin` 0.
        val layoutParams = MyAbsoluteLayout.LayoutParams(cellWidth, cellHeight)
        layoutParams.topMargin = cellHeight * itemInfo.row()
        layoutParams.leftMargin = cellWidth * itemInfo.column()

        addView(view, layoutParams)
        val iconHolder = view.findViewById<View>(R.id.item_app_icon_count_holder)

        // All dock icons share one set of icon holder layout params
        if (iconLayoutParams == null) {
            iconLayoutParams = iconHolder.layoutParams
            iconLayoutParams!!.height = iconSize
            iconLayoutParams!!.width = iconSize
        }
        iconHolder.layoutParams = iconLayoutParams

        val iconView = iconHolder.findViewById<ImageView>(R.id.item_app_icon)
        iconView.setImageDrawable(itemInfo.icon())
        val labelView = view.findViewById<TextView>(R.id.item_app_label)
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize.toFloat())
        labelView.setTextColor(labelTextColor)
        labelView.text = label
        view.tag = itemInfo
        view.setOnTouchListener(ItemTouchListener())
        view.setOnClickListener(OpenClickListener())
        view.setOnLongClickListener(ItemLongClickListener())
        itemInfo.setView(view)
        // The item is registered only after its view is attached and set on it.
        dragController!!.addItem(itemInfo, true, pageId)
    }

    /**
     * Columns are read by position, so the table's column order must match the indices used below.
     * An empty result returns before `iconLayoutParams` is reset.
     */
    private fun loadItems(reuse: Boolean) {
        val query = "SELECT * FROM drag_drop_table WHERE pageid=$pageId"
        val cursor = AppDatabaseHolder.AppDatabase.readableDb.rawQuery(query, null)

        if (cursor.count < 1) {
            cursor.close()
            return
        }

        iconLayoutParams = null
        while (cursor.moveToNext()) {
            val itemInfo = dragItemInfo()
            itemInfo.setId(cursor.getInt(0))
            itemInfo.setPageId(cursor.getInt(1))
            itemInfo.setColumn(cursor.getInt(2))
            itemInfo.setRow(cursor.getInt(3))

            // Start and previous positions begin equal to the stored cell.
            itemInfo.setStartColumn(itemInfo.column())
            itemInfo.setStartRow(itemInfo.row())
            itemInfo.setPrevColumn(itemInfo.column())
            itemInfo.setPrevRow(itemInfo.row())

            // Skip items that lie outside the current dock grid
            if (itemInfo.column() >= maxColumns || itemInfo.row() >= maxRows)
                // This check runs before the remaining columns are read. Skipped rows stay in the
                // database. With `maxRows` 1 any row above 0 is skipped, and with 5 columns column
                // 5 is skipped.
                continue

            itemInfo.setSpanX(cursor.getInt(4))
            itemInfo.setSpanY(cursor.getInt(5))
            itemInfo.setPackageName(cursor.getString(6))
            itemInfo.setClassName(cursor.getString(7))
            itemInfo.setIconRes(cursor.getString(8))
            itemInfo.setIconBytes(cursor.getBlob(9))
            itemInfo.setIconBlob(cursor.getBlob(10))
            itemInfo.setIntentUri(cursor.getString(11))
            itemInfo.setTitle("")

            // The order matters: an exact folder class name is checked first, then a widget-marker
            // substring, then a shortcut-marker substring, and anything else is bound as an app.
            // `!reuse` is true on `attach` and false on `reload`.
            when {
                itemInfo.className() == AppConstants.folderPackage -> addLoadedItem(itemInfo, !reuse)
                itemInfo.className()!!.contains(AppConstants.widgetMarker) -> {
                    // The widget id is read only for widget rows.
                    itemInfo.setWidgetId(cursor.getInt(12))
                    // Widgets are attached later through `post`, so they register with the
                    // controller after the other items of the same load.
                    addWidgetAsync(itemInfo)
                }
                itemInfo.className()!!.contains(AppConstants.shortcutMarker) -> addIntentItem(itemInfo)
                else -> bindAppItem(itemInfo, !reuse)
            }
        }
        cursor.close()
        packageManager = null
    }

    /**
     * If the folder icon cannot be filled, the row is deleted from the database and no view is
     * added.
     */
    private fun addLoadedItem(itemInfo: dragItemInfo, fromStore: Boolean) {
        IconCache.fillFromFolder(itemInfo, fromStore)

        if (itemInfo.icon() == null) {
            DragDropDao.removeItem(itemInfo)
            return
        }
        addItemView(itemInfo, itemInfo.title())
    }

    /**
     * A shortcut with no decodable icon or an unparsable intent URI is deleted from the database
     * instead of shown.
     */
    private fun addIntentItem(itemInfo: dragItemInfo) {
        val body = itemInfo.iconBytes()

        // Stored icon bytes win. The shortcut's own icon (column 10) is used only when the bytes
        // are null or empty.
        val icon = if (body != null && body.isNotEmpty())
            IconCodec.decode(context, body)
        else
            IconCodec.decode(context, itemInfo.iconBlob)

        itemInfo.setIcon(icon)
        if (itemInfo.icon() == null) {
            DragDropDao.removeItem(itemInfo)
            return
        }
        try {
            itemInfo.setIntent(Intent.parseUri(itemInfo.intentUri(), 0))
        } catch (e: Exception) {
            DragDropDao.removeItem(itemInfo)
            return
        }
        addItemView(itemInfo, itemInfo.title())
    }

    /**
     * Synchronous widget binding, used by `addItem`. `loadItems` uses `addWidgetAsync` instead.
     */
    private fun addWidget(item: dragItemInfo) {
        // Shrink widgets that would overflow the dock
        if (item.column() + item.spanX() > maxColumns) {
            // For example, with `maxColumns` 5, column 3 and `spanX` 4: 3 + 4 = 7 > 5, so `spanX`
            // becomes 2 and is saved.
            item.setSpanX(maxColumns - item.column())
            DragDropDao.updateItem(item)
        }
        // When these three checks pass, a placeholder frame replaces the live widget, and
        // long-clicking it passes `hidden = true` to the listener.
        if (HomeActivity.helper.isWidgetPackage(item.packageName()!!)
            && !AppConstants.isWidgetsHidden()
            && !AppConstants.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {

            val frame = LayoutInflater
                .from(appContext)
                .inflate(R.layout.widget_hided, null, false)

            val widgetWidth = cellWidth * item.spanX()
            val widgetHeight = cellHeight * item.spanY()
            val widgetParams = MyAbsoluteLayout.LayoutParams(widgetWidth, widgetHeight)
            widgetParams.topMargin = cellHeight * item.row()
            widgetParams.leftMargin = cellWidth * item.column()

            addView(frame, widgetParams)
            item.setView(frame)
            frame.tag = item
            frame.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(item, true, pageId)
            return
        }

        // The live widget is sized to its span in cells, e.g. `spanX` 2 × 70 = 140 px wide.
        val widgetInfo = AUGApplication.widgetManager.getAppWidgetInfo(item.widgetId())
        val widgetView = AUGApplication.widgetHost.createView(
            appContext.applicationContext, item.widgetId(), widgetInfo) as MyAppWidgetHostView

        widgetView.setAppWidget(item.widgetId(), widgetInfo)
        widgetView.setPadding(0, 0, 0, 0)
        val widgetWidth = cellWidth * item.spanX()
        val widgetHeight = cellHeight * item.spanY()

        widgetView.minimumHeight = widgetHeight
        widgetView.minimumWidth = widgetWidth
        // The same width and height are passed as both minimum and maximum size.
        widgetView.updateAppWidgetSize(null, widgetWidth, widgetHeight, widgetWidth, widgetHeight)
        widgetView.layoutParams = android.view.ViewGroup.LayoutParams(widgetWidth, widgetHeight)

        val wrapper = LayoutInflater
            .from(appContext)
            .inflate(R.layout.widgets, null, false) as WidgetHost

        val wrapperParams = MyAbsoluteLayout.LayoutParams(widgetWidth, widgetHeight)
        wrapperParams.topMargin = cellHeight * item.row()
        wrapperParams.leftMargin = cellWidth * item.column()

        addView(wrapper, wrapperParams)
        wrapper.addView(widgetView)

        // Per-widget padding is stored under the key prefix plus the widget id and defaults to 0.
        // `toggleWidgetPadding` and `deleteWidget` use the same key.
        val padding = AppConstants.prefs.getInt("WIDGETPADDING" + item.widgetId(), 0)
        wrapper.setPadding(padding, padding, padding, padding)

        wrapper.tag = item
        // With no provider info for the id, tapping the wrapper asks the listener to delete the
        // item.
        if (widgetInfo == null)
            wrapper.setOnClickListener(DeleteClickListener())

        wrapper.setOnLongClickListener(ItemLongClickListener())
        item.setView(wrapper)
        dragController!!.addItem(item, true, pageId)
    }

    /**
     * Same span clamp and placeholder path as `addWidget`, but the live widget view is created on
     * a new thread and handed to `addWidgetHost`.
     */
    private fun addWidgetAsync(item: dragItemInfo) {
        // Shrink widgets that would overflow the dock
        if (item.column() + item.spanX() > maxColumns) {
            item.setSpanX(maxColumns - item.column())
            DragDropDao.updateItem(item)
        }
        if (HomeActivity.helper.isWidgetPackage(item.packageName()!!)
            && !AppConstants.isWidgetsHidden()
            && !AppConstants.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
            val frame = LayoutInflater
                .from(appContext)
                .inflate(R.layout.widget_hided, null, false)

            val widgetWidth = cellWidth * item.spanX()
            val widgetHeight = cellHeight * item.spanY()
            val widgetParams = MyAbsoluteLayout.LayoutParams(widgetWidth, widgetHeight)
            widgetParams.topMargin = cellHeight * item.row()
            widgetParams.leftMargin = cellWidth * item.column()

            addView(frame, widgetParams)
            item.setView(frame)
            frame.tag = item
            frame.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(item, true, pageId)
            return
        }
        // The widget view is created on a background looper thread and attached on the UI thread
        Thread(object : Runnable {
            override fun run() {
                try {
                    // A looper is prepared on this thread because the widget view is created here.
                    // It is told to quit before loop(), so loop() runs what is queued and returns.
                    Looper.prepare()
                    val widgetInfo = AUGApplication.widgetManager.getAppWidgetInfo(item.widgetId())
                    val views = AUGApplication.widgetHost.createView(
                        appContext.applicationContext, item.widgetId(), widgetInfo) as MyAppWidgetHostView

                    views.setAppWidget(item.widgetId(), widgetInfo)
                    views.setPadding(0, 0, 0, 0)
                    val widgetWidth = cellWidth * item.spanX()
                    val widgetHeight = cellHeight * item.spanY()
                    views.minimumHeight = widgetHeight
                    views.minimumWidth = widgetWidth
                    views.updateAppWidgetSize(null, widgetWidth, widgetHeight, widgetWidth, widgetHeight)
                    views.layoutParams = android.view.ViewGroup.LayoutParams(widgetWidth, widgetHeight)
                    addWidgetHost(item, views)
                    Looper.myLooper()?.quitSafely()
                    Looper.loop()
                } catch (e: Exception) {
                }
            }
        }).start()
    }

    /**
     * Every view-tree change for the async widget is posted to this view's UI thread. Sizes are
     * recomputed from the item's span when the runnable runs.
     */
    private fun addWidgetHost(item: dragItemInfo, widget: MyAppWidgetHostView) {
        post(object : Runnable {
            override fun run() {
                val wrapper = LayoutInflater
                    .from(appContext)
                    .inflate(R.layout.widgets, null, false) as WidgetHost

                val widgetWidth = cellWidth * item.spanX()
                val widgetHeight = cellHeight * item.spanY()
                val widgetParams = MyAbsoluteLayout.LayoutParams(widgetWidth, widgetHeight)
                widgetParams.topMargin = cellHeight * item.row()
                widgetParams.leftMargin = cellWidth * item.column()

                addView(wrapper, widgetParams)

                wrapper.addView(widget)
                val padding = AppConstants.prefs.getInt("WIDGETPADDING" + item.widgetId(), 0)
                wrapper.setPadding(padding, padding, padding, padding)

                wrapper.tag = item
                if (widget.appWidgetInfo == null)
                    wrapper.setOnClickListener(DeleteClickListener())

                wrapper.setOnLongClickListener(ItemLongClickListener())
                item.setView(wrapper)
                dragController!!.addItem(item, true, pageId)
            }
        })
    }

    private fun animateMove(checkDrag: Boolean, view: View, params: MyAbsoluteLayout.LayoutParams,
                            fromX: Int, fromY: Int, toX: Int, toY: Int) {
        // Start values and deltas are passed to `MoveAnimation`. Moving from `leftMargin` 70 to
        // 210 gives `deltaX` 140, and at half time `leftMargin` is 140.
        val animation = MoveAnimation(params, fromY, toY - fromY, fromX, toX - fromX, view)
        animation.duration = 200

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // Resume the dragged animation once the item reached its target while dragging
                if (checkDrag && dragController!!.isDragInProgress
                    && (params.leftMargin == toX
                            && params.topMargin == toY)) {
                    view.startAnimation(draggedAnimation)
                }
            }
        })
        view.startAnimation(animation)
    }

    private fun loadSettings() {
        // The dock always has a single row.
        maxRows = 1
        maxColumns = AppConstants.prefs.getInt("DOCKITEMSNO", 5)
        iconSize = AppConstants.prefs.getInt("DOCKIMGHEIGHT", 50)
        labelTextSize = AppConstants.prefs.getInt("DOCKTXTSIZE", 10)
        labelTextColor = AppConstants.prefs.getInt("DOCKTXTCLR", Color.WHITE)
        cellWidth = AppConstants.prefs.getInt("DOCKTXTWIDTH", 70)
        // The cell height covers the icon plus the label area, e.g. defaults 50 + 20 = 70 px.
        cellHeight = iconSize + AppConstants.prefs.getInt("DOCKTXTHEIGHT", 20)
    }

    /**
     * Both animations are reloaded on every `attach` and `reload`, before the items that use them
     * are bound.
     */
    private fun loadAnimationsAndItems(reuse: Boolean) {
        touchAnimation = AnimationUtils.loadAnimation(appContext, R.anim.touch_anim)
        draggedAnimation = AnimationUtils.loadAnimation(appContext, R.anim.draged_anim)
        loadItems(reuse)
    }

    fun attach(controller: DragController, listener: DragListener) {
        dragController = controller
        dragListener = listener
        // `pageId` must be set before `loadItems` builds its query, and the controller must be set
        // before any binder registers items.
        pageId = tag as Int

        loadSettings()
        loadAnimationsAndItems(false)
    }

    fun reload() {
        // Settings are read first so the new cell sizes apply. `removeAllViews` also clears this
        // page's items from the controller.
        loadSettings()
        removeAllViews()
        loadAnimationsAndItems(true)
    }

    /**
     * Only the view and controller registration are replaced. The database row is left as it is,
     * and the item is rebound by its type.
     */
    fun refreshItem(itemInfo: dragItemInfo) {
        removeItemFromView(itemInfo)
        addItem(itemInfo)
    }

    fun deleteItem(itemInfo: dragItemInfo) {
        DragDropDao.removeItem(itemInfo)
        dragController!!.removeItem(itemInfo, true, pageId)
        // `super.removeView` bypasses this class's override, which would call `deleteItem` again.
        super.removeView(itemInfo.view())
    }

    /**
     * Same as `deleteItem` but keeps the database row.
     */
    fun removeItemFromView(itemInfo: dragItemInfo) {
        dragController!!.removeItem(itemInfo, true, pageId)
        super.removeView(itemInfo.view())
    }

    /**
     * The widget id is released from the host and its padding preference dropped before the item
     * is deleted. A null item does nothing.
     */
    fun deleteWidget(itemInfo: dragItemInfo?) {
        if (itemInfo == null)
            return
        AUGApplication.widgetHost.deleteAppWidgetId(itemInfo.widgetId())

        val editor = AppConstants.prefs.edit()
        editor.remove("WIDGETPADDING" + itemInfo.widgetId())
        editor.apply()

        deleteItem(itemInfo)
        super.removeView(itemInfo.view())
    }

    fun addItem(itemInfo: dragItemInfo) {
        if (itemInfo.className() == AppConstants.folderPackage) {
            // Cached icon bytes, the drawable and the folder's stored icon are cleared before
            // `addLoadedItem` fetches the folder icon again with `fromStore` false.
            itemInfo.setIconBytes(null)
            val icons = FolderIconManager()
            icons.removeFolder(itemInfo.packageName()!!)
            itemInfo.setDrawable(null)
            addLoadedItem(itemInfo, false)
        } else if (itemInfo.className()!!.contains(AppConstants.widgetMarker))
            addWidget(itemInfo)
        else if (itemInfo.className()!!.contains(AppConstants.shortcutMarker))
            addIntentItem(itemInfo)
        else
            bindAppItem(itemInfo, false)
    }

    /**
     * Also clears this page's items in the controller, so it needs `attach` to have run.
     */
    override fun removeAllViews() {
        super.removeAllViews()
        dragController!!.clearItems(true, pageId)
    }

    /**
     * Any `removeView` call deletes the item's database row as well. The view's tag must be a
     * `DragInfo`.
     */
    override fun removeView(view: View) {
        deleteItem(view.tag as dragItemInfo)
    }

    /**
     * The target comes from the item's current cell. With `cellWidth` 70 and `currentColumn` 2,
     * `newX` is 140.
     */
    fun moveItem(itemInfo: dragItemInfo, animate: Boolean, checkDrag: Boolean) {
        val newX = cellWidth * itemInfo.currentColumn()
        val newY = cellHeight * itemInfo.currentRow()
        val view = itemInfo.view()
        val layoutParams = view!!.layoutParams as MyAbsoluteLayout.LayoutParams

        if (animate)
            animateMove(checkDrag, view, layoutParams, layoutParams.leftMargin, layoutParams.topMargin, newX, newY)
        else {
            // A running `MoveAnimation` rewrites the margins on every frame, so it is cleared
            // before the margins are set directly.
            view.clearAnimation()
            layoutParams.topMargin = newY
            layoutParams.leftMargin = newX
            view.layoutParams = layoutParams
        }
    }

    // Switches the widget frame between no padding and the default padding and remembers the choice
    fun toggleWidgetPadding(itemInfo: dragItemInfo) {
        // The item's view must be a widget wrapper, or the cast throws. Only the top padding
        // decides the state: 0 becomes `padding` (e.g. 10 px), and anything else becomes 0.
        val view = itemInfo.view() as WidgetHost

        val pad = if (view.paddingTop == 0)
            padding
        else
            0
        view.setPadding(pad, pad, pad, pad)

        // Saved under the key that `addWidget` and `addWidgetHost` read when the widget is
        // created.
        AppConstants.prefs.edit().putInt("WIDGETPADDING" + itemInfo.widgetId(), pad).apply()
    }

    /**
     * On a down event it sets the busy flag and plays the touch animation.
     */
    private inner class ItemTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                HomeActivity.helper.setBusy(true)
                v.startAnimation(touchAnimation)
            }
            // Returning false leaves the event unconsumed, so the click and long-click listeners
            // still receive it.
            return false
        }
    }

    private inner class OpenClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            dragListener!!.onOpenItem(v.tag as dragItemInfo)
        }
    }

    private inner class DeleteClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            dragListener!!.onDeleteItem(v.tag as dragItemInfo)
        }
    }

    /**
     * `hidden` is true only for widget placeholder frames.
     */
    private inner class ItemLongClickListener(
        private val hidden: Boolean = false) : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            // The dragged item is set on the controller before the listener is told of the long
            // press.
            dragController!!.setDraggedItem(v.tag as dragItemInfo)
            dragListener!!.onItemLongPress(v, hidden)
            // Returning true consumes the long press, so no click follows it.
            return true
        }
    }

    /**
     * Animates a view's position by writing its layout margins directly on each frame.
     */
    class MoveAnimation(private val params: MyAbsoluteLayout.LayoutParams,
                        private val startY: Int, private val deltaY: Int,
                        private val startX: Int, private val deltaX: Int,
                        private val target: View) : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // At time 1 the margins equal start plus delta exactly. Earlier frames are truncated
            // toward zero by `toInt`.
            params.topMargin = startY + (deltaY * interpolatedTime).toInt()
            params.leftMargin = startX + (deltaX * interpolatedTime).toInt()
            // The params are reassigned so the view lays out again with the new margins.
            target.layoutParams = params
        }
    }
}
