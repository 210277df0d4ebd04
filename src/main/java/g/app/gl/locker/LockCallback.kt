package g.app.gl.locker

import androidx.fragment.app.FragmentActivity

/**
 * How the locker service and FakeLock reach each other's lock. The service's lock shows and hides
 * its overlay (showLock, hideLock); FakeLock's redraws its view and dismisses itself (redraw,
 * dismiss). Each implements its own pair and the other pair hands on to it, so a caller may use
 * either name on either side.
 */
interface LockCallback {
    fun attachActivity(activity: FragmentActivity, hasPasswordView: Boolean)

    fun showLock(): Unit = redraw()

    fun hideLock(animate: Boolean): Unit = dismiss(animate)

    fun redraw(): Unit = showLock()

    fun dismiss(animate: Boolean): Unit = hideLock(animate)
}
