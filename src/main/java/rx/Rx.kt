package rx

import android.util.Log
import android.view.View
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.functions.Function
import util.Lifecycles

typealias ObserverAdapter<T> = observers.EmptyObserver<T>

typealias Optional<T> = common.Optional<T>

typealias Disposable = io.reactivex.rxjava3.disposables.Disposable

/** An [observers.EmptyObserver] whose [onDone] is called when the stream completes. */
open class EmptyObserver<T : Any> : observers.EmptyObserver<T>() {
    open fun onDone() {}

    /** Told of an error; by default it is only logged. */
    open fun onFailure(t: Throwable) {
        super.onError(t)
    }

    override fun onComplete() {
        onDone()
    }

    override fun onError(e: Throwable) {
        onFailure(e)
    }
}

/** Ends requests to the content API whose errors are only to be logged. */
open class FlapErrorObserver<T : Any> : observers.EmptyObserver<T>() {
    override fun onError(e: Throwable) {
        Log.w("FlapErrorObserver", "Request failed", e)
    }
}

/** Ends the stream of the titles shown on a tile. */
open class TitlesObserver<T : Any> : observers.EmptyObserver<T>()

/** For flatMap: a list of items gives its items one by one. */
class ItemsObserver<T : Any> : Function<List<T>, ObservableSource<T>> {
    override fun apply(items: List<T>): ObservableSource<T> = Observable.fromIterable(items)
}

/** A value that may be missing, as a stream result. */
class Result<T>(val value: T?)

object LifecycleBinder {
    @JvmStatic
    fun <T : Any> bind(owner: LifecycleOwner): ObservableTransformer<T, T> = Lifecycles.untilDestroyed(owner)
}

object BindTransformer {
    @JvmStatic
    fun <T : Any> forView(view: View): ObservableTransformer<T, T> = Lifecycles.untilDetached(view)
}

object ViewLifecycleTransformer {
    @JvmStatic
    fun <T : Any> of(view: View): ObservableTransformer<T, T> = Lifecycles.untilDetached(view)
}
