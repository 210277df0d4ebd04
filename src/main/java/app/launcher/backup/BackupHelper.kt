package app.launcher.backup

import android.net.Uri
import android.util.Base64
import app.drag.DragInfo
import app.dragdrop.AppSettings.INSTANCE as AppConfig
import app.dragdrop.ErrorLogger
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import g.app.gl.al.setup.GestureTypes
import java.io.File

/**
 * Gathers the chosen sections into one backup text, and applies the chosen sections of a backup
 * text. The text is a header record "[BACKUP]->version=V,width=W,height=H" and one record per
 * section, each "<key>name=value,... <-[END]->" with the section's key as its prefix. The section
 * classes write and read their own records. The sections kept here write their prefs under the
 * prefs' names, their tables as "table=row[]row[]" (a row's columns joined by "&") and their files
 * as Base64; texts are URI-encoded, a null column is NULL.
 */
class BackupHelper {

    /** The prefs, tables and files of a section kept here. */
    private class PlainSection(
        val ints: List<String> = emptyList(),
        val booleans: List<String> = emptyList(),
        val strings: List<String> = emptyList(),
        val tables: List<String> = emptyList(),
        val files: List<String> = emptyList()
    )

    private val records = LinkedHashMap<String, String>()
    private var text = ""
    private var keepSizes = false
    private var restoredItems: List<DragInfo> = emptyList()

    private val context get() = AppConfig.getRepo().getContext()

    /** Reads each chosen section's record from the prefs, tables and files. */
    @Synchronized
    fun backup(keys: List<String>) {
        records.clear()
        val utilRepo = UtilRepository(context, false)
        for (key in keys) {
            // A section that cannot be read is left out; the others are still saved.
            try {
                records[key] = export(key, utilRepo)
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
    }

    /** Builds the text of the last backup; it waits for a backup that is still running. */
    @Synchronized
    fun load() {
        val metrics = context.resources.displayMetrics
        text = if (records.isEmpty()) "" else HEADER + "version=$VERSION,width=${metrics.widthPixels}," +
                "height=${metrics.heightPixels}$END" + records.values.joinToString("")
    }

    fun exportText(): String = text

    /** The status first, then the keys of the sections the text holds. */
    @Synchronized
    fun parseBackup(content: String): MutableList<String> {
        records.clear()
        try {
            val pieces = content.split(END)
            if (pieces.size < 3 || pieces.last().isNotBlank() || !pieces[0].startsWith(HEADER)) {
                return mutableListOf(NOT_VALID_FILE)
            }
            val header = pairs(pieces[0].substring(HEADER.length))
            val version = header["version"]?.toIntOrNull() ?: return mutableListOf(NOT_VALID_FILE)
            if (version != VERSION) return mutableListOf(NOT_VALID_VERSION)
            val metrics = context.resources.displayMetrics
            keepSizes = header["width"] == metrics.widthPixels.toString() &&
                    header["height"] == metrics.heightPixels.toString()
            for (piece in pieces.subList(1, pieces.size - 1)) {
                val key = KEYS.firstOrNull { piece.startsWith(it) }
                if (key == null) {
                    records.clear()
                    return mutableListOf(NOT_VALID_FILE)
                }
                records[key] = piece + END
            }
            return (listOf(SUCCESS) + records.keys).toMutableList()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            return mutableListOf(UNKNOWN_ERROR)
        }
    }

    /** Applies the chosen sections that the parsed text holds; false when one of them fails. */
    @Synchronized
    fun applyRestore(keys: List<String>): Boolean {
        val utilRepo = UtilRepository(context, keepSizes)
        return try {
            for (key in keys) {
                restore(key, records[key] ?: continue, utilRepo)
            }
            true
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            false
        }
    }

    /** The restored widgets, which are bound again before they are stored; handed out once. */
    fun takeRestoredItems(): List<DragInfo> = restoredItems.also { restoredItems = emptyList() }

    private fun export(key: String, utilRepo: UtilRepository): String = when (key) {
        HOME -> HomeLayoutBackup(utilRepo).toSettingsString()
        HOME_GES_UI -> HomeGestureBackup(utilRepo).toSettingsString()
        DRAWER -> DrawerBackup(utilRepo).serialize()
        GESTURES -> GestureBackup(utilRepo).serialize()
        FOLDER -> FolderBackup(utilRepo).serialize()
        LOCKER -> LockerBackup(utilRepo).toSettingsString()
        else -> key + exportPlain(PLAIN.getValue(key)) + END
    }

    private fun restore(key: String, record: String, utilRepo: UtilRepository) {
        when (key) {
            HOME -> HomeLayoutBackup(utilRepo).run {
                parseSettings(record)
                restoredItems = pendingDragItems
            }
            HOME_GES_UI -> HomeGestureBackup(utilRepo).parseSettings(record)
            DRAWER -> {
                // The drawer's folders are written anew; their old rows go first.
                AppDatabase.getFolderDb().execSQL("DELETE FROM folderapps WHERE id IN (SELECT id FROM folder)")
                AppDatabase.getFolderDb().execSQL("DELETE FROM folder")
                DrawerBackup(utilRepo).parseBackup(record)
            }
            GESTURES -> GestureBackup(utilRepo).deserialize(record)
            FOLDER -> FolderBackup(utilRepo).deserialize(record)
            LOCKER -> LockerBackup(utilRepo).parseSettings(record)
            else -> restorePlain(PLAIN.getValue(key), pairs(record.substring(key.length).removeSuffix(END)))
        }
    }

    private fun exportPlain(section: PlainSection): String {
        val prefs = AppConfig.getPrefs()
        val tokens = ArrayList<String>()
        section.ints.filter { prefs.contains(it) }.forEach { tokens.add("$it=${prefs.getInt(it, 0)}") }
        section.booleans.filter { prefs.contains(it) }.forEach { tokens.add("$it=${prefs.getBoolean(it, false)}") }
        section.strings.filter { prefs.contains(it) }.forEach { tokens.add("$it=${encode(prefs.getString(it, null))}") }
        for (table in section.tables) {
            val rows = StringBuilder()
            AppDatabase.getDatabase().rawQuery("SELECT * FROM $table", null).use { cursor ->
                while (cursor.moveToNext()) {
                    (0 until cursor.columnCount).joinTo(rows, "&") { encode(cursor.getString(it)) }
                    rows.append("[]")
                }
            }
            tokens.add("$table=$rows")
        }
        for (name in section.files) {
            val file = File(context.filesDir, name)
            tokens.add("$name=" + if (file.exists()) Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) else NULL)
        }
        return tokens.joinToString(",")
    }

    /** Rewrites the section's prefs (one missing from the record is removed), tables and files. */
    private fun restorePlain(section: PlainSection, values: Map<String, String>) {
        val editor = AppConfig.getPrefs().edit()
        section.ints.forEach { name -> values[name]?.let { editor.putInt(name, it.toInt()) } ?: editor.remove(name) }
        section.booleans.forEach { name -> values[name]?.let { editor.putBoolean(name, it.toBoolean()) } ?: editor.remove(name) }
        section.strings.forEach { name -> values[name]?.let { editor.putString(name, decode(it)) } ?: editor.remove(name) }
        editor.commit()
        val db = AppDatabase.getDatabase()
        for (table in section.tables) {
            db.execSQL("DELETE FROM $table")
            // Each row ends with "[]", so the piece after the last one is not a row.
            for (row in (values[table] ?: continue).split("[]").dropLast(1)) {
                val columns = row.split("&").map { decode(it) }
                db.execSQL("INSERT INTO $table VALUES(${columns.joinToString(",") { "?" }})", columns.toTypedArray())
            }
        }
        for (name in section.files) {
            val file = File(context.filesDir, name)
            val value = values[name]
            if (value == null || value == NULL) file.delete() else file.writeBytes(Base64.decode(value, Base64.NO_WRAP))
        }
    }

    private fun encode(value: String?): String = if (value == null) NULL else Uri.encode(value)

    private fun decode(value: String): String? = if (value == NULL) null else Uri.decode(value)

    private fun pairs(body: String): Map<String, String> =
        body.split(",").filter { it.contains("=") }.associate { it.substringBefore("=") to it.substringAfter("=") }

    companion object {
        const val SUCCESS = "SUCCESS"
        const val NOT_VALID_VERSION = "NOT VALID VERSION"
        const val NOT_VALID_FILE = "NOT VALID FILE"
        const val UNKNOWN_ERROR = "UNKNOWN ERROR"

        /** The version of the backup text this build writes and reads. */
        const val VERSION = 1
        private const val HEADER = "[BACKUP]->"
        private const val END = " <-[END]->"
        private const val NULL = "NULL"

        private const val HOME = "[HOME]->"
        private const val DOCK_BK = "[DOCK-BK]->"
        private const val HOME_GES_UI = "[HOME-GES-UI]->"
        private const val DRAWER = "[APP-DRAWER]->"
        private const val GESTURES = "[HOME-GESTURE]->"
        private const val WALLPAPER = "[WALLPAPER]->"
        private const val SWIPE = "[SWIPE]->"
        private const val LOOK_FEEL = "[LOOK-FEEL]->"
        private const val SECURITY = "[SECURITY]->"
        private const val LOCKER = "[LOCKER]->"
        private const val FOLDER = "[FOLDER]->"

        private val SWIPE_TYPES = listOf(
            "doubletap", "longclick", "swipeup", "swipeleft", "swiperight",
            GestureTypes.firstProType(), GestureTypes.secondProType(),
            GestureTypes.thirdProType(), GestureTypes.fourthProType()
        )

        private val PLAIN = mapOf(
            DOCK_BK to PlainSection(
                ints = listOf("DOCKBKstrokesize", "DOCKBKrighttop", "DOCKBKrightbottom", "DOCKBKlefttop",
                    "DOCKBKleftbottom", "DOCKBKstrokeclr", "DOCKBKbkclr"),
                booleans = listOf("DOCKBKmtop", "DOCKBKmbottom", "DOCKBKmright", "DOCKBKmleft", "DOCKBKdrawnavbar")
            ),
            WALLPAPER to PlainSection(booleans = listOf("OWNERIMG", "GUESTIMG"), files = listOf("ownerimg", "guestimg")),
            SWIPE to PlainSection(
                booleans = listOf("SWIPE", "DoubleLongSwipe"),
                strings = SWIPE_TYPES + SWIPE_TYPES.map { it + "cna" },
                tables = listOf("swipe")
            ),
            LOOK_FEEL to PlainSection(
                ints = listOf("THEME", "DALERTTHEME", "DALERTBKCLR", "DALERTTITLECLR", "DALERTTXTCLR", "DALERTBTNCLR",
                    "DALERTICCLR", "USERNAMECLR", "UNREADBADGEBKCLR", "UNREADBADGESTROKECLR", "UNREADBADGETEXTCLR")
            ),
            SECURITY to PlainSection(
                booleans = listOf("VALID_PASSWORD", "FINGER_LOCK", "FOR_OWNER_ONLY", "VIBRATEPATTERN"),
                strings = listOf("OWNERNAME", "GUESTNAME"),
                tables = listOf("password", "passwordpattern", "passwordhide", "forgot", "forgotans", "locked",
                    "owner", "theme")
            )
        )

        private val KEYS = listOf(HOME, DOCK_BK, HOME_GES_UI, DRAWER, GESTURES, WALLPAPER, SWIPE, LOOK_FEEL,
            SECURITY, LOCKER, FOLDER)
    }
}
