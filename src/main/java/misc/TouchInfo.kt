package misc

/** The state of the touch going on: [down] while a finger is on the screen, [canceled] once the system took it over. */
class TouchInfo(var down: Boolean = false, var canceled: Boolean = false) {
    fun isDown(): Boolean = down

    /** A touch that is down and not cancelled. */
    fun isActive(): Boolean = down && !canceled
}
