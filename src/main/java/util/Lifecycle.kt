/*
 * Turns a view's detach from its window and a lifecycle owner's destruction into one-item signal
 * streams, and cuts RxJava 3 streams short when that signal fires, using takeUntil. A bindTo
 * extension composes the matching transformer in Lifecycles. The transformer builds a fresh
 * detaches or destroys stream for each subscription, so each bound subscription registers its own
 * listener or observer. That listener or observer is removed when the signal stream ends or is
 * disposed. The bindToView and bindToActivity functions only forward to bindTo.
 */
package util

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableTransformer
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleTransformer

/**
 * Ties streams to the life of a view (until it is detached from its window) or of an activity or
 * other lifecycle owner (until it is destroyed): the bound stream ends at that moment and its
 * upstream is disposed.
 */
object Lifecycles {

    /** Emits once, then completes, when [view] is detached from its window. */
    @JvmStatic
    fun detaches(view: View): Observable<Unit> = Observable.create<Unit> { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            // Attaching is ignored. A view that is already detached when this is subscribed does
            // not emit until it is attached and detached again.
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                // Emitting an item ends the bound stream through takeUntil. The completion that
                // follows runs the cancellable set below, which unregisters the listener.
                emitter.onNext(Unit)
                emitter.onComplete()
            }
        }
        view.addOnAttachStateChangeListener(listener)
        // The cancellable runs on completion, on error or on dispose, so the view drops the
        // listener once the bound stream is over.
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }

    /** Emits once, then completes, when [owner] is destroyed (at once if it already is). */
    @JvmStatic
    fun destroys(owner: LifecycleOwner): Observable<Unit> = Observable.create<Unit> { emitter ->
        val lifecycle = owner.lifecycle
        // An observer added to a lifecycle that is already destroyed would not receive ON_DESTROY,
        // because that event has passed. This check emits at once instead.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            emitter.onNext(Unit)
            emitter.onComplete()
        } else {
            // Every event other than ON_DESTROY passes through this observer without effect.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    emitter.onNext(Unit)
                    emitter.onComplete()
                }
            }
            // addObserver and removeObserver are expected on the main thread, which is why the
            // stream is subscribed and unsubscribed on the main scheduler.
            lifecycle.addObserver(observer)
            emitter.setCancellable { lifecycle.removeObserver(observer) }
        }
    }.subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> untilDetached(view: View): ObservableTransformer<T, T> = ObservableTransformer { it.takeUntil(detaches(view)) }

    @JvmStatic
    fun <T : Any> untilDestroyed(owner: LifecycleOwner): ObservableTransformer<T, T> = ObservableTransformer { it.takeUntil(destroys(owner)) }

    /**
     * When the signal fires, Single.takeUntil ends the single with a CancellationException error
     * rather than a value.
     */
    @JvmStatic
    fun <T : Any> singleUntilDetached(view: View): SingleTransformer<T, T> = SingleTransformer { it.takeUntil(detaches(view).firstOrError()) }

    @JvmStatic
    fun <T : Any> singleUntilDestroyed(owner: LifecycleOwner): SingleTransformer<T, T> = SingleTransformer { it.takeUntil(destroys(owner).firstOrError()) }

    /**
     * ignoreElements completes when the signal stream completes, which here follows right after
     * its one item. The bound Completable then completes.
     */
    @JvmStatic
    fun completableUntilDetached(view: View): CompletableTransformer = CompletableTransformer { it.takeUntil(detaches(view).ignoreElements()) }

    @JvmStatic
    fun completableUntilDestroyed(owner: LifecycleOwner): CompletableTransformer = CompletableTransformer { it.takeUntil(destroys(owner).ignoreElements()) }
}

fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = compose(Lifecycles.untilDetached(view))
fun <T : Any> Observable<T>.bindTo(owner: LifecycleOwner): Observable<T> = compose(Lifecycles.untilDestroyed(owner))
fun <T : Any> Single<T>.bindTo(view: View): Single<T> = compose(Lifecycles.singleUntilDetached(view))
fun <T : Any> Single<T>.bindTo(owner: LifecycleOwner): Single<T> = compose(Lifecycles.singleUntilDestroyed(owner))
fun Completable.bindTo(view: View): Completable = compose(Lifecycles.completableUntilDetached(view))
fun Completable.bindTo(owner: LifecycleOwner): Completable = compose(Lifecycles.completableUntilDestroyed(owner))
/**
 * Maybe's takeUntil takes a Maybe, so it is applied directly with firstElement. When the signal
 * fires, the bound Maybe completes without a value.
 */
fun <T : Any> Maybe<T>.bindTo(view: View): Maybe<T> = takeUntil(Lifecycles.detaches(view).firstElement())
fun <T : Any> Maybe<T>.bindTo(owner: LifecycleOwner): Maybe<T> = takeUntil(Lifecycles.destroys(owner).firstElement())

fun <T : Any> Observable<T>.bindToView(view: View): Observable<T> = bindTo(view)
fun <T : Any> Single<T>.bindToView(view: View): Single<T> = bindTo(view)
fun Completable.bindToView(view: View): Completable = bindTo(view)

fun <T : Any> Observable<T>.bindToActivity(owner: LifecycleOwner): Observable<T> = bindTo(owner)
fun <T : Any> Single<T>.bindToActivity(owner: LifecycleOwner): Single<T> = bindTo(owner)
fun Completable.bindToActivity(owner: LifecycleOwner): Completable = bindTo(owner)
