package app.dragdrop

/** The radius of the unread-count badge drawn on an icon of the given height. */
object BadgeUtils {

    fun getBadgeRadius(imgHeight: Int): Int = Math.max(imgHeight / 6, 1)

    /** The unread count that the package last announced (BadgeHandler), 0 when none. */
    fun getBadgeCount(packageName: String): Int =
        AppSettings.INSTANCE.getPrefs().getInt("BADGECOUNT$packageName", 0)

    fun badgeRadius(imgHeight: Int): Int = getBadgeRadius(imgHeight)

    fun calculateRadius(imgHeight: Int): Int = getBadgeRadius(imgHeight)
}
