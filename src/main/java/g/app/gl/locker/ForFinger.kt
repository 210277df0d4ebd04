package g.app.gl.locker

import android.app.Activity
import android.os.Bundle
import android.os.CancellationSignal
import g.app.gl.password.LockView

/**
 * The see-through screen the service starts under its overlay below P: a fingerprint can only be
 * read for an activity in front. A match unlocks through the service's callback; leaving, or no
 * sensor or finger, just closes it.
 */
class ForFinger : Activity() {

    private var signal: CancellationSignal? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        signal = LockView.listenForFinger(this) {
            Passwordservice.getLockCallbacks()?.hideLock(true)
            finish()
        }
        if (signal == null) finish()
    }

    override fun onPause() {
        signal?.cancel()
        finish()
        super.onPause()
    }
}
