/*
 * Handles launcher shortcut broadcasts. onReceive sends install requests to onInstallShortcut,
 * which builds a DragInfo from the broadcast extras (target intent URI, title and icon). It turns
 * the icon into PNG bytes through drawableToBitmap and bitmapToPng, then passes the DragInfo to
 * addToLauncher to store it and pin it on the home screen. A toast appears when placement fails.
 * Any exception during install is logged, not rethrown, and uninstall requests are ignored.
 */
package g.app.gl.al.shortcut

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.Toast
import app.dragdrop.AppSettings.INSTANCE as AppConfig
import app.dragdrop.ErrorLogger
import app.dragdrop.R
import app.drag.DragDropDao
import app.drag.DragInfo
import java.io.ByteArrayOutputStream

class AddToHomeShortcutListener : BroadcastReceiver() {

    /**
     * Sets item type and container to 1, opens the database, then places the item. Returns true
     * only when placeItem returns a placed item, which the home listener, if registered, then
     * pins.
     */
    private fun addToLauncher(dragInfo: DragInfo?, context: Context): Boolean {
        if (dragInfo != null) {
            dragInfo.setItemType(1)
            dragInfo.setContainer(1)
            DragDropDao.initDatabase(context)
            val placed = DragDropDao.placeItem(dragInfo)
            if (placed != null) {
                AppConfig.getHomeListener()?.pinItem(placed)
                return true
            }
        }
        return false
    }

    private fun onInstallShortcut(context: Context, intent: Intent) {
        try {
            // A broadcast without extras is dropped silently.
            val extras = intent.getExtras() ?: return
            val dragInfo = DragInfo()
            // The target intent is stored as a string via toUri(0). If the extra is missing, the
            // cast throws and the catch below logs it.
            val shortcut = extras.get("android.intent.extra.shortcut.INTENT") as Intent
            val intentUri = shortcut.toUri(0)
            dragInfo.setIntentUri(intentUri)

            // Stops when the URI is null or empty: the safe call yields null, and `!= false`
            // treats null like true.
            if (dragInfo.getIntentUri()?.isEmpty() != false) return
            dragInfo.setIconPackage(null)

            dragInfo.setTitle(extras.get("android.intent.extra.shortcut.NAME")!!.toString())
            // The icon comes from a resource reference when one is given, otherwise from a bitmap
            // extra.
            val iconRes = extras.get("android.intent.extra.shortcut.ICON_RESOURCE") as Intent.ShortcutIconResource?

            val iconData = if (iconRes != null) {
                dragInfo.setIconPackage(iconRes.packageName)
                val packageManager = context.getPackageManager()
                // Resolves the resource name to an id within the icon package's own resources,
                // then loads that drawable and renders it to PNG.
                drawableToPng(packageManager.getDrawable(iconRes.packageName, packageManager.getResourcesForApplication(iconRes.packageName).getIdentifier(iconRes.resourceName, null, null), null))
            } else {
                bitmapToPng(extras.get("android.intent.extra.shortcut.ICON") as Bitmap?)
            }

            // If there are no icon bytes (no bitmap extra), nothing is added and no toast is
            // shown.
            if (iconData != null && dragInfo.getTitle() != null) {
                dragInfo.setIcon(iconData)
                dragInfo.setTag(AppConfig.getPlusMarker())

                if (!addToLauncher(dragInfo, context)) {
                    Toast.makeText(context, R.string.cant_add_shortcut, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Draws the drawable at its intrinsic size. Non-positive intrinsic sizes, such as the -1 a
     * colour drawable reports, become 1 so createBitmap accepts them.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun bitmapToPng(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) return null
        val outputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        return outputStream.toByteArray()
    }

    private fun drawableToPng(drawable: Drawable?): ByteArray? {
        return bitmapToPng(drawableToBitmap(drawable!!))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.getAction()
        if (action != null && !action.isEmpty()) {
            if (action == "com.android.launcher.action.INSTALL_SHORTCUT") {
                onInstallShortcut(context, intent)
            } else if (action == "com.android.launcher.action.UNINSTALL_SHORTCUT") {
                // Uninstall requests are ignored
            }
        }
    }
}
