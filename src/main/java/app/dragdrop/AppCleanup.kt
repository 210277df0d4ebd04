package app.dragdrop

import android.content.Intent
import app.drag.DragInfo

/** The running home screen, told of the system's broadcasts (AppSettings' receivers). */
interface AppCleanup {

    fun onScreenOn()

    fun onPackageChanged(intent: Intent)

    fun onWidgetBroadcast(intent: Intent)

    /** Shows an item that was just placed and saved (a shortcut another app asked for). */
    fun pinItem(item: DragInfo)
}
