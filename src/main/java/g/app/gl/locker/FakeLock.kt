package g.app.gl.locker

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.dragdrop.ErrorLogger
import app.dragdrop.PasswordActivity
import app.dragdrop.R
import g.app.gl.password.PasswordCallback
import g.app.gl.password.PatternView
import g.app.gl.password.PinView

/**
 * Shows a pattern or pin lock for the package given in "pname". It finishes on unlock, on cancel,
 * or when a required extra is missing.
 */
class FakeLock : AppCompatActivity(), PasswordCallback  {
    /*Constant to put LockCodeView id */
    private val passwordViewId = R.id.PASSWORD_VIEW_ID

    private var password: String? = null
    // A flag to change the view to pattern or pin
    private var patternMode = false
    //name of package to lock
    private var packageName: String? = null
    //Adaptive theme
    private var adaptive = false
    //Fingerprint
    private var useFinger = false
    //Hide the drawn pattern
    private var hidePath = false
    // Theme of the lock view
    private var theme = 0
    //Vibration
    private var vibrate = false
    //To Get the margins needed to applied
    private var bottomMargin = 0
    private var topMargin = 0
    // The callback this instance set, if any
    private var ownCallback: LockCallback? = null

    // Go to home
    private fun goHome() {
        // Sends the user to the launcher rather than back to the locked app.
        val intent = Intent("android.intent.action.MAIN")
        intent.addCategory("android.intent.category.HOME")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    // Open the password activity
    private fun openPasswordActivity() {
        val actPass = Intent(this@FakeLock, PasswordActivity::class.java)
        val bPass = Bundle()
        bPass.putString("forgotted", "fromService")
        actPass.putExtras(bPass)
        // NO_HISTORY keeps the password screen out of the back stack once the user leaves it.
        actPass.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
        startActivity(actPass)
    }
    // To add a patternView to password_view container
    private fun addPatternView() {
        // Load the locked app's icon, falling back to the default icon
        var icon: Drawable? = null
        // Tries the package's own icon resource first, then getApplicationIcon, then the system
        // default icon. This means icon is never null by the time icon!! runs.
        try {
            val appinfo = packageManager
                    .getPackageInfo(packageName!!, 0).applicationInfo
            icon = packageManager.getDrawable(packageName!!, appinfo.icon, null)
        } catch (ignore: Exception) {}
        if (icon == null){
            try {
                icon = packageManager.getApplicationIcon(packageName!!)
            } catch (e: Exception) {
                icon = packageManager.defaultActivityIcon
            }
        }

        // new PatternView
        val patternView = PatternView(this)
        // set passwordViewId as id
        patternView.id = passwordViewId
        // onCreate calls redraw only after checking for a non-empty password and a non-null
        // package name, so these !! hold on that path.
        patternView.configure(this, password!!, theme, vibrate, hidePath, useFinger)
        patternView.layout(this, adaptive, topMargin, bottomMargin, icon!!)
        // add
        val cont = this.findViewById<LinearLayout>(R.id.password_view)
        cont.addView(patternView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        patternView.show()
    }

    // To add a pinView to password_view container
    private fun addPinView() {
        var icon: Drawable? = null
        try {
            val appinfo = packageManager
                    .getPackageInfo(packageName!!, 0).applicationInfo
            icon = packageManager.getDrawable(packageName!!, appinfo.icon, null)
        } catch (ignore: Exception) {}
        if (icon == null){
            try {
                icon = packageManager.getApplicationIcon(packageName!!)
            } catch (e: Exception) {
                icon = packageManager.defaultActivityIcon
            }
        }
        // new PinView
        val pinView = PinView(this)
        // set passwordViewId as id
        pinView.id = passwordViewId
        // The pin view always passes false for hidePath, unlike the pattern view.
        pinView.configure(this, password!!, theme, vibrate, false, useFinger)
        pinView.layout(this, adaptive, topMargin, bottomMargin, icon!!)
        // add
        val cont = this.findViewById<LinearLayout>(R.id.password_view)
        cont.addView(pinView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        pinView.show()
    }

    // To reload LockView
    private fun addLockView() {
        // Both views use passwordViewId, so removeLockView and onStart can find whichever one was
        // added.
        if (patternMode) addPatternView() else addPinView()
    }

    // To remove LockView
    private fun removeLockView() {
        try {
            // The container can be missing when onCreate finished before setContentView. In that
            // case this returns quietly.
            val cont:LinearLayout? = findViewById(R.id.password_view)
            if (cont == null) {
                return
            }
            if (patternMode) {
                val patternView:PatternView = cont.findViewById(passwordViewId)
                patternView.detach()
            } else {
                val pinView:PinView = cont.findViewById(passwordViewId)
                pinView.detach()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    // Lock handle password entered and close service activity
    override fun onUnlocked() {
        // Tells the service's callback before this activity closes.
        if (Passwordservice.getLockCallbacks() != null) {
            Passwordservice.getLockCallbacks()!!.dismiss(true)
        }
        finish()
    }

    // Forget Password
    override fun onForgotPassword() {
        // Goes home first, then opens the password screen on top of it, then closes this activity.
        goHome()
        openPasswordActivity()
        finish()
    }

    // Handle cancel, press home
    override fun onBackPressed() {
        goHome()
        finish()
    }

    // Mehtod activated when activity is open
    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0,0)
        super.onCreate(savedInstanceState)
        // When the service lock is enabled, this activity closes at once and sets no callback.
        if (Passwordservice.isLockEnabled) {
            finish()
        } else {
            // The callback is static. Its redraw rebuilds the lock view, and its dismiss finishes
            // this instance.
            ownCallback = object : LockCallback {
                override fun redraw() {
                    addLockView()
                }

                override fun dismiss(postAnimation: Boolean) {
                    this@FakeLock.finish()
                }

                override fun attachActivity(activity: FragmentActivity, hasPasswordView: Boolean) {}
            }
            callback = ownCallback
            // Lets content draw behind the system bars. The topM and bottomM extras supply the
            // margins to keep clear of them.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            setContentView(R.layout.password_view)
            // Adaptive and pattern mode default to on when the extras are absent.
            adaptive = intent.getBooleanExtra("Adaptive", true)
            hidePath = intent.getBooleanExtra("Hipdep", false)
            theme = intent.getIntExtra("theme", 0)
            password = intent.getStringExtra("password")
            patternMode = intent.getBooleanExtra("pattern", true)
            useFinger = intent.getBooleanExtra("useFinger", false)
            packageName = intent.getStringExtra("pname")
            vibrate = intent.getBooleanExtra("vibrate", false)
            bottomMargin = intent.getIntExtra("bottomM", 0)
            topMargin = intent.getIntExtra("topM", 0)
            // With no usable password or no package, the activity finishes without ever showing a
            // lock.
            if (password == null || password!!.isEmpty()) {
                finish()
            } else if (packageName == null) {
                finish()
            } else {
                callback!!.redraw()
            }
        }
    }

    // When destroy service activity remove the lock screen
    override fun onDestroy() {
        removeLockView()
        // Cleared so the companion no longer holds a callback into a destroyed activity; a newer
        // instance's callback stays.
        if (callback === ownCallback) callback = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // If no lock view was added, the lookup throws, and the exception is logged.
        try {
            if (patternMode) {
                val cont: LinearLayout = findViewById(R.id.password_view)
                val patternView: PatternView = cont.findViewById(passwordViewId)
                patternView.attach(this)
            } else {
                val cont: LinearLayout = findViewById(R.id.password_view)
                val pinView: PinView = cont.findViewById(passwordViewId)
                pinView.attach(this)
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun onStop() {
        // Every stop detaches the view and every start attaches the same view again.
        removeLockView()
        super.onStop()
    }

    /**
     * Class to interface with this Activity
     */
    companion object {
        /**
         * Only one activity is reachable here. A later onCreate replaces the callback, and the
         * onDestroy of the instance that set it clears it.
         */
        private var callback: LockCallback? = null
        fun getCallback(): LockCallback? {
            return callback
        }

        val lockCallback: LockCallback?
            get() = callback
    }
}
