package app.dragdrop

/**
 * Sizes of one cell of a grid of icons with labels. Each result holds [0] the cell height,
 * [1] the largest image that fits the cell, [2] the largest text size that fits the label,
 * [3] the image height, [4] the label height and [5] the cell width, all in pixels.
 */
object GridCalculator {

    fun calculateDock(width: Int, itemCount: Int, height: Int, imgHeight: Int): IntArray =
        cell(width / Math.max(itemCount, 1), height, imgHeight)

    fun calculateDrawer(height: Int, width: Int, rows: Int, cols: Int, imgHeight: Int): IntArray =
        cell(width / Math.max(cols, 1), height / Math.max(rows, 1), imgHeight)

    fun calculateHome(height: Int, width: Int, rows: Int, cols: Int, imgHeight: Int): IntArray =
        calculateDrawer(height, width, rows, cols, imgHeight)

    /** Folder cells are a quarter taller than wide. */
    fun calculateFolder(width: Int, cols: Int, imgHeight: Int): IntArray {
        val cellWidth = width / Math.max(cols, 1)
        return cell(cellWidth, cellWidth * 5 / 4, imgHeight)
    }

    /** Gesture items sit five across in square cells. */
    fun calculateGesture(width: Int, imgHeight: Int): IntArray {
        val cellWidth = width / 5
        return cell(cellWidth, cellWidth, imgHeight)
    }

    /** The image takes at most 70% of the cell's height and its full width; the label the rest. */
    private fun cell(cellWidth: Int, cellHeight: Int, imgHeight: Int): IntArray {
        val maxImage = Math.max(Math.min(cellWidth, cellHeight * 7 / 10), 1)
        val image = Math.min(Math.max(imgHeight, 1), maxImage)
        val label = Math.max(cellHeight - image, 0)
        // A line of text needs about 1.3 times its size.
        val textSize = label * 10 / 13
        return intArrayOf(cellHeight, maxImage, textSize, image, label, cellWidth)
    }

    // The same sizes under the names other callers use; LayoutCalculator.GridCalculator is this
    // object too.

    val GridCalculator: GridCalculator
        get() = this

    fun calculateDockLayout(width: Int, itemCount: Int, height: Int, imgHeight: Int): IntArray =
        calculateDock(width, itemCount, height, imgHeight)

    fun calculateHomeLayout(height: Int, width: Int, rows: Int, cols: Int, imgHeight: Int): IntArray =
        calculateHome(height, width, rows, cols, imgHeight)

    fun computeGrid(height: Int, width: Int, rows: Int, cols: Int, imgHeight: Int): IntArray =
        calculateDrawer(height, width, rows, cols, imgHeight)

    fun computeSizes(width: Int, imgHeight: Int): IntArray = calculateGesture(width, imgHeight)

    fun calculate(width: Int, cols: Int, imgHeight: Int): IntArray = calculateFolder(width, cols, imgHeight)
}
