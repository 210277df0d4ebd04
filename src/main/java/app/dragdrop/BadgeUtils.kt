package app.dragdrop

/** The radius of the unread-count badge drawn on an icon of the given height. */
object BadgeUtils {

    fun getBadgeRadius(imgHeight: Int): Int = Math.max(imgHeight / 6, 1)
}
