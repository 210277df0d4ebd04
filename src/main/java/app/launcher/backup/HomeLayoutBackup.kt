/*
 * Backs up and restores the home screen layout: it turns the home, dock and system-bar preferences
 * plus the rows of drag_drop_table, page_table and drag_drop_folder_table into one text record,
 * and turns such a record back into preferences and rows. Export goes through toSettingsString,
 * which first calls loadSettings to fill the fields and lists from prefs and the database, then
 * writes them as key=value pairs. Import goes through parseSettings, which fills the same fields
 * and lists from a record, fits the sizes to the current screen in recalculateLayout and writes
 * everything out in saveSettings. The nested DragDropItem carries one home item between a database
 * row, its own &-separated text and a DragInfo. The id lists and dragItems are only appended to,
 * so one instance holds the rows of every load or parse run on it.
 */
package app.launcher.backup

import android.database.Cursor
import android.graphics.Color
import android.util.Base64
import app.dragdrop.AppSettings.INSTANCE as AppConfig
import app.dragdrop.BadgeUtils
import app.dragdrop.ErrorLogger
import app.dragdrop.HomeActivity
import app.dragdrop.GridCalculator as LayoutCalculator
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import app.drag.DragDropDao
import app.drag.DragInfo

/**
 * Holds one layout snapshot in mutable fields that every method reads and writes; utilRepo
 * supplies the screen size and the skipLayout switch used by recalculateLayout.
 */
class HomeLayoutBackup(private val utilRepo: UtilRepository) {

    /**
     * Record framing: the record starts with headerPrefix, pairs are split on itemSeparator, and
     * each key is joined to its value by keyValueSeparator, as in
     * [HOME]->dockRowNo=1,dockClmnNo=5,...
     */
    val headerPrefix = "[HOME]->"
    val itemSeparator = ","
    val keyValueSeparator = "="
    /**
     * Ends each element of the folders, pages and items lists rather than enclosing it, so
     * folders=-2[]-7[] holds two ids, and splitting on it leaves a trailing empty piece that the
     * parser skips.
     */
    private val listBrackets = "[]"
    /**
     * Record keys. parseSettings matches them with startsWith, so a key that is a prefix of
     * another (imgHeight of imgHeightCurrent, textSize of textSizeCurrent, and their dock forms)
     * must be tested after the longer one.
     */
    private val homeColumnNoKey = "clmnNo"
    private val rowNoKey = "rowNo"
    private val imgHeightKey = "imgHeight"
    private val imgHeightCurrentKey = "imgHeightCurrent"
    private val imgVisibilityKey = "imgVisibility"
    private val txtHeightKey = "txtHeight"
    private val txtVisibilityKey = "txtVisibility"
    private val textSizeKey = "textSize"
    private val textSizeCurrentKey = "textSizeCurrent"
    private val textColorKey = "textClr"
    private val cellWidthKey = "cellWidth"
    private val scrollWallpaperKey = "scrollWallpaper"
    private val showPageIndicatorKey = "showPageIndicator"
    private val statusBarVisibleKey = "statusBarVisible"
    private val dockVisibleKey = "dockVisible"
    private val darkDecorsKey = "darkDecors"
    private val transparentNavKey = "transparentNav"
    private val lockHomeKey = "lockHome"
    private val statusColourKey = "statusColour"
    private val navColourKey = "navColour"
    private val dockClmnNoKey = "dockClmnNo"
    private val dockRowNoKey = "dockRowNo"
    private val dockImgHeightKey = "dockImgHeight"
    private val dockImgVisibilityKey = "dockImgVisibility"
    private val dockImgHeightCurrentKey = "dockImgHeightCurrent"
    private val dockTxtHeightKey = "dockTxtHeight"
    private val dockTxtVisibilityKey = "dockTxtVisibility"
    private val dockTxtSizeKey = "dockTxtSize"
    private val dockTxtSizeCurrentKey = "dockTxtSizeCurrent"
    private val dockTxtColorKey = "dockTxtClr"
    private val dockCellWidthKey = "dockCellWidth"
    private val homeMenuCThemeKey = "homeMenuCTheme"
    private val homeMenuBkColorKey = "homeMenuBkClr"
    private val homeMenuTxtColorKey = "homeMenuTxtClr"
    private val homeMenuIcColorKey = "homeMenuIcClr"
    private val currentPageKey = "currentPage"
    /**
     * Keys of the three list values, which the record puts last, in the order folders, pages,
     * items.
     */
    private val pagesKey = "pages"
    private val foldersKey = "folders"
    private val itemsKey = "items"

    // Home values
    private var homeColumnNo = 0
    private var homeRowNo = 0
    private var homeImgHeight = 0
    private var homeImgHeightCurrent = 0
    private var homeTxtHeight = 0
    private var homeTxtSize = 0
    private var homeTxtSizeCurrent = 0
    private var homeTxtColor = 0
    /**
     * Stored in the record under cellWidth and in prefs under HOMETXTWIDTH.
     */
    private var homeTxtWidth = 0
    private var homeImgVisible = true
    private var homeTxtVisible = true
    private var homeScrollWallpaper = true
    private var homePageIndicator = true

    // Dock values
    private var dockRowNo = 0
    /**
     * Read and written as the dock's column count, under the dockClmnNo key and the DOCKITEMSNO
     * pref.
     */
    private var dockItemsNo = 0
    private var dockImgHeight = 0
    private var dockImgHeightCurrent = 0
    private var dockTxtHeight = 0
    private var dockTxtSize = 0
    private var dockTxtSizeCurrent = 0
    private var dockTxtColor = 0
    private var dockTxtWidth = 0
    private var dockImgVisible = true
    private var dockTxtVisible = true

    // Global values
    private var showStatusBar = true
    private var dockVisible = true
    private var blackSystemDecor = false
    private var invisibleNav = true
    private var statusBarColour = 0
    private var navBarColour = 0
    private var homeLocked = false
    private var customDrawer = false
    private var customBkColor = 0
    private var customTxtColor = 0
    private var iconColor = 0
    /**
     * Index into pageIds; recalculateLayout resets it to 0 when it points past the end of the
     * list.
     */
    private var mainHomePage = 0

    /**
     * Read once at construction, so the app context must already be available then; !! throws if
     * the manager is null.
     */
    private val packageManager = AppConfig.getApp().getContext().packageManager!!

    /**
     * One home item in three forms: a database row read through the Cursor constructor, the
     * &-separated text built by toRecordString and read by the String constructor, and a DragInfo
     * made by toDragItem. Kotlin runs the property initializers, including those declared after
     * the constructors, before either constructor body, so keys and defaults are already set when
     * parsing begins.
     */
    class DragDropItem {
        /**
         * Because it differs from the outer comma, a whole item fits inside one comma-separated
         * value of the settings record.
         */
        private val itemSeparator = "&"
        private val keyValueSeparator = "="
        /**
         * Written in place of an absent icon blob, and turned back into null by decodeBytes.
         */
        private val nullMarker = "NULL"
        private val idKey = "id"
        private val packageNameKey = "pName"
        private val classNameKey = "cName"
        private val pageIdKey = "pageId"
        private val xKey = "x"
        private val yKey = "y"
        private val spanXKey = "spanX"
        private val spanYKey = "spanY"
        private val labelKey = "label"
        private val currentIconKey = "currentIcon"
        private val iconKey = "icon"
        private val intentKey = "intent"

        /**
         * Column indexes follow the table's column order, since the rows come from "SELECT *". A
         * null label falls back to the default label, a null intent to "".
         */
        constructor(cursor: Cursor) {
            id = cursor.getInt(0)
            pageId = cursor.getInt(1)
            x = cursor.getInt(2)
            y = cursor.getInt(3)
            spanX = cursor.getInt(4)
            spanY = cursor.getInt(5)
            packageName = cursor.getString(6)
            className = cursor.getString(7)
            label = cursor.getString(8) ?: AppConfig.getDefaultLabel()
            // Either blob may be null; encodeBytes later writes a null one as nullMarker.
            currentIconBytes = cursor.getBlob(9)
            iconBytes = cursor.getBlob(10)
            intent = cursor.getString(11) ?: ""
        }

        /**
         * Fields missing from the text keep their initial values, for instance spanX and spanY of
         * 1 and an id of 0, and an id of 0 makes isValid fail.
         */
        constructor(appItem: String) {
            val items = appItem.split(itemSeparator)
            // Text with no & at all, such as the trailing " <-[END]->" piece that parseSettings
            // passes in, leaves every field at its default.
            if (items.size > 1) {
                for (item in items) {
                    // Each field is found by its key prefix, and one more character is skipped for
                    // the '='. No key here is a prefix of another, so branch order does not change
                    // which one matches, and a piece with an unknown key is ignored.
                    when {
                        item.startsWith(packageNameKey) -> packageName =
                            item.substring(packageNameKey.length + keyValueSeparator.length)

                        item.startsWith(classNameKey) -> className =
                            item.substring(classNameKey.length + keyValueSeparator.length)

                        item.startsWith(labelKey) -> label =
                            item.substring(labelKey.length + keyValueSeparator.length)

                        // Non-numeric text for id, pageId, x, y, spanX or spanY makes toInt throw,
                        // which ends both this constructor and the calling parseSettings.
                        item.startsWith(idKey) ->
                            id = item.substring(idKey.length + keyValueSeparator.length).toInt()

                        item.startsWith(pageIdKey) ->
                            pageId =
                                item.substring(pageIdKey.length + keyValueSeparator.length).toInt()

                        item.startsWith(xKey) ->
                            x = item.substring(xKey.length + keyValueSeparator.length).toInt()

                        item.startsWith(yKey) ->
                            y = item.substring(yKey.length + keyValueSeparator.length).toInt()

                        item.startsWith(spanXKey) ->
                            spanX =
                                item.substring(spanXKey.length + keyValueSeparator.length).toInt()

                        item.startsWith(spanYKey) ->
                            spanY =
                                item.substring(spanYKey.length + keyValueSeparator.length).toInt()

                        item.startsWith(intentKey) ->
                            intent =
                                item.substring(intentKey.length + keyValueSeparator.length)

                        // Icons arrive as Base64 text from encodeBytes; that alphabet contains no
                        // &, comma or bracket, so the text survives all three splits.
                        item.startsWith(iconKey) ->
                            iconBytes =
                                decodeBytes(item.substring(iconKey.length + keyValueSeparator.length))

                        item.startsWith(currentIconKey) -> currentIconBytes =
                            decodeBytes(item.substring(currentIconKey.length + keyValueSeparator.length))
                    }
                }
            }
        }

        /**
         * Reverses encodeBytes: nullMarker becomes null, and anything else is decoded as standard
         * Base64, which throws IllegalArgumentException on malformed input.
         */
        private fun decodeBytes(encodedBytes: String): ByteArray? {
            return if (encodedBytes == nullMarker)
                null
            else
                Base64.decode(encodedBytes, Base64.DEFAULT)
        }

        /**
         * Null blobs become nullMarker, so the icon fields are never empty in the record.
         */
        private fun encodeBytes(bytes: ByteArray?): String {
            return if (bytes != null)
                Base64.encodeToString(bytes, Base64.DEFAULT) ?: nullMarker
            else
                nullMarker
        }

        /**
         * Rows and parsed items pass only with a positive id and non-empty package and class
         * names; loadDragItems and parseSettings drop everything else.
         */
        fun isValid(): Boolean {
            return id > 0 && packageName.isNotEmpty() && className.isNotEmpty()
        }

        /**
         * Setters are private, so these values change only inside the two constructors.
         */
        var id = 0
            private set
        var packageName = ""
            private set
        var className = ""
            private set
        var pageId = 0
            private set
        var x = 0
            private set
        var y = 0
            private set
        var spanX = 1
            private set
        var spanY = 1
            private set
        var label = AppConfig.getDefaultLabel()
            private set
        var currentIconBytes: ByteArray? = null
            private set
        var iconBytes: ByteArray? = null
            private set
        var intent = ""
            private set

        /**
         * Writes all twelve fields in a fixed order, e.g.
         * id=3&pageId=0&x=1&y=2&spanX=1&spanY=1&pName=...&cName=...&label=...&currentIcon=...&icon=...&intent=...;
         * the String constructor reads them back by key, so the order itself does not matter to
         * parsing.
         */
        fun toRecordString(): String {
            return "${idKey}${keyValueSeparator}${id}${itemSeparator}${pageIdKey}${keyValueSeparator}${pageId}${itemSeparator}" +
                    "${xKey}${keyValueSeparator}${x}${itemSeparator}${yKey}${keyValueSeparator}${y}${itemSeparator}" +
                    "${spanXKey}${keyValueSeparator}${spanX}${itemSeparator}${spanYKey}${keyValueSeparator}${spanY}${itemSeparator}" +
                    "${packageNameKey}${keyValueSeparator}${packageName}${itemSeparator}" +
                    "${classNameKey}${keyValueSeparator}${className}${itemSeparator}${labelKey}${keyValueSeparator}${label}${itemSeparator}" +
                    "${currentIconKey}${keyValueSeparator}${encodeBytes(currentIconBytes)}${itemSeparator}" +
                    "${iconKey}${keyValueSeparator}${encodeBytes(iconBytes)}${itemSeparator}${intentKey}${keyValueSeparator}${intent}"
        }
    }

    /**
     * Filled by the load methods on export or by parseSettings on import, then written back by
     * saveSettings; this class only appends to them.
     */
    private val pageIds = mutableListOf<Int>()
    private val folderIds = mutableListOf<Int>()
    private val dragItems = mutableListOf<DragDropItem>()
    /**
     * saveSettings puts items whose class name starts with the pending prefix here instead of into
     * the database.
     */
    val pendingDragItems = mutableListOf<DragInfo>()

    /**
     * Copies each field one to one into a new DragInfo, the type that DragDropDao.insertItem
     * takes.
     */
    private fun toDragItem(dropItem: DragDropItem): DragInfo {
        val item = DragInfo()
        item.setId(dropItem.id)
        item.setPackageName(dropItem.packageName)
        item.setClassName(dropItem.className)
        item.setPageId(dropItem.pageId)
        item.setX(dropItem.x)
        item.setY(dropItem.y)
        item.setSpanX(dropItem.spanX)
        item.setSpanY(dropItem.spanY)
        item.setLabel(dropItem.label)
        item.setCurrentIcon(dropItem.currentIconBytes)
        item.setIcon(dropItem.iconBytes)
        item.setIntent(dropItem.intent)

        return item
    }

    /**
     * Appends every id in drag_drop_folder_table; the cursor is closed after the loop.
     */
    private fun loadFolderIds() {
        val cursor = AppDatabase.getDatabase().rawQuery("SELECT id FROM drag_drop_folder_table", null)
        while (cursor.moveToNext()) {
            folderIds += cursor.getInt(0)
        }
        cursor.close()
    }

    /**
     * Appends each row that passes isValid; invalid rows are skipped without notice.
     */
    private fun loadDragItems() {
        val cursor = AppDatabase.getDatabase().rawQuery("SELECT * FROM drag_drop_table", null)
        while (cursor.moveToNext()) {
            val dragItem = DragDropItem(cursor)
            if (dragItem.isValid()) {
                dragItems += dragItem
            }
        }
        cursor.close()
    }

    /**
     * Appends every pageid in page_table.
     */
    private fun loadPageIds() {
        val cursor = AppDatabase.getDatabase().rawQuery("SELECT pageid FROM page_table", null)
        while (cursor.moveToNext()) {
            pageIds += cursor.getInt(0)
        }
        cursor.close()
    }

    /**
     * getPackageInfo throws when no package of that name is installed; any exception is logged and
     * read as not installed.
     */
    private fun isPackageInstalled(pName: String): Boolean {
        return try {
            packageManager.getPackageInfo(pName, 0)

            // Return true
            true
        } catch (e: Exception) {
            ErrorLogger.logException(e)

            // Return false
            false
        }
    }

    /**
     * Fits the dock and home sizes to the current screen. The page checks run even when skipLayout
     * is true, so on return pageIds is never empty and mainHomePage is a valid index into it. The
     * dock is sized first because its new image and text heights are subtracted from the screen
     * height to give the space left for the home grid.
     */
    fun recalculateLayout() {
        // Validate current home page index.
        if (pageIds.isEmpty()) pageIds += 0
        // With no pages, page 0 is added. An index past the end, e.g. 3 with two pages, falls back
        // to 0.
        if (mainHomePage >= pageIds.size) mainHomePage = 0

        // When the repository asks to skip, the sizes from the record are kept unchanged.
        if (utilRepo.skipLayout())
            return

        // Adjusting dock sizes to new values.
        var dockLayout = LayoutCalculator.calculateDockLayout(
            utilRepo.getScreenWidth(),
            dockItemsNo,
            HomeActivity.dpToPx(90),
            dockImgHeight
        )
        // From the calculator's array, index 2 minus 2 caps both text sizes, index 1 caps the
        // current image height, and indexes 3, 4 and 5 replace the image height, text height and
        // cell width.
        val dragDockMaxTxtSize = dockLayout[2] - 1 - 1
        dockImgHeight = dockLayout[3]
        dockTxtHeight = dockLayout[4]
        // Each cap keeps the smaller value: with dockLayout[2] = 14 the cap is 12, so a size of 16
        // becomes 12 while 10 stays 10.
        dockTxtSize = if (dragDockMaxTxtSize > dockTxtSize)
            dockTxtSize
        else
            dragDockMaxTxtSize
        dockTxtWidth = dockLayout[5]
        // Same rule for the current image height, which ends up no larger than dockLayout[1].
        dockImgHeightCurrent = if (dockLayout[1] > dockImgHeightCurrent)
            dockImgHeightCurrent
        else
            dockLayout[1]
        dockTxtSizeCurrent = if (dragDockMaxTxtSize > dockTxtSizeCurrent)
            dockTxtSizeCurrent
        else
            dragDockMaxTxtSize

        // Adjusting home sizes to new values.
        val homeHeight =
            utilRepo.getScreenHeight() - (HomeActivity.getStatusBarHeight() + HomeActivity.getNavBarHeight() + (dockImgHeight + dockTxtHeight + HomeActivity.dpToPx(10)) + HomeActivity.dpToPx(
                AppConfig.getHomeMarginDp()
            ))
        // homeHeight is the screen height minus status bar, nav bar, the new dock height plus 10
        // dp, and the home margin; e.g. 2000 - (60 + 120 + (150 + 50 + 30) + 40) = 1550 px, taking
        // 30 and 40 px as the converted dp values. The home array uses the same indexes as the
        // dock one.
        var homeLayout = LayoutCalculator.calculateHomeLayout(
            homeHeight,
            utilRepo.getScreenWidth(),
            homeRowNo,
            homeColumnNo,
            homeImgHeight
        )
        // Home text sizes are capped at homeLayout[2] - 2, the same way as the dock ones.
        val dragHomeMaxTxtSize = homeLayout[2] - 1 - 1
        homeImgHeight = homeLayout[3]
        homeTxtHeight = homeLayout[4]
        homeTxtSize = if (dragHomeMaxTxtSize > homeTxtSize)
            homeTxtSize
        else
            dragHomeMaxTxtSize
        homeTxtWidth = homeLayout[5]
        homeImgHeightCurrent = if (homeLayout[1] > homeImgHeightCurrent)
            homeImgHeightCurrent
        else
            homeLayout[1]
        homeTxtSizeCurrent = if (dragHomeMaxTxtSize > homeTxtSizeCurrent)
            homeTxtSizeCurrent
        else
            dragHomeMaxTxtSize
    }

    /**
     * Exports the layout. It calls loadSettings first, so the record carries the current prefs and
     * database rows; the pairs follow in a fixed order: dock, system bars, home, drawer colours,
     * current page, then the folder, page and item lists.
     */
    fun toSettingsString(): String {
        loadSettings()
        var recordString = headerPrefix
        // Record keys and field names differ in places: dockClmnNo carries dockItemsNo,
        // dockCellWidth carries dockTxtWidth and cellWidth carries homeTxtWidth.
        recordString += "${dockRowNoKey}${keyValueSeparator}${dockRowNo}${itemSeparator}${dockClmnNoKey}${keyValueSeparator}${dockItemsNo}${itemSeparator}"
        recordString += "${dockImgHeightKey}${keyValueSeparator}${dockImgHeight}${itemSeparator}${dockImgVisibilityKey}${keyValueSeparator}${dockImgVisible}${itemSeparator}"
        recordString += "${dockImgHeightCurrentKey}${keyValueSeparator}${dockImgHeightCurrent}${itemSeparator}${dockTxtHeightKey}${keyValueSeparator}${dockTxtHeight}${itemSeparator}"
        recordString += "${dockTxtVisibilityKey}${keyValueSeparator}${dockTxtVisible}${itemSeparator}${dockTxtSizeKey}${keyValueSeparator}${dockTxtSize}${itemSeparator}"
        recordString += "${dockTxtSizeCurrentKey}${keyValueSeparator}${dockTxtSizeCurrent}${itemSeparator}${dockTxtColorKey}${keyValueSeparator}${dockTxtColor}${itemSeparator}"
        recordString += "${dockCellWidthKey}${keyValueSeparator}${dockTxtWidth}${itemSeparator}"
        recordString += "${statusBarVisibleKey}${keyValueSeparator}${showStatusBar}${itemSeparator}${dockVisibleKey}${keyValueSeparator}${dockVisible}${itemSeparator}"
        recordString += "${darkDecorsKey}${keyValueSeparator}${blackSystemDecor}${itemSeparator}"
        recordString += "${transparentNavKey}${keyValueSeparator}${invisibleNav}${itemSeparator}"
        recordString += "${statusColourKey}${keyValueSeparator}${statusBarColour}${itemSeparator}"
        recordString += "${navColourKey}${keyValueSeparator}${navBarColour}${itemSeparator}"

        recordString += "${rowNoKey}${keyValueSeparator}${homeRowNo}${itemSeparator}${homeColumnNoKey}${keyValueSeparator}${homeColumnNo}${itemSeparator}"
        recordString += "${imgHeightKey}${keyValueSeparator}${homeImgHeight}${itemSeparator}${imgVisibilityKey}${keyValueSeparator}${homeImgVisible}${itemSeparator}"
        recordString += "${imgHeightCurrentKey}${keyValueSeparator}${homeImgHeightCurrent}${itemSeparator}${txtHeightKey}${keyValueSeparator}${homeTxtHeight}${itemSeparator}"
        recordString += "${txtVisibilityKey}${keyValueSeparator}${homeTxtVisible}${itemSeparator}${textSizeKey}${keyValueSeparator}${homeTxtSize}${itemSeparator}"
        recordString += "${textSizeCurrentKey}${keyValueSeparator}${homeTxtSizeCurrent}${itemSeparator}${textColorKey}${keyValueSeparator}${homeTxtColor}${itemSeparator}"
        recordString += "${cellWidthKey}${keyValueSeparator}${homeTxtWidth}${itemSeparator}"
        recordString += "${scrollWallpaperKey}${keyValueSeparator}${homeScrollWallpaper}${itemSeparator}"
        recordString += "${showPageIndicatorKey}${keyValueSeparator}${homePageIndicator}${itemSeparator}"
        recordString += "${lockHomeKey}${keyValueSeparator}${homeLocked}${itemSeparator}"
        recordString += "${homeMenuCThemeKey}${keyValueSeparator}${customDrawer}${itemSeparator}"
        recordString += "${homeMenuBkColorKey}${keyValueSeparator}${customBkColor}${itemSeparator}"
        recordString += "${homeMenuTxtColorKey}${keyValueSeparator}${customTxtColor}${itemSeparator}"
        recordString += "${homeMenuIcColorKey}${keyValueSeparator}${iconColor}${itemSeparator}"
        recordString += "${currentPageKey}${keyValueSeparator}${mainHomePage}${itemSeparator}"

        // Each list value is its ids or item records, each followed by [], e.g. folders=-2[]-7[];
        // an empty list gives folders= with nothing after it.
        recordString += "${foldersKey}${keyValueSeparator}"
        for (folderId in folderIds)
            recordString += "${folderId}${listBrackets}"

        // Each later list begins with the comma that closes the one before, so no comma comes
        // before the end marker.
        recordString += "${itemSeparator}${pagesKey}${keyValueSeparator}"
        for (pageId in pageIds)
            recordString += "${pageId}${listBrackets}"

        recordString += "${itemSeparator}${itemsKey}${keyValueSeparator}"
        for (dragItem in dragItems)
            recordString += "${dragItem.toRecordString()}${listBrackets}"

        // The end marker is joined straight to the items value with no comma. On import it becomes
        // the last piece after splitting on [], and DragDropItem finds no & in it, so the piece is
        // invalid and dropped.
        recordString += " <-[END]->"

        return recordString
    }

    /**
     * Fills every field from prefs, using the defaults shown when a key has never been written,
     * then appends the three database tables to the lists.
     */
    fun loadSettings() {
        // Fixed at 1; it is neither read from nor written to prefs here.
        dockRowNo = 1
        dockItemsNo = AppConfig.getPrefs().getInt("DOCKITEMSNO", 5)
        dockImgHeight = AppConfig.getPrefs().getInt("DOCKIMGHEIGHT", 50)
        dockImgVisible = AppConfig.getPrefs().getBoolean("DOCKIMGVISIBLE", true)
        dockImgHeightCurrent = AppConfig.getPrefs().getInt("DOCKIMGHEIGHTCURRENT", 50)
        dockTxtHeight = AppConfig.getPrefs().getInt("DOCKTXTHEIGHT", 20)
        dockTxtVisible = AppConfig.getPrefs().getBoolean("DOCKTXTVISIBLE", true)
        dockTxtSize = AppConfig.getPrefs().getInt("DOCKTXTSIZE", 10)
        dockTxtSizeCurrent = AppConfig.getPrefs().getInt("DOCKTXTSIZECURRENT", 10)
        dockTxtColor = AppConfig.getPrefs().getInt("DOCKTXTCLR", Color.WHITE)
        dockTxtWidth = AppConfig.getPrefs().getInt("DOCKTXTWIDTH", 70)

        showStatusBar = AppConfig.getPrefs().getBoolean("SHOWSTATUS", true)
        dockVisible = AppConfig.getPrefs().getBoolean("DOCK", true)
        blackSystemDecor = AppConfig.getPrefs().getBoolean("BLACKSYSTEMDECOR", false)
        invisibleNav = AppConfig.getPrefs().getBoolean("ISINVISNAV", true)
        statusBarColour = AppConfig.getPrefs().getInt("STATUSBARCLR", Color.BLACK)
        navBarColour = AppConfig.getPrefs().getInt("NAVBARCLR", Color.BLACK)

        homeRowNo = AppConfig.getPrefs().getInt("HOMEROWNO", 5)
        homeColumnNo = AppConfig.getPrefs().getInt("HOMECOLUMNNO", 4)
        homeImgHeight = AppConfig.getPrefs().getInt("HOMEIMGHEIGHT", 50)
        homeImgVisible = AppConfig.getPrefs().getBoolean("HOMEIMGVISIBLE", true)
        homeImgHeightCurrent = AppConfig.getPrefs().getInt("HOMEIMGHEIGHTCURRENT", 50)
        homeTxtHeight = AppConfig.getPrefs().getInt("HOMETXTHEIGHT", 20)
        homeTxtVisible = AppConfig.getPrefs().getBoolean("HOMETXTVISIBLE", true)
        homeTxtSize = AppConfig.getPrefs().getInt("HOMETXTSIZE", 10)
        homeTxtSizeCurrent = AppConfig.getPrefs().getInt("HOMETXTSIZECURRENT", 10)
        homeTxtColor = AppConfig.getPrefs().getInt("HOMETXTCLR", Color.WHITE)
        homeTxtWidth = AppConfig.getPrefs().getInt("HOMETXTWIDTH", 70)

        homeScrollWallpaper = AppConfig.getPrefs().getBoolean("HOMESCROLLWALLPAPER", true)
        homePageIndicator = AppConfig.getPrefs().getBoolean("HOMEPAGEINDICATOR", true)
        homeLocked = AppConfig.getPrefs().getBoolean("HOMELOCKED", false)
        customDrawer = AppConfig.getPrefs().getBoolean("CUSTOMHDRAWER", false)
        customTxtColor = AppConfig.getPrefs().getInt("CUSTOMTXTCLR", Color.WHITE)
        iconColor = AppConfig.getPrefs().getInt("ICONCOLR", Color.BLACK)
        customBkColor = AppConfig.getPrefs().getInt("CUSTOMBKCLR", Color.BLACK)
        mainHomePage = AppConfig.getPrefs().getInt("MAINHOMEPAGE", 0)

        // These append to the lists, so a second call on the same instance adds the same rows
        // again.
        loadDragItems()
        loadFolderIds()
        loadPageIds()
    }

    /**
     * Imports a record made by toSettingsString and applies it. Keys absent from the record leave
     * their field unchanged, which on a fresh instance means the initializers above, not the
     * prefs. recalculateLayout runs before saveSettings, so the adjusted sizes are the ones saved.
     */
    fun parseSettings(settingsRecord: String) {
        // The first headerPrefix.length characters are dropped without being compared, so the
        // record must begin with the header.
        val recordBody = settingsRecord.substring(headerPrefix.length)
        // Item records use & inside and [] between them, so the whole items list stays one piece
        // after this split.
        val recordValues = recordBody.split(itemSeparator)
        // Scratch holder for the text after each key's '='; it is set before every read.
        lateinit var key: String

        for (value in recordValues) {
            // A toInt on non-numeric text throws NumberFormatException and leaves parseSettings
            // before saveSettings runs, so nothing is written. toBoolean gives true only for
            // "true" in any letter case, and false for anything else.
            when {
                value.startsWith(homeColumnNoKey) -> {
                    key = value.substring(homeColumnNoKey.length + keyValueSeparator.length)
                    homeColumnNo = key.toInt()
                }

                value.startsWith(rowNoKey) -> {
                    key = value.substring(rowNoKey.length + keyValueSeparator.length)
                    homeRowNo = key.toInt()
                }

                // Tested before imgHeight because imgHeightCurrent=40 also starts with imgHeight;
                // in the other order the imgHeight branch would try to read "urrent=40" as a
                // number and throw.
                value.startsWith(imgHeightCurrentKey) -> {
                    key = value.substring(imgHeightCurrentKey.length + keyValueSeparator.length)
                    homeImgHeightCurrent = key.toInt()
                }

                value.startsWith(imgHeightKey) -> {
                    key = value.substring(imgHeightKey.length + keyValueSeparator.length)
                    homeImgHeight = key.toInt()
                }

                value.startsWith(imgVisibilityKey) -> {
                    key = value.substring(imgVisibilityKey.length + keyValueSeparator.length)
                    homeImgVisible = key.toBoolean()
                }

                value.startsWith(txtHeightKey) -> {
                    key = value.substring(txtHeightKey.length + keyValueSeparator.length)
                    homeTxtHeight = key.toInt()
                }

                value.startsWith(txtVisibilityKey) -> {
                    key = value.substring(txtVisibilityKey.length + keyValueSeparator.length)
                    homeTxtVisible = key.toBoolean()
                }

                // Likewise checked ahead of textSize, which is its prefix.
                value.startsWith(textSizeCurrentKey) -> {
                    key = value.substring(textSizeCurrentKey.length + keyValueSeparator.length)
                    homeTxtSizeCurrent = key.toInt()
                }

                value.startsWith(textSizeKey) -> {
                    key = value.substring(textSizeKey.length + keyValueSeparator.length)
                    homeTxtSize = key.toInt()
                }

                value.startsWith(textColorKey) -> {
                    key = value.substring(textColorKey.length + keyValueSeparator.length)
                    homeTxtColor = key.toInt()
                }

                value.startsWith(cellWidthKey) -> {
                    key = value.substring(cellWidthKey.length + keyValueSeparator.length)
                    homeTxtWidth = key.toInt()
                }

                value.startsWith(scrollWallpaperKey) -> {
                    key = value.substring(scrollWallpaperKey.length + keyValueSeparator.length)
                    homeScrollWallpaper = key.toBoolean()
                }

                value.startsWith(showPageIndicatorKey) -> {
                    key = value.substring(showPageIndicatorKey.length + keyValueSeparator.length)
                    homePageIndicator = key.toBoolean()
                }

                value.startsWith(statusBarVisibleKey) -> {
                    key = value.substring(statusBarVisibleKey.length + keyValueSeparator.length)
                    showStatusBar = key.toBoolean()
                }

                value.startsWith(dockVisibleKey) -> {
                    key = value.substring(dockVisibleKey.length + keyValueSeparator.length)
                    dockVisible = key.toBoolean()
                }

                value.startsWith(darkDecorsKey) -> {
                    key = value.substring(darkDecorsKey.length + keyValueSeparator.length)
                    blackSystemDecor = key.toBoolean()
                }

                value.startsWith(transparentNavKey) -> {
                    key = value.substring(transparentNavKey.length + keyValueSeparator.length)
                    invisibleNav = key.toBoolean()
                }

                value.startsWith(lockHomeKey) -> {
                    key = value.substring(lockHomeKey.length + keyValueSeparator.length)
                    homeLocked = key.toBoolean()
                }

                value.startsWith(statusColourKey) -> {
                    key = value.substring(statusColourKey.length + keyValueSeparator.length)
                    statusBarColour = key.toInt()
                }

                value.startsWith(navColourKey) -> {
                    key = value.substring(navColourKey.length + keyValueSeparator.length)
                    navBarColour = key.toInt()
                }

                value.startsWith(dockClmnNoKey) -> {
                    key = value.substring(dockClmnNoKey.length + keyValueSeparator.length)
                    dockItemsNo = key.toInt()
                }

                value.startsWith(dockRowNoKey) -> {
                    key = value.substring(dockRowNoKey.length + keyValueSeparator.length)
                    dockRowNo = key.toInt()
                }

                // Checked ahead of dockImgHeight, its prefix; dockTxtSizeCurrent comes before
                // dockTxtSize below for the same reason.
                value.startsWith(dockImgHeightCurrentKey) -> {
                    key = value.substring(dockImgHeightCurrentKey.length + keyValueSeparator.length)
                    dockImgHeightCurrent = key.toInt()
                }

                value.startsWith(dockImgHeightKey) -> {
                    key = value.substring(dockImgHeightKey.length + keyValueSeparator.length)
                    dockImgHeight = key.toInt()
                }

                value.startsWith(dockImgVisibilityKey) -> {
                    key = value.substring(dockImgVisibilityKey.length + keyValueSeparator.length)
                    dockImgVisible = key.toBoolean()
                }

                value.startsWith(dockTxtHeightKey) -> {
                    key = value.substring(dockTxtHeightKey.length + keyValueSeparator.length)
                    dockTxtHeight = key.toInt()
                }

                value.startsWith(dockTxtVisibilityKey) -> {
                    key = value.substring(dockTxtVisibilityKey.length + keyValueSeparator.length)
                    dockTxtVisible = key.toBoolean()
                }

                value.startsWith(dockTxtSizeCurrentKey) -> {
                    key = value.substring(dockTxtSizeCurrentKey.length + keyValueSeparator.length)
                    dockTxtSizeCurrent = key.toInt()
                }

                value.startsWith(dockTxtSizeKey) -> {
                    key = value.substring(dockTxtSizeKey.length + keyValueSeparator.length)
                    dockTxtSize = key.toInt()
                }

                value.startsWith(dockTxtColorKey) -> {
                    key = value.substring(dockTxtColorKey.length + keyValueSeparator.length)
                    dockTxtColor = key.toInt()
                }

                value.startsWith(dockCellWidthKey) -> {
                    key = value.substring(dockCellWidthKey.length + keyValueSeparator.length)
                    dockTxtWidth = key.toInt()
                }

                value.startsWith(homeMenuCThemeKey) -> {
                    key = value.substring(homeMenuCThemeKey.length + keyValueSeparator.length)
                    customDrawer = key.toBoolean()
                }

                value.startsWith(homeMenuBkColorKey) -> {
                    key = value.substring(homeMenuBkColorKey.length + keyValueSeparator.length)
                    customBkColor = key.toInt()
                }

                value.startsWith(homeMenuTxtColorKey) -> {
                    key = value.substring(homeMenuTxtColorKey.length + keyValueSeparator.length)
                    customTxtColor = key.toInt()
                }

                value.startsWith(homeMenuIcColorKey) -> {
                    key = value.substring(homeMenuIcColorKey.length + keyValueSeparator.length)
                    iconColor = key.toInt()
                }

                value.startsWith(currentPageKey) -> {
                    key = value.substring(currentPageKey.length + keyValueSeparator.length)
                    mainHomePage = key.toInt()
                }

                // Splits the item list on [] and rebuilds each non-empty piece, keeping only items
                // that pass isValid.
                value.startsWith(itemsKey) -> {
                    key = value.substring(itemsKey.length + keyValueSeparator.length)
                    val items = key.split(listBrackets)
                    for (item in items) {
                        if (item.isNotEmpty()) {
                            val dragItem = DragDropItem(item)
                            if (dragItem.isValid()) {
                                dragItems += dragItem
                            }
                        }
                    }
                }

                // Only negative folder ids are kept, while the pages branch keeps only ids of 0 or
                // more; e.g. folders=-2[]5[] keeps just -2.
                value.startsWith(foldersKey) -> {
                    key = value.substring(foldersKey.length + keyValueSeparator.length)
                    val folders = key.split(listBrackets)
                    for (folderId in folders) {
                        if (folderId.isNotEmpty()) {
                            val id = folderId.toInt()
                            if (id < 0)
                                folderIds += id
                        }
                    }
                }

                value.startsWith(pagesKey) -> {
                    key = value.substring(pagesKey.length + keyValueSeparator.length)
                    val pages = key.split(listBrackets)
                    for (pageId in pages) {
                        if (pageId.isNotEmpty()) {
                            val id = pageId.toInt()
                            if (id >= 0)
                                pageIds += id
                        }
                    }
                }
            }
        }

        recalculateLayout()
        saveSettings()
    }

    /**
     * Writes the fields to prefs, then calls AppDatabase.clearLayout before any layout rows are
     * inserted, and rebuilds the item, page and folder rows from the lists.
     */
    fun saveSettings() {
        // Saving settings to prefs.
        val editor = AppConfig.getPrefs().edit()
        editor.putInt("DOCKITEMSNO", dockItemsNo)
        editor.putInt("DOCKIMGHEIGHT", dockImgHeight)
        editor.putBoolean("DOCKIMGVISIBLE", dockImgVisible)
        editor.putInt("DOCKIMGHEIGHTCURRENT", dockImgHeightCurrent)
        editor.putInt("DOCKTXTHEIGHT", dockTxtHeight)
        editor.putBoolean("DOCKTXTVISIBLE", dockTxtVisible)
        editor.putInt("DOCKTXTSIZE", dockTxtSize)
        editor.putInt("DOCKTXTSIZECURRENT", dockTxtSizeCurrent)
        editor.putInt("DOCKTXTCLR", dockTxtColor)
        editor.putInt("DOCKTXTWIDTH", dockTxtWidth)

        editor.putBoolean("SHOWSTATUS", showStatusBar)
        editor.putBoolean("DOCK", dockVisible)
        editor.putBoolean("BLACKSYSTEMDECOR", blackSystemDecor)
        editor.putBoolean("ISINVISNAV", invisibleNav)
        editor.putInt("STATUSBARCLR", statusBarColour)
        editor.putInt("NAVBARCLR", navBarColour)

        editor.putInt("HOMEROWNO", homeRowNo)
        editor.putInt("HOMECOLUMNNO", homeColumnNo)
        editor.putInt("HOMEIMGHEIGHT", homeImgHeight)
        editor.putBoolean("HOMEIMGVISIBLE", homeImgVisible)
        editor.putInt("HOMEIMGHEIGHTCURRENT", homeImgHeightCurrent)
        editor.putInt("HOMETXTHEIGHT", homeTxtHeight)
        editor.putBoolean("HOMETXTVISIBLE", homeTxtVisible)
        editor.putInt("HOMETXTSIZE", homeTxtSize)
        editor.putInt("HOMETXTSIZECURRENT", homeTxtSizeCurrent)
        editor.putInt("HOMETXTCLR", homeTxtColor)
        editor.putInt("HOMETXTWIDTH", homeTxtWidth)

        editor.putBoolean("HOMESCROLLWALLPAPER", homeScrollWallpaper)
        editor.putBoolean("HOMEPAGEINDICATOR", homePageIndicator)
        editor.putBoolean("HOMELOCKED", homeLocked)
        editor.putBoolean("CUSTOMHDRAWER", customDrawer)
        editor.putInt("CUSTOMTXTCLR", customTxtColor)
        editor.putInt("ICONCOLR", iconColor)
        editor.putInt("CUSTOMBKCLR", customBkColor)
        editor.putInt("MAINHOMEPAGE", mainHomePage)

        // Saving settings that do not come from the layout file.
        editor.putInt("UNREADBADGEDOCKRADIUS", BadgeUtils.getBadgeRadius(dockImgHeight))
        // Both badge radii come from the image heights, which recalculateLayout may just have
        // changed.
        editor.putInt(
            "UNREADBADGEDRAGLAYERRADIUS",
            BadgeUtils.getBadgeRadius(homeImgHeight)
        )

        // apply updates the in-memory prefs at once and writes to disk in the background.
        editor.apply()

        // Restoring data
        AppDatabase.clearLayout()

        // Items whose class name equals the internal item class name skip all three checks and are
        // inserted. Any other item is dropped when its package is missing or isPackageHidden says
        // so, moved to pendingDragItems when its class name has the pending prefix, dropped when
        // isComponentHidden says so, and inserted otherwise.
        for (dragItem in dragItems) {
            if (dragItem.className != AppConfig.getInternalItemClassName() && (!isPackageInstalled(dragItem.packageName) ||
                        HomeActivity.isPackageHidden(dragItem.packageName))
            ) continue
            else if (dragItem.className != AppConfig.getInternalItemClassName() && dragItem.className.startsWith(AppConfig.getPendingClassPrefix())) {
                // Pending items stay in memory only; none of them is inserted here.
                pendingDragItems += toDragItem(dragItem)
                continue
            } else if (dragItem.className != AppConfig.getInternalItemClassName() && HomeActivity.isComponentHidden(dragItem.className))
                continue

            DragDropDao.insertItem(toDragItem(dragItem))
        }

        for (pageId in pageIds) {
            // Each page id becomes a one-value row of page_table, in list order.
            AppDatabase.getDatabase().execSQL("INSERT INTO page_table VALUES(${pageId})")
        }

        for (folderId in folderIds) {
            AppDatabase.getDatabase().execSQL("INSERT INTO drag_drop_folder_table VALUES(${folderId})")
            // Each folder is also passed to HomeActivity.addFolder as its id text, e.g. "-2".
            HomeActivity.addFolder(
                folderId.toString()
            )
        }
    }
}
