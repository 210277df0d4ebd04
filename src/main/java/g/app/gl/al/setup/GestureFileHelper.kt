package g.app.gl.al.setup

/** Where the library of drawn gestures lives, below the app's files folder. */
object GestureFileHelper {

    fun getGesturePath(): String = "/geshome"

    fun getFilePath(): String = getGesturePath()
}
