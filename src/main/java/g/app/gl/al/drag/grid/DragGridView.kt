package g.app.gl.al.drag.grid

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import app.dragdrop.AppDetail
import app.dragdrop.AppLabelComparator
import app.dragdrop.AppSettings
import app.dragdrop.R
import java.util.concurrent.CountDownLatch

/**
 * The folder's items in a grid (FOLDERCLNNO columns). A tap opens an item and a long press hands
 * it to the folder's owner, which may start a drag; while a drag is on, this grid's touches go
 * to the DragController. Taps and long presses count only once the folder is in place
 * (onFolderOpened).
 */
class DragGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {

    private var items: MutableList<AppDetail> = ArrayList()
    private var folderId: String? = null
    private var callback: DragFolderCallback? = null
    private var controller: DragController? = null
    private var dragged: AppDetail? = null
    private var topView: View? = null
    private var visibleRect: Rect? = null
    private var opened = false
    private val initedLock = CountDownLatch(1)
    private val adapter = ItemAdapter()

    fun setup(callback: DragFolderCallback, controller: DragController) {
        this.callback = callback
        this.controller = controller
        setAdapter(adapter)
        setOnItemClickListener { _, _, position, _ ->
            if (opened) callback.onItemClick(items[position])
        }
        setOnItemLongClickListener { _, view, _, _ ->
            if (opened) callback.onItemLongClick(view)
            opened
        }
        setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                showTopView()
            }
        })
        // The area around the folder (the overlay's full-screen layout) closes it when tapped.
        rootView.findViewById<View>(R.id.folder_host_all).setOnClickListener { callback.onBackgroundClick(it) }
        controller.attach(this)
    }

    /** Applies the folder prefs for columns, icon and text sizes and colour, and redraws. */
    fun refresh() {
        numColumns = AppSettings.INSTANCE.getPrefs().getInt("FOLDERCLNNO", 4)
        adapter.notifyDataSetChanged()
    }

    fun setGridPadding(left: Int, top: Int, right: Int, bottom: Int) {
        setPadding(left, top, right, bottom)
    }

    /** The view shown over the top edge while the grid is scrolled down. */
    fun setTopView(view: View) {
        topView = view
    }

    fun setItems(list: MutableList<AppDetail>, folderId: String) {
        items = list
        this.folderId = folderId
        adapter.notifyDataSetChanged()
        setSelection(0)
    }

    fun clearItems() {
        opened = false
        dragged = null
        items = ArrayList()
        adapter.notifyDataSetChanged()
    }

    /** The folder's enter animation is over: its items take taps from now on. */
    fun onFolderOpened() {
        opened = true
        showTopView()
    }

    /** Blocks the calling (background) thread until the grid has been laid out once. */
    fun getInitedLock() {
        initedLock.await()
    }

    /** The folder's place on screen; the grid scrolls when a drag nears its top or bottom. */
    fun setVisibleRect(rect: Rect) {
        visibleRect = rect
    }

    /** Lifts the item shown by view; it stays hidden in the grid until clearDragState. */
    fun startDrag(view: View, offsetX: Float, offsetY: Float, rect: Rect) {
        val app = view.tag as AppDetail
        controller!!.startDrag(view, app, items.indexOf(app), offsetX, offsetY, rect)
        dragged = app
        view.visibility = View.INVISIBLE
    }

    fun clearDragState() {
        dragged = null
        adapter.notifyDataSetChanged()
    }

    /** Puts the item at index (the end at most) and numbers the positions anew. */
    fun moveItem(app: AppDetail, index: Int) {
        items.remove(app)
        items.add(Math.min(index, items.size), app)
        renumber()
        adapter.notifyDataSetChanged()
    }

    /**
     * Orders the items by label; each item whose index changed is reported as moved, in the new
     * order, so its owner saves it.
     */
    fun sortItems() {
        val sorted = ArrayList(items)
        sorted.sortWith(AppLabelComparator)
        for (index in sorted.indices) {
            val app = sorted[index]
            val oldIndex = items.indexOf(app)
            if (oldIndex != index) {
                app.setPosition(index)
                callback!!.onAppMoved(app, oldIndex)
            }
        }
    }

    /** Scrolls by a row when the dragged item's centre comes within its height of an edge. */
    fun handleScroll(center: Int, height: Int) {
        val rect = visibleRect ?: Rect().also { getGlobalVisibleRect(it) }
        if (center < rect.top + height) {
            smoothScrollBy(-height, SCROLL_DURATION)
        } else if (center > rect.bottom - height) {
            smoothScrollBy(height, SCROLL_DURATION)
        }
    }

    /** Replaces the item of this package and class. */
    fun updateApp(packageName: String, className: String, app: AppDetail) {
        val index = items.indexOfFirst { it.packageName == packageName && it.className == className }
        if (index >= 0) {
            items[index] = app
            adapter.notifyDataSetChanged()
        }
    }

    /** Replaces the item with this id (drag_drop_table). */
    fun updateItem(id: Int, app: AppDetail) {
        val index = items.indexOfFirst { it.id == id }
        if (index >= 0) {
            items[index] = app
            adapter.notifyDataSetChanged()
        }
    }

    /** The index under this point on screen: the last one below the items, -1 off the grid. */
    fun indexAt(rawX: Int, rawY: Int): Int {
        val origin = IntArray(2)
        getLocationOnScreen(origin)
        val x = rawX - origin[0]
        val y = rawY - origin[1]
        if (x < 0 || y < 0 || x >= width || y >= height) return -1
        val index = pointToPosition(x, y)
        return if (index == INVALID_POSITION) items.size - 1 else index
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (width > 0) initedLock.countDown()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        controller?.isDragging == true || super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean =
        controller?.onTouchEvent(ev) == true || super.onTouchEvent(ev)

    private fun renumber() {
        for (index in items.indices) items[index].setPosition(index)
    }

    private fun showTopView() {
        val top = topView ?: return
        val scrolled = firstVisiblePosition > 0 || (childCount > 0 && getChildAt(0).top < paddingTop)
        top.visibility = if (opened && scrolled) View.VISIBLE else View.INVISIBLE
    }

    private inner class ItemAdapter : BaseAdapter() {

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.folder_grid_item, parent, false)
            val app = items[position]
            val prefs = AppSettings.INSTANCE.getPrefs()
            val icon = view.findViewById<ImageView>(R.id.folder_item_icon)
            val size = prefs.getInt("FOLDERIMGHEIGHT", icon.layoutParams.height)
            icon.layoutParams.width = size
            icon.layoutParams.height = size
            icon.setImageDrawable(app.icon)
            val label = view.findViewById<TextView>(R.id.folder_item_label)
            label.text = app.label
            label.setTextColor(prefs.getInt("FOLDERTITLECLR", Color.BLACK))
            if (prefs.contains("FOLDERTXTSIZE")) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getInt("FOLDERTXTSIZE", 0).toFloat())
            }
            view.tag = app
            view.visibility = if (app === dragged) View.INVISIBLE else View.VISIBLE
            return view
        }
    }

    private companion object {
        const val SCROLL_DURATION = 100
    }
}
