package app.dragdrop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.ByteArrayOutputStream

/** Turns stored icon bytes (PNG) into drawables and drawables into bytes. */
object IconCodec {

    /** Null for missing, empty or undecodable bytes. */
    fun decodeIcon(context: Context, bytes: ByteArray?): Drawable? {
        if (bytes == null || bytes.isEmpty()) return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }

    fun decode(context: Context, bytes: ByteArray?): Drawable? = decodeIcon(context, bytes)

    /** A drawable of this app named by its resource name; null for none. */
    fun decode(context: Context, name: String?): Drawable? {
        if (name.isNullOrEmpty()) return null
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        return if (id == 0) null else context.getDrawable(id)
    }

    fun decodeIcon(bytes: ByteArray?): Drawable? =
        decodeIcon(AppSettings.INSTANCE.getRepo().getContext(), bytes)

    fun decode(bytes: ByteArray?): Drawable? = decodeIcon(bytes)

    fun encodeIcon(drawable: Drawable): ByteArray {
        val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
            drawable.bitmap
        } else {
            val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
            val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                val canvas = Canvas(it)
                drawable.setBounds(0, 0, width, height)
                drawable.draw(canvas)
            }
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** The themes of the launcher's screens, for callers that reach them here. */
    @JvmField
    val ThemeHelper: app.dragdrop.ThemeHelper = app.dragdrop.ThemeHelper
}
