package app.gl.al.folder

import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase

/** The apps of the folders (folderapps rows) and their places in them. */
object FolderIconStore {

    fun addApp(folderId: Int, packageName: String, className: String, position: Int) {
        AppDatabase.getFolderDb().execSQL(
            "INSERT INTO folderapps VALUES(?,?,?,?)",
            arrayOf<Any?>(folderId, packageName, className, position)
        )
    }
}
