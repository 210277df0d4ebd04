/*
 * A ViewGroup that places each child at a fixed offset, taken from its left and top margins plus
 * the parent's padding, without any flow between children. onMeasure measures every child and
 * sizes the group to the furthest right and bottom child edge plus padding. onLayout then
 * positions children using those measured sizes. Layout params of any other type are converted
 * with zero offsets, so those children sit at the top-left corner.
 */
package g.app.gl.al.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import app.dragdrop.ErrorLogger

open class MyAbsoluteLayout(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {

    /**
     * Foreign params keep their width and height, but the copying constructor resets the offsets
     * to 0.
     */
    override fun generateLayoutParams(layoutParams: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return MyAbsoluteLayout.LayoutParams(layoutParams)
    }

    /**
     * Returning false for other types makes ViewGroup convert them through generateLayoutParams
     * when a child is added.
     */
    override fun checkLayoutParams(layoutParams: ViewGroup.LayoutParams): Boolean {
        return layoutParams is MyAbsoluteLayout.LayoutParams
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return MyAbsoluteLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0,
            0
        )
    }

    /**
     * Right and bottom margins are unused. Each child's size is the measured size from onMeasure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val childCount = getChildCount()

        for (index in 0 until childCount) {
            val child = getChildAt(index)
            // GONE children are skipped, but INVISIBLE ones are still positioned.
            if (child.getVisibility() != View.GONE) {
                val layoutParams =
                    child.getLayoutParams() as MyAbsoluteLayout.LayoutParams
                // Example: padding left 8, leftMargin 40 and measured width 100 place the child
                // from x 48 to 148.
                val childLeft = getPaddingLeft() + layoutParams.leftMargin
                val childTop = getPaddingTop() + layoutParams.topMargin
                child.layout(
                    childLeft,
                    childTop,
                    childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight()
                )
            }
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            var maxWidth = 0
            var maxHeight = 0
            val childCount = getChildCount()
            // Children get the parent's own measure specs, with no allowance for their offsets.
            measureChildren(widthMeasureSpec, heightMeasureSpec)

            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (child.getVisibility() != View.GONE) {
                    val layoutParams =
                        child.getLayoutParams() as MyAbsoluteLayout.LayoutParams
                    // Example: leftMargin 40 plus width 100 gives 140. Another child reaching 120
                    // leaves maxWidth at 140.
                    val childRight = layoutParams.leftMargin + child.getMeasuredWidth()
                    val childBottom = layoutParams.topMargin + child.getMeasuredHeight()
                    maxWidth = Math.max(maxWidth, childRight)
                    maxHeight = Math.max(maxHeight, childBottom)
                }
            }

            maxWidth += getPaddingLeft() + getPaddingRight()
            maxHeight += getPaddingTop() + getPaddingBottom()
            // Padding is added after taking the maximum, then the result is raised to the
            // suggested minimum size.
            maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight())
            val finalWidth = Math.max(maxWidth, getSuggestedMinimumWidth())
            // resolveSizeAndState caps the wanted size at an AT_MOST limit and uses an EXACTLY
            // size as given.
            setMeasuredDimension(
                resolveSizeAndState(finalWidth, widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0)
            )
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

    }

    /**
     * Returning false lets children show their pressed state at once instead of after a delay.
     */
    override fun shouldDelayChildPressedState(): Boolean {
        return false
    }

    /**
     * leftMargin and topMargin serve as the child's x and y offset inside the layout.
     */
    class LayoutParams : ViewGroup.MarginLayoutParams {

        constructor(width: Int, height: Int) : super(width, height) {
            this.leftMargin = 0
            this.topMargin = 0
        }

        constructor(width: Int, height: Int, leftMargin: Int, topMargin: Int) : super(
            width,
            height
        ) {
            this.leftMargin = leftMargin
            this.topMargin = topMargin
        }

        /**
         * Only width and height are taken from the source, and both offsets start at 0.
         */
        constructor(source: ViewGroup.LayoutParams) : super(source) {
            this.leftMargin = 0
            this.topMargin = 0
        }
    }
}
