package observers

import android.util.Log
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * An observer for streams whose work happens in their own operators: it ignores the values and
 * the end, and an error (already handled upstream, or of no consequence) is only logged, so it
 * never reaches the global error handler. Subclasses override the callbacks they need.
 *
 * It is also the [Disposable] of its subscription (as returned by subscribeWith): disposing it
 * disposes the stream.
 */
open class EmptyObserver<T : Any> : Observer<T>, SingleObserver<T>, MaybeObserver<T>, CompletableObserver, Disposable {

    private val upstream = AtomicReference<Disposable?>()
    private val disposed = AtomicBoolean()

    override fun onSubscribe(d: Disposable) {
        upstream.set(d)
        if (disposed.get()) {
            upstream.getAndSet(null)?.dispose()
        }
    }

    override fun dispose() {
        if (disposed.compareAndSet(false, true)) {
            upstream.getAndSet(null)?.dispose()
        }
    }

    override fun isDisposed(): Boolean = disposed.get()

    override fun onNext(t: T) {}

    override fun onSuccess(t: T) {}

    override fun onComplete() {}

    override fun onError(e: Throwable) {
        Log.w("EmptyObserver", "Stream ended with an error", e)
    }
}

/** An [EmptyObserver] that does not even log errors. */
open class SilentObserver<T : Any> : EmptyObserver<T>() {
    override fun onError(e: Throwable) {}
}
