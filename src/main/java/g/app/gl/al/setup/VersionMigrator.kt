/*
 * Sets up a launcher's stored settings on first run and carries existing installs forward from
 * older versions. Everything runs from the constructor through runUpgrades. That method either
 * seeds defaults with initDefaults, or compares the stored VERSION with the version_code resource
 * and runs each migration whose threshold is above the stored number. The helpers compute grid and
 * text sizes from the screen width and height, using TypedValue conversions, GridCalculator result
 * arrays and text measured on a throwaway TextView. State passes through AppConfig's shared
 * preferences and several SQLite databases, so many steps read values that an earlier step has
 * already committed.
 */
package g.app.gl.al.setup

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Environment
import android.provider.Telephony
import android.util.TypedValue
import android.widget.TextView
import app.dragdrop.AppSettings.INSTANCE as AppConfig
import app.dragdrop.BadgeUtils
import app.dragdrop.ErrorLogger
import app.dragdrop.GridCalculator
import app.dragdrop.HomeActivity
import app.dragdrop.R
import app.drag.DragDropDao
import app.drag.DragInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.Locale
import kotlin.math.ceil

/**
 * width and height are the screen size in pixels. They drive every layout calculation. All the
 * work happens during construction, so each new instance runs the upgrade checks again.
 */
class VersionMigrator(
    private val context: Context,
    private val width: Int,
    private val height: Int
) {

    /**
     * Upgrades run synchronously inside the constructor, so the database, file and preference work
     * happens on whatever thread creates the instance.
     */
    init {
        runUpgrades()
    }

    /**
     * The scaled value is truncated by toInt, while dpToPx rounds up. For example, 10sp at a scale
     * of 2.75 gives 27.5, which becomes 27.
     */
    private fun spToPx(sp: Int): Int {
        val metrics = context.resources.displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), metrics
        ).toInt()
    }

    /**
     * Uses the platform's status_bar_height dimension when it exists. Otherwise it estimates 24dp
     * on M and later, or 25dp on older releases, rounded up; at density 3 on M that gives
     * ceil(72.0) = 72 px.
     */
    private fun getStatusBarHeight(): Int {
        val resources = context.resources
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) {
            resources.getDimensionPixelSize(resId)
        } else {
            val multiplier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24f else 25f
            val density = resources.displayMetrics.density
            ceil((multiplier * density).toDouble()).toInt()
        }
    }

    /**
     * Returns a pixel text size whose measured TextView height fits within half of size. It starts
     * at size / 2 and lowers the size one pixel at a time. For example, size 60 gives a target of
     * 30: a 30 px font measures taller than 30 because of line spacing, so the size drops until
     * the measured height is 30 or less.
     */
    private fun fitTextSize(size: Int): Int {
        val targetHeight = size / 2
        val testView = TextView(context)
        var textSize = targetHeight
        // The horizontal padding matches the padding the measured labels are given. Vertical
        // padding is zero, so only the font's own line height is compared with the target.
        testView.setPadding(dpToPx(4), 0, dpToPx(4), 0)
        testView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the view reports its natural
        // size for the current text size.
        testView.measure(0, 0)
        var contentHeight = testView.measuredHeight
        // Shrink the text until the measured view is no taller than half the given size
        while (targetHeight < contentHeight) {
            testView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (--textSize).toFloat())
            testView.measure(0, 0)
            contentHeight = testView.measuredHeight
        }
        return textSize
    }

    /**
     * Theme 0 gets black header text and black icons; any other theme gets white for both. The
     * custom drawer header flag is also reset.
     */
    private fun migrateThemeColors() {
        AppConfig.getPrefs().edit()
            .putInt("NAVHEADERTXTCLR", if (AppConfig.getPrefs().getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE)
            .putInt("ICONCOLR", if (AppConfig.getPrefs().getInt("THEME", 0) != 0) Color.WHITE else Color.BLACK)
            .putBoolean("CUSTOMHDRAWER", false)
            .commit()
    }

    private fun clearLegacySwipes() {
        AppConfig.getPrefs().getBoolean("ISPRO", false)
        if (1 == 0) {
            AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("DELETE FROM swipe WHERE type='${GestureTypes.firstProType()}'")
            AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("DELETE FROM swipe WHERE type='${GestureTypes.secondProType()}'")
            AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("DELETE FROM swipe WHERE type='${GestureTypes.thirdProType()}'")
            AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("DELETE FROM swipe WHERE type='${GestureTypes.fourthProType()}'")
        }
    }

    /**
     * Recomputes the whole dock. Note that updateDockDefaults also adds one to the stored
     * DOCKITEMSNO each time it runs.
     */
    private fun refreshDock() {
        updateDockDefaults()
    }

    /**
     * Runs for stored versions below 20. It recomputes folder, drawer, gesture and (for version 18
     * and up) dock sizes from the stored sp text sizes. It then renames or removes old keys and
     * runs the storage, widget, home and badge steps.
     */
    private fun migrateLayoutPrefs(previousVersion: Int) {
        val editor = AppConfig.getPrefs().edit()

        val storedColor = AppConfig.getPrefs().getInt("CARDBKGRNDCLR", Color.WHITE)
        // Any alpha of 80 or less is raised to exactly 80, and the RGB channels are kept. For
        // example, argb(0,255,255,255) becomes argb(80,255,255,255); colors with a higher alpha
        // pass through unchanged.
        val safeColor = if (Color.alpha(storedColor) <= 80)
            Color.argb(80, Color.red(storedColor), Color.green(storedColor), Color.blue(storedColor))
        else storedColor
        editor.putInt("CARDBKGRNDCLR", safeColor)

        // Folder layout
        val folderTxtSizePx = spToPx(AppConfig.getPrefs().getInt("FOLDERTXTSIZE", 10))
        var folderCols = AppConfig.getPrefs().getInt("FOLDERCLNNO", 4)
        // Folders get at least three columns. The corrected count is written back and also used
        // for the layout below.
        if (folderCols < 3) {
            editor.putInt("FOLDERCLNNO", 3)
            folderCols = 3
        }
        // Screen width minus a 16dp margin. Both the folder layout and the drawer layout use this
        // width.
        val displayWidth = width - dpToPx(16)
        val folderImgHeight = AppConfig.getPrefs().getInt("FOLDERIMGHEIGHT", 50)
        // updateFolderLayout commits on its own editor right away. This method's editor commits
        // its keys later, and it writes no FOLDER size keys, so nothing here overwrites those
        // results.
        updateFolderLayout(displayWidth, folderTxtSizePx, folderImgHeight, folderCols)

        // Drawer text layout
        val drawerTxtSizePx = spToPx(AppConfig.getPrefs().getInt("TXTSIZE", 10))
        val drawerImgHeight = AppConfig.getPrefs().getInt("IMGHEIGHT", 50)
        updateTextLayout(drawerTxtSizePx, displayWidth, drawerImgHeight)

        // Gesture layout
        val gesTxtSizePx = spToPx(AppConfig.getPrefs().getInt("GESTXTSIZE", 10))
        val gesImgHeight = AppConfig.getPrefs().getInt("GESIMGHEIGHT", 50)
        updateGestureLayout(gesTxtSizePx, gesImgHeight)

        // Dock layout
        if (previousVersion >= 18) {
            val dockTxtSizePx = spToPx(AppConfig.getPrefs().getInt("DOCKTXTSIZE", 8))
            val dockImgHeight = AppConfig.getPrefs().getInt("DOCKIMGHEIGHT", 50)
            val cells = GridCalculator.calculateDock(width, AppConfig.getPrefs().getInt("DOCKITEMSNO", 5), dpToPx(80), dockImgHeight)
            // The dock text is capped at cells[2] with no extra margin, unlike the drawer, folder
            // and home helpers, which cap at two pixels less.
            val finalTxtSize = if (cells[2] > dockTxtSizePx) dockTxtSizePx else cells[2]
            editor
                .putInt("DOCKTXTWIDTH", cells[5])
                .putInt("DOCKTXTHEIGHT", cells[4])
                .putInt("DOCKIMGHEIGHT", cells[3])
                .putInt("DOCKTXTSIZE", finalTxtSize)
                .putInt("DOCKHEIGHT", cells[4] + cells[3] + dpToPx(10))
        }

        // Clean up removed / renamed prefs
        editor.remove("HOMEGESPOS")
        // USERNAMECLR takes over the header text color before that key is removed, so a color set
        // by migrateThemeColors for versions below 10 carries over.
        editor.putInt("USERNAMECLR", AppConfig.getPrefs().getInt("NAVHEADERTXTCLR", -15886092))
        editor.remove("NAVHEADERTXTCLR")
        // Committed before the calls below because updateHomeLayout and setDialerAndBadgeDefaults
        // read image heights, DOCKHEIGHT and other keys written above.
        editor.commit()

        migrateExternalStorage()
        migrateWidgetQuickItems()
        updateHomeLayout()
        setDialerAndBadgeDefaults()
        DragDropDao.nextPageId()
    }

    private fun enableHomeFullGesture() {
        AppConfig.getPrefs().edit().putBoolean("HOMEFULLGESTURE", true).apply()
    }

    /**
     * Walks every drag-drop row. A row whose class name equals the folder package is handed to
     * HomeActivity.addFolder. Any other row whose class name contains neither the plus marker nor
     * the empty marker is relabelled with the drawer tag. The folder check comes first, so folder
     * rows are never relabelled. A null class name on a non-folder row throws at the !! operator.
     */
    private fun migrateDragDropRows() {
        val cursor = AppDatabaseHolder.AppDatabase.getDragDropDb()
            .rawQuery("SELECT id,pageid,x,y,pname,cname FROM drag_drop_table", null)
        var rowInfo: DragInfo?
        while (cursor.moveToNext()) {
            rowInfo = DragInfo()
            rowInfo.setId(cursor.getInt(0))
            rowInfo.setPageId(cursor.getInt(1))
            rowInfo.setX(cursor.getInt(2))
            rowInfo.setY(cursor.getInt(3))
            rowInfo.setPackageName(cursor.getString(4))
            rowInfo.setClassName(cursor.getString(5))
            when {
                rowInfo.getClassName() == AppConfig.getFolderPackage() -> HomeActivity.addFolder(rowInfo)
                !rowInfo.getClassName()!!.contains(AppConfig.getPlusMarker()) &&
                        !rowInfo.getClassName()!!.contains(AppConfig.getEmptyMarker()) -> {
                    AppDatabaseHolder.AppDatabase.getDragDropDb()
                        .execSQL("UPDATE drag_drop_table SET label='${AppConfig.getDrawerTag()}' WHERE id=${rowInfo.getId()}")
                }
            }
        }
        cursor.close()
        // Gives the dock background square corners, no margins and a 1dp stroke. The old
        // DOCKCOLOUR value becomes DOCKBKbkclr, read before the old key is removed in the same
        // edit. DOCKBKdrawnavbar follows ISNAVINDISP.
        AppConfig.getPrefs().edit()
            .putInt("DOCKBKstrokesize", dpToPx(1))
            .putInt("DOCKBKrighttop", 0).putInt("DOCKBKrightbottom", 0)
            .putInt("DOCKBKlefttop", 0).putInt("DOCKBKleftbottom", 0)
            .putInt("DOCKBKstrokeclr", 0xFFFFFF)
            .putInt("DOCKBKbkclr", AppConfig.getPrefs().getInt("DOCKCOLOUR", 0x10FFFFFF))
            .putBoolean("DOCKBKmtop", false).putBoolean("DOCKBKmbottom", false)
            .putBoolean("DOCKBKmright", false).putBoolean("DOCKBKmleft", false)
            .putBoolean("DOCKBKdrawnavbar", isNavBarShown())
            .remove("DOCKCOLOUR")
            .commit()
    }

    /**
     * Moves DICONCOLR into ICONCOLR, or writes black when DICONCOLR is absent. This runs after the
     * version-10 theme step, so it replaces whatever icon color that step set.
     */
    private fun migrateIconColor() {
        val editor = AppConfig.getPrefs().edit()
        editor.putInt("ICONCOLR", AppConfig.getPrefs().getInt("DICONCOLR", Color.BLACK))
        editor.remove("DICONCOLR")
        editor.commit()
    }

    private fun enableSwipe() {
        AppConfig.getPrefs().edit().putBoolean("SWIPE", true).commit()
    }

    /**
     * Sets the fingerprint flags first, which also inserts a 'finger' row into augutils.
     * VALID_PASSWORD becomes true only when the passwordhide table has at least one row. apply
     * writes the preferences asynchronously. initDefaults also calls this method as its last step.
     */
    private fun migratePasswordPrefs() {
        setupFingerprintFlag()
        val editor = AppConfig.getPrefs().edit()
        editor.putBoolean("DOCK_DRAG_TO_DRAWER", true)
        editor.putBoolean("DOCK_SWIPE_TO_DRAWER", true)
        editor.putBoolean("FOR_OWNER_ONLY", false)
        editor.putInt("HOMEANIM", 1)

        val cursor = AppDatabaseHolder.AppDatabase.getPasswordDb().rawQuery("SELECT * FROM passwordhide", null)
        editor.putBoolean("VALID_PASSWORD", cursor.count > 0)
        cursor.close()
        editor.apply()
    }

    /**
     * Recomputes folder and drawer label widths as (width − 16dp − 2dp × (columns + 1)) / columns.
     * For example, at 1080 px wide, density 3 and 4 columns, that is (1080 − 48 − 30) / 4 = 250.
     */
    private fun migrateFolderAndStatusBar() {
        val editor = AppConfig.getPrefs().edit()
        val folderColCount = AppConfig.getPrefs().getInt("FOLDERCLNNO", 3)
        val folderGridUnits = folderColCount + 1
        editor.putInt("FOLDERTXTWIDTH",
            (width - HomeActivity.dpToPx(16) - HomeActivity.dpToPx(folderGridUnits * 2)) / folderColCount)

        val drawerColCount = AppConfig.getPrefs().getInt("COLUMNNO", 4)
        val drawerGridUnits = drawerColCount + 1
        editor.putInt("TXTWIDTH",
            (width - HomeActivity.dpToPx(16) - HomeActivity.dpToPx(drawerGridUnits * 2)) / drawerColCount)

        editor.putBoolean("HAVE_NOTCH", hasNotch())
        editor.putBoolean("REMEMBERPOSDRAWER", true)
        editor.putBoolean("FOLDERCLOSEONLAUNCH", false)
        editor.putBoolean("GESCLOSEONLAUNCH", false)
        editor.putBoolean("KEEPDRAWERBK", false)
        editor.apply()

        // Deletes the CreateDB database that needsFreshSetup reads when deciding whether an
        // install is new.
        context.deleteDatabase("CreateDB")

        val values = ContentValues()
        values.put("name", "statusHeight")
        // Stores the saved STATUSHEIGHT, or the measured status bar height when none is saved, as
        // a name/value row in augutils.
        values.put("value", getStatusHeight())
        AppDatabaseHolder.AppDatabase.getPasswordDb().insert("augutils", null, values)

        // SQLite rejects ALTER TABLE ADD COLUMN when the column already exists. The step depends
        // on running only once, which the below-37 version gate and the VERSION update in
        // runUpgrades provide.
        AppDatabaseHolder.AppDatabase.getFolderDb()
            .execSQL("ALTER TABLE folderapps ADD COLUMN position INTEGER")
    }

    /**
     * getActivityInfo throws when the component is not present. Any exception here counts as not
     * installed.
     */
    private fun isActivityInstalled(packageName: String, className: String): Boolean {
        return try {
            context.packageManager.getActivityInfo(ComponentName(packageName, className), 0)
            true
        } catch (e: Exception) {
            false
        }
    }
 
    /**
     * Decides between first-time setup and incremental migration. Each migration step is gated on
     * the stored version number, and the current version code is saved only after all the steps
     * have run.
     */
    private fun runUpgrades() {
        // The fresh-setup path runs only when ADDED_VALUES is false and needsFreshSetup reports a
        // new install. Errors from initDefaults are swallowed, and the method returns so no
        // migration steps run. initDefaults writes VERSION itself.
        if (!AppConfig.getPrefs().getBoolean("ADDED_VALUES", false) && needsFreshSetup()) {
            try { initDefaults() } catch (_: Exception) {}
            return
        }
        if (!AppConfig.getPrefs().getBoolean("ADDED_GESTURES", false)) {
            HomeActivity.addDefaultGestures()
        }

        // A missing VERSION defaults to "7", which is below every threshold, so every migration
        // step applies.
        var version = AppConfig.getPrefs().getString("VERSION", "7")!!

        if (version == context.getString(R.string.version_code)) {
            migrateStorageIfNeeded()
        } else {
            // toInt throws NumberFormatException if the stored version is not numeric.
            var v = version.toInt()

            if (v < 10) migrateThemeColors()

            // This block ignores the version. It inserts the double-tap and long-click swipe rows
            // and their preference labels once, guarded by the DoubleLongSwipe flag.
            if (!AppConfig.getPrefs().getBoolean("DoubleLongSwipe", false)) {
                AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("INSERT INTO swipe VALUES('doubletap','g.app.gl.al','g.app.gl.al.CONTACT');")
                AppConfig.getPrefs().edit()
                    .putString("doubletapcna", "g.app.gl.al.CONTACT")
                    .putString("doubletap", context.getString(R.string.contact_mode_small))
                    .putString("longclickcna", "g.app.gl.al.OPTIONS")
                    .putString("longclick", context.getString(R.string.show_option))
                    .putBoolean("DoubleLongSwipe", true)
                    .putBoolean("GESTUREINITIALIZED", true)
                    .commit()
                AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("INSERT INTO swipe VALUES('longclick','g.app.gl.al','g.app.gl.al.OPTIONS');")
            }
            // The thresholds rise in order, and every step whose threshold is above v runs in
            // sequence. For example, v = 19 skips the 15 and 18 steps, then runs
            // migrateLayoutPrefs(19) and every later step up to migrateFolderAndStatusBar.
            if (v < 15) clearLegacySwipes()
            if (v < 18) refreshDock()
            if (v < 20) migrateLayoutPrefs(v)
            if (v < 21) enableHomeFullGesture()
            if (v < 30) migrateDragDropRows()
            if (v < 32) migrateIconColor()
            if (v < 33) enableSwipe()
            if (v < 34) migratePasswordPrefs()
            if (v < 37) migrateFolderAndStatusBar()

            // Reached only if no step threw. If a step fails, VERSION keeps its old value and the
            // same steps are attempted again on the next construction.
            AppConfig.getPrefs().edit().putString("VERSION", context.getString(R.string.version_code)).apply()
        }
    }

    /**
     * Drops both widget tables, then copies each row of the quick table into the dock (page -1,
     * row 0, span 1×1) before dropping quick.
     */
    private fun migrateWidgetQuickItems() {
        val widgetDb = context.openOrCreateDatabase("WidgetDB", Context.MODE_PRIVATE, null)
        widgetDb.execSQL("DROP TABLE IF EXISTS widgetdrawer")
        widgetDb.execSQL("DROP TABLE IF EXISTS widgetmain")
        widgetDb.close()

        val item = DragInfo().apply {
            setPageId(-1); setY(0); setSpanX(1); setSpanY(1)
        }
        item.setLabel(AppConfig.getDrawerTag())
        item.setIcon(null as ByteArray?)
        item.setExtras("")
        item.setBitmap(null)

        val cursor = AppDatabaseHolder.AppDatabase.getDragDropDb().rawQuery("SELECT * FROM quick", null)
        while (cursor.moveToNext()) {
            // One DragInfo object is reused for every row, so the id is reset before each save.
            item.setId(0)
            // The first column must hold five characters followed by a 1-based number. For
            // example, a value ending in 3 after five characters gives x = 2. Text that is not a
            // number throws.
            item.setX(cursor.getString(0)!!.substring(5).toInt() - 1)
            item.setPackageName(cursor.getString(1))
            item.setClassName(cursor.getString(2))
            DragDropDao.saveItem(item)
        }
        cursor.close()
        AppDatabaseHolder.AppDatabase.getDragDropDb().execSQL("DROP TABLE IF EXISTS quick")
    }

    /**
     * Moves files only while external storage is mounted. Otherwise nothing happens, and
     * migrateStorageIfNeeded tries again on a later run because its flag stays unset.
     */
    private fun migrateExternalStorage() {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return
        moveExternalDrawerFiles()
        moveOwnerAndGuestImages()
    }

    /**
     * Moves the gesture file from the app's external files directory into internal storage.
     * addExistingFilesToNewStorage is set only after a move that does not throw, and move errors
     * are ignored. When no old file exists, default gestures are added instead.
     */
    private fun moveExternalDrawerFiles() {
        val oldGestureFile = File(context.getExternalFilesDir(null)!!.toString() + GestureFileHelper.getGesturePath())
        if (oldGestureFile.exists()) {
            try {
                moveFile(oldGestureFile, context.filesDir)
                AppConfig.getPrefs().edit().putBoolean("addExistingFilesToNewStorage", true).apply()
            } catch (ignored: Exception) {
            }
        } else {
            HomeActivity.addDefaultGestures()
        }
    }

    /**
     * The owner and guest images are moved independently, and a failure on one does not stop the
     * other.
     */
    private fun moveOwnerAndGuestImages() {
        val ownerImg = File(context.getExternalFilesDir(null)!!.toString() + "/ownerimg")
        if (ownerImg.exists()) {
            try { moveFile(ownerImg, context.filesDir) } catch (ignored: Exception) {}
        }
        val guestImg = File(context.getExternalFilesDir(null)!!.toString() + "/guestimg")
        if (guestImg.exists()) {
            try { moveFile(guestImg, context.filesDir) } catch (ignored: Exception) {}
        }
    }

    /**
     * Chooses the default dialer from the activities that handle ACTION_DIAL. The first package
     * whose name starts with "com.android" or with the lowercase device brand wins; otherwise the
     * first handler is used. With no handlers, the key is left as it is.
     */
    private fun setDialerAndBadgeDefaults() {
        val packages = queryActivityPackages(
            Intent(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        )
        var dialerPackage: String? = null
        for (pkg in packages) {
            if (pkg.startsWith("com.android") || pkg.startsWith(Build.BRAND.lowercase(Locale.getDefault()))) {
                dialerPackage = pkg
                break
            }
        }
        val editor = AppConfig.getPrefs().edit()
        if (dialerPackage != null) {
            editor.putString("DEFAULTDIALLER", dialerPackage)
        } else if (packages.isNotEmpty()) {
            editor.putString("DEFAULTDIALLER", packages[0])
        }

        // getDefaultSmsPackage returns null when no default SMS app is set, and then
        // DEFAULTMESSAGE is left unchanged.
        val smsPackage = Telephony.Sms.getDefaultSmsPackage(context)
        if (smsPackage != null) editor.putString("DEFAULTMESSAGE", smsPackage)

        editor.putBoolean("UNREADCOUNT_com.google.android.gm", false)
        editor.putBoolean("UNREADCOUNT_com.whatsapp", false)
        // Each badge radius is derived from the image height already stored for its area, so this
        // must run after those heights are committed.
        editor.putInt("UNREADBADGEAPPDRAWERRADIUS", BadgeUtils.getBadgeRadius(AppConfig.getPrefs().getInt("IMGHEIGHT", 50)))
        editor.putInt("UNREADBADGEGESITEMRADIUS", BadgeUtils.getBadgeRadius(AppConfig.getPrefs().getInt("GESIMGHEIGHT", 50)))
        editor.putInt("UNREADBADGEFOLDERRADIUS", BadgeUtils.getBadgeRadius(AppConfig.getPrefs().getInt("FOLDERIMGHEIGHT", 50)))
        editor.putInt("UNREADBADGEDOCKRADIUS", BadgeUtils.getBadgeRadius(AppConfig.getPrefs().getInt("DOCKIMGHEIGHT", 50)))
        editor.putInt("UNREADBADGEDRAGLAYERRADIUS", BadgeUtils.getBadgeRadius(AppConfig.getPrefs().getInt("HOMEIMGHEIGHT", 50)))
        editor.putInt("UNREADBADGEBKCLR", Color.RED)
        editor.putInt("UNREADBADGECORNER", 2)
        editor.putInt("UNREADBADGESIZE", 4)
        editor.putInt("UNREADBADGESTROKECLR", 0x64000000)
        editor.putInt("UNREADBADGETEXTCLR", Color.WHITE)
        editor.putInt("UNREADBADGESTYLE", 1)
        editor.putInt("UNREADBADGECORNERRADIUS", 4)
        editor.putBoolean("UNREADBADGEAPPDRAWER", true)
        editor.putBoolean("UNREADBADGEDOCK", true)
        editor.putBoolean("UNREADBADGEHOME", true)
        editor.putBoolean("UNREADBADGEFOLDER", true)
        editor.putBoolean("UNREADBADGEGESITEM", true)
        editor.commit()
    }

    /**
     * Rebuilds a fresh install. It empties the tables and writes every preference in one commit.
     * Then it runs the helpers that read those preferences, inserts the seed rows, places up to
     * five dock items, and registers the default swipe gestures.
     */
    private fun initDefaults() {
        // Clear all tables
        AppDatabaseHolder.AppDatabase.getPasswordDb().execSQL("DELETE FROM passwordpattern")
        AppDatabaseHolder.AppDatabase.getPasswordDb().execSQL("DELETE FROM augutils")
        AppDatabaseHolder.AppDatabase.getPasswordDb().execSQL("DELETE FROM theme")
        AppDatabaseHolder.AppDatabase.getLockDb().execSQL("DELETE FROM locked")
        AppDatabaseHolder.AppDatabase.getLockDb().execSQL("DELETE FROM owner")
        AppDatabaseHolder.AppDatabase.getFolderDb().execSQL("DELETE FROM folder")
        AppDatabaseHolder.AppDatabase.getFolderDb().execSQL("DELETE FROM folderapps")
        AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("DELETE FROM swipe")
        AppDatabaseHolder.AppDatabase.getDragDropDb().execSQL("DELETE FROM drag_drop_folder_table")
        AppDatabaseHolder.AppDatabase.getDragDropDb().execSQL("DELETE FROM page_table")
        AppDatabaseHolder.AppDatabase.getDragDropDb().execSQL("DELETE FROM drawer_edit_table")

        val hasNavBar = HomeActivity.hasNavigationBar()
        val editor = AppConfig.getPrefs().edit()

        // Core system values
        editor.putString("VERSION", context.getString(R.string.version_code))
        // Without a navigation bar, a height of 0 is used in every later height calculation.
        val navHeight = if (hasNavBar) getNavBarHeight() else 0
        editor.putInt("NAVHEIGHT", navHeight)
        editor.putBoolean("ISNAVINDISP", hasNavBar)
        editor.putBoolean("HAVE_NOTCH", hasNotch())
        editor.putBoolean("REMEMBERPOSDRAWER", true)
        editor.putInt("LOCKBOTTOM", navHeight + dpToPx(10))

        val statusHeight = getStatusBarHeight()
        editor.putInt("STATUSHEIGHT", statusHeight)
        editor.putInt("WIDTH", width)
        editor.putInt("HEIGHT", height)
        editor.putInt("DPVAL", dpToPx(1))

        // An INSTALLTIMEMLS of 0 means no install time has been recorded, so an existing timestamp
        // survives a reset.
        if (AppConfig.getPrefs().getLong("INSTALLTIMEMLS", 0) == 0L) {
            editor.putLong("INSTALLTIMEMLS", System.currentTimeMillis())
            editor.putBoolean("BECOMEFREE", false)
        }

        // Layout grid
        editor.putInt("HEIGHTONECELL", dpToPx(40))
        editor.putInt("WIDTHONECELL", width / 4)
        editor.putInt("WIDTHTOFPAGE", width)
        val (rowNo, colNo) = getGridCounts()
        val colWidth = width - dpToPx(16)
        // The page height is the screen height minus the status bar, the navigation bar and 74dp.
        // For example: 2340 − 72 − 126 − 222 = 1920 at density 3.
        val usableHeight = height - statusHeight - navHeight - dpToPx(74)
        editor.putInt("HEIGHTOFPAGE", usableHeight)

        // Rows share the page height after 2dp gaps between adjacent rows. Continuing the example
        // with 6 rows: (1920 − 30) / 6 = 315. The image is (315 / 10) × 5 = 155, the label gets
        // 160, and the text is fitted from 93.
        val rowHeight = (usableHeight - dpToPx(2 * (rowNo - 1))) / rowNo
        val imgHeight = (rowHeight / 10) * 5
        val labelHeight = rowHeight - imgHeight
        val labelSize = fitTextSize((rowHeight / 10) * 3)
        // Columns share the width minus 16dp, less 2dp per gap. For example, 5 columns at 1080 px
        // and density 3 give (1032 − 24) / 5 = 201.
        val colWidthFinal = (colWidth - dpToPx(2 * (colNo - 1))) / colNo
        editor.putInt("IMGHEIGHT", imgHeight)
        editor.putInt("TXTHEIGHT", labelHeight)
        editor.putInt("TXTWIDTH", colWidthFinal)
        editor.putInt("TXTSIZE", labelSize)
        editor.putInt("TXTCLR", Color.WHITE)
        editor.putInt("COLUMNNO", colNo)
        editor.putInt("ROWNO", rowNo)
        editor.putString("OWNERNAME", context.getString(R.string.owner))
        editor.putString("GUESTNAME", context.getString(R.string.guest))

        // Hidden apps
        editor.putInt("HIDEDIMGHEIGHT", imgHeight)
        editor.putInt("HIDEDTXTWIDTH", colWidthFinal)
        editor.putInt("HIDEDTXTHEIGHT", labelHeight)
        editor.putInt("HIDEDTXTSIZE", labelSize)
        editor.putInt("HIDEDCLNNO", colNo)

        // Folders
        updateFolderLayout(colWidth, labelSize, imgHeight, colNo)
        editor.putInt("FOLDERTXTWIDTH", colWidthFinal)
        editor.putInt("FOLDERCLNNO", colNo)
        editor.putInt("FOLDERPOS", 3)
        editor.putInt("FOLDERICONCOLR", Color.BLACK)
        editor.putInt("FOLDERTITLECLR", Color.BLACK)
        editor.putInt("FOLDERICCLR", 0x96FFFFFF.toInt())

        // Gesture items
        val gesColWidth = colWidth + dpToPx(16)
        val gesRowHeight = (gesColWidth - dpToPx(8)) / 5 / 10
        updateGestureLayout(fitTextSize(gesRowHeight * 3), gesRowHeight * 6)
        editor.putInt("GESTXTWIDTH", gesColWidth / 5)
        editor.putInt("GESCOLUMNNO", 2)
        editor.putInt("GESTXTCLR", Color.WHITE)

        // Home
        editor.putInt("HOMEGESWIDTH", dpToPx(5))
        editor.putInt("DALERTTITLECLR", Color.BLACK)
        editor.putInt("DALERTTXTCLR", Color.BLACK)
        editor.putInt("DALERTBTNCLR", Color.BLACK)
        editor.putInt("DALERTICCLR", Color.BLACK)
        editor.putInt("DALERTTHEME", R.style.AppThemeforPrefW)
        editor.putInt("DALERTBKCLR", -394759)
        editor.putInt("DRAWERCLR", 0xFFFFFF)
        editor.putInt("BACKALPHAWALL", 50)
        editor.putBoolean("CARDBKGRND", false)
        editor.putInt("CARDBKGRNDCLR", Color.WHITE)
        editor.putInt("APPSCOLR", Color.WHITE)
        editor.putBoolean("SHOWSTATUS", true)
        editor.putBoolean("VIBRATEPATTERN", false)
        editor.putInt("ICONCOLR", Color.BLACK)
        editor.putBoolean("CUSTOMHDRAWER", false)
        editor.putBoolean("HIDEDOPENGEST", true)
        editor.putBoolean("HIDEDOPENSWIPE", true)
        editor.putBoolean("HIDEDSHOWWIDGET", false)
        editor.putBoolean("SHOWMENUBAR", true)
        editor.putBoolean("SWIPEDOWNTOCLOSEDRWER", true)
        editor.putBoolean("FASTSCROLLVERTICAL", true)
        editor.putInt("HOMEANIM", 1)
        editor.putInt("VIEWSTYLE", 0)
        editor.putInt("PAGEANIM", 0)
        editor.putInt("MAINHOMEPAGE", 0)
        editor.putBoolean("HOMEFULLGESTURE", true)
        editor.putBoolean("SWIPE", true)
        // ADDED_VALUES is committed together with all the other defaults, and that commit is what
        // stops runUpgrades from choosing fresh setup again.
        editor.putBoolean("ADDED_VALUES", true)
        editor.commit()

        // These run after the commit because they read ISNAVINDISP, NAVHEIGHT, STATUSHEIGHT and
        // image heights. The dock goes first because updateHomeLayout subtracts DOCKHEIGHT, and
        // the dialer step goes before the dock items because slots 3 and 4 read DEFAULTMESSAGE and
        // DEFAULTDIALLER.
        updateDockDefaults()
        updateHomeLayout()
        setDialerAndBadgeDefaults()
        AppDatabaseHolder.AppDatabase.getLockDb().execSQL("INSERT INTO locked VALUES(0);")
        AppDatabaseHolder.AppDatabase.getLockDb().execSQL("INSERT INTO owner VALUES(0);")
        AppDatabaseHolder.AppDatabase.getPasswordDb().execSQL("INSERT INTO passwordpattern VALUES(0,0);")
        AppDatabaseHolder.AppDatabase.getPasswordDb().execSQL("INSERT INTO theme VALUES(1,0," + (navHeight + dpToPx(10)) + ");")

        val statusDbValues = ContentValues()
        statusDbValues.put("name", "statusHeight")
        statusDbValues.put("value", statusHeight)
        AppDatabaseHolder.AppDatabase.getPasswordDb().insert("augutils", null, statusDbValues)

        // Dock slots 0 to 4 sit on page -1. A slot is saved only when its activity is installed,
        // so slots can be left empty. The same object is reused with its id reset to 0 before each
        // later save.
        val dockItem = DragInfo()
        dockItem.setPageId(-1); dockItem.setY(0); dockItem.setX(0)
        dockItem.setSpanX(1); dockItem.setSpanY(1)
        dockItem.setPackageName("com.google.android.gm")
        dockItem.setClassName("com.google.android.gm.ConversationListActivityGmail")
        dockItem.setLabel(AppConfig.getDrawerTag())
        dockItem.setIcon(null as ByteArray?); dockItem.setExtras(""); dockItem.setBitmap(null)
        if (isActivityInstalled(dockItem.getPackageName()!!, dockItem.getClassName()!!)) {
            DragDropDao.saveItem(dockItem)
        }

        dockItem.setX(1); dockItem.setId(0)
        dockItem.setPackageName("com.google.android.apps.maps")
        dockItem.setClassName("com.google.android.maps.MapsActivity")
        dockItem.setLabel(AppConfig.getDrawerTag())
        if (isActivityInstalled(dockItem.getPackageName()!!, dockItem.getClassName()!!)) {
            DragDropDao.saveItem(dockItem)
        }

        dockItem.setX(2); dockItem.setId(0)
        dockItem.setPackageName("com.android.vending")
        dockItem.setClassName("com.android.vending.AssetBrowserActivity")
        dockItem.setLabel(AppConfig.getDrawerTag())
        if (isActivityInstalled(dockItem.getPackageName()!!, dockItem.getClassName()!!)) {
            DragDropDao.saveItem(dockItem)
        }

        // Slots 3 and 4 prefer the default SMS app and the chosen dialer, using each package's
        // launcher activity. If either package has no launch intent, the !! throws, and the catch
        // skips whatever remains of these two slots.
        try {
            if (AppConfig.getPrefs().getString("DEFAULTMESSAGE", null) != null) {
                dockItem.setX(3); dockItem.setId(0)
                dockItem.setPackageName(AppConfig.getPrefs().getString("DEFAULTMESSAGE", null))
                dockItem.setClassName(context.packageManager.getLaunchIntentForPackage(
                    AppConfig.getPrefs().getString("DEFAULTMESSAGE", null)!!)!!.component!!.className)
            } else {
                dockItem.setX(3); dockItem.setId(0)
                dockItem.setPackageName("com.google.android.googlequicksearchbox")
                dockItem.setClassName("com.google.android.googlequicksearchbox.SearchActivity")
            }
            dockItem.setLabel(AppConfig.getDrawerTag())
            if (isActivityInstalled(dockItem.getPackageName()!!, dockItem.getClassName()!!)) {
                DragDropDao.saveItem(dockItem)
            }

            if (AppConfig.getPrefs().getString("DEFAULTDIALLER", null) != null) {
                dockItem.setX(4); dockItem.setId(0)
                dockItem.setPackageName(AppConfig.getPrefs().getString("DEFAULTDIALLER", null))
                dockItem.setClassName(context.packageManager.getLaunchIntentForPackage(
                    AppConfig.getPrefs().getString("DEFAULTDIALLER", null)!!)!!.component!!.className)
            } else {
                dockItem.setX(4); dockItem.setId(0)
                dockItem.setPackageName("com.google.android.youtube")
                dockItem.setClassName("com.google.android.youtube.app.honeycomb.Shell\$HomeActivity")
            }
            dockItem.setLabel(AppConfig.getDrawerTag())
            if (isActivityInstalled(dockItem.getPackageName()!!, dockItem.getClassName()!!)) {
                DragDropDao.saveItem(dockItem)
            }
        } catch (_: Exception) {}

        // Default swipe gestures
        AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("INSERT INTO swipe VALUES('doubletap','g.app.gl.al','g.app.gl.al.CONTACT');")
        AppConfig.getPrefs().edit()
            .putString("doubletapcna", "g.app.gl.al.CONTACT")
            .putString("doubletap", context.getString(R.string.contact_mode_small))
            .putString("longclickcna", "g.app.gl.al.OPTIONS")
            .putString("longclick", context.getString(R.string.show_option))
            .putString("swipeupcna", "g.app.gl.al.HomeActivity.AllApps")
            .putString("swipeup", context.getString(R.string.app_drawer))
            .putString("swipeleftcna", "g.app.gl.al.SWIPEPAGETOLEFT")
            .putString("swipeleft", context.getString(R.string.page_left))
            .putString("swiperightcna", "g.app.gl.al.SWIPEPAGETORIGHT")
            .putString("swiperight", context.getString(R.string.page_right))
            .putBoolean("DoubleLongSwipe", true)
            .commit()

        AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("INSERT INTO swipe VALUES('longclick','g.app.gl.al','g.app.gl.al.OPTIONS');")
        AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("INSERT INTO swipe VALUES('swipeup','g.app.gl.al','g.app.gl.al.HomeActivity.AllApps');")
        AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("INSERT INTO swipe VALUES('swipeleft','g.app.gl.al','g.app.gl.al.SWIPEPAGETOLEFT');")
        AppDatabaseHolder.AppDatabase.getSwipeDb().execSQL("INSERT INTO swipe VALUES('swiperight','g.app.gl.al','g.app.gl.al.SWIPEPAGETORIGHT');")

        // Default gestures are added here as well as through the swipe rows, and the
        // password-related flags are set last through migratePasswordPrefs.
        HomeActivity.addDefaultGestures()
        DragDropDao.nextPageId()
        migratePasswordPrefs()
    }

    /**
     * Converts the screen size from pixels to millimetres and picks the row and column counts from
     * inclusive bands. For example, a height of 150 mm gives 6 rows, and a width of 68 mm gives 4
     * columns.
     */
    private fun getGridCounts(): IntArray {
        val metrics = context.resources.displayMetrics
        val oneMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, metrics)
        val heightMm = (height / oneMm).toInt()
        val widthMm = (width / oneMm).toInt()

        val rowNo: Int
        when {
            heightMm <= 80 -> rowNo = 4
            heightMm <= 110 -> rowNo = 5
            heightMm <= 150 -> rowNo = 6
            heightMm <= 180 -> rowNo = 7
            else -> rowNo = 8
        }

        val colNo: Int
        when {
            widthMm <= 50 -> colNo = 3
            widthMm <= 70 -> colNo = 4
            widthMm <= 90 -> colNo = 5
            widthMm <= 110 -> colNo = 6
            else -> colNo = 7
        }

        return intArrayOf(rowNo, colNo)
    }

    /**
     * A missing STATUSHEIGHT (read as -10) means a new install. Otherwise the row count of
     * createla in CreateDB decides the flags: more than 0 rows sets ADDED_VALUES, and more than 1
     * sets ADDED_GESTURES. For example, one row sets values but not gestures, so runUpgrades then
     * adds the default gestures. This path always returns false.
     */
    private fun needsFreshSetup(): Boolean {
        val statusHeight = AppConfig.getPrefs().getInt("STATUSHEIGHT", -10)
        if (statusHeight < 0) return true

        val editor = AppConfig.getPrefs().edit()
        val db = context.openOrCreateDatabase("CreateDB", Context.MODE_PRIVATE, null)
        val cursor = db.rawQuery("SELECT * FROM createla", null)
        val count = cursor.count
        cursor.close()
        db.close()

        editor.putBoolean("ADDED_VALUES", count > 0)
        editor.putBoolean("ADDED_GESTURES", count > 1)
        editor.commit()
        return false
    }

    /**
     * Builds the dock from a 75dp height with the image taking (h / 10) × 6. For example, 225 px
     * at density 3 gives an image of 132 and text fitted from 93. GridCalculator's cells[2] caps
     * the text size, and the corner radius is a quarter of the total dock height.
     */
    private fun updateDockDefaults() {
        val editor = AppConfig.getPrefs().edit()
        val dockHeight = dpToPx(75)
        val imgHeight = (dockHeight / 10) * 6
        val itemCount = AppConfig.getPrefs().getInt("DOCKITEMSNO", 4) + 1
        var textSize = fitTextSize(dockHeight - imgHeight)

        val cells = GridCalculator.calculateDock(width, itemCount, dpToPx(80), imgHeight)
        val maxTextSize = cells[2]
        val finalImgHeight = cells[3]
        val finalTextHeight = cells[4]
        if (maxTextSize <= textSize) textSize = maxTextSize

        editor.putInt("DOCKTXTHEIGHT", finalTextHeight)
        editor.putInt("DOCKIMGHEIGHT", finalImgHeight)
        editor.putInt("DOCKTXTSIZE", textSize)
        val totalHeight = finalImgHeight + finalTextHeight + dpToPx(10)
        editor.putInt("DOCKHEIGHT", totalHeight)
        editor.putInt("DOCKTXTSIZE", textSize).putInt("DOCKTXTWIDTH", cells[5])
            .putInt("DOCKTXTCLR", Color.WHITE)

        val cornerRadius = totalHeight / 4
        editor.putInt("DOCKBKstrokesize", dpToPx(1))
            .putInt("DOCKBKrighttop", cornerRadius).putInt("DOCKBKrightbottom", cornerRadius)
            .putInt("DOCKBKlefttop", cornerRadius).putInt("DOCKBKleftbottom", cornerRadius)
            .putInt("DOCKBKstrokeclr", 0x40000000).putInt("DOCKBKbkclr", 0x40FFFFFF)
            .putBoolean("DOCKBKmtop", true).putBoolean("DOCKBKmbottom", true)
            .putBoolean("DOCKBKmright", true).putBoolean("DOCKBKmleft", true)
            .putBoolean("DOCKBKdrawnavbar", isNavBarShown())
        // The count stored here is one more than the count read, so each call raises DOCKITEMSNO
        // by one.
        editor.putInt("DOCKITEMSNO", itemCount)
        editor.commit()
    }

    /**
     * Rounds up, so any fraction of a pixel counts as a whole one. For example, 1dp at density
     * 2.625 gives 3.
     */
    private fun dpToPx(dp: Int): Int {
        return ceil(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
            ).toDouble()
        ).toInt()
    }

    /**
     * Tries the external storage move again on later runs until a move has recorded
     * addExistingFilesToNewStorage.
     */
    private fun migrateStorageIfNeeded() {
        if (!AppConfig.getPrefs().getBoolean("addExistingFilesToNewStorage", false)) {
            migrateExternalStorage()
        }
    }

    /**
     * Below M, fingerprint locking is off. From M up to just before P, it follows whether the
     * fingerprint hardware is detected. From P on, it is turned on without checking. Every branch
     * writes both preference flags and also inserts a 'finger' row into augutils.
     */
    private fun setupFingerprintFlag() {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= Build.VERSION_CODES.M) {
            if (sdk < Build.VERSION_CODES.P) {
                val fp = getFingerprintManager()
                if (fp != null && fp.isHardwareDetected) {
                    AppConfig.getPrefs().edit()
                        .putBoolean("FINGER_SENSOR_AVAILABLE", true)
                        .putBoolean("FINGER_LOCK", true)
                        .commit()
                    AppDatabaseHolder.AppDatabase.getPasswordDb().execSQL("INSERT INTO augutils VALUES('finger','true');")
                } else {
                    AppConfig.getPrefs().edit()
                        .putBoolean("FINGER_SENSOR_AVAILABLE", false)
                        .putBoolean("FINGER_LOCK", false)
                        .commit()
                    AppDatabaseHolder.AppDatabase.getPasswordDb().execSQL("INSERT INTO augutils VALUES('finger','false');")
                }
            } else {
                AppConfig.getPrefs().edit()
                    .putBoolean("FINGER_SENSOR_AVAILABLE", true)
                    .putBoolean("FINGER_LOCK", true)
                    .commit()
                AppDatabaseHolder.AppDatabase.getPasswordDb().execSQL("INSERT INTO augutils VALUES('finger','true');")
            }
        } else {
            AppConfig.getPrefs().edit()
                .putBoolean("FINGER_SENSOR_AVAILABLE", false)
                .putBoolean("FINGER_LOCK", false)
                .commit()
            AppDatabaseHolder.AppDatabase.getPasswordDb().execSQL("INSERT INTO augutils VALUES('finger','false');")
        }
    }

    private fun getDockHeight(): Int = AppConfig.getPrefs().getInt("DOCKHEIGHT", dpToPx(80))

    /**
     * On M, the service is returned without a feature check. Above M, it is returned only when the
     * device declares FEATURE_FINGERPRINT.
     */
    private fun getFingerprintManager(): FingerprintManager? {
        val sdk = Build.VERSION.SDK_INT
        if (sdk == Build.VERSION_CODES.M
            || (sdk > Build.VERSION_CODES.M
                && context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
        ) {
            return context.getSystemService<FingerprintManager>(FingerprintManager::class.java)
        }
        return null
    }

    private fun getNavHeight(): Int = AppConfig.getPrefs().getInt("NAVHEIGHT", getNavBarHeight())

    /**
     * Returns the package names in the order queryIntentActivities gives them. A package with
     * several matching activities appears more than once.
     */
    private fun queryActivityPackages(intent: Intent): List<String> {
        val packages = ArrayList<String>()
        for (info in context.packageManager.queryIntentActivities(intent, 0)) {
            packages.add(info.activityInfo.packageName)
        }
        return packages
    }

    private fun getStatusHeight(): Int = AppConfig.getPrefs().getInt("STATUSHEIGHT", getStatusBarHeight())

    /**
     * A status bar taller than 25dp is treated as a sign of a notch.
     */
    private fun hasNotch(): Boolean = getStatusBarHeight() > dpToPx(25)

    private fun isNavBarShown(): Boolean = AppConfig.getPrefs().getBoolean("ISNAVINDISP", false)

    /**
     * If the destination already exists, the source is deleted without copying. The source is
     * deleted only after the transfer returns. FileNotFoundException is logged, and other I/O
     * errors delete the partial destination and propagate to the caller.
     */
    private fun moveFile(file: File, dest: File) {
        val newFile = File(dest, file.name)
        if (newFile.exists()) {
            file.delete()
            return
        }
        var outputChannel: FileChannel? = null
        var inputChannel: FileChannel? = null
        try {
            outputChannel = FileOutputStream(newFile).channel
            inputChannel = FileInputStream(file).channel
            inputChannel.transferTo(0, inputChannel.size(), outputChannel)
            // The input is closed before the source is deleted. The second close in finally has no
            // effect, because closing a channel that is already closed does nothing.
            inputChannel.close()
            file.delete()
        } catch (e: FileNotFoundException) {
            ErrorLogger.logException(e)
        } catch (e: IOException) {
            // A partial copy would make a retry delete the source without copying it.
            newFile.delete()
            throw e
        } finally {
            inputChannel?.close()
            outputChannel?.close()
        }
    }

    private fun getNavBarHeight(): Int {
        val resources = context.resources
        val resId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // Returns 0 when the platform defines no navigation_bar_height dimension.
        return if (resId > 0) resources.getDimensionPixelSize(resId) else 0
    }

    private fun updateTextLayout(textSize: Int, imgWidth: Int, imgHeight: Int) {
        // The drawer height is the screen height minus the status bar, the AppConfig bar height
        // (converted from dp) and the navigation bar.
        val drawerHeight = height - (getStatusHeight() + dpToPx(AppConfig.getBarHeightDp()) + getNavHeight())
        val cells = GridCalculator.calculateDrawer(
            drawerHeight, imgWidth, AppConfig.getPrefs().getInt("ROWNO", 5),
            AppConfig.getPrefs().getInt("COLUMNNO", 4), imgHeight
        )
        // The text size is the smaller of the requested size and cells[2] − 2; for example,
        // cells[2] = 30 with a request of 40 gives 28.
        var finalTextSize = cells[2] - 1 - 1
        if (cells[2] - 1 - 1 > textSize) finalTextSize = textSize
        AppConfig.getPrefs().edit()
            .putInt("TXTHEIGHT", cells[4])
            .putInt("TXTWIDTH", cells[5])
            .putInt("IMGHEIGHT", cells[3])
            .putInt("TXTSIZE", finalTextSize)
            .commit()
    }

    private fun updateFolderLayout(width: Int, textSize: Int, imgHeight: Int, colNo: Int) {
        val cells = GridCalculator.calculateFolder(width, colNo, imgHeight)
        // The folder text is capped in the same way as the drawer text. The width parameter here
        // shadows the class field.
        val finalTextSize = if (cells[2] - 1 - 1 <= textSize) cells[2] - 1 - 1 else textSize
        AppConfig.getPrefs().edit()
            .putInt("FOLDERTXTHEIGHT", cells[4])
            .putInt("FOLDERIMGHEIGHT", cells[3])
            .putInt("FOLDERTXTSIZE", finalTextSize)
            .putInt("FOLDERTXTWIDTH", cells[5])
            .commit()
    }

    private fun updateGestureLayout(textSize: Int, imgHeight: Int) {
        val cells = GridCalculator.calculateGesture(width, imgHeight)
        // The gesture cap uses cells[1] rather than cells[2].
        val finalTextSize = if (cells[1] - 1 - 1 <= textSize) cells[1] - 1 - 1 else textSize
        AppConfig.getPrefs().edit()
            .putInt("GESTXTHEIGHT", cells[4])
            .putInt("GESIMGHEIGHT", cells[3])
            .putInt("GESTXTSIZE", finalTextSize)
            .commit()
    }

    private fun updateHomeLayout() {
        val (rows, cols) = getGridCounts()
        // The home page height subtracts the navigation bar, the stored dock height, the status
        // bar and AppConfig.getMaxRows() converted as dp. It therefore depends on DOCKHEIGHT
        // having been committed first.
        val usableHeight = height - (getNavHeight() + getDockHeight() + getStatusHeight() + dpToPx(AppConfig.getMaxRows()))
        // The row unit is a tenth of each row after an 8dp margin. For example, with 1800 px
        // usable height, density 3 and 6 rows: (1800 − 24) / 6 / 10 = 29, so the image is 145 and
        // the text is fitted from 87.
        val rowHeight = (usableHeight - dpToPx(8)) / rows / 10
        val labelSize = fitTextSize(rowHeight * 3)
        val imgHeight = rowHeight * 5

        val cells = GridCalculator.calculateHome(usableHeight, width, rows, cols, imgHeight)
        val finalTextSize = if (cells[2] - 1 - 1 <= labelSize) cells[2] - 1 - 1 else labelSize

        AppConfig.getPrefs().edit()
            .putInt("HOMETXTHEIGHT", cells[4])
            .putInt("HOMETXTWIDTH", cells[5])
            .putInt("HOMEIMGHEIGHT", cells[3])
            .putInt("HOMECOLUMNNO", cols)
            .putInt("HOMEROWNO", rows)
            .putInt("HOMETXTCLR", Color.WHITE)
            .putInt("HOMETXTSIZE", finalTextSize)
            .putBoolean("HOMEPAGEINDICATOR", true)
            .putString("HOMEGESPOSITION", "fill")
            .putString("HOMEGESVERTICALSIZE", "smallVertical")
            .putString("HOMEGESHORIZONTALSIZE", "smallHorizontal")
            .putBoolean("HOMEGESONMAINHONLY", false)
            .commit()
    }
}
