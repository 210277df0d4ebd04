package app.dragdrop

import android.content.Intent
import android.graphics.drawable.Drawable
import app.drag.DragInfo

/** The running home screen, told of the system's broadcasts (AppSettings' receivers). */
interface AppCleanup {

    fun onScreenOn()

    fun onPackageChanged(intent: Intent)

    fun onWidgetBroadcast(intent: Intent)

    /** Shows an item that was just placed and saved (a shortcut another app asked for). */
    fun pinItem(item: DragInfo)

    /** A page or dock item's icon or label was edited (its drag_drop_table row). */
    fun saveIconLabel(id: Int, icon: ByteArray?, label: String, iconChanged: Boolean)

    /** A drawer app's or drawer folder's icon or label was edited (drawer_edit_table). */
    fun saveDrawerEntry(packageName: String, className: String, drawable: Drawable?, label: String, iconChanged: Boolean)

    fun updateItemIcon(id: Int, icon: ByteArray?, label: String, iconChanged: Boolean) =
        saveIconLabel(id, icon, label, iconChanged)

    fun updateAppIcon(packageName: String, className: String, drawable: Drawable?, label: String, iconChanged: Boolean) =
        saveDrawerEntry(packageName, className, drawable, label, iconChanged)

    /** The locker's owner or guest picture was saved. */
    fun refreshUserImages()
}
