package toolbox

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** Passes each event posted to the subscribers of that moment (none are kept for later ones). */
open class EventBus<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    fun events(): Observable<T> = subject.hide()

    fun observe(): Observable<T> = events()

    fun asObservable(): Observable<T> = events()
}
