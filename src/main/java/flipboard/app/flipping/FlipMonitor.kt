package flipboard.app.flipping

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Reports the flips of every [FlipView].
 */
object FlipMonitor {

    enum class EventType {
        /** A flip gesture or animation began. */
        FLIP_STARTED,
        /** A flip passed the point of no return and will land on the next page. */
        FLIP_WILL_COMPLETE,
        /** A flip ended, landed or cancelled. */
        FLIP_FINISHED,
        /** No flip is running any more. */
        FLIPS_IDLE
    }

    class FlipEvent(
        @JvmField val type: EventType,
        @JvmField val view: FlipView,
        /** The page the event is about (the page landed on for FLIP_WILL_COMPLETE). */
        @JvmField val container: FlippingContainer?
    )

    private val subject = PublishSubject.create<FlipEvent>().toSerialized()

    @JvmStatic
    fun events(): Observable<FlipEvent> = subject.hide()

    internal fun post(event: FlipEvent) {
        subject.onNext(event)
    }
}
