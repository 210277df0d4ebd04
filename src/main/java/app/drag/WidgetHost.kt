package app.drag

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/** The frame around one widget on a page or in the dock (root of layout widgets). */
class WidgetHost(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs)
