package g.app.gl.al.setup

/** The swipe gestures (keys of the swipe table) beyond the five that every install has. */
object GestureTypes {

    fun firstProType() = "swipedown"

    fun secondProType() = "twofingerup"

    fun thirdProType() = "twofingerdown"

    fun fourthProType() = "pinch"
}
