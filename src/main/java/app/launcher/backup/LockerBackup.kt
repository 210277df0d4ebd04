/*
 * Backs up and restores the package names kept in the lockedapps table. toSettingsString reloads
 * the table and writes each name followed by [] after items=; parseSettings reads names back,
 * drops ones the package manager cannot find, then rewrites the table.
 */
package app.launcher.backup

import android.content.pm.PackageManager
import app.dragdrop.AppSettings.INSTANCE as AppConfig
import app.dragdrop.ErrorLogger
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase

class LockerBackup(utilRepo: UtilRepository) {
    val prefix: String
        get() = "[LOCKER]->"
    val separator = ","
    val keyValueSeparator = "="
    private val listSuffix = "[]"

    private var lockedPackages: MutableList<String> = mutableListOf()
    private val itemsKey = "items"
    /**
     * Fetched when the object is built, so the app context must be available at construction.
     */
    private val packageManager: PackageManager = AppConfig.instance().context().packageManager!!

    fun removeUninstalled() {
        val list: MutableList<String> = mutableListOf()
        lockedPackages.forEach {
            val installed = isInstalled(it)
            if (!installed) return@forEach
            list.add(it)
        }
        lockedPackages = list
    }

    fun toSettingsString(): String {
        // loadLockedApps appends, so clearing first keeps names from repeating.
        lockedPackages.clear()
        loadLockedApps()
        var settings = prefix +
                "$itemsKey$keyValueSeparator"
        lockedPackages.forEach { settings += "${it}$listSuffix" }
        return "$settings <-[END]->"
    }

    fun loadLockedApps()  {
        val cursor = AppDatabase.database().rawQuery("SELECT * FROM lockedapps", null)
        while (cursor.moveToNext()){
            lockedPackages.add(cursor.getString(0))
        }
        cursor.close()
    }

    fun parseSettings(settings: String) {
        val cleanSetting = settings.substring(prefix.length)
        val tokens = cleanSetting.split(separator)
        for (s in tokens) {
            if (s.contains(itemsKey)) {
                val list =  s.substring((itemsKey.length + keyValueSeparator.length)).split(listSuffix)
                list.forEach {
                    // Names are added to whatever lockedPackages already holds; empty pieces are
                    // skipped.
                    if (it.isNotEmpty()) lockedPackages.add(it)
                }
            }
        }
        removeUninstalled()
        saveLockedApps()
    }

    fun saveLockedApps() {
        // Emptying the table first makes it hold exactly the current list, duplicates included.
        AppDatabase.clearLockedApps()
        lockedPackages.forEach { AppDatabase.database().execSQL("INSERT INTO lockedapps VALUES(?);", arrayOf<Any?>(it)) }
    }

    private fun isInstalled(packageName: String): Boolean {
        return try {
            // Any exception, including a package not being found, is logged and counts as not
            // installed.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            false
        }
    }
}
