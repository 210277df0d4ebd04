package app.launcher.backup

import android.content.Context

/**
 * What the backup sections know of this device: its screen, and whether restored sizes are kept
 * as they are (the backup was made on a screen of this size) instead of being fitted to it.
 */
class UtilRepository(context: Context, private val keepSizes: Boolean) {

    private val metrics = context.resources.displayMetrics

    fun getScreenWidth(): Int = metrics.widthPixels

    fun getScreenHeight(): Int = metrics.heightPixels

    fun skipLayout(): Boolean = keepSizes
}
