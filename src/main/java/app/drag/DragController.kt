package app.drag

import android.view.View

/**
 * Knows which items the pages (by page index) and the dock (index -1) hold, the item being
 * dragged, and whether an area of cells is free. The dock's pushing rules are DockDragController's.
 */
class DragController(dockListener: DockDragController.Listener) {

    /** One placed item, as the controllers list it. */
    data class ItemHolder(val itemInfo: DragInfo)

    private val pages = HashMap<Int, MutableList<ItemHolder>>()
    private val pageSizes = HashMap<Int, IntArray>()

    val dock = DockDragController(dockListener)

    /** The item being dragged. */
    var currentItem: DragInfo? = null
        private set

    var isDragInProgress = false
        private set

    /** The item whose cells resize handles are changing, and its page index. */
    private var resizedItem: DragInfo? = null
    private var resizedPage = 0

    fun items(pageIndex: Int): List<ItemHolder> = pages[pageIndex] ?: emptyList()

    fun addItem(item: DragInfo, animate: Boolean, pageIndex: Int) {
        item.homeX = item.x
        item.homeY = item.y
        item.prevX = item.x
        item.prevY = item.y
        val holder = ItemHolder(item)
        val list = pages.getOrPut(pageIndex) { ArrayList() }
        list.remove(holder)
        list.add(holder)
        if (pageIndex == DOCK) dock.registerItem(holder)
        if (animate) item.view?.alpha = 1f
    }

    fun removeItem(item: DragInfo, animate: Boolean, pageIndex: Int) {
        val holder = ItemHolder(item)
        pages[pageIndex]?.remove(holder)
        if (pageIndex == DOCK) dock.unregisterItem(holder)
    }

    fun clearItems(animate: Boolean, pageIndex: Int) {
        pages.remove(pageIndex)
        if (pageIndex == DOCK) dock.clearItems()
    }

    /** Grid size of a page (columns, rows), for the free-area checks. */
    fun setGrid(pageIndex: Int, columns: Int, rows: Int) {
        pageSizes[pageIndex] = intArrayOf(columns, rows)
    }

    fun setDraggedItem(item: DragInfo) {
        currentItem = item
        isDragInProgress = true
    }

    /** Ends the drag; the item keeps whatever cell the drop gave it. */
    fun endDrag() {
        currentItem = null
        isDragInProgress = false
    }

    /** Whether the cells from (x, y) with this span lie in the grid and hold no other item. */
    fun isAreaFree(pageIndex: Int, x: Int, y: Int, spanX: Int, spanY: Int, except: DragInfo?): Boolean {
        val size = pageSizes[pageIndex]
        if (x < 0 || y < 0 || spanX < 1 || spanY < 1) return false
        if (size != null && (x + spanX > size[0] || y + spanY > size[1])) return false
        return items(pageIndex).none { holder ->
            val other = holder.itemInfo
            other !== except && x < other.x + other.spanX && other.x < x + spanX &&
                y < other.y + other.spanY && other.y < y + spanY
        }
    }

    /** Puts each item of the page back at its cell. */
    fun layoutPage(pageIndex: Int) {
        for (holder in items(pageIndex)) {
            (holder.itemInfo.view?.parent as? HomeGridLayout)?.moveItem(holder.itemInfo, false, false)
        }
    }

    /** Starts a resize of a placed item: later onDragMove calls ask for its new cells. */
    fun resumeDrag(item: DragInfo) {
        resizedItem = item
        resizedPage = pages.entries.firstOrNull { entry -> entry.value.any { it.itemInfo === item } }?.key ?: 0
    }

    /** Whether the resized item may take these cells. */
    fun onDragMove(x: Int, y: Int, spanX: Int, spanY: Int): Boolean =
        isAreaFree(resizedPage, x, y, spanX, spanY, resizedItem)

    /** Shows the resized item at its cells again. */
    fun refreshDropPosition() {
        val item = resizedItem ?: return
        item.view?.requestLayout()
    }

    companion object {
        const val DOCK = -1
    }
}
