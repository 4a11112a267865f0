package app.observable

import reactive.EventStream
import reactive.Observer

/**
 * An [EventStream] that comes with an initial value to represent some state that changes over time. Some
 * implementations subscribe to additional events when computing their value. Implementations
 * implement [prepareSubscription] to subscribe in any way necessary. [subscribeActual] calls [prepareSubscription] before
 * [computeValue].
 */
public abstract class ValueObservable<T : Any> : EventStream<T>() {
    /**
     * Calculates and returns the value of this [ValueObservable]
     */
    protected abstract fun computeValue(): T

    /**
     * Prepares this object for computation.
     */
    protected abstract fun prepareSubscription(observer: Observer<in T>)

    override fun subscribeActual(observer: Observer<in T>) {
        // Each observer gets subscribed before the value is computed, so its first onNext is the
        // value computed after prepareSubscription has run.
        prepareSubscription(observer)
        observer.onNext(computeValue())
    }
}
