package reactive

import android.view.View
import io.reactivex.rxjava3.core.ObservableTransformer
import util.Lifecycles

typealias EventStream<T> = io.reactivex.rxjava3.core.Observable<T>

typealias Observer<T> = io.reactivex.rxjava3.core.Observer<T>

typealias ObserverAdapter<T> = observers.EmptyObserver<T>

typealias EventChannel<T> = toolbox.EventBus<T>

/** An [observers.EmptyObserver] for the Java callers of this package. */
open class EmptyObserver<T : Any> : observers.EmptyObserver<T>()

/** Passes on each item added to it, for instance each ad shown. */
open class AdSubject<T : Any> : toolbox.EventBus<T>() {
    fun add(item: T) = post(item)
}

object RxLifecycle {
    @JvmStatic
    fun <T : Any> bindToView(view: View): ObservableTransformer<T, T> = Lifecycles.untilDetached(view)
}

object ViewLifecycle {
    @JvmStatic
    fun <T : Any> untilDetached(view: View): ObservableTransformer<T, T> = Lifecycles.untilDetached(view)
}
