package g.app.gl.al.cache

import android.content.ContentValues
import android.database.Cursor
import android.graphics.drawable.Drawable
import app.dragdrop.AppDetail
import app.dragdrop.IconCodec as ThemeHelper
import g.app.gl.al.setup.UpdateTimes

/**
 * Helper class to store the data that needs to be loaded/unloaded from the database
 */
class AppModel {

    var packageName = ""
        private set
    var className = ""
        private set
    private var label = ""
    lateinit var icon: Drawable
    lateinit var defaultIcon: Drawable
    private var updatedTime = -1L
    private var isCalendar = false
    private var isIcCalendar = false
    private var dynamicResId = 0
    private var isWidget = false
    private var isShortcut = false

    constructor(cursor: Cursor) {
        packageName = cursor.getString(0)
        className = cursor.getString(1)
        icon = ThemeHelper.decodeIcon(cursor.getBlob(2))!!
        defaultIcon = ThemeHelper.decodeIcon(cursor.getBlob(3))!!
        label = cursor.getString(4)
        val special = cursor.getString(5)
        val parts = special.split("::")
        for (part in parts) {
            val prop = part.split("=")
            when (prop[0]) {
                "is-d-calendar" -> isCalendar = prop[1].toBoolean()
                "is-d-ic-calendar" -> isIcCalendar = prop[1].toBoolean()
                "dynamic-res-id" -> dynamicResId = prop[1].toInt()
                "is-widget" -> isWidget = prop[1].toBoolean()
                "is-shortcut" -> isShortcut = prop[1].toBoolean()
                "updated-time" -> updatedTime = prop[1].toLong()
            }
        }

    }

    constructor(app: AppDetail) {
        populateFrom(app)
    }

    private fun encodeSpecial(): String {
        return "is-d-calendar=$isCalendar::is-d-ic-calendar=$isIcCalendar::dynamic-res-id=$dynamicResId::is-widget=$isWidget::is-shortcut=$isShortcut::updated-time=$updatedTime"
    }

    private fun populateFrom(app: AppDetail) {
        packageName = app.getPackageName()!!
        className = app.getClassName()!!
        label = app.getLabel()
        icon = app.getIcon()!!
        defaultIcon = app.getDefaultIcon()!!
        isCalendar = app.isCalendar()
        isIcCalendar = app.isIcCalendar()
        dynamicResId = app.getDynamicResId()
        isWidget = app.isWidget()
        isShortcut = app.isShortcut()
        updatedTime = UpdateTimes.lastUpdated(packageName)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        val that = other as AppModel
        if (packageName != that.packageName) return false
        if (className != that.className) return false
        if (label != that.label) return false
        if (isCalendar != that.isCalendar) return false
        if (isIcCalendar != that.isIcCalendar) return false
        if (dynamicResId != that.dynamicResId) return false
        if (isWidget != that.isWidget) return false
        if (isShortcut != that.isShortcut) return false
        return updatedTime == that.updatedTime
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + className.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + updatedTime.hashCode()
        result = 31 * result + isCalendar.hashCode()
        result = 31 * result + isIcCalendar.hashCode()
        result = 31 * result + dynamicResId
        result = 31 * result + isWidget.hashCode()
        result = 31 * result + isShortcut.hashCode()
        return result
    }

    /**
     * Check to see if the stored timestamp is equal to the package's current update time
     * @return This AppModel if the timestamps are equal, null if not
     */
    fun checkUpToDate(): AppModel? {
        return if (updatedTime == UpdateTimes.lastUpdated(packageName)) {
            this
        } else {
            null
        }
    }

    /**
     * Convenience method to create a ContentValues object to reflect this AppModel object
     *
     * @return The generated ContentValues object for the storance of data in the database.
     */
    fun toContentValues(): ContentValues {
        return ContentValues().apply {
            put("pname", packageName)
            put("cname", className)
            put("label", label)
            put("default_icon", ThemeHelper.encodeIcon(defaultIcon))
            put("special", encodeSpecial())
            put("icon", ThemeHelper.encodeIcon(icon))
        }
    }

    /**
     * Where clause that selects this app's row
     */
    fun getWhereClause() = "pname='$packageName' AND cname='$className'"

    /**
     * Convenience method to create an AppDetail object from this AppModel
     *
     * @return The generated AppDetail Object to represent the data from the database
     */
    fun toAppDetail(): AppDetail {
        // Not AppDetail().apply: there the detail's own label, names and icons would shadow this
        // model's.
        val detail = AppDetail()
        detail.setLabel(label)
        detail.setTitle(label)
        detail.setPackageName(packageName)
        detail.setClassName(className)
        detail.setIcon(icon)
        detail.setBadgedIcon(icon)
        detail.setDefaultIcon(defaultIcon)
        detail.setCalendar(isCalendar)
        detail.setIcCalendar(isIcCalendar)
        detail.setDynamicResId(dynamicResId)
        detail.setWidget(isWidget)
        detail.setShortcut(isShortcut)
        return detail
    }
}
