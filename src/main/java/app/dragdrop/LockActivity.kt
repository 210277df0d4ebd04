package app.dragdrop

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import g.app.gl.al.setup.AppDatabaseHolder.AppDatabase
import g.app.gl.locker.Passwordservice

/**
 * The app locker's screen: the apps to lock, the locker on or off, the overlay and usage access
 * the service needs, and the way to the password screen. The locker runs only with a password.
 */
class LockActivity : AppCompatActivity() {

    private val packages = ArrayList<String>()
    private lateinit var lockerSwitch: CompoundButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppDatabase.open(this)
        setContentView(R.layout.lock_settings)
        lockerSwitch = findViewById(R.id.locker_switch)
        lockerSwitch.isChecked = isLockerOn()
        lockerSwitch.setOnCheckedChangeListener { _, on -> setLocker(on) }
        findViewById<View>(R.id.locker_password).setOnClickListener {
            startActivity(Intent(this, PasswordActivity::class.java))
        }
        findViewById<View>(R.id.locker_overlay).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }
        }
        findViewById<View>(R.id.locker_usage).setOnClickListener {
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
        loadApps(findViewById(R.id.locker_apps))
    }

    override fun onResume() {
        super.onResume()
        findViewById<View>(R.id.locker_overlay).isEnabled =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)
    }

    override fun onDestroy() {
        AppDatabase.close()
        super.onDestroy()
    }

    /** The launchable apps by label, each ticked when it is in lockedapps; a tap toggles it. */
    private fun loadApps(list: ListView) {
        val locked = HashSet<String>()
        val cursor = AppDatabase.getLockDb().rawQuery("SELECT name FROM lockedapps", null)
        while (cursor.moveToNext()) locked.add(cursor.getString(0))
        cursor.close()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .filter { it.activityInfo.packageName != packageName }
            .map { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
        packages.addAll(apps.map { it.first })
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, apps.map { it.second })
        packages.forEachIndexed { i, name -> list.setItemChecked(i, name in locked) }
        list.setOnItemClickListener { _, _, position, _ ->
            val db = AppDatabase.getLockDb()
            db.execSQL("DELETE FROM lockedapps WHERE name=?", arrayOf<Any?>(packages[position]))
            if (list.isItemChecked(position)) {
                db.execSQL("INSERT INTO lockedapps VALUES(?)", arrayOf<Any?>(packages[position]))
            }
            restartLocker(this)
        }
    }

    private fun setLocker(on: Boolean) {
        if (on && !hasPassword()) {
            Toast.makeText(this, R.string.locker_need_password, Toast.LENGTH_SHORT).show()
            lockerSwitch.isChecked = false
            startActivity(Intent(this, PasswordActivity::class.java))
            return
        }
        // From Android 13 the locker's notifications (and the no-draw alert) need this permission.
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        val db = AppDatabase.getLockDb()
        db.execSQL("DELETE FROM locked")
        db.execSQL("INSERT INTO locked VALUES(?)", arrayOf<Any?>(if (on) 1 else 0))
        restartLocker(this)
    }

    private fun hasPassword(): Boolean =
        AppDatabase.getPasswordDb().rawQuery("SELECT * FROM password", null).use { it.count > 0 }

    companion object {

        fun isLockerOn(): Boolean =
            AppDatabase.getLockDb().rawQuery("SELECT * FROM locked", null).use { it.moveToLast() && it.getInt(0) == 1 }

        /** Stops the locker service and, while the locker is on, starts it again to read the new settings. */
        fun restartLocker(context: Context) {
            context.stopService(Intent(context, Passwordservice::class.java))
            startLocker(context)
        }

        /** Starts the locker service while the locker is on; a running one goes on as it is. */
        fun startLocker(context: Context) {
            if (isLockerOn()) ContextCompat.startForegroundService(context, Intent(context, Passwordservice::class.java))
        }
    }
}
