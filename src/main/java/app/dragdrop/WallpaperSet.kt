/*
 * Lets the user pick an image from the media store, then pan, pinch-zoom and rotate it in a
 * full-screen ImageView, crop what is visible and store it according to the "which" extra. The
 * result becomes the system wallpaper, an owner or guest picture, or a custom icon. Start-up waits
 * for the storage permission, then initViews picks layout and mode and opens the picker after the
 * first layout pass. fitImageToScreen, onTouch and rotateImage keep one Matrix in step with scale,
 * offsets and rotation. onCropImageButton saves on a worker thread, and CropCallback returns to
 * the UI thread to finish.
 */
package app.dragdrop

import android.Manifest
import android.app.ProgressDialog
import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.drag.DragDropDao
import app.drag.DragInfo
import app.dragdrop.AppSettings.INSTANCE as AppConfig
import g.app.gl.al.gesture.MoveGestureDetector
import g.app.gl.al.setup.AppDatabaseHolder
import java.io.ByteArrayOutputStream
import kotlin.math.max

class WallpaperSet : AppCompatActivity(), View.OnTouchListener {
    /**
     * Current rotation, one of 0, 90, 180 or 270, because rotateImage adds 90 and wraps at 360.
     */
    private var rotationDegrees = 0f
    /**
     * Pan position of the image's top-left corner in screen pixels; onTouch clamps it to between
     * the margin and 0.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Smallest scale at which the image still covers the whole view, set by fitImageToScreen.
     */
    private var minScale = 0f
    /**
     * Despite the names, displayWidth is the image's unscaled extent along the screen's height and
     * displayHeight its extent along the screen's width, both taking rotation into account.
     */
    private var displayWidth = 0
    private var displayHeight = 0
    /**
     * True for 90 or 270 degrees, when the on-screen width and height of the image swap.
     */
    private var rotated = false
    private var cropDialog: MessageDialog? = null
    /**
     * Distance between the rotated image's bounding box and the unrotated origin, which has to be
     * subtracted so the pan offsets refer to the visible box.
     */
    private var cropOffsetY = 0f
    private var cropOffsetX = 0f
    private var bitmapHeight = 0
    private var bitmapWidth = 0
    /**
     * Translation actually applied to the matrix: the pan offset corrected by the crop offset when
     * rotated.
     */
    private var drawOffsetX = 0f
    private var drawOffsetY = 0f
    private var scale: Float = 1f
    private var matrix: Matrix? = Matrix()
    private var imageView: ImageView? = null
    private var scaleDetector: ScaleGestureDetector? = null
    private var moveDetector: MoveGestureDetector? = null
    private val pickRequestCode = 1
    /**
     * Where a DIY icon request came from; compared with the drawer source name to choose the table
     * that is updated.
     */
    private var fromSource: String? = ""
    private val dragInfo = DragInfo()
    private var label: String? = AppConfig.defaultLabel()
    private var cropCallback: CropCallback? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * One of "owner", "guest", "DIY" or "wallpaper", set in initViews; empty until then.
     */
    private var mode: String = ""
    private var prefs: SharedPreferences? = null
    private val permissionRequestCode = 500

    private fun showImage() {
        // A failed or missing decode leaves the activity open, because this message uses the
        // non-exiting dialog id.
        if (cachedBitmap == null) {
            showMessageDialog(R.string.cant_decode_img_select_less_size)
            return
        }
        imageView!!.setImageBitmap(cachedBitmap)

        // Fit the image into the screen
        fitImageToScreen()
    }

    private fun getGlobalVisibleRect(view: View): Rect {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect
    }

    /**
     * Encodes the current cachedBitmap as PNG bytes for the icon tables; null when there is no
     * bitmap.
     */
    private fun getBitmapBytes(): ByteArray? {
        if (cachedBitmap == null) {
            return null
        }
        val outputStream = ByteArrayOutputStream()
        cachedBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        return outputStream.toByteArray()
    }

    /**
     * Returns null for null bytes (the non-null assertion throws and is caught) and for data that
     * does not decode.
     */
    private fun decodeBitmapDrawable(bytes: ByteArray?): Drawable? {
        return try {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size)
            if (bitmap != null) BitmapDrawable(resources, bitmap) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Looks up the platform status bar height; 0 when the dimension resource is not found.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun hideActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    /**
     * Builds the screen for the mode named by the "which" extra. It runs once the storage
     * permission is held, and returns early without touching imageView when external storage is
     * not mounted.
     */
    private fun initViews() {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            showMessageDialog(R.string.mount_media_if_not_mounted)
            return
        }

        // Take custom icon information from bundles if available
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.getString("which") == "OWNER") {
                setContentView(R.layout.activity_crop_face)
                mode = "owner"
            } else if (bundle.getString("which") == "GUEST") {
                setContentView(R.layout.activity_crop_face)
                mode = "guest"
            } else if (bundle.getString("which") == "DIYicon") {
                setContentView(R.layout.activity_crop_face)
                findViewById<View>(R.id.crop_face_text).visibility = View.GONE
                mode = "DIY"
                dragInfo.setPackageName(bundle.getString("packageName"))
                dragInfo.setClassName(bundle.getString("className"))
                dragInfo.setCurrentLabel(bundle.getString("currentLabel"))
                fromSource = bundle.getString("from")
                label = bundle.getString("label")
                dragInfo.setId(bundle.getInt("id", 0))
            } else {
                setContentView(R.layout.activity_crop)
                mode = "wallpaper"
            }
        } else {
            setContentView(R.layout.activity_crop)
            mode = "wallpaper"
        }
        // The status bar is made translucent in onCreate on these versions, so the controls are
        // pushed below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val controlsHost = findViewById<RelativeLayout>(R.id.controls_host)
            val p = controlsHost.layoutParams as RelativeLayout.LayoutParams
            p.setMargins(0, getStatusBarHeight() + 5, 0, 0)
            controlsHost.layoutParams = p
        }
        imageView = findViewById<View>(R.id.cp_img) as ImageView
        // The view's size is only known after layout, so the screen size is read here and the
        // picker opens from here.
        imageView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rect = getGlobalVisibleRect(getImageViewOfSelf())
                setScreenSize(rect.height(), rect.width())
                // Branches on the string result: "true" opens the picker, "false" asks to free
                // memory, anything else asks to mount internal storage.
                val result = AppConfig.checkFreeSpace(this@WallpaperSet, 5242880)
                when (result) {
                    "true" -> onChangeImageButton(null)
                    "false" -> showMessageDialog(R.string.free_memory_and_try_again)
                    else -> showMessageDialog(R.string.mount_internal_if_not_mounted)
                }
                // Removing the listener makes this run only for the first layout pass, so later
                // layouts do not reopen the picker.
                getImageViewOfSelf().viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        imageView!!.setOnTouchListener(this)
        scaleDetector = ScaleGestureDetector(applicationContext, ScaleListener())
        moveDetector = MoveGestureDetector(applicationContext, MoveListener())
    }

    /**
     * True when the edited item is a DIY component, whose folder entry is removed after a
     * successful save.
     */
    private fun isDiyComponent(): Boolean {
        return dragInfo.getClassName() == AppConfig.diyClassName()
    }

    private fun isFromDrawer(): Boolean {
        return fromSource == AppConfig.drawerSourceName()
    }

    private fun requestStoragePermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                , permissionRequestCode)
    }

    /**
     * Resets zoom and pan so the image just covers the view. Each ratio works out to screen size
     * over image size minus one, and adding 1 back gives the larger ratio. For example, a
     * 1080x1920 view and a 2000x1000 bitmap give 0.54 and 1.92, so scale is 1.92 and the image is
     * 3840x1920 on screen.
     */
    private fun fitImageToScreen() {
        bitmapHeight = cachedBitmap!!.height
        bitmapWidth = cachedBitmap!!.width
        rotated = rotationDegrees == 90f || rotationDegrees == 270f
        displayWidth = if (rotated) bitmapWidth else bitmapHeight
        displayHeight = if (rotated) bitmapHeight else bitmapWidth
        val tmpScaleW = (screenWidth.toDouble() - displayHeight.toDouble()) / (displayHeight.toDouble() / 100.0) / 100.0
        val tmpScaleH = (screenHeight.toDouble() - displayWidth.toDouble()) / (displayWidth.toDouble() / 100.0) / 100.0
        minScale = (max(tmpScaleW, tmpScaleH) + 1.0).toFloat()
        scale = minScale

        // Perform the transformation
        matrix!!.reset()
        matrix!!.postScale(scale, scale)
        // Rotation is about the centre of the scaled bitmap, so a quarter turn moves its bounding
        // box off the origin.
        matrix!!.postRotate(rotationDegrees, scale * bitmapWidth / 2f, scale * bitmapHeight / 2f)
        offsetY = 0f
        offsetX = 0f
        if (rotated) {
            // For a quarter turn, the box's top sits at scale*(h-w)/2 and its left at
            // scale*(w-h)/2. With w=2000, h=1000 and scale 1, that gives -500 and 500, and
            // translating by (-500, 500) puts the box at the origin.
            cropOffsetY = (scale * bitmapHeight - scale * bitmapWidth) / 2f
            cropOffsetX = -cropOffsetY
            matrix!!.postTranslate(-cropOffsetX, -cropOffsetY)
        } else {
            matrix!!.postTranslate(0f, 0f)
        }
        imageView!!.imageMatrix = matrix
    }

    private fun setScreenSize(height: Int, width: Int) {
        screenHeight = height
        screenWidth = width
    }

    /**
     * Runs on the worker thread started by onCropImageButton and stores the cropped cachedBitmap
     * according to mode.
     */
    private fun saveWallpaper() {
        when (mode) {
            "guest" -> {
                // Save cropped image to the internal storage
                saveImageToFile("guestimg")
                // The flag records that a guest picture now exists; it is only written when not
                // already set.
                if (!prefs!!.getBoolean("GUESTIMG", false)) {
                    prefs!!.edit().putBoolean("GUESTIMG", true).apply()
                }
            }
            "owner" -> {
                // Save cropped image to the internal storage
                saveImageToFile("ownerimg")
                if (!prefs!!.getBoolean("OWNERIMG", false)) {
                    prefs!!.edit().putBoolean("OWNERIMG", true).apply()
                }
            }
            "wallpaper" -> {
                val manager = WallpaperManager.getInstance(applicationContext)
                // The view's visible size, measured in initViews, is suggested as the wallpaper
                // size before the cropped bitmap is set.
                manager.suggestDesiredDimensions(screenWidth, screenHeight)
                manager.setBitmap(cachedBitmap)
            }
            "DIY" -> saveDiyIcon()
        }
    }

    /**
     * Stores the cropped icon as PNG bytes and does nothing when no bitmap was available.
     */
    private fun saveDiyIcon() {
        dragInfo.setIcon(getBitmapBytes())
        if (dragInfo.getIcon() == null) {
            return
        }
        // Drawer items are updated in place by row id; other components are upserted by package
        // and class name.
        if (isFromDrawer()) {
            val values = ContentValues()
            values.put("current_icon", dragInfo.getIcon())
            AppDatabaseHolder.database().update("drag_drop_table", values, "id=?", arrayOf(dragInfo.getId().toString()))
        } else {
            DragDropDao.updatePackage(dragInfo.getPackageName()!!, true)
            val values = ContentValues()
            values.put("pname", dragInfo.getPackageName())
            values.put("cname", dragInfo.getClassName())
            values.put("icon", dragInfo.getIcon())
            values.put("label", label)
            // Insert a new row when no existing entry was updated
            if (AppDatabaseHolder.database()
                            .update("drawer_edit_table", values, "pname=? AND cname=?", arrayOf(dragInfo.getPackageName(), dragInfo.getClassName())) < 1) {
                AppDatabaseHolder.database().insert("drawer_edit_table", null, values)
            }
        }
    }

    /**
     * Replaces any open dialog with a non-cancelable one. Confirming "wallpaper_permission" asks
     * for the permission again, while any other id opens this app's settings page. Declining
     * leaves through onBackPressed.
     */
    private fun showPermissionDialog(title: String, message: String, id: String) {
        if (cropDialog != null) {
            cropDialog!!.dismiss()
        }
        cropDialog = MessageDialog(this, object : MessageDialog.ConfirmListener {
            override fun onResult(dialog: MessageDialog, confirmed: Boolean, id: String) {
                if (confirmed) {
                    if (id == "wallpaper_permission") {
                        requestStoragePermission()
                    } else {
                        val uri = Uri.parse("package:" + packageName)
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
                    }
                } else {
                    onBackPressed()
                }
            }
        }, title, message, id)
        cropDialog!!.setCancelable(false)
        cropDialog!!.show()
    }

    // Writes and saves provided image to specified location
    private fun saveImageToFile(fileName: String) {
        // Written to the app's private storage under the given name, replacing any earlier
        // picture.
        val fo = openFileOutput(fileName, MODE_PRIVATE)
        try {
            cachedBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fo)
            fo.flush()
        } finally {
            fo.close()
        }
    }

    // Shows a warning dialog to users about error
    private fun showMessageDialog(message: Int) {
        // The message string is shown as the title and the "info" string as the body. Confirming
        // closes the activity except for the decode error.
        val title = getString(message)
        var id = "wallpaper_exit"
        if (message == R.string.cant_decode_img_select_less_size) {
            id = "wallpaper_not_exit"
        }
        if (cropDialog != null) {
            cropDialog!!.dismiss()
        }
        cropDialog = MessageDialog(this, object : MessageDialog.ConfirmListener {
            override fun onResult(dialog: MessageDialog, confirmed: Boolean, id: String) {
                if (confirmed && id == "wallpaper_exit") {
                    finish()
                }
            }
        }, title, getString(R.string.info), id)
        cropDialog!!.show()
    }

    // Image view used by the callbacks
    private fun getImageViewOfSelf(): ImageView {
        return imageView!!
    }

    // Selected image from the media
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any non-OK result, such as a cancelled pick, closes the activity.
        if (resultCode == RESULT_OK) {
            if (requestCode == pickRequestCode) {
                try {
                    // The picked image replaces the shared cachedBitmap before it is shown and
                    // fitted.
                    cachedBitmap = MediaStore.Images.Media.getBitmap(contentResolver, intent!!.data)
                    showImage()
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                    showMessageDialog(R.string.cant_operate_inform_us)
                }
            }
        } else {
            finish()
        }
    }

    // Picks an image from the media store
    fun onChangeImageButton(view: View?) {
        // Opens the system picker for external images; the result arrives in onActivityResult with
        // pickRequestCode.
        val intent = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, pickRequestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        // Create translucent status and navigation bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        // A placeholder layout is shown until the permission decision lets initViews set the real
        // one.
        setContentView(R.layout.plain)
        prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)

        // Without the permission, the UI is built from onRequestPermissionsResult or, back from
        // the settings page, from onRestart; with it, it is built straight away.
        if (ContextCompat.checkSelfPermission(this
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the dialog explains first and only
            // requests the permission on confirm.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val requestFormat = getString(R.string.request_permission_with_detail)
                val permissionRequest = java.lang.String.format(requestFormat, getString(R.string.reason_permission_storage))
                val noPermString = getString(R.string.permission_needed)
                showPermissionDialog(permissionRequest, noPermString, "wallpaper_permission")
            } else {
                // No explanation needed, we can request the permission
                requestStoragePermission()
            }
        } else {
            initViews()
        }
    }

    // Crops the visible image and saves it according to the mode
    fun onCropImageButton(v: View) {
        // Both callbacks are invoked from the worker thread, so each hops to the UI thread before
        // touching dialogs or views.
        cropCallback = object : CropCallback {
            override fun onError() {
                this@WallpaperSet.runOnUiThread {
                    progressDialog!!.dismiss()
                    showMessageDialog(R.string.try_again_please)
                }
            }

            override fun onSuccess() {
                this@WallpaperSet.runOnUiThread {
                    // Stop bitmap drawing on view because we saved it
                    getImageViewOfSelf().isDrawingCacheEnabled = false
                    progressDialog!!.dismiss()
                    // After a DIY save, any folder entry for the package is removed and the icon
                    // is pushed to the drawer item or app.
                    if (mode == "DIY") { // If personal icon is updated
                        if (isDiyComponent()) {
                            if (isFromDrawer()) {
                                FolderIconManager().removeFolder(dragInfo.getPackageName()!!)
                            } else {
                                FolderIconBuilder().removeFolder(dragInfo.getPackageName()!!)
                            }
                        }
                        // Apply the new icon
                        if (isFromDrawer()) {
                            AppConfig.cleanupService()!!.updateItemIcon(dragInfo.getId(),
                                    dragInfo.getIcon(), label!!, true)
                        } else {
                            AppConfig.cleanupService()!!.updateAppIcon(dragInfo.getPackageName()!!, dragInfo.getClassName()!!,
                                    decodeBitmapDrawable(dragInfo.getIcon()), dragInfo.getCurrentLabel()!!, true)
                        }
                    } else if (mode == "owner" || mode == "guest") {
                        // Owner and guest pictures were written to files, so only the user images
                        // are refreshed.
                        AppConfig.cleanupService()!!.refreshUserImages()
                    }
                    this@WallpaperSet.finish()
                }
            }
        }
        // The spinner cannot be cancelled, so the user waits until one of the callbacks dismisses
        // it.
        progressDialog = ProgressDialog(v.context)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage(getString(R.string.just_a_moment))
        progressDialog!!.show()

        // Caches created drawing
        getImageViewOfSelf().buildDrawingCache(true)
        getImageViewOfSelf().isDrawingCacheEnabled = true
        // Obtain the cropped image from the view's drawing cache
        cachedBitmap = getImageViewOfSelf().getDrawingCache(true)
        // Storage runs off the main thread, which alone touches the view. Both callbacks return
        // to the UI thread before touching dialogs.
        val callApply = Thread(Runnable {
            try {
                // Save wallpaper according to mode
                saveWallpaper()
                // Release the cached bitmap
                cachedBitmap = null
                // Notifies the caller right away
                cropCallback!!.onSuccess()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                cropCallback!!.onError()
            }
        })
        callApply.start()
    }

    override fun onDestroy() {
        // cachedBitmap lives in the companion object, so it is cleared here or it would outlive
        // this activity.
        cachedBitmap = null
        scaleDetector = null
        moveDetector = null
        matrix = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent means later reads of intent, such as in initViews, see the newest
        // extras.
        setIntent(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the settings page with the permission granted there, the UI is built.
        if (imageView == null && ContextCompat.checkSelfPermission(this
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initViews()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions
    : Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // An empty result array, as when the request is interrupted, counts as a denial and
            // shows the settings dialog.
            if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initViews()
            } else {
                val notPermTitle = getString(R.string.storage_deny_toast)
                val noPermString = getString(R.string.no_permission)
                showPermissionDialog(notPermTitle, noPermString, "wallpaper_permission_allow")
            }
        }
    }

    /**
     * Feeds both detectors, which update scale and offsets, then clamps and rebuilds the whole
     * matrix from scratch. Scale is capped at 10, but minScale wins if larger.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        scaleDetector!!.onTouchEvent(event)
        moveDetector!!.onTouchEvent(event)
        if (scale > 10) {
            scale = 10f
        }
        scale = max(minScale, scale)
        // The most negative offset allowed, so the far edge never moves inside the view. A
        // 3840-wide image in a 1080-wide view gives -2760, and a smaller image clamps the margin
        // to 0, pinning the offset at 0.
        var marginY = screenHeight - (displayWidth * scale).toInt()
        var marginX = screenWidth - (displayHeight * scale).toInt()
        if (marginX > 0) {
            marginX = 0
        }
        if (marginY > 0) {
            marginY = 0
        }

        // Keep the image covering the screen
        if (offsetX < marginX) {
            offsetX = marginX.toFloat()
        } else if (offsetX > 0) {
            offsetX = 0f
        }
        if (offsetY < marginY) {
            offsetY = marginY.toFloat()
        } else if (offsetY > 0) {
            offsetY = 0f
        }
        if (rotated) {
            // The crop offset depends on scale, so it is recomputed after every zoom, as in
            // fitImageToScreen.
            cropOffsetY = ((bitmapHeight.toDouble() * scale.toString().toDouble()
                    - bitmapWidth.toDouble() * scale.toString().toDouble()) / 2.0).toFloat()
            cropOffsetX = -cropOffsetY
            drawOffsetX = offsetX - cropOffsetX
            drawOffsetY = offsetY - cropOffsetY
        } else {
            drawOffsetX = offsetX
            drawOffsetY = offsetY
        }

        // Perform the transformation
        matrix!!.reset()
        matrix!!.postScale(scale, scale)
        matrix!!.postRotate(rotationDegrees, scale * bitmapWidth / 2f, scale * bitmapHeight / 2f)
        matrix!!.postTranslate(drawOffsetX, drawOffsetY)
        imageView!!.imageMatrix = matrix
        return true
    }

    /**
     * Turns by a quarter and refits, so zoom and pan are reset on each rotation; does nothing
     * before an image is loaded.
     */
    fun rotateImage(view: View) {
        if (cachedBitmap == null) {
            return
        }

        // Rotate the image
        rotationDegrees += 90f
        rotationDegrees = if (rotationDegrees >= 360) {
            0f
        } else {
            rotationDegrees
        }

        // Fit the image again into the screen
        fitImageToScreen()
    }

    /**
     * Result of the background save; both methods are called from the worker thread.
     */
    interface CropCallback {
        fun onSuccess()
        fun onError()
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Only accumulates the factor; onTouch clamps scale afterwards.
            scale *= detector.scaleFactor
            return true
        }
    }

    private inner class MoveListener : MoveGestureDetector.MoveListener() {
        override fun onMove(detector: MoveGestureDetector): Boolean {
            // Adds the gesture's focus movement to the pan offsets, which onTouch then clamps to
            // keep the view covered.
            val d = detector.getFocusDelta()
            offsetX += d.x
            offsetY += d.y
            return true
        }
    }

    companion object {
        /**
         * Holds the picked image, then the cropped drawing cache, and is shared by every instance
         * of this activity.
         */
        private var cachedBitmap: Bitmap? = null
    }
}
