/*
 * Cleans up launcher data after an app package is fully removed, either from the package-removal
 * broadcast or from a direct call by the running home screen. If the removed package was the
 * chosen icon pack, the icon-pack preferences are reset to the default. Caches are cleared and the
 * package's rows are deleted from the hide, locked, swipe, drag-drop, drawer-edit and folder
 * tables. Folders that end up with no members are removed too, recursively. Gesture entries are
 * rewritten on a separate thread that holds the class lock.
 */
package app.dragdrop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.gesture.GestureLibraries
import android.gesture.GestureLibrary
import android.net.Uri
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import g.app.gl.al.cache.CachedInfo
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import app.dragdrop.AppSettings.INSTANCE as AppConfig

class AppsController : BroadcastReceiver() {

  /**
   * Set by onReceive or removePackage before any cleanup starts; removeGestures later reads it
   * from its own thread.
   */
  private lateinit var context: Context

  private fun closeDatabases() {
    AppDatabase.close()
  }

  private fun initialize() {
    AppDatabase.open(context)
    AppConfig.setPrefs(PreferenceManager.getDefaultSharedPreferences(context))
  }

  private fun onPackageRemoved(intent: Intent) {
    // For a "package:name" uri, the scheme-specific part is the package name itself.
    val pname: String? = intent.data!!.schemeSpecificPart

    // Removal of this launcher's own package is ignored.
    if (pname == null || pname == context.packageName) return

    if (intent.action == "android.intent.action.PACKAGE_FULLY_REMOVED") {

      // Check if iconpack was removed, if yes set to default
      if (pname == AppConfig.getPrefs().getString("ICONPACKPACKAGE", "g.app.gl.al")) {
        AppConfig.getPrefs()
          .edit()
          .putBoolean("ICONPACK", false)
          .putString("ICONPACKPACKAGE", "g.app.gl.al")
          .putString("ICONPACKPACKAGELABEL", "Default")
          .apply()
      }

      CacheCleaner.clearForPackage(pname)
      // Any exception from the database steps is swallowed, so the steps after a failing one do
      // not run.
      try {
        removePackageData(pname)
      } catch (_: Exception) {
      }
    }
  }

  private fun removePackageData(pname: String) {
    removeGestures(pname)
    AppDatabase.hideDb.execSQL("DELETE FROM hide WHERE name=?", arrayOf<Any>(pname))
    AppDatabase.lockedDb.execSQL("DELETE FROM lockedapps WHERE name=?", arrayOf<Any>(pname))
    removeSwipeEntries(pname)
    AppDatabase.dragDropDb.execSQL("DELETE FROM drag_drop_table WHERE pname=?", arrayOf<Any>(pname))
    AppDatabase.dragDropDb.execSQL("DELETE FROM drawer_edit_table WHERE pname=?", arrayOf<Any>(pname))
    CachedInfo.removePackage(pname)
    // Column 0 of each matching folderapps row is kept as a folder id. The ids are collected
    // before the delete so each folder can be checked afterwards.
    val cursor = AppDatabase.folderDb.rawQuery("SELECT * FROM folderapps WHERE pname=?", arrayOf(pname))
    val folderIDs: MutableList<String> = mutableListOf()
    while (cursor.moveToNext()) {
      folderIDs.add(cursor.getString(0))
    }
    cursor.close()
    AppDatabase.folderDb.execSQL("DELETE FROM folderapps WHERE pname=?", arrayOf<Any>(pname))
    // removeFolderApp deletes a folder only when no rows with its id remain.
    for (fid in folderIDs) {
      removeFolderApp(fid)
    }
  }

  private fun removeSwipeEntries(itemname: String) {
    val cursor = AppDatabase.swipeDb.rawQuery("SELECT * FROM swipe WHERE pname=?", arrayOf(itemname))
    // When nothing matches, the cursor is just closed. Otherwise column 0 of each matching swipe
    // row is used as a preference key and reset.
    if (cursor.count > 0) {
      AppDatabase.swipeDb.execSQL("DELETE FROM swipe WHERE pname=?", arrayOf<Any>(itemname))
      while (cursor.moveToNext()) {
        val key = cursor.getString(0)
        resetSwipeSetting(key)
      }
    }
    cursor.close()
  }

  private fun resetSwipeSetting(key: String) {
    // Both the key and the key with "cna" appended are set to "None".
    AppConfig.getPrefs()
      .edit()
      .putString(key, "None")
      .putString(key + "cna", "None")
      .apply()
  }

  /**
   * Takes a folder id. Returns true only when the folder had no members left and was removed; any
   * exception gives false.
   */
  private fun removeFolderApp(pname: String): Boolean {
    try {
      val cur: Cursor = AppDatabase.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=$pname", null)
      if (cur.count < 1) {
        cur.close()
        // The empty folder is then treated as an item in its own right: its gestures, its
        // memberships in parent folders, its swipe bindings and its drag-drop rows are removed.
        // Each parent folder is then checked the same way.
        removeGestures(pname)
        val cursor: Cursor = AppDatabase.folderDb.rawQuery("SELECT * FROM folderapps WHERE pname=?", arrayOf(pname))
        val folderIDs: MutableList<String> = mutableListOf()
        while (cursor.moveToNext()) {
          folderIDs.add(cursor.getString(0))
        }
        cursor.close()
        AppDatabase.folderDb.execSQL("DELETE FROM folderapps WHERE pname=?", arrayOf<Any>(pname))
        AppDatabase.folderDb.execSQL("DELETE FROM folder WHERE id=$pname")
        CacheCleaner.clearForFolder(pname)
        removeSwipeEntries(pname)
        AppDatabase.dragDropDb.execSQL("DELETE FROM drag_drop_table WHERE pname=?", arrayOf<Any>(pname))
        for (fid in folderIDs) {
          removeFolderApp(fid)
        }
        return true
      }
      cur.close()
    } catch (_: Exception) {}
    return false
  }

  private fun removeGestures(pname: String) {
    // Remove gestures in a new thread, one removal at a time so no save overwrites another
    Thread { synchronized(AppsController::class.java) {
      try {
        // A gesture name refers to an item by wrapping it between the [!na] and [!cln] markers.
        val query = "[!na]$pname[!cln]"
        val library: GestureLibrary =
          GestureLibraries.fromFile("${context.filesDir}/geshome")
        if (library.load()) {
          val entries = library.gestureEntries
          // Iterates over a copy, because entries are removed and added inside the loop.
          val iter = ArrayList(entries).iterator()
          while (iter.hasNext()) {
            val removeKey = iter.next()
            if (removeKey.contains(query)) {
              // Unmarked entries keep their gestures but are renamed to the text before " / ". For
              // example, "Open / [!na]com.a[!cln]" becomes "Open". Entries marked /OnApp?!/ or
              // /OnShortcut?! are dropped.
              if (!(removeKey.contains("/OnApp?!/") || removeKey.contains("/OnShortcut?!"))) {
                for (gesture in library.getGestures(removeKey)) {
                  library.removeEntry(removeKey)
                  library.addGesture(removeKey.substring(0, removeKey.indexOf(" / ")), gesture)
                }
              } else {
                library.removeEntry(removeKey)
              }
            }
          }
          // Written once, after every matching entry has been edited.
          library.save()
        }
      } catch (_: Exception) {}
    } }.start()
  }

  override fun onReceive(context: Context, intent: Intent) {
    try {
      if (intent.action != "android.intent.action.PACKAGE_FULLY_REMOVED") return
      // While a home listener is registered, the broadcast is ignored here.
      if (AppConfig.getHomeListener() == null) {
        // Do the cleanup off the main thread
        this.context = context
        // goAsync keeps the broadcast pending until finish is called once the background cleanup
        // is done.
        val pendingResult = goAsync()
        object : AsyncTask<String, Int, String>() {
          override fun doInBackground(vararg s: String): String {
            initialize()
            onPackageRemoved(intent)
            closeDatabases()
            pendingResult.finish()
            return "Completed"
          }
        }.execute()
      }
    } catch (_: Exception) {}
  }

  /**
   * The running home screen's cleanup of a removed package: the same steps, done at once on the
   * database it holds open.
   */
  fun removePackage(context: Context, pname: String) {
    this.context = context
    // The intent is built in the same shape as the broadcast, so onPackageRemoved reads the
    // package name from it and takes the same path.
    onPackageRemoved(Intent("android.intent.action.PACKAGE_FULLY_REMOVED", Uri.fromParts("package", pname, null)))
  }
}
