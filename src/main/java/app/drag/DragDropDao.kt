package app.drag

import android.content.ContentValues
import android.content.Context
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
            updateItem(item)
        }
    }

    /** Stores the item's row as it is now. */
    fun updateItem(item: DragInfo) {
        db.update("drag_drop_table", values(item), "id=?", arrayOf(item.id.toString()))
    }

    fun removeItem(item: DragInfo) {
        db.delete("drag_drop_table", "id=?", arrayOf(item.id.toString()))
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

    /** Deletes the page and the items on it. */
    fun deletePage(pageId: Int) {
        val args = arrayOf(pageId.toString())
        db.delete("drag_drop_table", "pageid=?", args)
        db.delete("page_table", "pageid=?", args)
    }

    /**
     * Swaps the two pages' places in the page order (the row order of page_table); each page
     * keeps its id and its items.
     */
    fun swapPages(firstId: Int, secondId: Int) {
        db.execSQL("UPDATE page_table SET pageid = CASE pageid WHEN ? THEN ? ELSE ? END WHERE pageid IN (?, ?)",
            arrayOf<Any>(firstId, secondId, firstId, firstId, secondId))
    }

    /**
     * Lets a receiver that runs without the home screen reach the prefs and the database. The
     * helper is made for this application but not held open: the connection opens on first use,
     * and the home screen's own open and close count on as before.
     */
    fun initDatabase(context: Context) {
        AppSettings.INSTANCE.initPrefs(context)
        AppDatabase.open(context)
        AppDatabase.close()
    }

    /** The ids of the pages, in page_table order. */
    fun pageIds(): List<Int> {
        val cursor = db.rawQuery("SELECT pageid FROM page_table ORDER BY rowid", null)
        val ids = ArrayList<Int>()
        while (cursor.moveToNext()) ids.add(cursor.getInt(0))
        cursor.close()
        return ids
    }

    /**
     * Puts the item at the first free cell that holds its spans (cut to the grid) on the given
     * pages, all of them in page_table order by default, and saves it; null when no page has
     * room. A marker in the tag (a shortcut's plusMarker) becomes the class name, so the title
     * is what column 8 stores.
     */
    fun placeItem(item: DragInfo, pages: List<Int> = pageIds()): DragInfo? {
        val prefs = AppSettings.INSTANCE.getPrefs()
        item.spanX = item.spanX.coerceIn(1, prefs.getInt("HOMECOLUMNNO", 4))
        item.spanY = item.spanY.coerceIn(1, prefs.getInt("HOMEROWNO", 5))
        for (page in pages) {
            val cell = freeCell(page, item.spanX, item.spanY) ?: continue
            item.pageId = page
            item.x = cell[0]
            item.y = cell[1]
            if (item.className == null) {
                item.className = item.tag
                item.tag = null
            }
            saveItem(item)
            return item
        }
        return null
    }

    /**
     * The first cell, row by row and left to right, where spanX x spanY cells of the page's grid
     * (prefs HOMECOLUMNNO x HOMEROWNO) are free of stored items; null when there is none.
     */
    fun freeCell(pageId: Int, spanX: Int, spanY: Int): IntArray? {
        val prefs = AppSettings.INSTANCE.getPrefs()
        val cols = prefs.getInt("HOMECOLUMNNO", 4)
        val rows = prefs.getInt("HOMEROWNO", 5)
        val used = Array(rows) { BooleanArray(cols) }
        val cursor = db.rawQuery(
            "SELECT x, y, spanx, spany FROM drag_drop_table WHERE pageid=?", arrayOf(pageId.toString())
        )
        while (cursor.moveToNext()) {
            val x = cursor.getInt(0)
            val y = cursor.getInt(1)
            for (row in y until y + cursor.getInt(3)) for (col in x until x + cursor.getInt(2)) {
                if (row in 0 until rows && col in 0 until cols) used[row][col] = true
            }
        }
        cursor.close()
        for (y in 0..rows - spanY) for (x in 0..cols - spanX) {
            val free = (y until y + spanY).all { row -> (x until x + spanX).none { used[row][it] } }
            if (free) return intArrayOf(x, y)
        }
        return null
    }

    /** Inserts the item as a new row, under its own id when it has one, and keeps the row's id. */
    fun insertItem(item: DragInfo): Long {
        val values = values(item)
        if (item.id > 0) values.put("id", item.id)
        val row = db.insert("drag_drop_table", null, values)
        if (row > 0) item.id = row.toInt()
        return row
    }

    /** Turns on or off the user's own icon and label (drawer_edit_table) of this package. */
    fun setDiyEnabled(packageName: String, enabled: Boolean) {
        AppSettings.INSTANCE.getPrefs().edit().putBoolean("DIY$packageName", enabled).apply()
    }

    fun updatePackage(packageName: String, enabled: Boolean) = setDiyEnabled(packageName, enabled)
}
