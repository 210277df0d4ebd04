package g.app.gl.al.drag.grid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import app.dragdrop.AppDetail
import app.dragdrop.HomeActivity

/**
 * Drags one item of the folder grid: a picture of the item follows the finger on dragHost, the
 * grid scrolls near its edges, and the drop reports the item's new index.
 */
class DragController(
    private val activity: HomeActivity,
    private val callback: DragFolderCallback,
    private val dragHost: RelativeLayout
) {

    private var grid: DragGridView? = null
    private var dragView: ImageView? = null
    private var dragged: AppDetail? = null
    private var fromIndex = -1
    private var offsetX = 0f
    private var offsetY = 0f

    val isDragging: Boolean
        get() = dragged != null

    fun attach(grid: DragGridView) {
        this.grid = grid
        callback.onControllerReady(this)
    }

    /** Lifts the item shown by view, which stands at index; rect is its place on screen. */
    fun startDrag(view: View, app: AppDetail, index: Int, offsetX: Float, offsetY: Float, rect: Rect) {
        reset()
        val bitmap = Bitmap.createBitmap(
            Math.max(view.width, 1), Math.max(view.height, 1), Bitmap.Config.ARGB_8888
        )
        view.draw(Canvas(bitmap))
        val image = ImageView(activity)
        image.setImageBitmap(bitmap)
        dragHost.addView(image, RelativeLayout.LayoutParams(bitmap.width, bitmap.height))
        dragView = image
        dragged = app
        fromIndex = index
        this.offsetX = offsetX
        this.offsetY = offsetY
        moveTo(rect.left + offsetX, rect.top + offsetY)
    }

    /** Takes the touches of a drag (raw screen coordinates); false when no drag is on. */
    fun onTouchEvent(event: MotionEvent): Boolean {
        val app = dragged ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                moveTo(event.rawX, event.rawY)
                callback.onScroll(event.rawY.toInt(), dragView!!.height)
            }
            MotionEvent.ACTION_UP -> {
                val index = grid!!.indexAt(event.rawX.toInt(), event.rawY.toInt())
                val oldIndex = fromIndex
                reset()
                if (index >= 0 && index != oldIndex) {
                    app.setPosition(index)
                    callback.onAppMoved(app, oldIndex)
                } else {
                    grid!!.clearDragState()
                }
                activity.onDragReset()
            }
            MotionEvent.ACTION_CANCEL -> {
                reset()
                grid!!.clearDragState()
                activity.onDragReset()
            }
        }
        return true
    }

    /** Drops the picture and forgets the drag; the grid is left as it is. */
    fun reset() {
        dragView?.let { dragHost.removeView(it) }
        dragView = null
        dragged = null
        fromIndex = -1
    }

    private fun moveTo(rawX: Float, rawY: Float) {
        val origin = IntArray(2)
        dragHost.getLocationOnScreen(origin)
        val params = dragView!!.layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = (rawX - offsetX).toInt() - origin[0]
        params.topMargin = (rawY - offsetY).toInt() - origin[1]
        dragView!!.layoutParams = params
    }
}
