package threading

import android.os.Looper
import tj.r_2
import uj.b_2

object MainThreadGuard {

    @JvmStatic
    fun ensureMainThread(observer: r_2<*>): Boolean {
        // Off the main thread this reports an error to the observer and returns false instead of
        // throwing.
        return if (Looper.myLooper() != Looper.getMainLooper()) {
            observer.d(b_2.b())
            observer.b(
                IllegalStateException("Expected to be called on the main thread but was ${Thread.currentThread().name}")
            )
            false
        } else true
    }
}
