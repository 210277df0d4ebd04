package g.app.gl.al.setup

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.dragdrop.AppDetail
import java.util.Calendar

/** Loads drawables, and the icon of a calendar app for today's date. */
class CalendarIconResolver(private val context: Context) {

    fun resolve(resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

    fun loadIcon(resId: Int): Drawable = resolve(resId)!!

    fun getIcon(resId: Int): Drawable = resolve(resId)!!

    /**
     * Picks today's entry from the app's icon array (one drawable a day of the month) and puts it
     * in the detail's calendar icon; false when the app or its array cannot be read.
     */
    fun resolve(detail: AppDetail): Boolean {
        return try {
            val resources = context.packageManager.getResourcesForApplication(detail.packageName!!)
            val icons = resources.obtainTypedArray(detail.iconArrayRes)
            val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            val resId = icons.getResourceId(day - 1, 0)
            icons.recycle()
            if (resId == 0) return false
            detail.calendarIcon = resources.getDrawable(resId, null)
            detail.calendarIcon != null
        } catch (e: Exception) {
            false
        }
    }

    object IconResolver {
        @JvmStatic
        fun resolve(context: Context, resId: Int): Drawable = ContextCompat.getDrawable(context, resId)!!

        @JvmStatic
        fun getDrawable(context: Context, resId: Int): Drawable = resolve(context, resId)
    }
}
