package app.dragdrop

import android.appwidget.AppWidgetHostView
import android.content.Context

/** The view that shows one widget on a page or in the dock. */
class MyAppWidgetHostView(context: Context) : AppWidgetHostView(context)
