package g.app.gl.password

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Vibrator
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import app.dragdrop.R

/**
 * What the pattern and PIN views share: the locked app's icon, a message line, the entry the
 * subclass adds and the "forgot" link. An entry equal to the stored password unlocks through the
 * callback; any other is refused with a message (and a buzz when vibrate is on).
 */
abstract class LockView(context: Context, private val promptRes: Int, private val wrongRes: Int) :
    LinearLayout(context) {

    private var callback: PasswordCallback? = null
    private var password = ""
    private var vibrate = false
    private var useFinger = false
    private var fingerSignal: CancellationSignal? = null
    protected var hidePath = false
    protected var textColor = Color.BLACK
    private val iconView = ImageView(context)
    private val message = TextView(context)
    private val forgot = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(iconView, LayoutParams(dp(64), dp(64)).apply { topMargin = dp(32); bottomMargin = dp(16) })
        message.gravity = Gravity.CENTER
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        addView(message, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        forgot.setText(R.string.lock_forgot)
        forgot.setPadding(dp(16), dp(16), dp(16), dp(16))
        forgot.setOnClickListener { callback?.onForgotPassword() }
        addView(forgot, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /** Puts the subclass's entry between the message and the "forgot" link, taking the rest. */
    protected fun addEntry(entry: View) {
        addView(entry, childCount - 1, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /** Theme 0 is light, any other dark; hidePath hides the drawn pattern. */
    fun setup(callback: PasswordCallback, password: String, theme: Int, vibrate: Boolean, hidePath: Boolean,
              finger: Boolean) {
        this.callback = callback
        this.password = password
        this.vibrate = vibrate
        this.hidePath = hidePath
        useFinger = finger
        setColors(if (theme == 0) LIGHT else DARK)
    }

    fun configure(callback: PasswordCallback, password: String, theme: Int, vibrate: Boolean, hidePath: Boolean,
                  finger: Boolean) = setup(callback, password, theme, vibrate, hidePath, finger)

    /**
     * Keeps the content clear of the status bar (top) and the navigation bar (bottom). In an
     * activity the bars are made see-through, so the lock's background shows behind them.
     */
    fun setMargins(activity: Activity?, top: Int, bottom: Int) {
        setPadding(0, top, 0, bottom)
        activity?.window?.run {
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT
        }
    }

    /** Shows the locked app's icon; adaptive takes the background colour from it. */
    fun setAppIcon(adaptive: Boolean, icon: Drawable?) {
        iconView.setImageDrawable(icon)
        if (adaptive && icon != null) setColors(averageColor(icon))
    }

    fun layout(activity: Activity, adaptive: Boolean, top: Int, bottom: Int, icon: Drawable) {
        setMargins(activity, top, bottom)
        setAppIcon(adaptive, icon)
    }

    fun onShow() {
        alpha = 1f
        reset()
    }

    fun show() = onShow()

    /** Clears the entry and puts the prompt back. */
    open fun reset() {
        message.setText(promptRes)
    }

    /** With fingerprint on, listens for a finger while the activity is there. */
    fun attach(activity: Activity) {
        if (useFinger && fingerSignal == null) {
            fingerSignal = listenForFinger(activity) {
                fingerSignal = null
                callback?.onUnlocked()
            }
        }
    }

    fun attachActivity(activity: FragmentActivity) = attach(activity)

    fun detach() {
        fingerSignal?.cancel()
        fingerSignal = null
    }

    /** Unlocks on the right entry and returns true; else says so and returns false. */
    protected fun check(entry: String): Boolean {
        if (entry == password) {
            callback?.onUnlocked()
            return true
        }
        message.setText(wrongRes)
        if (vibrate) (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.vibrate(200)
        return false
    }

    private fun setColors(background: Int) {
        setBackgroundColor(background)
        textColor = if (ColorUtils.calculateLuminance(background) > 0.5) Color.BLACK else Color.WHITE
        message.setTextColor(textColor)
        forgot.setTextColor(textColor)
        onColors()
    }

    /** The subclass colours its entry with textColor. */
    protected abstract fun onColors()

    protected fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    companion object {
        private const val LIGHT = 0xFFF5F5F5.toInt()
        private const val DARK = 0xFF212121.toInt()

        /** The mean of the icon's opaque pixels, drawn at 8x8. */
        private fun averageColor(icon: Drawable): Int {
            val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
            val bounds = icon.copyBounds()
            icon.setBounds(0, 0, 8, 8)
            icon.draw(Canvas(bitmap))
            icon.bounds = bounds
            var r = 0
            var g = 0
            var b = 0
            var n = 0
            for (x in 0 until 8) for (y in 0 until 8) {
                val pixel = bitmap.getPixel(x, y)
                if (Color.alpha(pixel) < 128) continue
                r += Color.red(pixel); g += Color.green(pixel); b += Color.blue(pixel); n++
            }
            return if (n == 0) DARK else Color.rgb(r / n, g / n, b / n)
        }

        /**
         * Starts a fingerprint authentication that calls onSuccess on a match. Returns the signal
         * that cancels it, or null when there is no sensor or no enrolled finger.
         */
        fun listenForFinger(context: Context, onSuccess: () -> Unit): CancellationSignal? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
            val manager = context.getSystemService(FingerprintManager::class.java) ?: return null
            if (!manager.isHardwareDetected || !manager.hasEnrolledFingerprints()) return null
            val signal = CancellationSignal()
            manager.authenticate(null, signal, 0, object : FingerprintManager.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                    onSuccess()
                }
            }, null)
            return signal
        }
    }
}
