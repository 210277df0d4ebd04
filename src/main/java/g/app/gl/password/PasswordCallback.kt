package g.app.gl.password

/** What a pattern or PIN view tells its owner (the locker service or FakeLock). */
interface PasswordCallback {
    fun onUnlocked()
    fun onForgotPassword()
}
