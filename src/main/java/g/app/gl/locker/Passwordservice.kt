/*
 * Runs as a sticky foreground service that watches which app is in front and covers the screen
 * with a pattern or PIN overlay window when a listed app comes up. onCreate checks the locked and
 * owner tables. setupLock then reads settings and the locked-app list from the databases, builds
 * the overlay window parameters and one password view, installs the static LockCallback, picks a
 * ForegroundSource for the API level and starts a 250 ms poll. Each poll compares the foreground
 * package with the previous one and calls lockScreen or hideLock; on API 26 and up tryBypassLock
 * may also launch FakeLock. Static fields packageNow, packageOld and mIsStop carry state between
 * the poll, the callback and other classes.
 */
package g.app.gl.locker

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import app.dragdrop.ErrorLogger
import app.dragdrop.LockActivity
import app.dragdrop.PasswordActivity
import app.dragdrop.R
import g.app.gl.al.setup.AppDatabaseHolder
import g.app.gl.password.PasswordCallback
import g.app.gl.password.PatternView
import g.app.gl.password.PinView
import java.lang.reflect.Field
import java.util.TreeMap

/**
 * Implements PasswordCallback so the password view built in setupLock can report an unlock or a
 * forgotten password back to this service.
 */
class Passwordservice : Service(), PasswordCallback {

    /**
     * Settings copied from the database in setupLock. They are handed to the password view and, as
     * intent extras, to FakeLock in startFakeLock.
     */
    private var vibrate: Boolean = false
    private var adaptive: Boolean = false
    private var theme: Int = 0
    /**
     * Set to an empty string when the password table has no rows.
     */
    private var storedPassword: String? = null
    /**
     * Decides which one of patternView or pinView exists; setupLock creates only the matching one,
     * so the other stays null.
     */
    private var isPatternMode: Boolean= false
    private var hasHidePath: Boolean = false
    private var isFingerprintEnabled: Boolean = false
    private var windowManager: WindowManager? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Root of the overlay window. showPatternView and showPinView inflate a fresh one on every
     * show, so hideWithAnimation can compare identities to tell whether a later show replaced it.
     */
    private var container: LinearLayout? = null
    /**
     * topMargin comes from the statusHeight row of augutils and bottomMargin from the third column
     * of theme; both go to the password view and to FakeLock.
     */
    private var topMargin = 0
    private var bottomMargin = 0
    /**
     * Real display size in pixels, including system bars, used as the overlay window's width and
     * height.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    /**
     * True on API 26 and up; besides notification channels, it also selects
     * TYPE_APPLICATION_OVERLAY and the FakeLock path for the settings app.
     */
    private val hasChannels: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    /**
     * True on API 28 and up; on these levels tryBypassLock always handles the lock itself and the
     * separate ForFinger activity is not started.
     */
    private val hasCutout: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    private var patternView: PatternView? = null
    private var pinView:PinView?= null
    /**
     * Id given to whichever password view is created, so attachToView and resetViewState can find
     * it inside the container.
     */
    private val passwordViewId: Int = R.id.PASSWORD_VIEW_ID
    private var mIsFingerprintAvailable: Boolean = false
    /**
     * True from showLockView until hideWithAnimation; goToHome and the poll's hide branch act only
     * while it is set.
     */
    private var viewIsShown: Boolean = false
    private var screenOffReceiver: BroadcastReceiver? = null

    /**
     * Chosen once by initForegroundSource. The poll dereferences it with !!, so startPolling must
     * run after initForegroundSource.
     */
    private var appSource: ForegroundSource? = null
    /**
     * Cached manager used only by findForegroundAppCached; the other lookups fetch a new one on
     * each call.
     */
    private var usageStatsManager: UsageStatsManager? = null

    /**
     * Package names from the first column of lockedapps, filled in setupLock.
     */
    private var mLockedApps: MutableList<String>? = null
    private var foregroundPackage: String? = null
    /**
     * When false, packageNowNeedsLock rejects every package; onCreate sets it from the locked and
     * owner tables.
     */
    private var mIsLocker: Boolean= true
    /**
     * Poll period in milliseconds.
     */
    private val SLEEP_TIME = 250
    private var handler: Handler? = null
    private var task: Runnable? = null

    /**
     * One lookup strategy per API range, so the poll does not need to branch on the SDK level each
     * tick.
     */
    private interface ForegroundSource {
        fun getForegroundApp(): String?
    }


    companion object {
        /**
         * Set true whenever the service's overlay takes over or is hidden, and false at the start
         * of lockScreen; isLockEnabled exposes it.
         */
        var mIsStop = false
        /**
         * Starts as the string "old", so the first package the poll reads counts as a change
         * unless a package has that exact name.
         */
        private var packageOld: String? = "old"
        /**
         * Latest foreground package; startFakeLock, lockIfRequired and the icon lookup in the show
         * methods read it.
         */
        var packageNow: String? = ""
        /**
         * Package of the system settings activity found by resolveSettingsPackage, or empty when
         * none resolves. packageNowNeedsLock always locks it.
         */
        private var settings: String = ""
        /**
         * Assigned in setupLock. The poll, lockScreen and onUnlocked call it unguarded, so they
         * depend on setupLock having run first.
         */
        lateinit var passwordServiceCallback: LockCallback

        /** The running service's lock callback; null before any service has set one up. */
        fun getLockCallbacks(): LockCallback? =
            if (::passwordServiceCallback.isInitialized) passwordServiceCallback else null

        /** True while the service's own overlay is in charge (or the lock is down): FakeLock isn't needed. */
        val isLockEnabled: Boolean
            get() = mIsStop
    }

    /**
     * Builds a runnable that reposts itself every SLEEP_TIME ms on a Handler bound to the calling
     * thread's Looper. Example: with packageOld "a" and a poll returning "b" from the locked list,
     * packageOld becomes "b" and lockScreen runs; the next poll returning "b" again does nothing.
     * A null result leaves packageOld untouched, so a momentary null is not read as a switch.
     */
    private fun startPolling() {
        handler = Handler()
        task = object : Runnable {
            override fun run() {
                foregroundPackage = appSource!!.getForegroundApp()
                if (foregroundPackage != null) {
                    packageNow = foregroundPackage
                    // Only transitions act; staying in one app never locks it again.
                    if (packageNow != packageOld) {
                        if (packageNowNeedsLock(packageNow)) {
                            packageOld = packageNow
                            lockScreen()
                        } else {
                            // Leaving for an app that needs no lock hides any visible overlay with
                            // animation; hideLock also forwards to FakeLock.
                            if (viewIsShown) {
                                passwordServiceCallback.hideLock(true)
                            }
                        }
                    }
                    // Recorded for both outcomes, so the same package does not trigger again on
                    // the next tick.
                    packageOld = packageNow
                }
                // Keeps the loop alive; onDestroy removes the pending callback to stop it.
                handler!!.postDelayed(this, SLEEP_TIME.toLong())
            }
        }
        handler!!.postDelayed(task!!, SLEEP_TIME.toLong())
    }

    /**
     * Checks in order: locker off gives false; this app's own package gives false; the resolved
     * settings package gives true even when it is not listed; anything else is looked up in
     * mLockedApps.
     */
    private fun packageNowNeedsLock(packageNow: String?): Boolean {
        if (!mIsLocker) {
            return false
        }
        if (packageNow == packageName) {
            return false
        }
        return if (packageNow == settings) {
            true
        } else {
            mLockedApps!!.contains(packageNow)
        }
    }

    /**
     * Queries daily usage stats from 10 s ago to 1 s ahead and picks the most recently used
     * package. It then walks every event from 10 s ago to 30 s ahead and returns that package only
     * when the last event is MOVE_TO_FOREGROUND for the same package. Any exception gives null.
     */
    private fun findForegroundApp() : String?{
        val usageStatsManager = this.getSystemService("usagestats") as UsageStatsManager
        val time = System.currentTimeMillis()
        var appStatsList: List<UsageStats?>? = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            time - (10 * 1000),
            time + 1000
        )
        if (appStatsList != null && appStatsList.isNotEmpty()) {
            val appStatsTreeMap = TreeMap<Long, UsageStats>()
            for (usageStats in appStatsList) {
                // Keys on lastTimeUsed, so two stats with the same time overwrite each other and
                // the later one in the list wins.
                appStatsTreeMap[usageStats!!.lastTimeUsed] = usageStats
            }
            if (appStatsTreeMap != null && appStatsTreeMap.isNotEmpty()) {
                // lastKey is the highest timestamp, that is, the app used most recently.
                var usageStats = appStatsTreeMap[appStatsTreeMap.lastKey()]
                val topAppPackageName = usageStats!!.packageName
                try {
                    val myUsageEvents = usageStatsManager.queryEvents(time - 10000, time + 30000)
                    // getNextEvent overwrites this one object, so after the loop it holds only the
                    // final event in the window. If there were no events, the fresh object is
                    // compared as is.
                    var event = UsageEvents.Event()
                    if (myUsageEvents != null) {
                        while (myUsageEvents.hasNextEvent()) {
                            myUsageEvents.getNextEvent(event)
                        }
                        if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            if (topAppPackageName == event.packageName) {
                                // Returns null when this app's own ForFinger activity is in front.
                                // That leaves packageOld on the locked app, so coming back to it
                                // after the fingerprint screen is not seen as a new switch.
                                if (topAppPackageName == packageName && event.className == ForFinger::class.java.name) {
                                    return null
                                } else {
                                    return topAppPackageName
                                }
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    return null
                }
            }
        }
        return null
    }

    /**
     * Runs the same queries, windows and checks as findForegroundApp; initForegroundSource uses it
     * on API 26 to 28.
     */
    private fun findForegroundAppFallback() : String? {
        val usageStatsManager = this.getSystemService("usagestats") as UsageStatsManager
        val time = System.currentTimeMillis()
        var appStatsList: List<UsageStats?>? = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY, time - (10 * 1000),time + 1000
        )
        if (appStatsList != null && appStatsList.isNotEmpty()) {
            val appStatsTreeMap = TreeMap<Long, UsageStats>()
            for (usageStats in appStatsList) {
                appStatsTreeMap[usageStats!!.lastTimeUsed] = usageStats
            }
            if (appStatsTreeMap != null && appStatsTreeMap.isNotEmpty()) {
               var usageStats = appStatsTreeMap[appStatsTreeMap.lastKey()]
                val topAppPackageName = usageStats!!.packageName
                try {
                    val myUsageEvents = usageStatsManager.queryEvents(time - 10000, time + 30000)
                    var event = UsageEvents.Event()
                    if (myUsageEvents != null) {
                        while (myUsageEvents.hasNextEvent()) {
                            myUsageEvents.getNextEvent(event)
                        }
                        if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            if (topAppPackageName == event.packageName) {
                                if (topAppPackageName == packageName && event.className == ForFinger::class.java.name) {
                                    return null
                                } else {
                                    return topAppPackageName
                                }
                            }
                        }
                    }
                } catch (e: java.lang.Exception) { return null
                }
            }
        }
        return null
    }

    /**
     * Used on API 29 and up. It keeps one UsageStatsManager and queries stats from 10 s back to 10
     * s ahead. It excludes FakeLock instead of ForFinger and logs exceptions before returning
     * null.
     */
    private fun findForegroundAppCached() : String? {
         if (usageStatsManager == null) {
            usageStatsManager =  getSystemService("usagestats") as UsageStatsManager
        }
        val time = System.currentTimeMillis()
        var appStatsList: List<UsageStats?>? = usageStatsManager!!.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY, time - 10000,
            time + 10000
        )
        if (appStatsList != null && !appStatsList.isEmpty()) {
            val appStatsTreeMap: TreeMap<Long?, UsageStats?> =
                TreeMap<Long?, UsageStats?>()
            for (usageStats in appStatsList) {
                appStatsTreeMap.put(usageStats!!.lastTimeUsed, usageStats)
            }
            // No emptiness check is needed here, because a non-empty stats list always leaves at
            // least one key in the map.
            var usageStats=appStatsTreeMap[appStatsTreeMap.lastKey()]
            try {
                val topAppPackageName=usageStats!!.packageName
                val myUsageEvents=usageStatsManager!!.queryEvents(time - 10000, time + 30000)
                val event = UsageEvents.Event()
                if (myUsageEvents != null) {
                    while (myUsageEvents.hasNextEvent()) {
                        myUsageEvents.getNextEvent(event)
                    }
                    if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        if (topAppPackageName == event.packageName) {
                            // FakeLock runs under this app's package, so reporting null keeps
                            // packageOld on the locked app while FakeLock is in front.
                            return if (topAppPackageName==packageName && event.className==FakeLock::class.java.name)
                                null
                            else topAppPackageName
                        }
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
        return null
    }

    /**
     * API 21 lookup. It reads the processState field through reflection and keeps only processes
     * with foreground importance and reason code 0. It returns the first package of the first one
     * whose state reads 2. If the field cannot be read, nothing ever matches and the result is
     * always null.
     */
    private fun findForegroundProcess() : String? {
        var field: Field? = null
        try {
            field = ActivityManager.RunningAppProcessInfo::class.java.getDeclaredField("processState")
        } catch (ignored: java.lang.Exception) {
        }
        val activityManager = getSystemService("activity") as ActivityManager
        val processes: List<ActivityManager.RunningAppProcessInfo> = activityManager.getRunningAppProcesses()
        for (process in processes) {
            if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || process.importanceReasonCode != 0) {
                continue
            }
            var procstate: Int? = null
            if (field != null) {
                try {
                    procstate = field.getInt(process)
                } catch (ignored: java.lang.Exception) {
                }
            }
            if (procstate != null && procstate == 2) {
                // A process can host several packages; only the first in its list is reported.
                return process.pkgList[0]
            }
        }
        return null
    }

    /**
     * Pre-API-21 lookup: the package of the top activity in the most recent task.
     */
    private fun getTopPackage() : String? {
        val am = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val componentName = am.getRunningTasks(1)[0].topActivity
        return componentName!!.packageName
    }


    /**
     * Runs the service in the foreground with a silent notification hidden on the lock screen. On
     * API 26 and up it first registers channel "noti.augl".
     */
    private fun startForegroundNotification() {
        if (hasChannels) {
            val notificationChannel = NotificationChannel(
                    "noti.augl",
                    getString(R.string.locker_noti_title),
                    NotificationManager.IMPORTANCE_MIN
            )
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)
            notificationChannel.setSound(null, null)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            notificationChannel.setShowBadge(false)
            // The channel object's importance is changed to low before registration, so low is
            // what createNotificationChannel receives.
            notificationChannel.importance = NotificationManager.IMPORTANCE_LOW
            val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val builder = NotificationCompat.Builder(this, "noti.augl")

        builder.setSmallIcon(R.drawable.gl_icon_small_transparent)
        builder.setContentTitle(getString(R.string.locker_noti_title))
        builder.setContentText(getString(R.string.locker_noti_content))
        builder.priority = NotificationCompat.PRIORITY_MIN
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET)
        builder.setSound(null)
        val notification=builder.build()
        // Fixed notification id; showNoDrawNotification uses a different id, so it does not
        // replace this one.
        startForeground(1337, notification)
    }

    /**
     * Below API 23 reports no hardware. From API 28 it reports hardware without asking. In between
     * it asks FingerprintManager, and a null manager counts as no hardware.
     */
    private fun hasFingerprintHardware(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return true
        }
        val fingerprintManager: FingerprintManager?
        fingerprintManager = this.applicationContext.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        return fingerprintManager?.isHardwareDetected ?: false
    }

    /**
     * First hides any current overlay and FakeLock without animation. hideLock sets mIsStop to
     * true, so the reset to false must come after it. If tryBypassLock does not take over, the
     * callback's showLock sets mIsStop again and shows the overlay.
     */
    private fun lockScreen() {
        passwordServiceCallback.hideLock(false)
        mIsStop = false
        if (tryBypassLock()) {
            return
        }
        passwordServiceCallback.showLock()
    }
    /**
     * Sends the user home while the overlay is up, then opens PasswordActivity, which also removes
     * the overlay.
     */
    private fun exitLockedApp(){
        goToHome()
        openPasswordActivity()
    }

    /**
     * Uses the current time in milliseconds cut to an Int as the request code, so calls made at
     * different moments get differing codes. The intent is immutable.
     */
    private fun createLockPendingIntent(): PendingIntent {
        val intent = Intent(this, LockActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        return PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Takes the first activity answering ACTION_SETTINGS with the default category; the field
     * stays empty when no activity answers.
     */
    private fun resolveSettingsPackage() {

        val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
        val infos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (infos.size == 0) {
            settings = ""
            return
        }
        settings = infos[0].activityInfo.packageName
    }

    /**
     * Finds the password view inside the container and hands it the activity. A mode that does not
     * match the created view makes the cast throw, and the callback's attachActivity swallows
     * that.
     */
    private fun attachToView(activity:FragmentActivity){
        if (isPatternMode) {
            val view: View = container!!.findViewById(R.id.password_view)
            val patternView: PatternView=view.findViewById<View>(passwordViewId) as PatternView
            patternView.attachActivity(activity)
        } else {
            val view: View = container!!.findViewById(R.id.password_view)
            val pinView=view.findViewById<View>(passwordViewId) as PinView
            pinView.attachActivity(activity)
        }
    }

    /**
     * Shown when the overlay window cannot be added. It uses its own high-importance channel "aug
     * l", opens LockActivity when tapped, and dismisses itself after the tap.
     */
    private fun showNoDrawNotification() {
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        val notificationBuilder: Notification.Builder
        val channelId = "aug l"
        if (hasChannels) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    getString(R.string.locker_noti_title),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
            notificationBuilder =
                Notification.Builder(this, channelId).setContentTitle(getString(R.string.locker_noti_title))
        } else {
            notificationBuilder = Notification.Builder(this).setContentTitle(getString(R.string.locker_noti_title))
        }
        notificationBuilder.setContentText(getString(R.string.no_draw_notification))
        notificationBuilder.setSmallIcon(R.drawable.no_draw_alert_noti)
        notificationBuilder.setContentIntent(createLockPendingIntent())
        notificationBuilder.setAutoCancel(true)
        notificationManager.notify(1338, notificationBuilder.build())
    }

    /**
     * Does nothing unless the overlay is up, so forgetting the password in another state does not
     * leave the current app.
     */
    private fun goToHome() {
        if (viewIsShown) {
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(startMain)
        }
    }

    /**
     * Launches FakeLock in a new task with no history, passing the current settings and package
     * under the keys given here.
     */
    private fun startFakeLock() {
        val intent = Intent(this, FakeLock::class.java)
        intent.putExtra("Adaptive", adaptive)
        intent.putExtra("Hipdep", hasHidePath)
        intent.putExtra("theme", theme)
        intent.putExtra("password", storedPassword)
        intent.putExtra("pattern", isPatternMode)
        intent.putExtra("useFinger", isFingerprintEnabled)
        intent.putExtra("vibrate", vibrate)
        intent.putExtra("pname", packageNow)
        intent.putExtra("bottomM", bottomMargin)
        intent.putExtra("topM", topMargin)
        intent.flags = (Intent.FLAG_ACTIVITY_NO_HISTORY
                or Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(intent)
    }

    /**
     * Only when fingerprint hardware was detected in setupLock.
     */
    private fun startFingerActivity() {
        if (mIsFingerprintAvailable) {
            val intent = Intent(this, ForFinger::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivity(intent)
        }
    }

    private fun openPasswordActivity() {
        val intent = Intent(this, PasswordActivity::class.java)
        val extras = Bundle()
        // Marks the launch as coming from this service.
        extras.putString("forgotted", "fromService")
        intent.putExtras(extras)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        // Removed after the launch so the activity is not covered by the overlay.
        removeOverlay()
    }

    /**
     * Detaches the pattern view from the previous container first, because a view can have only
     * one parent and addView would throw otherwise. It inflates a new container and sets the
     * locked app's icon. It then adds the window; if that fails, a notification is posted and the
     * service stops.
     */
    private fun showPatternView() {
        this.container?.removeAllViews()
        this.container = LayoutInflater.from(applicationContext).inflate(R.layout.password_view, null, false) as LinearLayout
        val packageManager=this.packageManager
        var icon: Drawable?
        try{
            val info=packageManager.getPackageInfo(
                packageNow!!,0
            )
            val applicationInfo = info.applicationInfo
            icon = packageManager.getDrawable(packageNow!!, applicationInfo.icon, null)
        }catch (e: Exception){
            icon = try {
                packageManager.getApplicationIcon(packageNow!!)
            } catch (e2: Exception) {
                packageManager.defaultActivityIcon
            }
        }
        patternView!!.setAppIcon(adaptive, icon)
        container!!.addView(patternView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        patternView!!.onShow()
        try {
            windowManager!!.addView(container, layoutParams)
        } catch (e: Exception) {
            showFailureNotice()
            return
        }
    }

    /**
     * Same steps as showPatternView, applied to the PIN view.
     */
    private fun showPinView() {
        this.container?.removeAllViews()
        this.container = LayoutInflater.from(applicationContext).inflate(R.layout.password_view, null, false) as LinearLayout
        val packageManager=this.packageManager
        var icon: Drawable?
        try{
            val info=packageManager.getPackageInfo(
                    packageNow!!,0
            )
            val applicationInfo = info.applicationInfo
            icon = packageManager.getDrawable(packageNow!!, applicationInfo.icon, null)
        }catch (e: Exception){
            icon = try {
                packageManager.getApplicationIcon(packageNow!!)
            } catch (e2: Exception) {
                packageManager.defaultActivityIcon
            }
        }
        pinView!!.setAppIcon(adaptive, icon)
        container!!.addView(pinView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
       pinView!!.onShow()
        try {
            windowManager!!.addView(container, layoutParams)
        } catch (e: Exception) {
            showFailureNotice()
            return
        }
    }

    /**
     * Clears viewIsShown at once. With animation, the fade to alpha 0 starts at 200 ms and lasts
     * 300 ms, so the removal at 500 ms lands as the fade ends (200 + 300). If the removal cannot
     * be posted, the overlay is removed immediately.
     */
    private fun hideWithAnimation(hasAnim: Boolean) {
        viewIsShown = false
        if (container != null && container!!.parent != null) {
            if (hasAnim) {
                try {
                    // A lock shown again within the 500 ms has a new container, which stays.
                    val shown = container
                    Handler().postDelayed(
                        {
                            ObjectAnimator.ofPropertyValuesHolder(
                                shown,
                                PropertyValuesHolder.ofFloat("Alpha", 0f)
                            ).setDuration(300).start()
                        }, 200
                    )
                    if (!Handler().postDelayed(
                            { if (container === shown) removeOverlay() },
                            500
                        )
                    ) {
                        removeOverlay()
                    }
                    // Skips the immediate removal below; the delayed task does it.
                    return
                } catch (e: java.lang.Exception) {
                    ErrorLogger.logException(e)
                }
            }
            // Reached without animation, or when setting up the animation threw.
            removeOverlay()
        }
    }

    /**
     * Removes the container only while it is attached to a window, then clears the entered input
     * through resetViewState. Errors are logged and never rethrown.
     */
    private fun removeOverlay() {
        try {
            if (container == null) return
            if (container!!.parent != null) {
                windowManager!!.removeView(container)
                resetViewState()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }


    /**
     * Picks the lookup by SDK level: below 21 the top task, 21 the process list, 22 to 25
     * findForegroundApp, 26 to 28 findForegroundAppFallback, and 29 and up
     * findForegroundAppCached.
     */
    private fun initForegroundSource() {
        appSource = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> {
                object : ForegroundSource {
                    override fun getForegroundApp():String?=getTopPackage()
                }
            }
            Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP -> {
                object : ForegroundSource {
                    override fun getForegroundApp():String?=findForegroundProcess()
                }
            }
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> {
                object : ForegroundSource {
                    override fun getForegroundApp():String?= findForegroundApp()
                }
            }
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P -> {
                object : ForegroundSource {
                    override fun getForegroundApp():String?=findForegroundAppFallback()
                }
            }
            else -> {
                object : ForegroundSource {
                    override fun getForegroundApp():String?=findForegroundAppCached()
                }
            }
        }
    }

    /**
     * Reads every setting, closes both databases, and builds the overlay window and password view.
     * Only after that does it install the callback and start polling. onCreate opens the databases
     * before calling it, and any exception here reaches onCreate's handler, which logs it and
     * stops the service.
     */
    private fun setupLock(){
        screenOffReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_SCREEN_OFF) {
                    // Locks the current app when the screen turns off, so the lock is already up
                    // on wake.
                    lockIfRequired()
                }
            }
        }

        val screenOffFilter = IntentFilter()
        screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(screenOffReceiver, screenOffFilter)
        // Column 0 nonzero selects pattern mode and column 1 holds the password; with several rows
        // the last one wins.
        var cursor = AppDatabaseHolder.settingsDatabase().rawQuery("SELECT * FROM password", null)
        if (cursor.count == 0) {
            storedPassword = ""
            // Clears the locked flag and asks the service to stop; the rest of this method still
            // runs with the empty password.
            stopLockService()
        } else {
            while (cursor.moveToNext()) {
                isPatternMode = cursor.getInt(0)!=0
                storedPassword = cursor.getString(1)
            }
        }
        cursor.close()
        // Column 0 is the hide-path flag and column 1 the vibrate flag, each true only for the
        // value 1.
        cursor = AppDatabaseHolder.settingsDatabase().rawQuery("SELECT * FROM passwordpattern", null)
        while (cursor.moveToNext()) {
            hasHidePath = cursor.getInt(0)==1
            vibrate = cursor.getInt(1)==1
        }
        cursor.close()
        // Key-value rows: "finger" enables fingerprint when its value is "true", and
        // "statusHeight" is parsed as the top margin. A non-numeric height throws
        // NumberFormatException.
        cursor = AppDatabaseHolder.settingsDatabase().rawQuery("SELECT * FROM augutils",null)
        while (cursor.moveToNext()){
            if (cursor.getString(0) == "finger"){
                isFingerprintEnabled = cursor.getString(1) == "true"
            } else if (cursor.getString(0) == "statusHeight"){
                topMargin = cursor.getString(1).toInt()
            }
        }
        cursor.close()
        windowManager= getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        windowManager!!.defaultDisplay.getRealSize(size)
        screenWidth = size.x
        screenHeight = size.y
        // Column 0 is the adaptive icon flag, column 1 the theme and column 2 the bottom margin;
        // the last row wins.
        cursor=AppDatabaseHolder.settingsDatabase().rawQuery("SELECT * FROM theme",null)
        while (cursor.moveToNext()){
            adaptive = cursor.getInt(0)==1
            theme = cursor.getInt(1)
            bottomMargin=cursor.getInt(2)
        }
        cursor.close()
        mLockedApps = ArrayList<String>()
        cursor = AppDatabaseHolder.lockDatabase().rawQuery("SELECT * FROM lockedapps",null)
        if (cursor.count != 0){
            while (cursor.moveToNext()){
                mLockedApps!!.add(cursor.getString(0))
            }
        }
        cursor.close()
        // Both databases were opened in onCreate and are not used again after this point.
        AppDatabaseHolder.closeLockDatabase()
        AppDatabaseHolder.closeSettingsDatabase()
        resolveSettingsPackage()
        mIsFingerprintAvailable = hasFingerprintHardware()

        // A full-screen window at the top-left corner that never takes key focus. API 26 and up
        // use TYPE_APPLICATION_OVERLAY; older levels use TYPE_SYSTEM_ALERT.
        layoutParams = if (hasChannels) {
            WindowManager.LayoutParams(
                screenWidth, screenHeight, 0,
                0,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        or WindowManager.LayoutParams.FLAG_FULLSCREEN
                        or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                PixelFormat.TRANSLUCENT
            )
        } else {
            WindowManager.LayoutParams(
                    screenWidth, screenHeight, 0,
                    0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            or WindowManager.LayoutParams.FLAG_FULLSCREEN
                            or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    PixelFormat.TRANSLUCENT
            )
        }
        // Lets the overlay extend into the display cutout on the short edges, so no app content
        // shows beside it.
        if (hasChannels && hasCutout){
            layoutParams!!.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        layoutParams!!.gravity= Gravity.TOP or Gravity.START
        layoutParams!!.screenOrientation= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        container = LayoutInflater.from(applicationContext).inflate(R.layout.password_view, null, false) as LinearLayout
        if (isPatternMode) {
            patternView= PatternView(this)
            patternView!!.id = passwordViewId
            // Passes this service as the PasswordCallback. The PIN view below always gets false
            // for the hide-path flag.
            patternView!!.setup(this, storedPassword!!, theme, vibrate, hasHidePath, isFingerprintEnabled)
            patternView!!.setMargins(null,topMargin,bottomMargin)
        } else {
            pinView= PinView(this)
            pinView!!.id = passwordViewId
            pinView!!.setup(this, storedPassword!!, theme, vibrate, false, isFingerprintEnabled)
            pinView!!.setMargins(null,topMargin,bottomMargin)
        }
        // Callback used by the poll, lockScreen and other classes. hideLock hides this overlay and
        // then forwards to FakeLock's callback when one is set; exceptions stop the forwarding
        // silently.
        passwordServiceCallback = object : LockCallback {
            override fun attachActivity(activity: FragmentActivity, hasPasswordView: Boolean) {
                if (hasPasswordView) {
                    try {
                        attachToView(activity)
                    } catch (ignored: Exception) {
                    }
                }
            }
            override fun showLock() {
                lockAndShow()
            }
            override fun hideLock(animate: Boolean) {
                try {
                    mIsStop = true
                    hideWithAnimation(animate)
                    if (FakeLock.lockCallback == null) return
                    FakeLock.lockCallback!!.hideLock(animate)
                } catch (e: Exception) {
                    return
                }
            }
        }
        // Must come before startPolling, whose first tick dereferences appSource.
        initForegroundSource()
        startPolling()

    }

    /**
     * Marks the overlay as in charge before showing it.
     */
    private fun lockAndShow() {
        mIsStop = true
        showLockView()
    }

    private fun showLockView() {
        if (isPatternMode) {
            showPatternView()
        } else {
            showPinView()
        }
        viewIsShown = true
        // Below API 28 a separate ForFinger activity is started for fingerprint input.
        if (!hasCutout) startFingerActivity()
    }

    // Returns true when the lock was handled here and the callback must not show it.
    private fun tryBypassLock(): Boolean {
        // On API 28 and up, this app's own package gets no lock. A listed app with fingerprint off
        // gets the overlay only through the callback. The settings app, or any app with
        // fingerprint on, gets both the overlay and FakeLock.
        if (hasCutout) {
            if (packageNow == packageName) return true
            if (packageNow != settings && !isFingerprintEnabled) {
                passwordServiceCallback.showLock()
                return true
            }
            showLockView()
            startFakeLock()
            return true
        }
        // On API 26 and 27 the settings app is covered by FakeLock alone. Everything else returns
        // false, and lockScreen shows the overlay.
        if (hasChannels && packageNow == settings) {
            startFakeLock()
            return true
        }
        return false
    }

    /**
     * Clears entered input on whichever view matches the current mode; removeOverlay calls it
     * after each removal.
     */
    private fun resetViewState() {
        if (isPatternMode) {
            val v: View = container!!.findViewById(R.id.password_view)
            val patternView = v.findViewById<View>(passwordViewId) as PatternView
            patternView.reset()
        } else {
            val v: View = container!!.findViewById(R.id.password_view)
            val pinView = v.findViewById<View>(passwordViewId) as PinView
            pinView.reset()
        }
    }

    /**
     * Called when the overlay cannot be drawn: it tells the user and shuts the locker down.
     */
    private fun showFailureNotice() {
        showNoDrawNotification()
        stopLockService()
    }

    /**
     * Writes 0 to the no column of the locked table, which onCreate reads to decide whether to
     * run. It then stops the service. Any error skips the rest, including stopSelf.
     */
    private fun stopLockService() {
        try {
            AppDatabaseHolder.openLockDatabase(this)
            AppDatabaseHolder.lockDatabase().execSQL("UPDATE locked SET no=0")
            AppDatabaseHolder.closeLockDatabase()
            stopSelf()
        } catch (ignored: java.lang.Exception) {
        }
    }

    private fun lockIfRequired() {
        // packageNow starts empty and is only ever given non-null values, so an empty package
        // reaches the check and is looked up like any other.
        val current = packageNow ?: return
        if (packageNowNeedsLock(current)) {
            // Set before locking so the next poll, seeing the same package, does not lock again.
            packageOld = packageNow
            lockScreen()
        }
    }

    /**
     * Hides the overlay with animation and hides FakeLock through the callback.
     */
    override fun onUnlocked() {
        mIsStop = true
        passwordServiceCallback.hideLock(true)
    }

    override fun onForgotPassword() {
        exitLockedApp()
    }

    /**
     * Returns null, so the service cannot be bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Asks the system to recreate the service after it is killed; onCreate then reruns the whole
     * setup.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    /**
     * Enters the foreground first. The container is still null on a new instance, so the hide call
     * only clears viewIsShown. Then the locked and owner tables decide whether setupLock runs at
     * all.
     */
    override fun onCreate() {
        startForegroundNotification()
        hideWithAnimation(false)
        try {
            AppDatabaseHolder.openLockDatabase(this)
            AppDatabaseHolder.openSettingsDatabase(this)
            // Any row whose first column is not 1 disables the locker and stops the service; an
            // empty table leaves mIsLocker at its default of true.
            var cursor=AppDatabaseHolder.lockDatabase().rawQuery("SELECT * FROM locked", null)
            while (cursor.moveToNext()) {
                val locked = cursor.getInt(0)
                if (locked == 1) {
                    mIsLocker = true
                } else {
                    mIsLocker = false
                    cursor.close()
                    AppDatabaseHolder.closeLockDatabase()
                    AppDatabaseHolder.closeSettingsDatabase()
                    stopSelf()
                    return
                }
            }
            cursor.close()
            // Any row whose first column is 1 stops the service before setup.
            cursor=AppDatabaseHolder.lockDatabase().rawQuery("SELECT * FROM owner",null)
            while (cursor.moveToNext()){
                val owner=cursor.getInt(0)
                if (owner==1){
                    mIsLocker=false
                    cursor.close()
                    AppDatabaseHolder.closeLockDatabase()
                    AppDatabaseHolder.closeSettingsDatabase()
                    stopSelf()
                    return
                }else{ mIsLocker=true }
            }
            cursor.close()
            setupLock()
        } catch (e: java.lang.Exception) {
            ErrorLogger.logException(e)
            stopSelf()
        }
    }


    /**
     * Hides the overlay without animation, then unregisters the screen-off receiver and stops the
     * poll; errors here are ignored.
     */
    override fun onDestroy() {
        mIsStop = true
        hideWithAnimation(false)
        try {
            unregisterReceiver(screenOffReceiver)
            handler?.removeCallbacks(task!!)
        } catch (ignored: java.lang.Exception) {
        }
    }
}
