package app.dragdrop

import android.content.Intent

/** Keeps the unread count that an app announces with BADGE_COUNT_UPDATE. */
class BadgeHandler {

    fun onBadgeUpdate(intent: Intent) {
        val packageName = intent.getStringExtra("badge_count_package_name") ?: return
        val count = intent.getIntExtra("badge_count", 0)
        AppSettings.INSTANCE.getPrefs().edit().putInt("BADGECOUNT$packageName", count).apply()
    }
}
