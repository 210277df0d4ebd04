package g.app.gl.al.drag.grid

import android.view.View
import app.dragdrop.AppDetail

/** What the folder grid and its drag controller tell the folder's owner. */
interface DragFolderCallback {

    /** A tap on the area around the folder. */
    fun onBackgroundClick(backgroundView: View)

    fun onControllerReady(controller: DragController)

    /** The item was dropped at app.position; it stood at oldIndex before. */
    fun onAppMoved(app: AppDetail, oldIndex: Int)

    /** The folder with this id (or package) changed its look. */
    fun onPackageSelected(packageName: String)

    /** A long press on an item view; its tag is the item. */
    fun onItemLongClick(itemView: View)

    fun onItemClick(app: AppDetail)

    /** The dragged item's centre (y on screen) and height, for scrolling the grid. */
    fun onScroll(center: Int, height: Int)
}
