/*
 * Draws a frame of drag handles over a grid item inside a RelativeLayout and resizes the item in
 * whole cells while a handle is dragged. The frame is held as four pixel insets (leftPx, topPx,
 * rightPx, bottomPx) that become padding on an inflated overlay. Each move shifts the touched
 * edge's inset and turns the finger's raw distance from the down point into a cell count. The
 * resulting cell and span go to DragController.onDragMove, and only when it returns true are the
 * fields, the item's layout params and the stored item updated. ACTION_DOWN must come first
 * because it records the down point and the inset limits, and ACTION_UP makes the current cells
 * the new starting point and animates the frame onto them.
 */
package g.app.gl.al.resize

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.RelativeLayout
import app.dragdrop.R
import app.drag.DragController
import app.drag.DragDropDao
import app.drag.DragInfo

/**
 * Shows resize handles around a placed item and resizes it in whole cells while a handle is dragged.
 */
class ResizeHandles(
        private val mContext: Context,
        private val host: RelativeLayout,
        private val itemInfo: DragInfo,
        private val dragController: DragController,
        private val cellWidth: Int,
        private val cellHeight: Int,
        private val maxRows: Int,
        private val maxColumns: Int,
        private val topOffset: Int
) : View.OnTouchListener {

    /**
     * Converted from 15dp in init and subtracted from every inset, so the overlay's padded area
     * reaches this far past the item on each side.
     */
    private var handlePadding: Int = 0

    private var resizeView: View? = null

    /**
     * The item's view must be a ViewGroup; applyLayout resizes both it and its first child.
     */
    private val widgetHost = itemInfo.getView() as ViewGroup

    /**
     * Committed grid position and size, changed only after onDragMove accepts a proposal.
     */
    private var cellX: Int = 0
    private var cellY: Int = 0
    private var spanX: Int = 0
    private var spanY: Int = 0
    /**
     * Candidate column and row written by resolveLeftEdge and resolveTopEdge, read by the drag
     * methods once both edges are resolved.
     */
    private var tempLeft: Int = 0
    private var tempTop: Int = 0

    private var hostHeight: Int = 0
    private var hostWidth: Int = 0
    /**
     * Screen coordinates at ACTION_DOWN; every span change in a gesture is measured from here, not
     * from the previous move event.
     */
    private var downRawX: Float = 0f
    private var downRawY: Float = 0f
    /**
     * Insets from each edge of the host: rightPx and bottomPx are distances from the right and
     * bottom edges, not coordinates.
     */
    private var leftPx: Int = 0
    private var topPx: Int = 0
    private var rightPx: Int = 0
    private var bottomPx: Int = 0
    /**
     * Per-gesture upper bounds on the dragged inset, set in ACTION_DOWN so the frame keeps at
     * least the smaller cell dimension.
     */
    private var maxWidth: Int = 0
    private var maxHeight: Int = 0

    /**
     * Cell and span at gesture start; deltas are applied to these, so rounding does not build up
     * across move events.
     */
    private var startSpanX: Int = 0
    private var startSpanY: Int = 0
    private var startCellX: Int = 0
    private var startCellY: Int = 0


    init {
        spanX = itemInfo.getSpanX()
        startSpanX = spanX
        spanY = itemInfo.getSpanY()
        startSpanY = spanY
        cellX = itemInfo.getCellX()
        startCellX = cellX
        cellY = itemInfo.getCellY()
        startCellY = cellY

        // For example, at a display density of 2.0 this gives 30 pixels.
        handlePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, mContext.resources.displayMetrics).toInt()

        setupHandles()
    }

    // Snaps the handle frame to the item's current cells with a short animation.
    private fun animateToCell() {
        val oldLeftPx = leftPx
        val oldTopPx = topPx
        val oldRightPx = rightPx
        val oldBottomPx = bottomPx

        // Target insets from the committed cells; with cellWidth 100, hostWidth 500, cellX 1 and
        // spanX 2, leftPx is 100 and rightPx is 500 - 100 - 200 = 200.
        leftPx = cellWidth * cellX
        topPx = topOffset + cellHeight * cellY
        rightPx = hostWidth - leftPx - (cellWidth * spanX)
        bottomPx = hostHeight - topPx - (cellHeight * spanY)

        val leftDelta = leftPx - oldLeftPx
        val topDelta = topPx - oldTopPx
        val rightDelta = rightPx - oldRightPx
        val bottomDelta = bottomPx - oldBottomPx

        // Nothing is applied to the Transformation; each frame interpolates the four insets
        // linearly and reapplies padding, ending exactly on the targets at interpolatedTime 1.
        val animation: Animation = object : Animation() {

            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                leftPx = oldLeftPx + (leftDelta * interpolatedTime).toInt()
                topPx = oldTopPx + (topDelta * interpolatedTime).toInt()
                rightPx = oldRightPx + (rightDelta * interpolatedTime).toInt()
                bottomPx = oldBottomPx + (bottomDelta * interpolatedTime).toInt()
                applyPadding()
            }
        }
        animation.duration = 200
        resizeView!!.startAnimation(animation)
    }

    // Returns the new vertical span for the bottom edge, or -1 if it is out of bounds or unchanged.
    private fun resolveBottomSpan(event: MotionEvent): Int {
        val rawY = event.rawY
        // movedDown is true when the finger is below its down position, and that grows the span.
        val movedDown = downRawY - rawY < 0
        // Rounds the finger's distance to the nearest whole cell: with cellHeight 100 and a 160
        // pixel drag down, round(-1.6) is -2 and the change is 2.
        val spanYChange = Math.abs(Math.round((downRawY - rawY) / cellHeight))
        // event.y is relative to the touched handle, so a finger moving down shrinks the bottom
        // inset and the frame follows in pixels apart from any cell snapping.
        bottomPx = (bottomPx - event.y).toInt()
        // Past the limit the inset is clamped and no span is proposed for this event.
        if (bottomPx > maxHeight) {
            bottomPx = maxHeight
            return -1
        } else {
            applyPadding()
        }
        // Example: startSpanY 2 dragged two cells down gives 4; with cellY 3 and maxRows 6 it is
        // then cut to 3.
        var testSpanY: Int = when (movedDown) {
            true -> startSpanY + spanYChange
            false -> startSpanY - spanYChange
        }
        if (testSpanY <= 0) {
            testSpanY = 1
        }
        if (testSpanY + cellY > maxRows) {
            testSpanY = maxRows - cellY
        }
        // A span equal to the current one also returns -1, so callers treat "unchanged" the same
        // as "out of bounds".
        if (spanY == testSpanY) {
            return -1
        }
        return testSpanY
    }

    /**
     * Only the span grows or shrinks; the row stays, so the top edge is fixed. A rejected proposal
     * leaves all state as it was and the next move tries again.
     */
    private fun dragBottom(event: MotionEvent) {
        val finalSpanY = resolveBottomSpan(event)
        if (finalSpanY == -1) {
            return
        }
        if (dragController.onDragMove(cellX, cellY, spanX, finalSpanY)) {
            spanY = finalSpanY
            applyLayout()
        }
    }

    /**
     * Writes the same cell into the current, last and saved fields and stores the item through
     * DragDropDao on every accepted step, not only on release.
     */
    private fun syncItemInfo() {
        itemInfo.setCellX(cellX)
        itemInfo.setCellY(cellY)
        itemInfo.setLastCellX(cellX)
        itemInfo.setLastCellY(cellY)
        itemInfo.setSavedCellX(cellX)
        itemInfo.setSavedCellY(cellY)
        itemInfo.setSpanX(spanX)
        itemInfo.setSpanY(spanY)
        DragDropDao.updateItem(itemInfo)
    }

    private fun setupHandles() {
        // Inflated without a parent, then added with MATCH_PARENT so the overlay covers the host
        // and the padding alone places the frame.
        resizeView = LayoutInflater.from(mContext).inflate(R.layout.widget_resize, null, false)
        val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        host.addView(resizeView, params)
        // The host's size is read once here; insets and limits all rely on these values.
        hostHeight = host.height
        hostWidth = host.width
        leftPx = cellWidth * itemInfo.getCellX()
        topPx = topOffset + cellHeight * itemInfo.getCellY()
        rightPx = hostWidth - leftPx - (cellWidth * startSpanX)
        bottomPx = hostHeight - topPx - (cellHeight * startSpanY)
        applyPadding()
        // Each of these eight tags must exist in the layout, and onTouch switches on the same
        // strings, so both lists have to stay in step.
        resizeView!!.findViewWithTag<View>("left").setOnTouchListener(this)
        resizeView!!.findViewWithTag<View>("top").setOnTouchListener(this)
        resizeView!!.findViewWithTag<View>("right").setOnTouchListener(this)
        resizeView!!.findViewWithTag<View>("bottom").setOnTouchListener(this)
        resizeView!!.findViewWithTag<View>("leftTop").setOnTouchListener(this)
        resizeView!!.findViewWithTag<View>("leftBottom").setOnTouchListener(this)
        resizeView!!.findViewWithTag<View>("rightTop").setOnTouchListener(this)
        resizeView!!.findViewWithTag<View>("rightBottom").setOnTouchListener(this)
        dragController.resumeDrag(itemInfo)
    }

    // Returns the new horizontal span for the left edge (storing the new column in tempLeft), or -1.
    private fun resolveLeftEdge(event: MotionEvent): Int {
        // Moving right increases the left inset, pulling the left edge inward.
        leftPx = (leftPx + event.x).toInt()
        if (leftPx > maxWidth) {
            leftPx = maxWidth
            return -1
        }
        val rawX = event.rawX
        // Moving right shrinks the span and moves the column right by the same count so the right
        // edge stays: startCellX 2, startSpanX 3, one cell right gives column 3, span 2.
        val movedRight = downRawX - rawX < 0
        val spanXChange = Math.abs(Math.round((downRawX - rawX) / cellWidth))
        applyPadding()
        var testSpanX: Int
        val testCellX: Int
        when (movedRight) {
            true -> {
                testSpanX = startSpanX - spanXChange
                testCellX = startCellX + spanXChange
            }
            false -> {
                testSpanX = startSpanX + spanXChange
                testCellX = startCellX - spanXChange
            }
        }
        // Set before the checks, so callers that get -1 reset tempLeft to cellX themselves.
        tempLeft = testCellX
        if (testSpanX <= 0) {
            testSpanX = 1
        }
        // Unlike the right and bottom edges, a column or width out of range rejects the proposal
        // rather than clamping it.
        if (tempLeft < 0) {
            return -1
        }
        if (tempLeft + testSpanX > maxColumns) {
            return -1
        }
        if (spanX == testSpanX && cellX == tempLeft) {
            return -1
        }
        return testSpanX
    }

    /**
     * Either axis that returns -1 falls back to the current column or span, so one edge can still
     * change while the other is held.
     */
    private fun dragLeftBottom(event: MotionEvent) {
        var finalSpanX = resolveLeftEdge(event)
        var finalSpanY = resolveBottomSpan(event)
        if (finalSpanX == -1 && finalSpanY == -1) {
            tempLeft = cellX
            return
        }
        if (finalSpanX == -1) {
            tempLeft = cellX
            finalSpanX = spanX
        }
        if (finalSpanY == -1) {
            finalSpanY = spanY
        }
        if (dragController.onDragMove(tempLeft, cellY, finalSpanX, finalSpanY)) {
            spanX = finalSpanX
            cellX = tempLeft
            spanY = finalSpanY
            applyLayout()
        }
    }

    private fun dragLeft(event: MotionEvent) {
        val finalSpanX = resolveLeftEdge(event)
        if (finalSpanX == -1) {
            tempLeft = cellX
            return
        }
        if (dragController.onDragMove(tempLeft, cellY, finalSpanX, spanY)) {
            spanX = finalSpanX
            cellX = tempLeft
            applyLayout()
        }
    }

    /**
     * Top is resolved before left; both candidate row and column are proposed together and
     * committed only if accepted.
     */
    private fun dragLeftTop(event: MotionEvent) {
        var finalSpanY = resolveTopEdge(event)
        var finalSpanX = resolveLeftEdge(event)
        if (finalSpanY == -1 && finalSpanX == -1) {
            tempTop = cellY
            tempLeft = cellX
            return
        }
        if (finalSpanX == -1) {
            tempLeft = cellX
            finalSpanX = spanX
        }
        if (finalSpanY == -1) {
            tempTop = cellY
            finalSpanY = spanY
        }
        if (dragController.onDragMove(tempLeft, tempTop, finalSpanX, finalSpanY)) {
            spanY = finalSpanY
            spanX = finalSpanX
            cellY = tempTop
            cellX = tempLeft
            applyLayout()
        }
    }

    // Returns the new horizontal span for the right edge, or -1 if it is out of bounds or unchanged.
    private fun resolveRightSpan(event: MotionEvent): Int {
        // Moving right by event.x reduces the right inset, pushing the right edge outward.
        rightPx = (rightPx - event.x).toInt()
        if (rightPx > maxWidth) {
            rightPx = maxWidth
            return -1
        } else {
            val rawX = event.rawX
            val movedRight = downRawX - rawX < 0
            val spanXChange = Math.abs(Math.round((downRawX - rawX) / cellWidth))
            applyPadding()
            var testSpanX: Int = when (movedRight) {
                true -> startSpanX + spanXChange
                false -> startSpanX - spanXChange
            }
            if (testSpanX <= 0) {
                testSpanX = 1
            }
            // Clamped to the columns left of the item: with cellX 2 and maxColumns 5 the span is
            // at most 3.
            if (testSpanX + cellX > maxColumns) {
                testSpanX = maxColumns - cellX
            }
            if (spanX == testSpanX) {
                return -1
            }
            return testSpanX
        }
    }

    /**
     * The cell never moves here; only the spans on the two moving edges change.
     */
    private fun dragRightBottom(event: MotionEvent) {
        var finalSpanX = resolveRightSpan(event)
        var finalSpanY = resolveBottomSpan(event)
        if (finalSpanX == -1 && finalSpanY == -1) {
            return
        }
        if (finalSpanX == -1) {
            finalSpanX = spanX
        }
        if (finalSpanY == -1) {
            finalSpanY = spanY
        }
        if (dragController.onDragMove(cellX, cellY, finalSpanX, finalSpanY)) {
            spanX = finalSpanX
            spanY = finalSpanY
            applyLayout()
        }
    }

    /**
     * Widens or narrows from the right while the column stays fixed.
     */
    private fun dragRight(event: MotionEvent) {
        val finalSpanX = resolveRightSpan(event)
        if (finalSpanX == -1) {
            return
        }
        if (dragController.onDragMove(cellX, cellY, finalSpanX, spanY)) {
            spanX = finalSpanX
            applyLayout()
        }
    }

    /**
     * The column stays, but the row may move up or down with the top edge, so tempTop is reset
     * whenever the top edge gives no result.
     */
    private fun dragRightTop(event: MotionEvent) {
        var finalSpanX = resolveRightSpan(event)
        var finalSpanY = resolveTopEdge(event)
        if (finalSpanX == -1 && finalSpanY == -1) {
            tempTop = cellY
            return
        }
        if (finalSpanX == -1) {
            finalSpanX = spanX
        }
        if (finalSpanY == -1) {
            tempTop = cellY
            finalSpanY = spanY
        }
        if (dragController.onDragMove(cellX, tempTop, finalSpanX, finalSpanY)) {
            spanX = finalSpanX
            spanY = finalSpanY
            cellY = tempTop
            applyLayout()
        }
    }

    /**
     * Offsets every inset by handlePadding so the overlay's content area, and with it the handles,
     * extends beyond the item's cells.
     */
    private fun applyPadding() {
        resizeView!!.setPadding(
                leftPx - handlePadding,
                topPx - handlePadding,
                rightPx - handlePadding,
                bottomPx - handlePadding)
    }

    /**
     * Size and margins come from cells alone, whereas the frame's topPx also adds topOffset.
     */
    private fun applyLayout() {
        val width = cellWidth * spanX
        val height = cellHeight * spanY
        val params = widgetHost.layoutParams as ViewGroup.MarginLayoutParams
        params.width = width
        params.height = height
        params.leftMargin = cellX * cellWidth
        params.topMargin = cellY * cellHeight
        widgetHost.layoutParams = params
        // The first child gets new RelativeLayout params of the same size, so it fills the resized
        // item view.
        val item = widgetHost.getChildAt(0)
        val itemParams = RelativeLayout.LayoutParams(
                width,
                height)
        item.layoutParams = itemParams
        // Persists the new cells, then has the controller recompute its drop position from them.
        syncItemInfo()
        dragController.refreshDropPosition()
    }

    // Returns the new vertical span for the top edge (storing the new row in tempTop), or -1.
    private fun resolveTopEdge(event: MotionEvent): Int {
        // Moving down by event.y increases the top inset, pulling the top edge inward.
        topPx = (topPx + event.y).toInt()
        if (topPx > maxHeight) {
            topPx = maxHeight
            return -1
        } else {
            val rawY = event.rawY
            // Moving down shrinks the span and moves the row down by the same count, keeping the
            // bottom edge: startCellY 1, startSpanY 3, two cells down gives row 3, span 1.
            val movedDown = downRawY - rawY < 0
            val spanYChange = Math.abs(Math.round((downRawY - rawY) / cellHeight))
            applyPadding()
            var testSpanY: Int
            val testCellY: Int
            when (movedDown) {
                true -> {
                    testSpanY = startSpanY - spanYChange
                    testCellY = startCellY + spanYChange
                }
                false -> {
                    testSpanY = startSpanY + spanYChange
                    testCellY = startCellY - spanYChange
                }
            }
            tempTop = testCellY
            if (testSpanY <= 0) {
                testSpanY = 1
            }
            if (tempTop < 0) {
                return -1
            }
            if (tempTop + testSpanY > maxRows) {
                return -1
            }
            if (spanY == testSpanY && cellY == tempTop) {
                return -1
            }
            return testSpanY
        }
    }

    /**
     * Changes row and span together so the bottom edge stays in place; a rejected or empty result
     * restores tempTop.
     */
    private fun dragTop(event: MotionEvent) {
        val finalSpanY = resolveTopEdge(event)
        if (finalSpanY == -1) {
            tempTop = cellY
            return
        }
        if (dragController.onDragMove(cellX, tempTop, spanX, finalSpanY)) {
            cellY = tempTop
            spanY = finalSpanY
            applyLayout()
        }
    }

    /**
     * Touches on all eight handles come here, and the view's String tag chooses the edge for both
     * the limits and the move handler.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                // Limits keep the frame at least this wide or tall: with hostWidth 500, rightPx
                // 200 and cells of 100 by 80, the left handle's maxWidth is 500 - 200 - 80 = 220.
                val smallCellSize = Math.min(cellHeight, cellWidth)

                when (v.tag as String) {
                    "left" -> {
                        maxWidth = hostWidth - rightPx - smallCellSize
                    }
                    "leftTop" -> {
                        maxWidth = hostWidth - rightPx - smallCellSize
                        maxHeight = hostHeight - bottomPx - smallCellSize
                    }
                    "leftBottom" -> {
                        maxWidth = hostWidth - rightPx - smallCellSize
                        maxHeight = hostHeight - topPx - smallCellSize
                    }
                    "right" -> {
                        maxWidth = hostWidth - leftPx - smallCellSize
                    }
                    "rightTop" -> {
                        maxWidth = hostWidth - leftPx - smallCellSize
                        maxHeight = hostHeight - bottomPx - smallCellSize
                    }
                    "rightBottom" -> {
                        maxWidth = hostWidth - leftPx - smallCellSize
                        maxHeight = hostHeight - topPx - smallCellSize
                    }
                    "top" -> {
                        maxHeight = hostHeight - bottomPx - smallCellSize

                    }
                    "bottom" -> {
                        maxHeight = hostHeight - topPx - smallCellSize
                    }
                }
                // Consuming ACTION_DOWN keeps the following move and up events of the gesture
                // coming to this handle.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                when (v.tag as String) {
                    "top" -> dragTop(event)
                    "left" -> dragLeft(event)
                    "leftTop" -> dragLeftTop(event)
                    "leftBottom" -> dragLeftBottom(event)
                    "right" -> dragRight(event)
                    "rightTop" -> dragRightTop(event)
                    "rightBottom" -> dragRightBottom(event)
                    "bottom" -> dragBottom(event)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The committed cells become the starting point for the next gesture, and the
                // frame, which may have followed the finger off the grid, is animated back onto
                // them.
                startSpanY = spanY
                startSpanX = spanX
                startCellY = cellY
                startCellX = cellX
                itemInfo.setSpanY(spanY)
                itemInfo.setSpanX(spanX)
                itemInfo.setCellY(cellY)
                itemInfo.setCellX(cellX)
                animateToCell()
                return true
            }
        }
        // Any other action is not consumed.
        return false
    }
}
