/*
 * Backs up and restores the app drawer's settings, folders and custom app icons and labels as one
 * delimited text string. serialize first calls loadSettings, which copies the drawer preferences
 * into the fields and loads folders and custom entries from the folder and drawer_edit databases.
 * It then writes every field as key=value pairs after headerPrefix and closes with " <-[END]->".
 * parseBackup goes the other way: it fills the same fields and lists from such a string, calls
 * applyLayout to fit the grid values to the current screen, and then calls saveSettings to write
 * preferences and database rows. The nested DrawerFolder, FolderAppEntry and DrawerAppEntry
 * classes each build themselves from either a cursor row or their own serialized text, and isValid
 * drops any whose required fields are missing.
 */
package app.launcher.backup

import android.content.ContentValues
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import app.dragdrop.BadgeUtils
import app.dragdrop.HomeActivity
import app.dragdrop.GridCalculator as LayoutCalculator
import app.dragdrop.AppSettings.INSTANCE as Prefs
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import app.gl.al.folder.FolderIconStore

/**
 * Holds one snapshot of drawer state. loadSettings and parseBackup both write into the same fields
 * and append to the same folder and entry lists.
 */
class DrawerBackup(private val utilRepo: UtilRepository)
{

    /**
     * Each field pairs with one preference key in loadSettings and saveSettings. Some backup keys
     * use other names: keyBackgroundColor carries drawerColor, keyMenuColor carries appsColor and
     * keyWallpaperAlpha carries backgroundAlpha.
     */
    private var drawerColor = 0
    private var backgroundAlpha = 0
    private var appsColor = 0
    private var cardColor = 0
    private var cardEnabled = false
    private var viewStyle = 0
    private var columnNo = 0
    private var rowNo = 0
    private var imgHeight = 0
    private var imgVisibility = true
    private var imgHeightCurrent = 0
    private var txtHeight = 0
    private var txtVisibility = true
    private var textSize = 0
    private var textSizeCurrent = 0
    private var textColor = 0
    /**
     * Stored under the preference key TXTWIDTH and the backup key cellWidth.
     */
    private var cellWidth = 0
    private var pageAnimation = 0
    private var showMenuBar = true
    private var rememberPosition = true
    /**
     * Written to the backup under keyShowScrollIndex.
     */
    private var fastScrollVertical = true
    private var swipeDownToClose = true

    /**
     * Holds only entries that passed isValid, loaded from the databases by loadSettings or from
     * backup text by parseBackup. saveSettings writes them back.
     */
    private var folders: MutableList<DrawerFolder> = ArrayList()
    private var diyApps: MutableList<DrawerAppEntry> = ArrayList()

    /**
     * Separator levels: "," between top-level keys, "[]" between folders or DIY entries, "!"
     * between folder fields, "{}" between folder apps, "&" between entry fields. Folder names and
     * labels are URI-encoded ("!" too), so they hold none of these.
     */
    val listSeparator = ","
    val keyValueSeparator = "="
    /**
     * Follows every folder and every entry, including the last one, so each list ends with an
     * empty or leftover piece after splitting.
     */
    private val itemEndMarker = "[]"

    /**
     * parseBackup matches these keys by prefix, so a key that starts with another key must be
     * tested first. imgHeightCurrent and textSizeCurrent depend on this order.
     */
    private val keyBackgroundColor = "bkClr"
    private val keyWallpaperAlpha = "wallpaperAlpha"
    private val keyMenuColor = "menuClr"
    private val keyCardColor = "cardClr"
    private val keyShowScrollIndex = "showScrollIndex"
    private val keyCardEnabled = "cardEnabled"
    private val keyViewStyle = "viewStyle"
    private val keyMenuBarVisible = "menuBarVisible"

    private val keyColumnNo = "clmnNo"
    private val keyRowNo = "rowNo"
    private val keyImgHeight = "imgHeight"
    private val keyImgVisibility = "imgVisibility"
    private val keyImgHeightCurrent = "imgHeightCurrent"
    private val keyTxtHeight = "txtHeight"
    private val keyTxtVisibility = "txtVisibility"
    private val keyTextSize = "textSize"
    private val keyTextSizeCurrent: String = "textSizeCurrent"
    private val keyTextColor = "textClr"
    private val keyCellWidth = "cellWidth"
    private val keyFolders = "folders"
    private val keyDiy = "diy"
    private val keyRememberPosition = "rememberPosition"
    private val keySwipeDownToClose = "swipeDownToClose"
    private val keyPageAnimation = "pageAnimation"

    /**
     * Resolved when the object is built, so Prefs must already hold an app context. The !! throws
     * if no package manager is returned.
     */
    private val packageManager = Prefs.instance().appContext().packageManager!!

    /**
     * parseBackup drops exactly this many leading characters without checking them, so its input
     * must begin with this prefix.
     */
    val headerPrefix: String
        get() = "[APP-DRAWER]->"

    /**
     * A row of drawer_edit_table: an app's custom icon and label.
     */
    private class DrawerAppEntry
    {

        // Values are never split on "=", so Base64 padding "=" in the icon value survives parsing.
        private val fieldSeparator = "&"
        private val keyValueSeparator = "="

        private val keyPackageName = "pName"
        private val keyClassName = "cName"
        private val keyIconBlob = "iconBlob"
        private val keyLabel = "label"
        // Written in place of a missing icon, and decoded back to null.
        private val nullMarker = "NULL"

        var packageName = ""
            private set
        var className = ""
            private set
        var iconBytes: ByteArray? = null
            private set
        // Kept when restored text has no label field. The cursor constructor also falls back to it
        // when the label column is null.
        var label: String? = Prefs.defaultLabel()
            private set

        /**
         * Use this constructor to extract entries from a stored item
         */
        constructor(cursor: Cursor) {
            // Reads columns by position from SELECT * on drawer_edit_table, so the table's first
            // four columns must be package, class, icon blob and label in that order. These are
            // the same names that saveSettings inserts.
            packageName = cursor.getString(0)
            className = cursor.getString(1)
            iconBytes = cursor.getBlob(2)
            label = cursor.getString(3) ?: Prefs.defaultLabel()
        }

        /**
         * Use this constructor to generate the entries from restored item
         */
        constructor(str: String) {
            // Text with no "&" gives a single part and leaves every field at its default, so
            // isValid rejects it. parseBackup relies on this to drop the " <-[END]->" tail that
            // follows the last "[]".
            val parts = str.split(fieldSeparator)
            if (parts.size > 1) {
                for (part in parts) {
                    when {
                        // Each value starts one separator past its key, so "pName=com.x" yields
                        // "com.x". The keys pName, cName, iconBlob and label share no prefix, so
                        // the order of these branches does not matter.
                        part.startsWith(keyPackageName) -> packageName =
                            part.substring(keyPackageName.length + keyValueSeparator.length)

                        part.startsWith(keyClassName) -> className =
                            part.substring(keyClassName.length + keyValueSeparator.length)

                        part.startsWith(keyLabel) -> label =
                            Uri.decode(part.substring(keyLabel.length + keyValueSeparator.length))

                        part.startsWith(keyIconBlob) -> iconBytes =
                            decodeIcon(part.substring(keyIconBlob.length + keyValueSeparator.length))
                    }
                }
            }
        }

        private fun decodeIcon(s: String): ByteArray? {
            if (s == nullMarker) return null

            // Base64.DEFAULT output can contain line breaks, "+", "/" and "=", but none of the
            // list separators, so it sits in the text without further encoding.
            return Base64.decode(s, Base64.DEFAULT)
        }

        private fun encodeIcon(): String {
            return if (iconBytes != null) {
                Base64.encodeToString(iconBytes, Base64.DEFAULT) ?: nullMarker
            } else {
                nullMarker
            }
        }

        // Produces pName=P&cName=C&iconBlob=Base64-or-NULL&label=encoded-label, which the String
        // constructor parses back.
        fun serialize(): String {
            val sb = StringBuilder()

            sb.append(keyPackageName)
                .append(keyValueSeparator).append(packageName)
                .append(fieldSeparator)
                .append(keyClassName)
                .append(keyValueSeparator).append(className)
                .append(fieldSeparator)
                .append(keyIconBlob)
                .append(keyValueSeparator).append(encodeIcon())
                .append(fieldSeparator)
                .append(keyLabel)
                .append(keyValueSeparator).append(Uri.encode(label))

            return sb.toString()
        }

        // Entries without a package or a class name are dropped both on load and on restore.
        fun isValid(): Boolean {
            return (packageName.isNotEmpty() && className.isNotEmpty())
        }
    }

    /**
     * A folder id and name with its apps. The app list comes from folderapps in the cursor form,
     * or from the items field in the text form.
     */
    private class DrawerFolder
    {
        // Separates folder fields. The items field holds "&" and "{}" but no "!", so it stays in
        // one part.
        private val fieldSeparator = "!"
        private val keyValueSeparator = "="
        var id = 0
            private set
        var name = ""
            private set

        val apps: MutableList<FolderAppEntry> = ArrayList()

        private val keyId = "id"
        private val keyName = "name"
        private val keyItems = "items"

        private val itemSeparator = "{}"

        constructor(cursor: Cursor)
        {
            // Reads columns 0 and 1 of SELECT * FROM folder as id and name, matching the two-value
            // INSERT in saveSettings.
            id = cursor.getInt(0)
            name = cursor.getString(1)
            // Runs one extra query per folder to load its apps. The id is an Int and is inlined
            // into the SQL.
            val appCursor = AppDatabase.folderDb().rawQuery(
                "SELECT pname,cname,position FROM folderapps WHERE id=$id",
                null
            )
            while (appCursor.moveToNext())
            {
                apps.add(FolderAppEntry(appCursor))
            }
            appCursor.close()
        }

        // Unlike the entry classes, this constructor has no part-count check. Text without an id
        // part keeps id 0 and fails isValid.
        constructor(str: String) {
            val parts = str.split(fieldSeparator)
            for (part in parts) {
                when {
                    // A non-numeric id throws NumberFormatException out through parseBackup before
                    // applyLayout or saveSettings runs.
                    part.startsWith(keyId) -> id =
                        part.substring(keyId.length + keyValueSeparator.length).toInt()

                    part.startsWith(keyName) -> name =
                        Uri.decode(part.substring(keyName.length + keyValueSeparator.length))

                    // Everything after "items=" is read as the app list, so items must be the last
                    // field. For example, "pName=a&cName=a.B&position=0{}" splits into one entry
                    // and a trailing empty piece, which is skipped.
                    part.startsWith(keyItems) -> {
                        val lparts = part.substring(keyItems.length + keyValueSeparator.length)
                            .split(itemSeparator)
                        for (lpart in lparts) {
                            if (lpart.isNotEmpty()) {
                                val app = FolderAppEntry(lpart)
                                if (app.isValid()) apps.add(app)
                            }
                        }
                    }
                }
            }
        }

        fun serialize(): String {
            // Returns an empty string for an invalid folder. Folders reaching serialize have
            // already passed isValid in loadFolders.
            if (!isValid()) return ""

            val sb = StringBuilder()

            // Uri.encode leaves "!" as it is, so it is replaced with "%21" to keep the name from
            // splitting on fieldSeparator; Uri.decode in the String constructor restores it. Items
            // come last, and each app is followed by "{}".
            sb.append(keyId).append(keyValueSeparator).append(id)
                .append(fieldSeparator)
                .append(keyName).append(keyValueSeparator).append(Uri.encode(name).replace(fieldSeparator, "%21"))
                .append(fieldSeparator)
                .append(keyItems).append(keyValueSeparator)

            for (app in apps)
                sb.append(app.serialize()).append(itemSeparator)

            return sb.toString()
        }

        fun isValid(): Boolean
         {
             // Folders with no apps or an id of zero or less are dropped on both load and restore.
             return (id > 0 && apps.isNotEmpty())
         }

        class FolderAppEntry
        {

            private val fieldSeparator = "&"
            private val keyValueSeparator = "="

            var packageName = ""
                private set
            var className = ""
                private set
            // Stays -1 when restored text has no position field.
            var position = -1
                private set

            private val keyPackageName = "pName"
            private val keyClassName = "cName"
            private val keyPosition = "position"

            /**
             * Use this constructor to the generate the entries from the database
             */
            constructor(cursor: Cursor)
            {
                // Column order follows SELECT pname,cname,position in DrawerFolder's cursor
                // constructor.
                packageName = cursor.getString(0)
                className = cursor.getString(1)
                position = cursor.getInt(2)
            }

            /**
             * Use this constructor to create entries from restored items
             */
            constructor(str: String) {
                // Same single-part rule as DrawerAppEntry: text without "&" gives an invalid
                // entry. A malformed position throws NumberFormatException.
                val parts = str.split("&")
                if (parts.size > 1) {
                    for (part in parts) {
                        when {
                            part.startsWith(keyPackageName) -> packageName =
                                part.substring(keyPackageName.length + keyValueSeparator.length)

                            part.startsWith(keyClassName) -> className =
                                part.substring(keyClassName.length + keyValueSeparator.length)

                            part.startsWith(keyPosition) -> position =
                                part.substring(keyPosition.length + keyValueSeparator.length).toInt()
                        }
                    }
                }
            }

            // Produces pName=P&cName=C&position=N. Package and class names are written without URI
            // encoding.
            fun serialize(): String {
                val sb = StringBuilder()

                sb.append(keyPackageName)
                    .append(keyValueSeparator).append(packageName)
                    .append(fieldSeparator)
                    .append(keyClassName)
                    .append(keyValueSeparator).append(className)
                    .append(fieldSeparator)
                    .append(keyPosition)
                    .append(keyValueSeparator).append(position)

                return sb.toString()
            }

            fun isValid(): Boolean {
                return (packageName.isNotEmpty() && className.isNotEmpty())
            }
        }
    }

    /**
     * Appends every valid row of drawer_edit_table to diyApps.
     */
    private fun loadDiyApps()
    {
        val cur = AppDatabase.drawerEditDb().rawQuery(
            "SELECT * FROM drawer_edit_table",
            null
        )
        while (cur.moveToNext())
        {
            val item = DrawerAppEntry(cur)
            if (item.isValid())
                diyApps.add(item)
        }
        cur.close()
    }

    /**
     * Appends each folder whose id is above zero and which has at least one app.
     */
    private fun loadFolders() {
        val cur = AppDatabase.folderDb().rawQuery(
            "SELECT * FROM folder",
            null
        )
        while (cur.moveToNext()) {
            val folder = DrawerFolder(cur)
            if (folder.isValid())
            {
                folders.add(folder)
            }
        }
        cur.close()
    }

    /**
     * Items that HomeActivity reports as internal count as present without a lookup. Otherwise
     * getPackageInfo throws for an uninstalled package, and any exception counts as absent.
     */
    private fun isAppAvailable(packagename: String): Boolean
    {
        return try
        {
            if (HomeActivity.isInternalItem(packagename))
                return true
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: Exception)
        {
            false
        }
    }

    fun applyLayout()
    {
        // the pro check always passes, so the page animation is never reset
        if (!(Prefs.prefs().getBoolean("ISPRO", false) || true)) {
            if (pageAnimation > 2)
                pageAnimation = 0
        }
        // When skipLayout is true, the grid values from the backup are kept unchanged.
        if (utilRepo.skipLayout()) return

        // Usable height in pixels is the screen height minus the top and bottom insets and the bar
        // height converted from dp. For example, 2000 - (80 + 120 + 150) = 1650. The width loses
        // 16 dp.
        val availableHeight = utilRepo.getScreenHeight() - (HomeActivity.topInset() + HomeActivity.bottomInset() +
                HomeActivity.dpToPx(Prefs.getBarHeightDp()))

        val availableWidth = utilRepo.getScreenWidth() - HomeActivity.dpToPx(16)
        // computeGrid returns an array whose indices 1 through 5 are read below.
        val drawerDims = LayoutCalculator.computeGrid(availableHeight, availableWidth, rowNo, columnNo, imgHeight)

        // imgHeight, txtHeight and cellWidth take the computed values outright. textSize,
        // textSizeCurrent and imgHeightCurrent are only lowered to their caps: with drawerDims[2]
        // = 14, maxTextSize is 12, so a textSize of 16 becomes 12 while 10 stays 10.
        val maxTextSize = drawerDims[2] - 1 - 1
        imgHeight = drawerDims[3]
        txtHeight = drawerDims[4]
        textSize = if (maxTextSize <= textSize) maxTextSize else textSize
        cellWidth = drawerDims[5]
        imgHeightCurrent = if (drawerDims[1] <= imgHeightCurrent)
            drawerDims[1] else imgHeightCurrent
        textSizeCurrent = if (maxTextSize <= textSizeCurrent) maxTextSize else textSizeCurrent
    }

    fun serialize(): String
    {
        // Refreshes every field and reloads folders and entries first, so the string reflects the
        // current preferences and databases.
        loadSettings()

        // Each scalar is written as key=value followed by ",", so the folders token begins right
        // after a trailing comma.
        val sb = StringBuilder(
            headerPrefix + keyBackgroundColor + keyValueSeparator + drawerColor + listSeparator + keyWallpaperAlpha + keyValueSeparator +
                    backgroundAlpha + listSeparator + keyMenuColor + keyValueSeparator +
                    appsColor + listSeparator + keyCardColor + keyValueSeparator +
                    cardColor + listSeparator + keyCardEnabled + keyValueSeparator +
                    cardEnabled + listSeparator + keyViewStyle + keyValueSeparator +
                    viewStyle + listSeparator + keyMenuBarVisible + keyValueSeparator +
                    showMenuBar + listSeparator + keyColumnNo + keyValueSeparator +
                    columnNo + listSeparator + keyRowNo + keyValueSeparator +
                    rowNo + listSeparator + keyImgHeight + keyValueSeparator +
                    imgHeight + listSeparator + keyImgVisibility + keyValueSeparator +
                    imgVisibility + listSeparator + keyImgHeightCurrent + keyValueSeparator +
                    imgHeightCurrent + listSeparator + keyTxtHeight + keyValueSeparator +
                    txtHeight + listSeparator + keyTxtVisibility + keyValueSeparator +
                    txtVisibility + listSeparator + keyRememberPosition + keyValueSeparator +
                    rememberPosition + listSeparator + keySwipeDownToClose + keyValueSeparator +
                    swipeDownToClose + listSeparator + keyPageAnimation + keyValueSeparator +
                    pageAnimation + listSeparator + keyTextSize + keyValueSeparator +
                    textSize + listSeparator + keyTextSizeCurrent + keyValueSeparator +
                    textSizeCurrent + listSeparator + keyShowScrollIndex + keyValueSeparator +
                    fastScrollVertical + listSeparator + keyTextColor + keyValueSeparator +
                    textColor + listSeparator + keyCellWidth + keyValueSeparator +
                    cellWidth + listSeparator
        )

        // Folder and entry text contains no "," because names and labels are URI-encoded and
        // Base64 has none, so each whole list stays one token for parseBackup. Example:
        // folders=id=3!name=Work!items=pName=a&cName=a.B&position=0{}[]
        sb.append(keyFolders).append(keyValueSeparator)
        for (folder in folders)
            sb.append(folder.serialize()).append(itemEndMarker)

        sb.append(listSeparator)

        sb.append(keyDiy).append(keyValueSeparator)

        for (app in diyApps)
            sb.append(app.serialize()).append(itemEndMarker)

        // This marker ends up attached to the diy token. parseBackup discards it because it forms
        // an entry with no fields.
        sb.append(" <-[END]->")
        return sb.toString()
    }

    /**
     * Defaults apply when a key is absent, for example 5 rows by 4 columns and white text.
     */
    fun loadSettings() {
        rowNo = Prefs.prefs().getInt("ROWNO", 5)
        columnNo = Prefs.prefs().getInt("COLUMNNO", 4)
        imgHeight = Prefs.prefs().getInt("IMGHEIGHT", 50)
        imgVisibility = Prefs.prefs().getBoolean("IMGVISIBLE", true)
        imgHeightCurrent = Prefs.prefs().getInt("IMGHEIGHTCURRENT", 50)
        txtHeight = Prefs.prefs().getInt("TXTHEIGHT", 20)
        txtVisibility = Prefs.prefs().getBoolean("TXTVISIBLE", true)
        rememberPosition = Prefs.prefs().getBoolean("REMEMBERPOSDRAWER", true)
        textSize = Prefs.prefs().getInt("TXTSIZE", 10)
        textSizeCurrent = Prefs.prefs().getInt("TXTSIZECURRENT", 10)
        textColor = Prefs.prefs().getInt("TXTCLR", Color.WHITE)
        cellWidth = Prefs.prefs().getInt("TXTWIDTH", 70)
        fastScrollVertical = Prefs.prefs().getBoolean("FASTSCROLLVERTICAL", true)
        swipeDownToClose = Prefs.prefs().getBoolean("SWIPEDOWNTOCLOSEDRWER", true)
        showMenuBar = Prefs.prefs().getBoolean("SHOWMENUBAR", true)
        viewStyle = Prefs.prefs().getInt("VIEWSTYLE", 0)
        cardEnabled = Prefs.prefs().getBoolean("CARDBKGRND", false)
        cardColor = Prefs.prefs().getInt("CARDBKGRNDCLR", Color.WHITE)
        appsColor = Prefs.prefs().getInt("APPSCOLR", Color.BLACK)
        backgroundAlpha = Prefs.prefs().getInt("BACKALPHAWALL", 50)
        drawerColor = Prefs.prefs().getInt("DRAWERCLR", Color.WHITE)
        pageAnimation = Prefs.prefs().getInt("PAGEANIM", 0)
        loadFolders()
        loadDiyApps()
    }

    fun parseBackup(backup: String)
    {
        // get the body of the backup after removing the header :
        val body = backup.substring(headerPrefix.length)

        // split on the basis of tokens to
        // get the keys and values. The keys
        // will never contain the key value separator
        val tokens = body.split(listSeparator.toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        // Each token is matched by prefix, and a token with no known key is ignored. toInt throws
        // on a malformed number, and then neither applyLayout nor saveSettings runs.
        for (token in tokens)
        {
            when {
                token.startsWith(keyBackgroundColor) -> drawerColor =
                    token.substring(keyBackgroundColor.length + keyValueSeparator.length).toInt()

                token.startsWith(keyWallpaperAlpha) -> backgroundAlpha =
                    token.substring(keyWallpaperAlpha.length + keyValueSeparator.length).toInt()

                token.startsWith(keyMenuColor) -> appsColor =
                    token.substring(keyMenuColor.length + keyValueSeparator.length).toInt()

                token.startsWith(keyCardColor) -> cardColor =
                    token.substring(keyCardColor.length + keyValueSeparator.length).toInt()

                token.startsWith(keyCardEnabled) -> cardEnabled =
                    token.substring(keyCardEnabled.length + keyValueSeparator.length).toBoolean()

                token.startsWith(keyViewStyle) -> viewStyle =
                    token.substring(keyViewStyle.length + keyValueSeparator.length).toInt()

                token.startsWith(keyMenuBarVisible) -> showMenuBar =
                    token.substring(keyMenuBarVisible.length + keyValueSeparator.length).toBoolean()

                token.startsWith(keyColumnNo) -> columnNo =
                    token.substring(keyColumnNo.length + keyValueSeparator.length).toInt()

                token.startsWith(keyRowNo) -> rowNo =
                    token.substring(keyRowNo.length + keyValueSeparator.length).toInt()

                // This branch must stay before keyImgHeight. "imgHeightCurrent=40" also starts
                // with "imgHeight", and substring(10) would then give "urrent=40", which toInt
                // rejects.
                token.startsWith(keyImgHeightCurrent) -> imgHeightCurrent =
                    token.substring(keyImgHeightCurrent.length + keyValueSeparator.length).toInt()

                token.startsWith(keyImgHeight) -> imgHeight =
                    token.substring(keyImgHeight.length + keyValueSeparator.length).toInt()

                token.startsWith(keyImgVisibility) -> imgVisibility =
                    token.substring(keyImgVisibility.length + keyValueSeparator.length).toBoolean()

                token.startsWith(keyTxtHeight) -> txtHeight =
                    token.substring(keyTxtHeight.length + keyValueSeparator.length).toInt()

                // This branch must stay before keyTextSize for the same reason:
                // "textSizeCurrent=10".substring(9) would give "urrent=10".
                token.startsWith(keyTextSizeCurrent) -> textSizeCurrent =
                    token.substring(keyTextSizeCurrent.length + keyValueSeparator.length).toInt()

                token.startsWith(keyTextSize) -> textSize =
                    token.substring(keyTextSize.length + keyValueSeparator.length).toInt()

                token.startsWith(keyTxtVisibility) -> txtVisibility =
                    token.substring(keyTxtVisibility.length + keyValueSeparator.length).toBoolean()

                token.startsWith(keyRememberPosition) -> rememberPosition =
                    token.substring(keyRememberPosition.length + keyValueSeparator.length).toBoolean()

                token.startsWith(keyShowScrollIndex) -> fastScrollVertical =
                    token.substring(keyShowScrollIndex.length + keyValueSeparator.length).toBoolean()

                token.startsWith(keySwipeDownToClose) -> swipeDownToClose =
                    token.substring(keySwipeDownToClose.length + keyValueSeparator.length).toBoolean()

                token.startsWith(keyPageAnimation) -> pageAnimation =
                    token.substring(keyPageAnimation.length + keyValueSeparator.length).toInt()

                token.startsWith(keyTextColor) -> textColor =
                    token.substring(keyTextColor.length + keyValueSeparator.length).toInt()

                token.startsWith(keyCellWidth) -> cellWidth =
                    token.substring(keyCellWidth.length + keyValueSeparator.length).toInt()

                // Splits on "[]"; the empty piece after the last folder is skipped.
                token.startsWith(keyFolders) -> {
                    val lparts = token.substring(keyFolders.length + keyValueSeparator.length)
                        .split(itemEndMarker)
                    for (lpart in lparts)
                    {
                        if (lpart.isNotEmpty())
                        {
                            val folder = DrawerFolder(lpart)
                            if (folder.isValid()) folders.add(folder)
                        }
                    }
                }

                // The last piece here is " <-[END]->". It has no "&", so it forms an invalid entry
                // and is dropped.
                token.startsWith(keyDiy) -> {
                    val lParts = token.substring(keyDiy.length + keyValueSeparator.length)
                        .split(itemEndMarker)
                    for (lPart in lParts)
                    {
                        if (lPart.isNotEmpty())
                        {
                            val entry = DrawerAppEntry(lPart)
                            if (entry.isValid()) diyApps.add(entry)
                        }
                    }
                }
            }
        }

        // The layout is fitted to this device before saving, so the saved grid values can differ
        // from those in the backup.
        applyLayout()
        saveSettings()
    }

    fun saveSettings() {
        val pre_edit = Prefs.prefs().edit()

        // layout
        pre_edit.putInt("ROWNO", rowNo)
        pre_edit.putInt("COLUMNNO", columnNo)
        pre_edit.putInt("IMGHEIGHT", imgHeight)
        pre_edit.putBoolean("IMGVISIBLE", imgVisibility)
        pre_edit.putInt("IMGHEIGHTCURRENT", imgHeightCurrent)
        pre_edit.putInt("TXTHEIGHT", txtHeight)
        pre_edit.putBoolean("TXTVISIBLE", txtVisibility)
        pre_edit.putBoolean("REMEMBERPOSDRAWER", rememberPosition)
        pre_edit.putBoolean("FASTSCROLLVERTICAL", fastScrollVertical)
        pre_edit.putBoolean("SWIPEDOWNTOCLOSEDRWER", swipeDownToClose)
        pre_edit.putInt("TXTSIZE", textSize)
        pre_edit.putInt("TXTSIZECURRENT", textSizeCurrent)
        pre_edit.putInt("TXTCLR", textColor)
        pre_edit.putInt("TXTWIDTH", cellWidth)
        pre_edit.putBoolean("SHOWMENUBAR", showMenuBar)
        pre_edit.putInt("VIEWSTYLE", viewStyle)
        pre_edit.putBoolean("CARDBKGRND", cardEnabled)
        pre_edit.putInt("CARDBKGRNDCLR", cardColor)
        pre_edit.putInt("APPSCOLR", appsColor)
        pre_edit.putInt("BACKALPHAWALL", backgroundAlpha)
        pre_edit.putInt("DRAWERCLR", drawerColor)
        pre_edit.putInt("PAGEANIM", pageAnimation)
        // The badge radius is derived from imgHeight after applyLayout has adjusted it.
        pre_edit.putInt(
            "UNREADBADGEAPPDRAWERRADIUS",
            BadgeUtils.badgeRadius(imgHeight)
        )

        // first remove all the diy items in the prefs
        val cur = AppDatabase.drawerEditDb().rawQuery(
            "SELECT pname FROM drawer_edit_table",
            null
        )
        // Package names are read from drawer_edit_table before clearDiyApps runs, and the DIY flag
        // for each of them is removed.
        if (cur.count > 0)
            while (cur.moveToNext())
                pre_edit.remove("DIY" + cur.getString(0))

        cur.close()

        // commit writes synchronously, so the removals are stored before the new flags are added
        // through a second editor with apply.
        pre_edit.commit()

        AppDatabase.clearDiyApps()

        // Folders :
        for (folder in folders)
        {
            // A folder row is inserted only when at least one of its apps is installed or internal
            // and is not excluded. Those apps are added to FolderIconStore before the row is
            // inserted.
            var hasContent = false
            for (app in folder.apps)
            {
                if (isAppAvailable(app.packageName) &&
                    !HomeActivity.isExcludedApp(app.packageName, app.className)
                )
                {
                    hasContent = true
                    FolderIconStore.addApp(
                        folder.id,
                        app.packageName, app.className, app.position
                    )
                }
            }
            if (hasContent)
            {
                // Single quotes in the name are doubled for the SQL literal, so Kid's becomes
                // 'Kid''s'. The id keeps its value from the backup.
                AppDatabase.folderDb().execSQL(
                    "INSERT INTO folder VALUES(" + folder.id +
                            ",'" + folder.name.replace("'", "''") + "');"
                )
                HomeActivity.onFolderAdded(folder.id.toString())
            }
        }

        // save any diy items
        val appEdit = Prefs.prefs().edit()
        for (app in diyApps) {
            // Entries for packages that are not installed are skipped. Unlike folder apps, no
            // exclusion check applies here.
            if (!isAppAvailable(app.packageName)) {
                continue
            }
            val cv = ContentValues()
            cv.put("pname", app.packageName)
            cv.put("cname", app.className)
            cv.put("icon", app.iconBytes)
            cv.put("label", app.label)

            AppDatabase.drawerEditDb().insert("drawer_edit_table", null, cv)

            // Each restored row gets a DIY-prefixed flag for its package, the same prefix removed
            // earlier in this method.
            appEdit.putBoolean("DIY" + app.packageName, true)
        }
        appEdit.apply()
    }
}
