/*
 * Lets the user replace the icon and label of one launcher item, identified by the package name,
 * class name, id and "from" extras of the launching intent. onCreate reads those extras and calls
 * loadContent, which fills drawerItem from drag_drop_table or drawer_edit_table, picks fallback
 * icons and builds a picker list. Picked images come back through onActivityResult and labels
 * through LabelDialog; both feed saveChanges, which writes the database at once. The reset methods
 * clear custom values, and onStop hands the final icon and label to Prefs.cleanup() when the
 * activity finishes after any edit.
 */
package app.dragdrop

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import g.app.gl.al.cache.IconCache.INSTANCE as IconCache
import app.dragdrop.AppSettings.INSTANCE as Prefs
import app.drag.DragDropDao
import app.drag.DragInfo
import g.app.gl.al.setup.AppDatabaseHolder
import g.app.gl.al.setup.CalendarIconResolver
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.Comparator

/**
 * Editing screen for one item; every method reads or writes the shared drawerItem, currentLabel
 * and originalLabel, so they must stay consistent with each other.
 */
class IconEdit : AppCompatActivity() {
    /** whether items were changed */
    private var edited = false
    /**
     * IconCache entry for the item; loaded only for plain apps, and its non-null assertions are
     * reached only on plain-app paths.
     */
    private var selectedDetail: AppDetail? = null
    /**
     * Set once an icon is picked or reset, and passed to the cleanup call in onStop.
     */
    private var iconChanged = false
    /**
     * Kept so that opening the dialog again dismisses the earlier one first.
     */
    private var labelDialog: LabelDialog? = null
    private var iconView: ImageView? = null
    private var labelView: TextView? = null
    private var resetIconView: TextView? = null
    private var resetLabelView: TextView? = null
    private var listView: ListView? = null
    /**
     * The "from" extra; compared with Prefs.dragDropSource() to choose between drag_drop_table and
     * drawer_edit_table.
     */
    private var fromPage: String? = ""
    /**
     * Value written to the label column: Prefs.defaultLabel() when no custom label is set, while
     * drawerItem.label holds the text actually shown.
     */
    private var currentLabel: String? = ""

    /**
     * Picker rows; index 0 is always the gallery entry, inserted after sorting.
     */
    private val items = ArrayList<AppDetail>()
    /**
     * Used as intent categories, not as actions, in queryThemeActivities.
     */
    private val themeActions = arrayOf(
        "com.anddoes.launcher.THEME",
        "com.teslacoilsw.launcher.THEME",
        "com.gau.go.launcherex.theme",
        "org.adw.launcher.THEMES"
    )
    /**
     * Working copy of the item being edited, filled from the intent extras and then from the
     * database.
     */
    private val drawerItem = DragInfo()
    /**
     * Label from the IconCache entry, shown whenever a plain app has no custom label.
     */
    private var originalLabel: String? = ""

    /**
     * Calls removeFolder and then getFolderIcon on FolderIconBuilder for the same key; resetIcon
     * uses it for home entries that did not come from the drag-drop page.
     */
    private fun loadThemeIcon(): Drawable? {
        FolderIconBuilder().removeFolder(drawerItem.packageName!!)
        val folderIcon = FolderIconBuilder().getFolderIcon(drawerItem.packageName, this)!!
        return folderIcon.icon
    }

    /**
     * Counterpart of loadThemeIcon using FolderIconManager, which resetIcon uses for home entries
     * from the drag-drop page.
     */
    private fun loadDefaultIcon(): Drawable? {
        FolderIconManager().removeFolder(drawerItem.packageName!!)
        return FolderIconManager().getFolder(drawerItem.packageName, this, false).icon
    }

    /**
     * Reads the icon column, not current_icon, for drawerItem.id, so a reset shortcut gets its
     * stored icon back; returns null when no row exists or the blob does not decode.
     */
    private fun loadIconFromDb(): Drawable? {
        val database: SQLiteDatabase =
            AppDatabaseHolder.AppDatabase.getWritableDatabase()
        val cursor: Cursor =
            database.rawQuery("SELECT icon FROM drag_drop_table WHERE id=" + drawerItem.id, null)
        if (cursor.moveToNext()) {
            val icon = decodeIcon(cursor.getBlob(0))
            cursor.close()
            return icon
        }
        cursor.close()
        return null
    }

    /**
     * Needs non-null package and class names, which onCreate checks before loadContent runs.
     */
    private fun loadSelectedDetail() {
        selectedDetail = IconCache.getEntry(drawerItem.packageName!!, drawerItem.className!!)
        originalLabel = selectedDetail!!.originalLabel
    }

    /**
     * Builds one row per package that answers a theme category. For the icon it first tries the
     * activity's icon resource, ignores any failure, and then falls back to loadIcon.
     */
    private fun loadAppList() {
        val packageManager: PackageManager = getPackageManager()
        val map: HashMap<String, ResolveInfo?> = queryThemeActivities(packageManager)

        for (packageName: String in map.keys) {
            val info: ResolveInfo = map.get(packageName)!!
            val detail = AppDetail()
            detail.packageName = info.activityInfo.packageName
            detail.className = info.activityInfo.name
            detail.label = info.activityInfo.loadLabel(packageManager).toString()
            try {
                detail.drawable = packageManager.getDrawable(
                    detail.packageName!!,
                    info.activityInfo.getIconResource(),
                    null
                )
            } catch (e: Exception) {
            }
            if (detail.drawable == null) detail.drawable = info.activityInfo.loadIcon(packageManager)
            items.add(detail)
        }
        // Sorting happens before the gallery entry is inserted, so that entry stays at position 0
        // whatever its label is; the click handler relies on that position.
        Collections.sort(items, LabelComparator.ORDER)
        val detail = AppDetail()
        detail.packageName = getPackageName()
        detail.className = HomeActivity::class.java.getCanonicalName()
        detail.label = getString(R.string.pick_from_gallery)
        detail.drawable = CalendarIconResolver.IconResolver.resolve(this, R.mipmap.ic_launcher)
        items.add(0, detail)
    }

    /**
     * Returns null for null bytes, bytes BitmapFactory cannot decode, or any exception, so callers
     * treat a null result as no icon.
     */
    private fun decodeIcon(bytes: ByteArray?): Drawable? {
        try {
            if (bytes != null) {
                val bitmap: Bitmap? =
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                return if (bitmap != null) BitmapDrawable(getResources(), bitmap) else null
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    /**
     * Queries MAIN activities once per category and keys the results by package. A package that
     * answers several categories keeps the ResolveInfo from the last one in themeActions order;
     * for example, matching the first and the fourth keeps the fourth.
     */
    private fun queryThemeActivities(manager: PackageManager): HashMap<String, ResolveInfo?> {
        val result: HashMap<String, ResolveInfo?> = HashMap()
        for (action: String in themeActions) {
            val intent: Intent = Intent("android.intent.action.MAIN")
            intent.addCategory(action)
            val infos: List<ResolveInfo> = manager.queryIntentActivities(
                intent,
                PackageManager.GET_META_DATA
            )
            for (info: ResolveInfo in infos) {
                val packageName: String = info.activityInfo.packageName
                result.put(packageName, info)
            }
        }
        return result
    }

    /**
     * A disabled reset control is dimmed to 0.2 alpha as well as disabled.
     */
    private fun setIconResetEnabled(enabled: Boolean) {
        resetIconView!!.setAlpha(if (enabled) 1.0f else 0.2f)
        resetIconView!!.setEnabled(enabled)
    }

    /**
     * Both reset controls start disabled, and each branch enables them only when it finds a stored
     * custom value. The branch is chosen by the source page, then icon and label fallbacks by the
     * item kind.
     */
    private fun loadContent() {
        loadAppList()
        setIconResetEnabled(false)
        setLabelResetEnabled(false)
        if (isPlainApp()) {
            loadSelectedDetail()
        }
        // Drag-drop items are read from drag_drop_table by numeric id.
        if (isDragDropItem()) {
            val database: SQLiteDatabase =
                AppDatabaseHolder.AppDatabase.getWritableDatabase()
            val cursor: Cursor =
                database.rawQuery(
                    ("SELECT * FROM drag_drop_table WHERE id=" + drawerItem.id),
                    null
                )
            // Columns are read by position from SELECT *, so these indexes depend on the table's
            // column order; columns 0, 6 and 7 are skipped.
            if (cursor.moveToNext()) {
                drawerItem.pageId = cursor.getInt(1)
                drawerItem.x = cursor.getInt(2)
                drawerItem.y = cursor.getInt(3)
                drawerItem.spanX = cursor.getInt(4)
                drawerItem.spanY = cursor.getInt(5)
                drawerItem.label = cursor.getString(8)
                drawerItem.iconBytes = cursor.getBlob(9)
                drawerItem.icon = cursor.getBlob(10)
                drawerItem.intentUri = cursor.getString(11)
                drawerItem.widgetId = cursor.getInt(12)
                // A non-empty current_icon column is a custom icon and enables reset. Without one,
                // shortcuts fall back to the icon column.
                if (drawerItem.iconBytes != null && drawerItem.iconBytes!!.size > 0) {
                    drawerItem.drawable = decodeIcon(drawerItem.iconBytes)
                    setIconResetEnabled(true)
                } else {
                    if (isShortcut()) drawerItem.drawable =
                        decodeIcon(drawerItem.icon)
                }
            }
            cursor.close()
            // With no stored icon, home entries use the FolderIconManager folder icon and plain
            // apps use the cached app icon; a shortcut with no decodable blob stays null.
            if (drawerItem.drawable == null) {
                if (isHomeEntry()) drawerItem.drawable =
                    FolderIconManager().getFolder(
                        drawerItem.packageName,
                        this, false
                    ).icon else {
                    if (isPlainApp()) {
                        applySelectedDetailIcon()
                    }
                }
            }
            // Example: a stored label of null or the default gives currentLabel = default, and a
            // plain app shows originalLabel with reset disabled; a stored "Mail" keeps
            // currentLabel = "Mail" and enables reset for plain apps.
            currentLabel = drawerItem.label
            if (drawerItem.label == null || drawerItem.label == Prefs.defaultLabel()) {
                currentLabel = Prefs.defaultLabel()
                if (isPlainApp()) drawerItem.label = originalLabel
            } else {
                if (isPlainApp()) setLabelResetEnabled(true)
            }
        } else {
            // Other items are looked up in drawer_edit_table by package and class; column 2 holds
            // icon bytes and column 3 the label.
            val database: SQLiteDatabase =
                AppDatabaseHolder.AppDatabase.getWritableDatabase()
            val cursor: Cursor = database.rawQuery(
                "SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?",
                arrayOf(drawerItem.packageName, drawerItem.className)
            )
            if (cursor.moveToNext()) {
                drawerItem.iconBytes = cursor.getBlob(2)
                if (drawerItem.iconBytes != null && !drawerItem.iconBytes!!.isEmpty()) drawerItem.drawable =
                    decodeIcon(drawerItem.iconBytes)
                drawerItem.label = cursor.getString(3)
            }
            cursor.close()
            currentLabel = drawerItem.label
            // Non-empty bytes that fail to decode leave drawable null, so the fallback runs and
            // icon reset stays disabled.
            if (drawerItem.drawable == null) {
                if (isHomeEntry()) {
                    val folderIcon =
                        FolderIconBuilder().getFolderIcon(drawerItem.packageName, this)!!
                    drawerItem.drawable = folderIcon.icon
                } else {
                    if (isPlainApp()) {
                        applySelectedDetailIcon()
                    }
                }
            } else {
                setIconResetEnabled(true)
            }
            // Home entries without a label take the name from the folder table, matching its id
            // against packageName, or "No name" if there is no row; currentLabel keeps the null or
            // default value read earlier.
            if ((drawerItem.label == null) || (drawerItem.label == Prefs.defaultLabel())) {
                if (isHomeEntry()) {
                    val folderDb = AppDatabaseHolder.AppDatabase.getFolderDb()
                    val folderCursor: Cursor =
                        folderDb.rawQuery("SELECT * FROM folder WHERE id=?", arrayOf(drawerItem.packageName!!))
                    if (folderCursor.moveToNext()) drawerItem.label = folderCursor.getString(1) else drawerItem.label = "No name"
                    folderCursor.close()
                } else {
                    currentLabel = Prefs.defaultLabel()
                    drawerItem.label = originalLabel
                }
            } else {
                if (isPlainApp()) setLabelResetEnabled(true)
            }
        }
        // Without any icon the method stops here, leaving the views, the list and the click
        // handler unset.
        if (drawerItem.drawable == null) return
        iconView!!.setImageDrawable(drawerItem.drawable)
        labelView!!.setText(drawerItem.label)
        // The adapter reuses convertView when given and reads label and icon straight from items
        // by position.
        listView!!.setAdapter(
            object : ArrayAdapter<AppDetail>(this, R.layout.diy_list_item, items) {
                override fun getView(position: Int, view: View?, parent: ViewGroup): View {
                    var view = view
                    if (view == null) view =
                        LayoutInflater.from(getContext()).inflate(R.layout.diy_list_item, null, false)
                    val textView = view!!.findViewById<View>(R.id.diy_item_TextView) as TextView
                    val imageView = view.findViewById<View>(R.id.diy_item_ImageView) as ImageView
                    textView.setText(items.get(position).label)
                    imageView.setImageDrawable(items.get(position).drawable)
                    return view
                }
            })
        listView!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    // Position 0 hands the edit to WallpaperSet and finishes this activity. The
                    // "currentLabel" key carries the shown label and the "label" key carries the
                    // stored value.
                    if (position == 0) {
                        val intent: Intent =
                            Intent(this@IconEdit, WallpaperSet::class.java)
                        val bundle: Bundle = Bundle()
                        bundle.putInt("id", drawerItem.id)
                        bundle.putString("packageName", drawerItem.packageName)
                        bundle.putString("className", drawerItem.className)
                        bundle.putString("currentLabel", drawerItem.label)
                        bundle.putString("label", currentLabel)
                        bundle.putString("from", fromPage)
                        bundle.putString("which", "DIYicon")
                        intent.putExtras(bundle)
                        startActivity(intent)
                        finish()
                        return
                    }
                    // Other rows ask that package for an image with PICK and fall back to
                    // GET_CONTENT when nothing handles PICK. If the fallback is not handled
                    // either, the thrown exception lands in the catch, which shows cant_pick_icon.
                    val detail: AppDetail = parent!!.adapter.getItem(position) as AppDetail
                    var intent: Intent =
                        Intent("android.intent.action.PICK")
                    intent.setType("image/*")
                    intent.setPackage(detail.packageName)
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivityForResult(intent, 10) else {
                        intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.setType("image/*")
                        intent.setPackage(detail.packageName)
                        startActivityForResult(intent, 10)
                    }
                } catch (e: Exception) {
                    showToast(getString(R.string.cant_pick_icon))
                    ErrorLogger.logException(e)
                }
            }
        })
    }

    /**
     * Plain apps are items that are neither home entries nor shortcuts; only they have an
     * IconCache entry and a label reset.
     */
    private fun isPlainApp(): Boolean {
        return !isHomeEntry() && !isShortcut()
    }

    private fun isHomeEntry(): Boolean {
        return (drawerItem.className == Prefs.homeClassName())
    }

    private fun isDragDropItem(): Boolean {
        return fromPage == Prefs.dragDropSource()
    }

    /**
     * Case-sensitive suffix match; the non-null assertion relies on onCreate having rejected a
     * missing class name.
     */
    private fun isShortcut(): Boolean {
        val className = drawerItem.className!!
        return className.endsWith(Prefs.shortcutSuffix(), false)
    }

    private fun setLabelResetEnabled(enabled: Boolean) {
        resetLabelView!!.setAlpha(if (enabled) 1.0f else 0.2f)
        resetLabelView!!.setEnabled(enabled)
    }

    /**
     * Writes at once and marks the session edited for onStop. Drag-drop rows are only updated by
     * id, never inserted. Other items are upserted into drawer_edit_table: when the update affects
     * 0 rows, as on the first edit of an app, the same values are inserted. Non-plain items also
     * set the folder name to drawerItem.label.
     */
    private fun saveChanges() {
        edited = true
        if (isDragDropItem()) {
            val values: ContentValues = ContentValues()
            values.put("label", currentLabel)
            values.put("current_icon", drawerItem.iconBytes)
            val database =
                AppDatabaseHolder.AppDatabase.getWritableDatabase()
            database.update("drag_drop_table", values, "id=?", arrayOf(drawerItem.id.toString()))
        } else {
            if (isPlainApp()) {
                // The flag stays on while either a custom icon or a non-default stored label
                // exists; for example, resetting the icon keeps it on if the label is still
                // custom.
                val diyEnabled: Boolean = drawerItem.iconBytes != null || currentLabel != Prefs.defaultLabel()
                DragDropDao.setDiyEnabled(drawerItem.packageName!!, diyEnabled)
                selectedDetail!!.hasCustomIcon = drawerItem.iconBytes != null
            } else {
                DragDropDao.setDiyEnabled(drawerItem.packageName!!, drawerItem.iconBytes != null)
                val folderDb =
                    AppDatabaseHolder.AppDatabase.getFolderDb()
                folderDb.execSQL(
                    "UPDATE folder SET name=? WHERE id=?",
                    arrayOf<Any?>(drawerItem.label!!, drawerItem.packageName)
                )
            }
            val values: ContentValues = ContentValues()
            values.put("pname", drawerItem.packageName)
            values.put("cname", drawerItem.className)
            values.put("icon", drawerItem.iconBytes)
            values.put("label", currentLabel)
            val database =
                AppDatabaseHolder.AppDatabase.getWritableDatabase()
            val affected: Int = database.update(
                "drawer_edit_table",
                values,
                "pname=? AND cname=?",
                arrayOf(drawerItem.packageName, drawerItem.className)
            )
            if (affected < 1) database.insert("drawer_edit_table", null, values)
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only reached for plain apps, where loadSelectedDetail has filled selectedDetail.
     */
    private fun applySelectedDetailIcon() {
        drawerItem.drawable = selectedDetail!!.drawable
    }

    /**
     * The View parameter is unused; it opens the label dialog with the enter_new_label hint.
     */
    fun changeLabel(view: View) {
        showLabelDialog(getString(R.string.enter_new_label))
    }

    /**
     * Prefills the dialog with the shown label, so drawerItem.label must be non-null here.
     */
    private fun showLabelDialog(hint: String) {
        if (labelDialog != null) labelDialog!!.dismiss()
        val label = drawerItem.label!!
        val title: String = getString(R.string.label_label)
        labelDialog = LabelDialog(
            this,
            object : LabelDialog.SearchListener {
                override fun onLabelSubmitted(text: String): Boolean {
                    // Text containing "[", "]" or "!" is refused with custom_label_rule and a
                    // false return; text equal to the shown label returns true without saving.
                    if (!text.contains("[") && !text.contains("]") && !text.contains("!")) {
                        if (drawerItem.label == text) return true
                        currentLabel = text
                        setLabelResetEnabled(true)
                        // Typing the original label back stores the default marker instead.
                        // Example: original "Camera", shown "Cam", input "Camera" gives
                        // currentLabel = default and reset disabled, while "Camera" is still
                        // displayed.
                        if (isPlainApp() && originalLabel == text) {
                            currentLabel = Prefs.defaultLabel()
                            setLabelResetEnabled(false)
                        }
                        labelView!!.setText(text)
                        drawerItem.label = text
                        saveChanges()
                        return true
                    } else {
                        labelDialog!!.showError(getString(R.string.custom_label_rule))
                        return false
                    }
                }
            },
            label,
            title,
            hint,
            ""
        )
        labelDialog!!.show()
    }

    /**
     * Encodes as PNG, which is lossless, so the quality value of 100 has no effect.
     */
    private fun bitmapToBytes(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) return null
        val stream: ByteArrayOutputStream =
            ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Handles every successful result whatever the request code. The image is decoded from the
     * returned Uri, shown, stored as PNG bytes and saved; for home entries the cached folder is
     * then removed through the class that matches the source page. Any failure is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode != RESULT_OK) return
        try {
            val uri: Uri? = intent!!.getData()
            val bitmap =
                MediaStore.Images.Media.getBitmap(contentResolver, uri)
            iconView!!.setImageBitmap(bitmap)
            drawerItem.iconBytes = bitmapToBytes(bitmap)
            iconChanged = true
            saveChanges()
            setIconResetEnabled(true)
            if (isHomeEntry()) if (isDragDropItem()) {
                FolderIconManager().removeFolder(drawerItem.packageName!!)
            } else {
                FolderIconBuilder().removeFolder(drawerItem.packageName!!)
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * The theme must be set before super.onCreate. An item with no package or class name closes
     * the activity before any view is inflated, and the id defaults to 0 when the extra is
     * missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeHelper.themeStyle())
        super.onCreate(savedInstanceState)
        val intent: Intent = getIntent()
        drawerItem.packageName = intent.getStringExtra("packageName")
        drawerItem.className = intent.getStringExtra("className")
        fromPage = intent.getStringExtra("from")
        drawerItem.id = intent.getIntExtra("id", 0)
        if ((drawerItem.packageName == null) || (drawerItem.packageName!!.length == 0) || (drawerItem.className == null) || (drawerItem.className!!.length == 0)) {
            finish()
            return
        }
        setContentView(R.layout.icon_edit)
        ThemeHelper.applyTheme(this)
        iconView = findViewById<ImageView?>(R.id.icon_edit_icon)
        labelView = findViewById<TextView?>(R.id.icon_edit_label)
        resetIconView = findViewById<TextView?>(R.id.icon_edit_reset_icon)
        resetIconView!!.setBackgroundResource(ThemeHelper.backgroundRes())
        resetIconView!!.setTextColor(ThemeHelper.textColor())
        resetLabelView = findViewById<TextView?>(R.id.icon_edit_reset_label)
        resetLabelView!!.setBackgroundResource(ThemeHelper.backgroundRes())
        resetLabelView!!.setTextColor(ThemeHelper.textColor())
        listView = findViewById<ListView?>(R.id.icon_edit_list)

        val listBackground: Int = ThemeHelper.listBackgroundRes()
        findViewById<View>(R.id.diy_host).setBackgroundResource(listBackground)
        listView!!.setBackgroundResource(listBackground)
        // Home entries and shortcuts hide the label reset control; both paths then call
        // loadContent.
        if (drawerItem.className != Prefs.homeClassName()
            && !(drawerItem.className)!!.endsWith(
                Prefs.shortcutSuffix()
            )
        ) {
            loadContent()
            return
        }
        resetLabelView!!.setVisibility(View.GONE)
        loadContent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs only when the activity is finishing after at least one saveChanges call. Drag-drop
     * items pass the stored bytes and currentLabel; other items pass whatever drawable the icon
     * view shows and the displayed label. Both calls run before super.onStop.
     */
    override fun onStop() {
        if (isFinishing && edited) if (isDragDropItem()) {
            Prefs.cleanup()!!.saveIconLabel(
                drawerItem.id,
                drawerItem.iconBytes,
                (currentLabel)!!,
                iconChanged
            )
        } else {
            val cleanup =
                Prefs.cleanup()!!
            val drawable =
                iconView!!.getDrawable()
            cleanup.saveDrawerEntry(
                drawerItem.packageName!!,
                drawerItem.className!!,
                drawable,
                (drawerItem.label)!!,
                iconChanged
            )
        }
        super.onStop()
    }

    /**
     * Clears and saves the custom icon before choosing the default: a folder icon for home
     * entries, the cached icon for plain apps, and the original icon column for shortcuts.
     */
    fun resetIcon(view: View) {
        drawerItem.iconBytes = null
        iconChanged = true
        saveChanges()
        if (isHomeEntry()) drawerItem.drawable =
            (if (isDragDropItem()) loadDefaultIcon() else loadThemeIcon()) else {
            if (!isShortcut()) applySelectedDetailIcon() else drawerItem.drawable =
                loadIconFromDb()
        }
        iconView!!.setImageDrawable(drawerItem.drawable)
        setIconResetEnabled(false)
    }

    /**
     * Saves the default marker first, then shows the original label again.
     */
    fun resetLabel(view: View) {
        currentLabel = Prefs.defaultLabel()
        saveChanges()
        drawerItem.label = originalLabel
        labelView!!.setText(drawerItem.label)
        setLabelResetEnabled(false)
    }

    /**
     * Orders rows by label ignoring case; a null label makes it throw. The private constructor
     * limits use to the shared ORDER instance.
     */
    internal class LabelComparator private constructor() : Comparator<AppDetail> {
        override fun compare(d1: AppDetail, d2: AppDetail): Int {
            val s1 = d1.label
            val s2 = d2.label
            return s1!!.compareTo(s2!!, ignoreCase = true)
        }

        companion object {
            val ORDER: LabelComparator = LabelComparator()
        }
    }
}
