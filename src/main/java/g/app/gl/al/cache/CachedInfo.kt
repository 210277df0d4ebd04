package g.app.gl.al.cache

import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase

/** The stored icons and labels of apps (table app_cache), one AppModel a row. */
object CachedInfo {

    /** The stored entry, or null when there is none or its package was updated since. */
    fun find(packageName: String, className: String): AppModel? {
        val cursor = AppDatabase.getDatabase().rawQuery(
            "SELECT pname,cname,icon,default_icon,label,special FROM app_cache WHERE pname=? AND cname=?",
            arrayOf(packageName, className)
        )
        val model = if (cursor.moveToFirst()) {
            try {
                AppModel(cursor).checkUpToDate()
            } catch (e: Exception) {
                null
            }
        } else null
        cursor.close()
        return model
    }

    /** Stores the entry, replacing an older row of the same activity. */
    fun save(model: AppModel) {
        val db = AppDatabase.getDatabase()
        db.delete("app_cache", "pname=? AND cname=?", arrayOf(model.packageName, model.className))
        db.insert("app_cache", null, model.toContentValues())
    }

    /** Drops every row of a package (or of a folder id). */
    fun remove(packageName: String) {
        AppDatabase.getDatabase().delete("app_cache", "pname=?", arrayOf(packageName))
    }

    fun removePackage(packageName: String) = remove(packageName)
}
