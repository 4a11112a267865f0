package app.feed

import android.os.SystemClock

/**
 * Measures how long something stays active (a view on screen, a page in front): the [listener]
 * hears when an active spell starts and, when it ends, how long it lasted in milliseconds.
 * Setting the state it already has changes nothing.
 */
class HoldDurationTracker(private val listener: HoldListener) {

    interface HoldListener {
        fun onHoldStarted()

        fun onHoldEnded(duration: Long)
    }

    private var active = false
    private var startedAt = 0L

    fun setActive(active: Boolean) {
        if (active == this.active) {
            return
        }
        this.active = active
        if (active) {
            startedAt = SystemClock.elapsedRealtime()
            listener.onHoldStarted()
        } else {
            listener.onHoldEnded(SystemClock.elapsedRealtime() - startedAt)
        }
    }
}
