package g.app.gl.password

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import app.dragdrop.R
import kotlin.math.hypot
import kotlin.math.min

/** The pattern lock: the drawn pattern is checked when the finger lifts; a wrong one is cleared. */
class PatternView(context: Context) : LockView(context, R.string.lock_draw_pattern, R.string.lock_wrong_pattern) {

    private val grid = Grid(context)

    init {
        grid.onPattern = { if (!check(it)) grid.clear() }
        addEntry(grid)
    }

    override fun reset() {
        grid.clear()
        super.reset()
    }

    override fun onColors() {
        grid.color = textColor
        grid.hidePath = hidePath
        grid.invalidate()
    }

    /**
     * The 3x3 dots. A drag through them gives the pattern: the numbers (1-9, row by row) of the
     * dots it passed, in order. With hidePath nothing of the drag is drawn.
     */
    class Grid(context: Context) : View(context) {
        var onPattern: ((String) -> Unit)? = null
        var hidePath = false
        var color = Color.BLACK
        private val cells = ArrayList<Int>()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        fun clear() {
            cells.clear()
            invalidate()
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) width
            else MeasureSpec.getSize(heightMeasureSpec)
            val size = min(width, height)
            setMeasuredDimension(size, size)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    cells.clear()
                    hit(event.x, event.y)
                }
                MotionEvent.ACTION_MOVE -> hit(event.x, event.y)
                MotionEvent.ACTION_UP -> if (cells.isNotEmpty()) {
                    onPattern?.invoke(cells.joinToString("") { (it + 1).toString() })
                }
            }
            invalidate()
            return true
        }

        /** Adds the dot under (x, y) when the point is within a third of a cell of its centre. */
        private fun hit(x: Float, y: Float) {
            val column = (x * 3 / width).toInt()
            val row = (y * 3 / height).toInt()
            if (column !in 0..2 || row !in 0..2) return
            val cell = row * 3 + column
            if (hypot(x - centerX(cell), y - centerY(cell)) > min(width, height) / 9f) return
            if (cell !in cells) cells.add(cell)
        }

        private fun centerX(cell: Int) = (cell % 3 + 0.5f) * width / 3

        private fun centerY(cell: Int) = (cell / 3 + 0.5f) * height / 3

        override fun onDraw(canvas: Canvas) {
            paint.color = color
            val radius = min(width, height) / 30f
            paint.strokeWidth = radius / 2
            if (!hidePath) {
                for (i in 1 until cells.size) {
                    canvas.drawLine(centerX(cells[i - 1]), centerY(cells[i - 1]), centerX(cells[i]),
                        centerY(cells[i]), paint)
                }
            }
            for (cell in 0..8) {
                val picked = !hidePath && cell in cells
                canvas.drawCircle(centerX(cell), centerY(cell), if (picked) radius * 2 else radius, paint)
            }
        }
    }
}
