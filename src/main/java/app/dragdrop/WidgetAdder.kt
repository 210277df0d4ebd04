package app.dragdrop

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import app.drag.DragDropDao
import app.drag.DragInfo

/**
 * Opens the widget picker over the home screen and puts what is long-pressed there on the page
 * shown. A widget gets an id from the widget host and is bound (through the system's bind screen
 * when binding is not allowed yet), then configured when its provider has a configure activity,
 * then saved. A shortcut activity is started and its result becomes a shortcut; the launcher's
 * own quick-action entry becomes a shortcut to that screen. Back closes the top layer first.
 */
class WidgetAdder(private val activity: HomeActivity) : WidgetPickerPanel.WidgetPickListener {

    private var layer: RelativeLayout? = null
    private var panel: WidgetPickerPanel? = null
    /** The entry picked, kept while a bind, configure or shortcut screen is shown. */
    private var picked: WidgetPickerItem? = null
    private var widgetId = 0

    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (panel!!.dismissTopmost()) close()
        }
    }

    init {
        activity.onBackPressedDispatcher.addCallback(activity, backCallback)
    }

    /** Whether the picker is shown over the home screen. */
    val isShown: Boolean
        get() = panel != null

    fun show() {
        if (panel != null) return
        // Nothing fills the list of held-back packages yet: with none, no package is held back.
        if (AppSettings.INSTANCE.getListNames() == null) AppSettings.INSTANCE.setListNames(ArrayList())
        val host = RelativeLayout(activity)
        activity.findViewById<FrameLayout>(R.id.home_root)!!.addView(
            host, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        layer = host
        panel = WidgetPickerPanel(
            activity, host, this,
            AnimationUtils.loadAnimation(activity, android.R.anim.fade_in),
            AnimationUtils.loadAnimation(activity, android.R.anim.fade_out)
        )
        backCallback.isEnabled = true
    }

    private fun close() {
        panel?.hideAll()
        (layer?.parent as ViewGroup?)?.removeView(layer)
        layer = null
        panel = null
        backCallback.isEnabled = false
    }

    override fun onWidgetPicked(info: WidgetPickerItem, view: View) {
        val component = info.component ?: return
        close()
        picked = info
        try {
            when {
                info.configurable -> bindWidget(info)
                component.className == QUICK_ACTIONS -> placeShortcut(
                    Intent(Intent.ACTION_MAIN).setComponent(component), info.label, null
                )
                else -> activity.startActivityForResult(
                    Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(component), REQUEST_SHORTCUT
                )
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            Toast.makeText(activity, R.string.cant_add_widget, Toast.LENGTH_SHORT).show()
        }
    }

    private fun bindWidget(info: WidgetPickerItem) {
        widgetId = AUGApplication.mAppWidgetHost.allocateAppWidgetId()
        if (AUGApplication.mAppWidgetManager.bindAppWidgetIdIfAllowed(widgetId, info.component)) {
            configureWidget()
        } else {
            val bind = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.component)
            activity.startActivityForResult(bind, REQUEST_BIND)
        }
    }

    private fun configureWidget() {
        val provider = AUGApplication.mAppWidgetManager.getAppWidgetInfo(widgetId)
        if (provider?.configure == null) {
            saveWidget()
            return
        }
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setComponent(provider.configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        activity.startActivityForResult(configure, REQUEST_CONFIGURE)
    }

    /** Widget rows: pname = provider package, cname = emptyMarker + provider class. */
    private fun saveWidget() {
        val info = picked ?: return
        val item = DragInfo()
        item.packageName = info.component!!.packageName
        item.className = AppSettings.INSTANCE.getEmptyMarker() + info.component!!.className
        item.label = info.label
        item.widgetId = widgetId
        item.spanX = info.spanX
        item.spanY = info.spanY
        if (place(item) == null) deleteWidget()
    }

    private fun deleteWidget() {
        try {
            AUGApplication.mAppWidgetHost.deleteAppWidgetId(widgetId)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /** A shortcut activity's result: the intent, the name and the icon (a resource or a bitmap). */
    private fun addShortcut(data: Intent) {
        @Suppress("DEPRECATION")
        val target = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT) ?: return
        @Suppress("DEPRECATION")
        val iconRes = data.getParcelableExtra<Intent.ShortcutIconResource>(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)
        var icon: Drawable? = null
        try {
            if (iconRes != null) {
                val res = activity.packageManager.getResourcesForApplication(iconRes.packageName)
                icon = res.getDrawable(res.getIdentifier(iconRes.resourceName, null, null), null)
            } else {
                @Suppress("DEPRECATION")
                val bitmap = data.getParcelableExtra<Bitmap>(Intent.EXTRA_SHORTCUT_ICON)
                if (bitmap != null) icon = BitmapDrawable(activity.resources, bitmap)
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        placeShortcut(target, data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) ?: picked?.label, icon)
    }

    /**
     * Shortcut rows: pname = the package of the entry picked, cname = plusMarker (placeItem moves
     * the tag there), label = the name, icon = the icon (the entry's own when none came), intent.
     */
    private fun placeShortcut(target: Intent, name: String?, icon: Drawable?) {
        val item = DragInfo()
        item.packageName = picked?.component?.packageName
        item.tag = AppSettings.INSTANCE.getPlusMarker()
        item.title = name
        (icon ?: picked?.icon)?.let { item.setIcon(IconCodec.encodeIcon(it)) }
        item.intentUri = target.toUri(0)
        place(item)
    }

    private fun place(item: DragInfo): DragInfo? {
        val placed = DragDropDao.placeItem(item, listOf(activity.currentPageId()))
        if (placed == null) {
            Toast.makeText(activity, R.string.no_room_on_page, Toast.LENGTH_SHORT).show()
        } else {
            activity.pinItem(placed)
        }
        return placed
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val ok = resultCode == Activity.RESULT_OK
        when (requestCode) {
            REQUEST_BIND -> if (ok) configureWidget() else deleteWidget()
            REQUEST_CONFIGURE -> if (ok) saveWidget() else deleteWidget()
            REQUEST_SHORTCUT -> if (ok && data != null) addShortcut(data)
        }
    }

    companion object {
        /** The launcher's quick-action screen, offered in the picker under its own entry. */
        const val QUICK_ACTIONS = "g.app.gl.al.Shortcuts"
        const val REQUEST_BIND = 601
        const val REQUEST_CONFIGURE = 602
        const val REQUEST_SHORTCUT = 603
    }
}
