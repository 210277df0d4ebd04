package app.dragdrop

import g.app.gl.al.cache.CachedInfo
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase

/** Drops the cached icons and labels of a package or a folder that is gone or changed. */
object CacheCleaner {

    fun clear(packageName: String) {
        CachedInfo.remove(packageName)
    }

    /**
     * A removed or changed package: its cached rows, and the previews of the folders (drawer
     * and home) that show its icon, so that they are built again.
     */
    fun clearForPackage(packageName: String) {
        clear(packageName)
        val cursor = AppDatabase.getDatabase().rawQuery(
            "SELECT id FROM folderapps WHERE pname=? UNION SELECT pageid FROM drag_drop_table WHERE pname=?",
            arrayOf(packageName, packageName)
        )
        while (cursor.moveToNext()) {
            cursor.getString(0)?.let { clearForFolder(it) }
        }
        cursor.close()
    }

    /** A removed or changed folder: its cached rows and its previews. */
    fun clearForFolder(folderId: String) {
        clear(folderId)
        // The builder's list is null until the home screen has built previews.
        if (AppSettings.INSTANCE.getFolderIcons() != null) FolderIconBuilder().removeFolder(folderId)
        FolderIconManager().removeFolder(folderId)
    }
}
