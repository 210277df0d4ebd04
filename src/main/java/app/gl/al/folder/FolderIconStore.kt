package app.gl.al.folder

import app.dragdrop.AppDetail
import app.dragdrop.AppSettings
import g.app.gl.al.setup.AppDatabaseHolder

/** The apps of the folders (folderapps rows) and their order. */
object FolderIconStore {

    /**
     * Puts the item at its position (app.position) in its folder (app.pageId) and numbers the
     * folder's items 0, 1, 2... in the new order. Entries read from drag_drop_table (home
     * folders, with a home name) keep their order in x; the others in folderapps.position.
     */
    fun savePosition(app: AppDetail) {
        val folderId = app.pageId.toString()
        val homeItem = app.homeName == AppSettings.INSTANCE.getHomeName()
        val db = if (homeItem) AppDatabaseHolder.AppDatabase.viewdb else AppDatabaseHolder.AppDatabase.folderdb
        val cursor = if (homeItem) {
            db.rawQuery("SELECT id FROM drag_drop_table WHERE pageid=? ORDER BY x ASC", arrayOf(folderId))
        } else {
            db.rawQuery("SELECT pname,cname FROM folderapps WHERE id=? ORDER BY position ASC", arrayOf(folderId))
        }
        val keys = ArrayList<Array<String>>()
        while (cursor.moveToNext()) {
            keys.add(if (homeItem) arrayOf(cursor.getString(0)) else arrayOf(cursor.getString(0), cursor.getString(1)))
        }
        cursor.close()
        val own = if (homeItem) arrayOf(app.id.toString()) else arrayOf(app.packageName, app.className)
        val from = keys.indexOfFirst { it.contentEquals(own) }
        if (from < 0) return
        keys.add(Math.min(app.position, keys.size - 1), keys.removeAt(from))
        db.beginTransaction()
        try {
            for (index in keys.indices) {
                if (homeItem) {
                    db.execSQL("UPDATE drag_drop_table SET x=? WHERE id=?", arrayOf<Any>(index, keys[index][0]))
                } else {
                    db.execSQL(
                        "UPDATE folderapps SET position=? WHERE id=? AND pname=? AND cname=?",
                        arrayOf<Any>(index, folderId, keys[index][0], keys[index][1])
                    )
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun addApp(folderId: Int, packageName: String, className: String, position: Int) {
        AppDatabaseHolder.AppDatabase.getFolderDb().execSQL(
            "INSERT INTO folderapps VALUES(?,?,?,?)",
            arrayOf<Any?>(folderId, packageName, className, position)
        )
    }
}
