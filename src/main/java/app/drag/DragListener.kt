package app.drag

import android.view.View

/** What the pages and the dock report to the home screen. */
interface DragListener {

    /** A tap on an app, shortcut or folder of a page. */
    fun onItemTap(item: DragInfo)

    /** A tap on a page's widget whose provider is gone. */
    fun onItemClick(item: DragInfo)

    /** A tap on an app, shortcut or folder of the dock. */
    fun onOpenItem(item: DragInfo)

    /** A tap on a dock widget whose provider is gone. */
    fun onDeleteItem(item: DragInfo)

    /** A long press; the controller already holds the item as the dragged one. */
    fun onItemLongPress(view: View, hidden: Boolean)
}
