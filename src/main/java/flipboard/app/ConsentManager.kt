package flipboard.app

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import toolbox.EventBus

/**
 * The CCPA consent state for ads and measurement. Under CCPA personal data may be used until the
 * user opts out, so the status is known as soon as the stored answer is read at startup; until
 * then ad requests wait ([isWaitingForConsent]).
 */
object ConsentManager {

    enum class Status {
        acceptedAll,
        rejectedAll
    }

    /** Posts the status once it is loaded and after every change. */
    @JvmField
    val eventBus: EventBus<Status> = EventBus()

    private val statusSubject = BehaviorSubject.create<Status>()

    @Volatile
    private var loaded = false

    /** True while CCPA applies and the stored answer was not read yet. */
    @JvmStatic
    fun isWaitingForConsent(): Boolean = CcpaConsent.isApplicable && !loaded

    /** The current status, then every change. */
    fun statusChanges(): Flowable<Status> = statusSubject.toFlowable(BackpressureStrategy.LATEST)

    /** Reads the stored answer and tells listeners; called at startup and after every change. */
    internal fun publish(optedOut: Boolean) {
        val status = if (optedOut) Status.rejectedAll else Status.acceptedAll
        loaded = true
        statusSubject.onNext(status)
        eventBus.post(status)
    }
}
