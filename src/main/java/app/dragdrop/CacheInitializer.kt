/*
 * Draws the folder drawable once, at its own size, into an ARGB bitmap and stores it in
 * AppSettings as the placeholder icon.
 */
package app.dragdrop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat

/** Loads the placeholder icon, the backdrop that folder previews are drawn on. */
class CacheInitializer(context: Context) {

    init {
        val drawable = ContextCompat.getDrawable(context, R.drawable.augl_folder)!!
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below 1.
        val size = Math.max(drawable.intrinsicWidth, 1)
        val bitmap = Bitmap.createBitmap(size, Math.max(drawable.intrinsicHeight, 1), Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        AppSettings.INSTANCE.setPlaceholderIcon(bitmap)
    }
}
