/*
 * Shows a plain list built from EVENTS, and a tap passes the chosen event to QuickActionHandler
 * with the action "toggle", or, for "call", with the name typed in a dialog. Every request goes
 * through run, which records the event and action first. The handler answers through the
 * ActionListener methods here: showMessage shows a toast, requestPermission asks the system for
 * the permission mapped to its code, and showRationale explains before asking. When a mapped
 * permission is granted, onRequestPermissionsResult hands the recorded pair to the handler again.
 */
package g.app.gl.al

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import app.dragdrop.QuickActionHandler
import app.dragdrop.R

/**
 * The launcher's quick actions, its own entry in the widget picker: Wi-Fi, torch, hotspot, mobile
 * data and Bluetooth switches, and a call to a contact found by name. A missing permission is
 * explained or asked for, and the action runs again once it is granted.
 */
class Shortcuts : AppCompatActivity(), QuickActionHandler.ActionListener {

    private lateinit var handler: QuickActionHandler
    /**
     * The last event and action sent, which are replayed after a permission grant; a newer run
     * overwrites them, so only the latest request is retried.
     */
    private var lastEvent = ""
    private var lastAction = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = QuickActionHandler(this, this)
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, EVENTS.map { getString(it.second) })
        list.setOnItemClickListener { _, _, position, _ ->
            val event = EVENTS[position].first
            // Rows are in EVENTS order, so the tapped position indexes EVENTS directly.
            if (event == "call") askContactName() else run(event, "toggle")
        }
        setContentView(list)
    }

    private fun askContactName() {
        val input = EditText(this)
        input.setHint(R.string.contact_name)
        AlertDialog.Builder(this)
            .setTitle(R.string.qa_call)
            .setView(input)
            .setPositiveButton(R.string.qa_call) { _, _ -> run("call", input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun run(event: String, action: String) {
        lastEvent = event
        lastAction = action
        handler.handleEvent(event, action)
    }

    /** A permission's rationale asks for it; the hotspot's text leads to the system settings. */
    override fun showRationale(permission: String) {
        // Finds the request code by its permission: CALL_PHONE gives 200 and a rationale naming
        // "CALL_PHONE"; a string that is no value of PERMISSIONS gives null and is shown as it is.
        val code = PERMISSIONS.entries.firstOrNull { it.value == permission }?.key
        val message = if (code == null) permission
            else getString(R.string.permission_rationale, permission.substringAfterLast('.'))
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (code != null) requestPermission(code)
                else startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun requestPermission(requestCode: Int) {
        // getValue throws for a code that is no key of PERMISSIONS.
        ActivityCompat.requestPermissions(this, arrayOf(PERMISSIONS.getValue(requestCode)), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, or any denial leaves the
        // action unrun.
        if (requestCode in PERMISSIONS && grantResults.isNotEmpty()
            && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) {
            handler.handleEvent(lastEvent, lastAction)
        }
    }

    companion object {
        /** QuickActionHandler's request codes and the permission each one asks for. */
        private val PERMISSIONS = mapOf(
            100 to Manifest.permission.READ_CONTACTS,
            200 to Manifest.permission.CALL_PHONE,
            300 to Manifest.permission.CAMERA,
            400 to Manifest.permission.BLUETOOTH_ADMIN,
            500 to Manifest.permission.CHANGE_WIFI_STATE
        )

        /**
         * Each pair is the event string passed to the handler and the label shown for its row.
         */
        private val EVENTS = listOf(
            "wifi" to R.string.qa_wifi,
            "torch" to R.string.qa_torch,
            "hotspot" to R.string.qa_hotspot,
            "data" to R.string.qa_data,
            "bluetooth" to R.string.qa_bluetooth,
            "call" to R.string.qa_call
        )
    }
}
