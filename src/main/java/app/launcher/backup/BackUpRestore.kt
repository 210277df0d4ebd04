/*
 * Runs the launcher's backup and restore screen as one activity. To back up, it checks the storage
 * permission and shows a picker of section labels, which become bracketed keys. A BackupHelper is
 * filled on a background thread while the system create-document picker opens, and the chosen URI
 * goes to BackupWriter. To restore, it opens a document picker, checks the file's extension and
 * size, parses the text with a new BackupHelper and offers a second picker of the sections found.
 * It then runs applyRestore in the background and re-binds each restored widget one at a time,
 * driven by onActivityResult. The helper field is shared by these steps and with BackupWriter, and
 * the companion object exposes the private members to the writer and to the dialog listeners.
 */
package app.launcher.backup

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.dragdrop.AUGApplication
import app.dragdrop.AppSettings.INSTANCE as AppConfig
import app.dragdrop.ErrorLogger
import app.dragdrop.IconCodec
import app.dragdrop.ListDialog
import app.dragdrop.NoticeDialog
import app.dragdrop.R
import app.drag.DragDropDao
import app.drag.DragInfo
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.system.exitProcess

class BackUpRestore : AppCompatActivity() {
    /**
     * Request codes: onActivityResult sends 1 and 5 to the document pickers and 10 and 12 to the
     * widget bind and configure screens, while 500 is only matched in onRequestPermissionsResult.
     */
    private val configureRequestCode = 12
    private val bindRequestCode = 10
    private val openDocRequestCode = 1
    private val createDocRequestCode = 5
    private val permissionRequestCode = 500
    /**
     * Suffix a chosen restore file must end with, and also the suffix appended to every generated
     * backup name.
     */
    private val backupExtension = ".aug"

    /**
     * Item whose widget id is being bound or configured; results from the bind and configure
     * screens are applied to it.
     */
    private var currentItem: DragInfo = DragInfo()
    private lateinit var progressDialog: ProgressDialog
    /**
     * Restored items still to re-bind as widgets, walked by widgetIndex; the queue ends once the
     * index reaches the size.
     */
    private var pendingItems: List<DragInfo> = ArrayList()
    private var widgetIndex = 0
    private var messageDialog: NoticeDialog? = null
    private var listDialog: ListDialog? = null
    /**
     * Backup picker labels in display order; the positions ListDialog reports are indices into
     * this array.
     */
    private lateinit var itemLabels: Array<String>

    private lateinit var homeLabel: String
    private lateinit var drawerLabel: String
    private lateinit var gestureLabel: String
    private lateinit var wallpaperLabel: String
    private lateinit var swipeLabel: String
    private lateinit var themeLabel: String
    private lateinit var securityLabel: String
    private lateinit var lockerLabel: String
    private lateinit var folderUiLabel: String

    /**
     * Replaced at the start of every backup and every restore; BackupWriter reads whatever
     * instance is current through getHelper, so it must still be the one that ran backup.
     */
    private var helper = BackupHelper()

    /**
     * Bound to a view click; when the permission is missing it only asks for it, and the user has
     * to tap again.
     */
    fun backUpData(view: View) {
        if (checkStoragePermission()) {
            showItemPicker(itemLabels, true)
        }
    }

    private fun writeBackupFile(uri: Uri) {
        showProgress()
        Thread(BackupWriter(this, uri)).start()
    }

    /**
     * The helper's backup runs on its own thread while the create-document picker opens, so
     * collection overlaps with the user choosing a location. If storage is not mounted or the
     * free-space check fails, only the error message appears.
     */
    private fun runBackup(items: List<String>) {
        if (isStorageMounted()) {
            helper = BackupHelper()
            Thread { helper.backup(items) }.start()
            launchCreateDocument()
        } else {
            showBackupError()
        }
    }

    private fun showBackupError() {
        showMessage(R.string.bkup_error, R.drawable.ic_info_black_48dp, R.string.got_it, null)
    }

    private fun showFileSizeError() {
        // The limit shown is the literal 10, matching the 10 × 1048576 byte checks used when
        // writing and reading.
        val msg = String.format(getString(R.string.bkup_error_file_size_max), 10.toString())
        showMessage(R.string.bkup_error_file_size_max, R.drawable.ic_info_black_48dp, R.string.got_it, msg)
    }

    /**
     * An empty name, as when BackupWriter's provider query returns no cursor, gives a short toast
     * instead of a dialog.
     */
    private fun showBackupSaved(fileName: String) {
        if (fileName.isEmpty()) {
            showToast(getString(R.string.bkup_success))
        } else {
            val msg = String.format(getString(R.string.bkup_saved_file), fileName)
            showMessage(R.string.bkup_saved_file, R.drawable.ic_info_black_48dp, R.string.got_it, msg)
        }
    }

    private fun isStorageMounted(): Boolean {
        // Needs mounted external storage and a "true" answer from the free-space check on the
        // repository path; 10485760 equals 10 × 1048576.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED &&
                AppConfig.getFreeSpaceState(
                    AppConfig.getRepo().getPath(),
                    10485760
                ) == "true"
    }

    private fun dismissProgress() {
        progressDialog.cancel()
    }

    /**
     * Runs after the system bind screen returns OK. A provider with a configure activity is sent
     * there next with the same id; otherwise the item is saved straight away.
     */
    private fun handleBindResult(data: Intent) {
        val widgetId = data.extras!!.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            -1
        )
        val widgetInfo = AUGApplication.getWidgetManager().getAppWidgetInfo(widgetId)
        if (widgetInfo.configure != null) {
            val configIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            configIntent.component = widgetInfo.configure
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            startActivityForResult(configIntent, configureRequestCode)
        } else {
            finishWidgetAdd(data)
        }
    }

    /**
     * The title is only a suggestion the user can change, which is why BackupWriter reads the
     * final name back from the provider.
     */
    private fun launchCreateDocument() {
        val createIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        createIntent.addCategory(Intent.CATEGORY_OPENABLE)
        createIntent.type = "*/*"
        createIntent.putExtra(Intent.EXTRA_TITLE, createBackupFileName())
        startActivityForResult(createIntent, createDocRequestCode)
    }

    private fun finishWidgetAdd(data: Intent?) {
        // A result with no extras or no id keeps the id allocated for the current item.
        val widgetId = data?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            currentItem.getWidgetId()
        ) ?: currentItem.getWidgetId()
        currentItem.setWidgetId(widgetId)
        DragDropDao.insertItem(currentItem)
        advanceWidgetQueue()
    }

    /**
     * The pattern gives day-month-two-digit-year, an underscore, then the 24-hour
     * hour-minute-second, all dash-separated, plus .aug, so the file passes hasBackupExtension on
     * restore.
     */
    private fun createBackupFileName(): String {
        val dateFormat = SimpleDateFormat("dd-MM-yy_HH-mm-ss", Locale.getDefault())
        val calendar = Calendar.getInstance()
        val timestamp = dateFormat.format(calendar.time)
        return "$timestamp${backupExtension}"
    }

    /**
     * Maps a picker label to the section keys it covers; the home label covers three keys, which
     * are backed up or restored together, and an unknown label yields no keys.
     */
    private fun resolveItemKeys(label: String): List<String> {
        return when (label) {
            homeLabel -> listOf("[HOME]->", "[DOCK-BK]->", "[HOME-GES-UI]->")
            drawerLabel -> listOf("[APP-DRAWER]->")
            gestureLabel -> listOf("[HOME-GESTURE]->")
            wallpaperLabel -> listOf("[WALLPAPER]->")
            swipeLabel -> listOf("[SWIPE]->")
            themeLabel -> listOf("[LOOK-FEEL]->")
            securityLabel -> listOf("[SECURITY]->")
            lockerLabel -> listOf("[LOCKER]->")
            folderUiLabel -> listOf("[FOLDER]->")
            else -> emptyList()
        }
    }

    private fun requestStoragePermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            permissionRequestCode
        )
    }

    /**
     * Inverse of resolveItemKeys, used on restore: the three home keys collapse to one label, and
     * an unknown key gives an empty string.
     */
    private fun labelForKey(key: String): String {
        return when (key) {
            "[HOME-GESTURE]->" -> gestureLabel
            "[DOCK-BK]->", "[HOME-GES-UI]->", "[HOME]->" -> homeLabel
            "[SECURITY]->" -> securityLabel
            "[LOCKER]->" -> lockerLabel
            "[LOOK-FEEL]->" -> themeLabel
            "[SWIPE]->" -> swipeLabel
            "[APP-DRAWER]->" -> drawerLabel
            "[WALLPAPER]->" -> wallpaperLabel
            "[FOLDER]->" -> folderUiLabel
            else -> ""
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it either shows the
     * rationale message, whose button requests the permission, or starts the system request
     * directly, and returns false in both cases.
     */
    private fun checkStoragePermission(): Boolean {
        return if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                showMessage(R.string.bkup_need_storage_permission,
                    R.drawable.ic_info_black_48dp, R.string.got_it, null)
            } else {
                requestStoragePermission()
            }
            false
        } else true
    }

    /**
     * Must run before any label lookup, since these lateinit labels back both key mappings and the
     * backup picker.
     */
    private fun initLabels() {
        homeLabel = getString(R.string.bkup_home)
        drawerLabel = getString(R.string.bkup_drawer)
        gestureLabel = getString(R.string.bkup_home_gesture)
        wallpaperLabel = getString(R.string.bkup_wallpaper)
        swipeLabel = getString(R.string.bkup_swipe)
        themeLabel = getString(R.string.bkup_theme)
        securityLabel = getString(R.string.bkup_security)
        lockerLabel = getString(R.string.bkup_locker)
        folderUiLabel = getString(R.string.bkup_folder_ui)

        itemLabels = arrayOf(
            homeLabel, drawerLabel, gestureLabel, wallpaperLabel,
            swipeLabel, themeLabel, folderUiLabel, securityLabel, lockerLabel
        )

        // A THEME value of 0 is treated as light and picks the light dialog style; any other value
        // picks the dark one.
        val isLightTheme = AppConfig.getPrefs().getInt("THEME", 0) == 0
        // From API 22 a platform style resource is passed; older versions use the AlertDialog
        // theme constants.
        progressDialog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ProgressDialog(
                this,
                if (isLightTheme) android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                else android.R.style.Theme_DeviceDefault_Dialog_Alert
            )
        } else {
            ProgressDialog(this, if (isLightTheme) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        }
    }

    // Decided by the last row of the "locked" table, then the last row of the "owner" table.
    private fun needsSpecialWidgetPermission(): Boolean {
        // Below API 26 this always returns false. Worked cases: a last locked row with 1 in its
        // first column and a last owner row with 0 gives true. An empty locked table gives false,
        // and an empty owner table leaves the locked result, true, unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var exists = false
            var cursor = AppDatabase.getDatabase().rawQuery("SELECT * FROM locked", null)
            while (cursor.moveToNext()) {
                exists = cursor.getInt(0) == 1
            }
            cursor.close()
            if (exists) {
                cursor = AppDatabase.getDatabase().rawQuery("SELECT * FROM owner", null)
                while (cursor.moveToNext()) {
                    exists = cursor.getInt(0) != 1
                }
                cursor.close()
                return exists
            }
        }
        return false
    }

    /**
     * The string resource id doubles as the id the listener receives, so the action depends on the
     * message. The permission message requests storage, and the restore-success message restarts
     * the app. The success dialog uses the Holo light theme and cannot be cancelled, so restart is
     * the only way out of it.
     */
    private fun showMessage(dialogId: Int, iconRes: Int, buttonRes: Int, message: String?) {
        messageDialog = NoticeDialog(this, iconRes, dialogId, buttonRes,
            object : NoticeDialog.MessageDialogListener {
                override fun onAction(id: Int) {
                    when (id) {
                        R.string.bkup_need_storage_permission -> requestStorage(this@BackUpRestore)
                        R.string.rstr_success -> restartFrom(this@BackUpRestore)
                    }
                }
            }, message, if (dialogId == R.string.rstr_success) AlertDialog.THEME_HOLO_LIGHT else 0)
        if (dialogId == R.string.rstr_success) {
            messageDialog!!.setCancelable(false)
        }
    }

    /**
     * Returns null when the name lacks .aug or the file is too large; the size error is shown from
     * here.
     */
    private fun readBackupFile(uri: Uri): String? {
        contentResolver.openFileDescriptor(uri, "r")?.use {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                cursor.moveToFirst()
                val name = cursor.getString(nameIndex) ?: ""
                var size = cursor.getLong(sizeIndex)

                if (hasBackupExtension(name)) {
                    // A reported SIZE of 0 is treated as unknown and replaced by the channel size
                    // of the open descriptor.
                    if (size == 0L) {
                        size = FileInputStream(it.fileDescriptor).channel.size()
                    }
                    // Integer division by 1048576: 11534335 bytes gives 10 and passes, while
                    // 11534336 gives 11 and is rejected.
                    if (size / 1048576 > 10) {
                        showRestoreSizeError()
                        return null
                    }
                } else return null
            }
        }
        // readLine drops line terminators and none are added back, so the parser receives the
        // whole file joined into one line.
        val contentBuilder = StringBuilder()
        contentResolver.openInputStream(uri)?.use {
            BufferedReader(InputStreamReader(it)).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    contentBuilder.append(line)
                    line = reader.readLine()
                }
            }
        }
        return contentBuilder.toString()
    }

    private fun registerSettingsListener() {
        AppConfig.getPrefs().registerOnSharedPreferenceChangeListener(
            AppConfig.getPrefsListener()
        )
    }

    /**
     * Every path that finishes, skips or fails a widget goes through here, so the queue keeps
     * moving.
     */
    private fun advanceWidgetQueue() {
        widgetIndex++
        addNextWidget()
    }

    /**
     * Attaches empty lists under the custom info and custom extras keys of the bind request.
     */
    private fun addCustomExtras(intent: Intent) {
        intent.putParcelableArrayListExtra(
            AppWidgetManager.EXTRA_CUSTOM_INFO,
            ArrayList()
        )
        intent.putParcelableArrayListExtra(
            AppWidgetManager.EXTRA_CUSTOM_EXTRAS,
            ArrayList()
        )
    }

    private fun launchOpenDocument() {
        val openIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        openIntent.addCategory(Intent.CATEGORY_OPENABLE)
        openIntent.type = "*/*"
        startActivityForResult(openIntent, openDocRequestCode)
    }

    /**
     * The restart task is started before the process exits with status 0, so the app comes back in
     * a fresh process.
     */
    private fun restartApp() {
        val restartIntent = packageManager.getLaunchIntentForPackage(packageName)
        startActivity(Intent.makeRestartActivityTask(restartIntent!!.component))
        exitProcess(0)
    }

    /**
     * Element 0 of the parse result is the status and the rest are the section keys found. On
     * success the keys become labels in a LinkedHashMap, which keeps file order and drops repeated
     * labels; for example, [HOME]-> and [DOCK-BK]-> give one home entry. A chosen label is turned
     * back into keys later by resolveItemKeys.
     */
    private fun processRestoreContent(content: String) {
        helper = BackupHelper()
        val result = helper.parseBackup(content)
        val status = result[0]
        result.removeAt(0)
        when (status) {
            "UNKNOWN ERROR" -> showRestoreUnknownError()
            "NOT VALID VERSION" -> showRestoreVersionError()
            "NOT VALID FILE" -> showRestoreCorruptedError()
            "SUCCESS" -> {
                val pickerMap = LinkedHashMap<String, String>()
                for (key in result) {
                    pickerMap[labelForKey(key)] = key
                }
                showItemPicker(pickerMap.keys.toTypedArray(), false)
            }
        }
    }

    /**
     * The settings listener is unregistered while applyRestore runs on a worker thread. On failure
     * it is registered again. On success the widget queue starts at index 0 and ends in the
     * restart dialog, and the listener is not registered again here.
     */
    private fun restoreItems(items: List<String>) {
        showProgress()
        unregisterSettingsListener()
        Thread {
            val result = helper.applyRestore(items)
            runOnUiThread {
                hideProgress(this)
                if (result) {
                    setPendingItems(this, helper.takeRestoredItems())
                    setWidgetIndex(this, 0)
                    addNextWidgetFrom(this)
                } else enableSettingsListener(this)
            }
        }.start()
    }

    private fun showRestoreSizeError() {
        val msg = String.format(getString(R.string.rstr_error_file_size_max), 10.toString())
        showMessage(R.string.rstr_error_file_size_max, R.drawable.ic_info_black_48dp, R.string.got_it, msg)
    }

    private fun showRestoreCorruptedError() {
        showMessage(R.string.rstr_error_file_corrupted, R.drawable.ic_info_black_48dp, R.string.got_it, null)
    }

    private fun showRestoreVersionError() {
        showMessage(R.string.rstr_error_valid_version, R.drawable.ic_info_black_48dp, R.string.got_it, null)
    }

    private fun showRestoreUnknownError() {
        showMessage(R.string.rstr_error_unknown, R.drawable.ic_info_black_48dp, R.string.got_it, null)
    }

    private fun showRestoreSuccess() {
        showMessage(R.string.rstr_success, R.drawable.ic_info_black_48dp, R.string.bkup_restart, null)
    }

    /**
     * The new id is stored on currentItem before any screen opens, so a cancel can release it. If
     * bound with no configure activity, the item is saved and the queue moves on; if bound with
     * one, the configure screen opens. If not bound, the widget is either skipped with a toast and
     * its id freed, when needsSpecialWidgetPermission is true, or the system bind screen is
     * requested.
     */
    private fun bindWidget(providerInfo: ComponentName, item: DragInfo) {
        val dirIntent: Intent
        val widgetId = AUGApplication.getWidgetHost().allocateAppWidgetId()
        currentItem = item
        currentItem.setWidgetId(widgetId)
        val isBound = AUGApplication.getWidgetManager().bindAppWidgetIdIfAllowed(widgetId, providerInfo)
        val requestCode: Int
        if (isBound) {
            val widgetInfo = AUGApplication.getWidgetManager().getAppWidgetInfo(widgetId)
            if (widgetInfo.configure == null) {
                currentItem.setWidgetId(widgetId)
                DragDropDao.insertItem(currentItem)
                advanceWidgetQueue()
                return
            }
            dirIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            dirIntent.component = widgetInfo.configure
            dirIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            requestCode = configureRequestCode
        } else {
            if (needsSpecialWidgetPermission()) {
                val msg = getString(R.string.widget_permission_on_special_case)
                showToast(msg)
                AUGApplication.getWidgetHost().deleteAppWidgetId(widgetId)
                advanceWidgetQueue()
                return
            }
            dirIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
            dirIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            dirIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, providerInfo)
            addCustomExtras(dirIntent)
            requestCode = bindRequestCode
        }
        startActivityForResult(dirIntent, requestCode)
    }

    private fun hasBackupExtension(name: String): Boolean {
        return name.endsWith(backupExtension)
    }

    /**
     * Any open list dialog is dismissed first, so only one exists. Chosen indices point into items
     * and each label expands to its keys; choosing nothing does nothing.
     */
    private fun showItemPicker(items: Array<String>, isBackup: Boolean) {
        listDialog?.dismiss()
        listDialog = ListDialog(this, items, isBackup, object : ListDialog.ListDialogListener {
            override fun onItemsChosen(dialog: ListDialog, checkedItems: List<Int>, mode: String) {
                if (checkedItems.isEmpty()) return
                val selectedKeys = ArrayList<String>()
                for (i in checkedItems) {
                    selectedKeys.addAll(getItemKeys(this@BackUpRestore, items[i]))
                }
                // Any mode other than "backup" is handled as a restore.
                if (mode == "backup") {
                    startBackup(this@BackUpRestore, selectedKeys)
                } else {
                    restoreItemsFrom(this@BackUpRestore, selectedKeys)
                }
            }
        })
        listDialog?.show()
    }

    /**
     * Not cancelable, so it stays up until hideProgress or onStop closes it.
     */
    private fun showProgress() {
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.setMessage(getString(R.string.just_a_moment))
        progressDialog.show()
    }

    /**
     * Once widgetIndex reaches the item count, the queue ends with the success dialog; an empty
     * list goes straight there.
     */
    private fun addNextWidget() {
        if (pendingItems.size <= widgetIndex) {
            showRestoreSuccess()
            return
        }
        val item = pendingItems[widgetIndex]
        // A null package or class name throws here. The exception is logged and the queue moves on.
        try {
            val packageName = item.getPackageName()!!
            val className = item.getClassName()!!
            // The stored class name carries a prefix that is stripped before binding.
            val cleanName = className.substring(AppConfig.getEmptyMarker().length)
            val componentName = ComponentName(packageName, cleanName)
            bindWidget(componentName, item)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            advanceWidgetQueue()
        }
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun unregisterSettingsListener() {
        AppConfig.getPrefs().unregisterOnSharedPreferenceChangeListener(
            AppConfig.getPrefsListener()
        )
    }

    /**
     * Closes both dialogs when the activity stops.
     */
    override fun onStop() {
        super.onStop()
        listDialog?.dismiss()
        dismissProgress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the window is created with it.
        setTheme(IconCodec.ThemeHelper.getThemeRes())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.backup_main)
        IconCodec.ThemeHelper.applyTheme(this)
        initLabels()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Granting re-runs the check, which now returns true, but no picker opens here; the user
        // taps backup or restore again.
        if (requestCode == permissionRequestCode
            && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            checkStoragePermission()
        }
    }

    /**
     * Document picker results are handled only on OK, and a cancelled picker does nothing; every
     * other request code belongs to the widget queue.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == openDocRequestCode) {
            if (resultCode == RESULT_OK) {
                if (data?.data != null) {
                    val backupText = readBackupFile(data.data!!)
                    if (backupText != null) {
                        processRestoreContent(backupText)
                    } else {
                        showRestoreCorruptedError()
                    }
                } else {
                    showRestoreUnknownError()
                }
            }
        } else if (requestCode == createDocRequestCode) {
            if (resultCode == RESULT_OK) {
                if (data?.data != null) {
                    writeBackupFile(data.data!!)
                } else {
                    showBackupError()
                }
            }
        } else if (resultCode == RESULT_OK) {
            if (requestCode == bindRequestCode) {
                handleBindResult(data!!)
            } else if (requestCode == configureRequestCode) {
                finishWidgetAdd(data)
            }
        } else {
            // On cancel, the allocated id is released: the result's, else the current item's. The
            // queue moves on in every non-OK case.
            if (resultCode == RESULT_CANCELED) {
                val widgetId = data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) ?: currentItem.getWidgetId()
                if (widgetId != -1) {
                    AUGApplication.getWidgetHost().deleteAppWidgetId(widgetId)
                }
            }
            advanceWidgetQueue()
        }
    }

    /**
     * Same permission gate as backup; once the permission is granted, it opens the document picker
     * for a backup file.
     */
    fun restoreData(view: View) {
        if (checkStoragePermission()) {
            launchOpenDocument()
        }
    }

    /**
     * Entry points used by BackupWriter and by the dialog listeners; each one forwards to a
     * private member of the given activity.
     */
    companion object {
        fun startBackup(activity: BackUpRestore, items: List<String>) {
            activity.runBackup(items)
        }

        fun notifyBackupError(activity: BackUpRestore) {
            activity.showBackupError()
        }

        fun notifyFileSizeError(activity: BackUpRestore) {
            activity.showFileSizeError()
        }

        fun notifyBackupSaved(activity: BackUpRestore, fileName: String) {
            activity.showBackupSaved(fileName)
        }

        fun hideProgress(activity: BackUpRestore) {
            activity.dismissProgress()
        }

        fun getHelper(activity: BackUpRestore): BackupHelper = activity.helper

        fun getItemKeys(activity: BackUpRestore, label: String): List<String> {
            return activity.resolveItemKeys(label)
        }

        fun requestStorage(activity: BackUpRestore) {
            activity.requestStoragePermission()
        }

        fun enableSettingsListener(activity: BackUpRestore) {
            activity.registerSettingsListener()
        }

        fun restartFrom(activity: BackUpRestore) {
            activity.restartApp()
        }

        fun restoreItemsFrom(activity: BackUpRestore, items: List<String>) {
            activity.restoreItems(items)
        }

        fun setWidgetIndex(activity: BackUpRestore, index: Int) {
            activity.widgetIndex = index
        }

        fun setPendingItems(activity: BackUpRestore, items: List<DragInfo>) {
            activity.pendingItems = items
        }

        fun addNextWidgetFrom(activity: BackUpRestore) {
            activity.addNextWidget()
        }
    }
}
