/*
 * Checks the calling thread before an RxJava observer is used.
 */
package threading

import android.os.Looper
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

object MainThreadGuard {

    @JvmStatic
    fun ensureMainThread(observer: Observer<*>): Boolean {
        // Off the main looper, the observer gets an empty disposable and then an
        // IllegalStateException, and the false result tells the caller to stop.
        return if (Looper.myLooper() != Looper.getMainLooper()) {
            observer.onSubscribe(Disposable.empty())
            observer.onError(
                IllegalStateException("Expected to be called on the main thread but was ${Thread.currentThread().name}")
            )
            false
        } else true
    }
}
