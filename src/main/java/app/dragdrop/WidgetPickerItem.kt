package app.dragdrop

import android.content.ComponentName
import android.graphics.drawable.Drawable

/**
 * One entry of the widget picker's second grid: a widget provider (configurable), a shortcut
 * activity or one of the launcher's own entries, with the cells it takes on a page.
 */
class WidgetPickerItem {
    var label: String? = null
    var component: ComponentName? = null
    var icon: Drawable? = null
    var configurable = false
    var spanX = 1
    var spanY = 1
}
