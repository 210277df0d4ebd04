/*
 * Turns short event/action string pairs into device actions: torch, Wi-Fi, hotspot, mobile data,
 * Bluetooth and calling a contact by name. handleEvent first stores the action ("toggle", "on" or
 * "off", or a contact name for calls) and then checks the needed runtime permission. If the
 * permission is missing it sends a rationale or a permission request through the listener;
 * otherwise it calls the matching apply method, which reads the stored action. On newer API
 * levels, Wi-Fi, hotspot and mobile data open a system settings screen instead of changing state.
 * Status text always reaches the user through ActionListener.showMessage.
 */
package app.dragdrop

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * The activity supplies system services, string resources, permission checks and startActivity;
 * the listener does all user-facing output.
 */
class QuickActionHandler(
    private val activity: Activity,
    private val listener: ActionListener
) {

    /**
     * Callbacks through which the handler reports to its host. showRationale receives either a
     * permission name or, for the hotspot case, a localized message. requestPermission receives
     * one of the request codes below.
     */
    interface ActionListener {
        fun showRationale(permission: String)
        fun showMessage(message: String)
        fun requestPermission(requestCode: Int)
    }

    companion object {
        /**
         * Each code maps to one permission flow, so a permission result can be matched to the
         * event that asked for it.
         */
        private const val CONTACTS_PERMISSION_CODE = 100
        private const val CALL_PERMISSION_CODE = 200
        private const val CAMERA_PERMISSION_CODE = 300
        private const val BLUETOOTH_PERMISSION_CODE = 400
        private const val WIFI_PERMISSION_CODE = 500

        /**
         * These companion fields are shared by every instance in the process, so torch state
         * outlives any one handler or activity.
         */
        private var torchOn = false
        /**
         * Legacy camera handle used only below API 23; it stays open for as long as the torch is
         * on.
         */
        private var camera: android.hardware.Camera? = null
        private var cameraParameters: android.hardware.Camera.Parameters? = null
    }

    /**
     * Filled by loadContacts and read right afterwards by callContact; null until the first call
     * lookup.
     */
    private var contacts: MutableList<ContactEntry>? = null
    /**
     * Set by handleEvent or setAction before any apply method runs, because each apply method
     * branches on it. Strings other than the three handled leave the state unchanged.
     */
    private var action: String = ""

    // Torch

    fun applyTorch() {
        // "toggle" flips the shared torchOn flag before setTorch runs, so the flag says what is
        // wanted; setTorch then corrects it if the switch fails.
        when (action) {
            "toggle" -> {
                torchOn = !torchOn
                setTorch(torchOn)
            }
            "on" -> {
                torchOn = true
                setTorch(true)
            }
            "off" -> {
                torchOn = false
                setTorch(false)
            }
        }
    }

    /**
     * Does nothing unless the torch is on. On API 23+ it switches the torch off through
     * CameraManager; below that it releases the legacy camera, which also clears torchOn.
     */
    fun releaseTorchIfIdle() {
        if (!torchOn) return
        // Release is allowed when the activity is finishing or the screen is interactive;
        // otherwise a lit torch stays on.
        val okToRelease = activity.isFinishing || isScreenOn()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (okToRelease) setTorchCamera2(false)
        } else {
            if (camera != null && okToRelease) {
                releaseCamera()
            }
        }
    }

    /**
     * On API 23+ the work goes to setTorchCamera2. Below that, turning on opens the camera, sets
     * FLASH_MODE_TORCH and starts the preview, and turning off sets FLASH_MODE_OFF, stops the
     * preview and releases the camera. The outer catch ignores any later failure.
     */
    private fun setTorch(value: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTorchCamera2(value)
            return
        }
        try {
            if (value) {
                // If an open camera already reports a flash mode other than off, nothing is
                // reopened.
                if (isTorchOn()) return
                try {
                    camera = android.hardware.Camera.open()
                    cameraParameters = camera!!.parameters
                } catch (e: Exception) {
                    // Opening fails when no camera exists or another client holds it; the flag is
                    // reset so a later "toggle" tries to turn on again.
                    torchOn = false
                    return
                }
                cameraParameters?.flashMode = android.hardware.Camera.Parameters.FLASH_MODE_TORCH
                camera?.parameters = cameraParameters
                camera?.startPreview()
                torchOn = true
                listener.showMessage(activity.getString(R.string.torch_is_on))
            } else {
                // Skips the shutdown when no camera is held or its flash is already off.
                if (!isTorchOn()) return
                cameraParameters?.flashMode = android.hardware.Camera.Parameters.FLASH_MODE_OFF
                camera!!.parameters = cameraParameters
                camera!!.stopPreview()
                camera!!.release()
                torchOn = false
                listener.showMessage(activity.getString(R.string.torch_is_off))
            }
        } catch (e: Exception) {}
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun setTorchCamera2(value: Boolean) {
        val cm = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Uses the first camera id reported. The message is shown only when setTorchMode does
            // not throw; on a failure, or with no camera, torchOn goes back to !value.
            cm.setTorchMode(cm.cameraIdList[0]!!, value)
            if (value) {
                torchOn = true
                listener.showMessage(activity.getString(R.string.torch_is_on))
            } else {
                torchOn = false
                listener.showMessage(activity.getString(R.string.torch_is_off))
            }
        } catch (e: Exception) {
            torchOn = !value
        }
    }

    /**
     * False when no legacy camera is held. It also refreshes cameraParameters from the camera, and
     * any exception while reading them counts as off.
     */
    private fun isTorchOn(): Boolean {
        val cam = camera ?: return false
        try {
            cameraParameters = cam.parameters
            if (cameraParameters?.flashMode != android.hardware.Camera.Parameters.FLASH_MODE_OFF)
                return true
        } catch (e: Exception) {}
        return false
    }

    private fun releaseCamera() {
        camera?.release()
        torchOn = false
        camera = null
    }

    /**
     * Uses isInteractive from API 20 and the older isScreenOn below that.
     */
    private fun isScreenOn(): Boolean {
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) pm.isInteractive
        else @Suppress("DEPRECATION") pm.isScreenOn
    }

    // Wifi

    fun applyWifi() {
        // For "toggle" the target is the opposite of the state WifiManager reports now.
        when (action) {
            "toggle" -> setWifi(!isWifiEnabled())
            "on" -> setWifi(true)
            "off" -> setWifi(false)
        }
    }

    /**
     * Turning Wi-Fi on first turns the hotspot off, because the two are switched against each
     * other here. Turning off always calls setWifiEnabled(false).
     */
    private fun setWifi(value: Boolean) {
        val context = activity.applicationContext
        val wifiManager: WifiManager
        if (value) {
            // The message is shown before the early return, so it appears even when Wi-Fi was
            // already on.
            listener.showMessage(activity.getString(R.string.wifi_is_on))
            if (isWifiEnabled()) return
            if (isHotspotEnabled()) enableHotspot()
            wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        } else {
            listener.showMessage(activity.getString(R.string.wifi_is_off))
            wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
        wifiManager.isWifiEnabled = value
    }

    private fun isWifiEnabled(): Boolean {
        val context = activity.applicationContext
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    /**
     * Calls the hidden isWifiApEnabled method by reflection; any failure, including the method not
     * existing, is read as hotspot off.
     */
    private fun isHotspotEnabled(): Boolean {
        val context = activity.applicationContext
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        try {
            val isWifiApEnabled = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
            isWifiApEnabled.isAccessible = true
            return isWifiApEnabled.invoke(wifiManager) as Boolean
        } catch (e: Throwable) {}
        return false
    }

    /**
     * Despite its name this flips the hotspot: after turning Wi-Fi off if needed, it passes the
     * opposite of the current hotspot state. It returns true when the reflective call does not
     * throw.
     */
    private fun enableHotspot(): Boolean {
        val wifiManager =
            activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        try {
            if (isWifiEnabled()) wifiManager.isWifiEnabled = false
            val method = wifiManager.javaClass.getMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType)
            // A null WifiConfiguration is passed, so the platform chooses the access point
            // settings.
            method.invoke(wifiManager, null, !isHotspotEnabled())
            return true
        } catch (e: Exception) {}
        return false
    }

    fun setAction(value: String) {
        action = value
    }

    /**
     * "toggle" targets the opposite of the state isHotspotEnabled reports.
     */
    fun applyHotspot() {
        when (action) {
            "toggle" -> setHotspot(!isHotspotEnabled())
            "on" -> setHotspot(true)
            "off" -> setHotspot(false)
        }
    }

    /**
     * Both branches end in enableHotspot, which flips the state, so the early returns keep it from
     * flipping when the hotspot is already in the wanted state. Example: "on" with the hotspot off
     * and Wi-Fi on turns Wi-Fi off, then flips the hotspot to on.
     */
    private fun setHotspot(value: Boolean) {
        val context = activity.applicationContext
        if (value) {
            listener.showMessage(activity.getString(R.string.ht_is_on))
            if (isHotspotEnabled()) return
            if (isWifiEnabled()) {
                val wManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wManager.isWifiEnabled = false
            }
        } else {
            listener.showMessage(activity.getString(R.string.ht_is_off))
            if (!isHotspotEnabled()) return
        }
        enableHotspot()
    }

    /**
     * Reads the hidden getMobileDataEnabled through reflection on the runtime class; returns false
     * if any step throws.
     */
    private fun isMobileDataEnabled(): Boolean {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var result = false
        try {
            val managerClass = Class.forName(connectivityManager.javaClass.name)
            @Suppress("DEPRECATION")
            val isDataEnabledMethod =
                managerClass.getDeclaredMethod("getMobileDataEnabled")
            isDataEnabledMethod.isAccessible = true
            result = isDataEnabledMethod.invoke(connectivityManager) as Boolean
        } catch (e: Exception) {}
        return result
    }

    /**
     * Opens the system Wi-Fi settings on Android 10+.
     */
    fun openWifiSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    /**
     * Opens the system tethering screen by explicit component on API 23+; on lower levels it does
     * nothing.
     */
    fun openTetherSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                            // 23
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            val cn = ComponentName("com.android.settings", "com.android.settings.TetherSettings")
            intent.component = cn
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    private fun setMobileData(value: Boolean) {
        // From API 21 the wanted value is ignored: the data usage settings screen is opened and no
        // status message is shown. Launch failures are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {                     // 21
            try {
                val intent = Intent(Intent.ACTION_MAIN)
                val cn = ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$DataUsageSummaryActivity"
                )
                intent.component = cn
                activity.startActivity(intent)
            } catch (e: Exception) {}
            return
        }
        // Below API 21, "on" does nothing when data is already enabled; "off" always calls the
        // reflective setter.
        if (value) {
            if (isMobileDataEnabled()) return
            setMobileDataReflect(true)
            listener.showMessage(activity.getString(R.string.data_is_on))
        } else {
            setMobileDataReflect(false)
            listener.showMessage(activity.getString(R.string.data_is_off))
        }
    }

    /**
     * Reads ConnectivityManager's private mService field and calls setMobileDataEnabled on that
     * object by reflection. Every failure, and a null service, ends silently.
     */
    private fun setMobileDataReflect(value: Boolean) {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val conmanClass: Class<*>
        try {
            conmanClass = Class.forName(connectivityManager.javaClass.name)
            val iConnectivityManagerField =
                conmanClass.getDeclaredField("mService")
            iConnectivityManagerField.isAccessible = true
            val iConnectivityManager = iConnectivityManagerField[connectivityManager]
            if (iConnectivityManager == null) return
            val iConnectivityManagerClass =
                Class.forName(iConnectivityManager.javaClass.name)
            val setMobileDataEnabledMethod =
                iConnectivityManagerClass.getDeclaredMethod(
                    "setMobileDataEnabled",
                    Boolean::class.javaPrimitiveType
                )
            setMobileDataEnabledMethod.isAccessible = true
            setMobileDataEnabledMethod.invoke(iConnectivityManager, value)
        } catch (e: Exception) {}
    }

    // Bluetooth

    fun getAction(): String = action

    /**
     * For "toggle" the current adapter state chooses between the off and on paths.
     */
    fun applyBluetooth() {
        when (action) {
            "off" -> turnBluetoothOff()
            "on" -> turnBluetoothOn()
            "toggle" -> if (isBluetoothEnabled()) turnBluetoothOff() else turnBluetoothOn()
        }
    }

    /**
     * The "on" message comes first, so on a device without an adapter the user sees it followed by
     * the not-supported message. enable() is called only when the adapter is not already enabled.
     */
    private fun turnBluetoothOn() {
        listener.showMessage(activity.getString(R.string.bt_is_on))
        val bt = BluetoothAdapter.getDefaultAdapter() ?: run {
            listener.showMessage(activity.getString(R.string.bt_is_not_supported))
            return
        }
        if (!bt.isEnabled) bt.enable()
    }

    private fun turnBluetoothOff() {
        listener.showMessage(activity.getString(R.string.bt_is_off))
        val bt = BluetoothAdapter.getDefaultAdapter() ?: run {
            listener.showMessage(activity.getString(R.string.bt_is_not_supported))
            return
        }
        if (bt.isEnabled) bt.disable()
    }

    /**
     * A missing adapter counts as disabled, so "toggle" on such a device goes to turnBluetoothOn
     * and reports no support.
     */
    private fun isBluetoothEnabled(): Boolean {
        val bt = BluetoothAdapter.getDefaultAdapter()
        return bt != null && bt.isEnabled
    }

    // Contacts

    @SuppressLint("DefaultLocale")
    private fun callContact(name: String) {
        // The lowercased, trimmed name is the prefix for the query and also the exact-match key.
        // If the cursor is null, loadContacts leaves an empty list, so the "no contacts" message
        // follows its own error message.
        val trimmed = name.lowercase(Locale.getDefault()).trim { it <= ' ' }
        loadContacts(trimmed)
        // Each phone row is a separate entry, so one person with two numbers counts as two
        // matches.
        if (contacts!!.size <= 0) {
            listener.showMessage(activity.getString(R.string.there_r_no_cntacts_start_with) + trimmed)
            return
        }
        if (contacts!!.size == 1) {
            placeCall(contacts!![0].number)
            return
        }
        // With several matches, the first entry whose lowercased, trimmed name equals the input is
        // called. Example: input "ann" with entries "Ann" (two numbers) and "Anna" calls the first
        // "Ann" number in cursor order.
        for (contact in contacts!!) {
            if (contact.name!!.lowercase(Locale.getDefault()).trim { it <= ' ' } == trimmed) {
                placeCall(contact.number)
                return
            }
        }
        // The resource string is formatted with the match count and the searched name, in that
        // order.
        val msg = String.format(
            activity.getString(R.string.there_r_number_mathing_contacts),
            contacts!!.size.toString(),
            trimmed
        )
        listener.showMessage(msg)
    }

    /**
     * Loads the phone entries of contacts in visible groups whose display name
     * starts with `prefix`, sorted by display name, then drops entries that repeat
     * the previous entry's name and number.
     */
    @SuppressLint("InlinedApi")
    private fun loadContacts(prefix: String) {
        // The list is reset before the query, so a failed query never leaves entries from an
        // earlier search.
        contacts = ArrayList()
        val cursor = activity.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            "${ContactsContract.Contacts.DISPLAY_NAME} LIKE ? AND " +
            "${ContactsContract.Contacts.IN_VISIBLE_GROUP}=1",
            arrayOf("$prefix%"),
            "${ContactsContract.Contacts.DISPLAY_NAME} ASC "
        )
        if (cursor == null) {
            listener.showMessage(activity.getString(R.string.cant_disp_contact_make_sure))
            return
        }
        contacts = ArrayList()
        while (cursor.moveToNext()) {
            val contact = ContactEntry()
            val nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            contact.name = cursor.getString(nameColumn)
            val numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            contact.number = cursor.getString(numberColumn)
            contact.source = "g.gl.contactsearch"
            contacts!!.add(contact)
        }
        cursor.close()
        // The cursor is sorted by display name, so duplicate rows arrive back-to-back.
        try {
            // Only neighbouring entries are compared, so duplicates that are separated by another
            // row with the same name survive.
            val sz = contacts!!.size
            if (sz > 1) {
                val drops = ArrayList<Int>()
                for (i in 1 until sz) {
                    val prev = contacts!![i - 1]
                    val curr = contacts!![i]
                    // Drop only if both name and number equal the previous entry.
                    if (curr.number == prev.number && curr.name == prev.name) drops.add(i)
                }
                var shift = 0
                // Indices in drops are ascending, and each removal shifts later items left by one,
                // so shift is subtracted. Example: drops [2, 3] removes index 2, then index 3 - 1
                // = 2.
                for (idx in drops) contacts!!.removeAt(idx - shift++)
            }
        } catch (e: Exception) {}
    }

    /**
     * Requires a non-null number and stops with a message when the trimmed number is empty.
     */
    private fun placeCall(what: String?) {
        val number = what!!.trim { it <= ' ' }
        if (number.isEmpty()) {
            listener.showMessage(activity.getString(R.string.cant_call_no))
            return
        }

        var clean = number
        // "*" and "#" are replaced with their Uri.encode form before the tel: URI is built, since
        // a raw "#" would begin the URI fragment.
        if (clean.contains("*")) clean = clean.replace("*", Uri.encode("*"))
        if (clean.contains("#")) clean = clean.replace("#", Uri.encode("#"))
        // This overwrites the stored action with the number, so getAction returns the number after
        // a call attempt.
        this.action = clean
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:$clean")
        // Without CALL_PHONE no call is placed; the host gets either a rationale or a request with
        // the call code.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.CALL_PHONE
                )
            )
                listener.showRationale(Manifest.permission.CALL_PHONE)
            else
                requestCallPermission()
        } else {
            try {
                activity.startActivity(callIntent)
            } catch (e: Exception) {}
        }
    }

    /**
     * These helpers only forward the matching request code; the host performs the actual request.
     */
    private fun requestContactsPermission() {
        listener.requestPermission(CONTACTS_PERMISSION_CODE)
    }

    private fun requestCallPermission() {
        listener.requestPermission(CALL_PERMISSION_CODE)
    }

    private fun requestCameraPermission() {
        listener.requestPermission(CAMERA_PERMISSION_CODE)
    }

    private fun requestBluetoothPermission() {
        listener.requestPermission(BLUETOOTH_PERMISSION_CODE)
    }

    private fun requestWifiPermission() {
        listener.requestPermission(WIFI_PERMISSION_CODE)
    }

    /**
     * Top-level dispatcher: check permission, then handle.
     */
    fun handleEvent(event: String, action: String) {
        // The action must be stored before dispatch, because every apply path reads it instead of
        // taking it as a parameter. Only the wifi, torch, bluetooth and call branches check a
        // runtime permission; the data branch checks none.
        this.action = action
        when (event) {
            "wifi" -> {
                // From API 29 the action is ignored and only the Wi-Fi settings screen opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    openWifiSettings()
                    return
                }
                val perm = Manifest.permission.CHANGE_WIFI_STATE
                if (ContextCompat.checkSelfPermission(activity, perm)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm))
                        listener.showRationale(perm)
                    else {
                        requestWifiPermission()
                    }
                    return
                }
                applyWifi()
            }

            "torch" -> {
                val perm = Manifest.permission.CAMERA
                if (ContextCompat.checkSelfPermission(activity, perm)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm))
                        listener.showRationale(perm)
                    else {
                        requestCameraPermission()
                    }
                    return
                }
                applyTorch()
            }

            "hotspot" -> {
                // From API 26 the tethering settings screen opens. On API 23 to 25 changing the
                // hotspot needs the write-settings grant, and below 23 it is applied directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    openTetherSettings()
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // Without the grant, the rationale callback receives a localized message
                        // rather than a permission name.
                        if (Settings.System.canWrite(activity)) {
                            applyHotspot()
                        } else {
                            listener.showRationale(activity.getString(R.string.modify_system_sett_toast))
                        }
                    } catch (e: Exception) {
                        listener.showMessage(activity.getString(R.string.cant_modify_ht_try_manual))
                    }
                } else {
                    applyHotspot()
                }
            }

            "data" -> {
                // Choosing the target here makes "toggle" read the current data state before
                // setMobileData runs.
                when (action) {
                    "toggle" -> setMobileData(!isMobileDataEnabled())
                    "on" -> setMobileData(true)
                    "off" -> setMobileData(false)
                }
            }

            "bluetooth" -> {
                val perm = Manifest.permission.BLUETOOTH_ADMIN
                if (ContextCompat.checkSelfPermission(activity, perm)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm))
                        listener.showRationale(perm)
                    else {
                        requestBluetoothPermission()
                    }
                    return
                }
                applyBluetooth()
            }

            "call" -> {
                val perm = Manifest.permission.READ_CONTACTS
                if (ContextCompat.checkSelfPermission(activity, perm)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm))
                        listener.showRationale(perm)
                    else {
                        requestContactsPermission()
                    }
                    return
                }
                // The action string carries the contact name to search for, not an on/off command.
                callContact(action)
            }

            else -> listener.showMessage(activity.getString(R.string.sorry))
        }
    }
}
