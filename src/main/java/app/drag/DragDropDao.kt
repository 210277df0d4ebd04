package app.drag

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.dragdrop.AppSettings
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase

/**
 * Reads and writes the items of the pages and the dock (drag_drop_table) and the pages
 * themselves (page_table).
 */
object DragDropDao {

    private val db: SQLiteDatabase
        get() = AppDatabase.getDragDropDb()

    /** The next free page id; the page is added to page_table at once. */
    val nextPageId: Int
        get() = nextPageId()

    fun nextPageId(): Int {
        val cursor = db.rawQuery("SELECT MAX(pageid) FROM page_table", null)
        val id = if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getInt(0) + 1 else 0
        cursor.close()
        db.execSQL("INSERT INTO page_table VALUES(?)", arrayOf<Any>(id))
        return id
    }

    /** Inserts an item whose id is 0 (and gives it its new id), or updates the stored row. */
    fun saveItem(item: DragInfo) {
        if (item.id == 0) {
            item.id = db.insert("drag_drop_table", null, values(item)).toInt()
        } else {
            db.update("drag_drop_table", values(item), "id=?", arrayOf(item.id.toString()))
        }
    }

    /** Whether the entry with this package (or folder id) shows a user-made icon or label. */
    fun isDiyEnabled(packageName: String): Boolean =
        AppSettings.INSTANCE.getPrefs().getBoolean("DIY$packageName", false)

    private fun values(item: DragInfo) = ContentValues().apply {
        put("pageid", item.pageId)
        put("x", item.x)
        put("y", item.y)
        put("spanx", item.spanX)
        put("spany", item.spanY)
        put("pname", item.packageName)
        put("cname", item.className)
        put("label", item.tag ?: item.label)
        put("current_icon", item.iconBytes)
        put("icon", item.icon)
        put("intent", item.intentUri)
        put("widgetid", item.widgetId)
    }

    /** Turns on or off the user's own icon and label (drawer_edit_table) of this package. */
    fun setDiyEnabled(packageName: String, enabled: Boolean) {
        AppSettings.INSTANCE.getPrefs().edit().putBoolean("DIY$packageName", enabled).apply()
    }

    fun updatePackage(packageName: String, enabled: Boolean) = setDiyEnabled(packageName, enabled)
}
