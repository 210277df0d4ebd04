package g.app.gl.al.gesture

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent

/**
 * Reports how far the touch focus (the middle of the fingers down) moved since the last event,
 * for panning with one or more fingers. A finger going down or up starts a new focus, so the
 * change of finger count is not taken as a move.
 */
class MoveGestureDetector(context: Context, private val listener: MoveListener) {

    open class MoveListener {
        open fun onMove(detector: MoveGestureDetector): Boolean = false
    }

    private val lastFocus = PointF()
    private val focusDelta = PointF()

    fun getFocusDelta(): PointF = focusDelta

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP ->
                focusOf(event, lastFocus)
            MotionEvent.ACTION_MOVE -> {
                val focus = PointF()
                focusOf(event, focus)
                focusDelta.set(focus.x - lastFocus.x, focus.y - lastFocus.y)
                lastFocus.set(focus)
                return listener.onMove(this)
            }
        }
        return true
    }

    /** The middle of the pointers that stay down (a pointer going up is left out). */
    private fun focusOf(event: MotionEvent, out: PointF) {
        val leaving = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var x = 0f
        var y = 0f
        var count = 0
        for (i in 0 until event.pointerCount) {
            if (i == leaving) continue
            x += event.getX(i)
            y += event.getY(i)
            count++
        }
        if (count > 0) out.set(x / count, y / count)
    }
}
