package flipboard.util

import android.os.Looper

/**
 * Checks of the thread code runs on, for code that touches views or main-thread-only state.
 */
object ThreadAsserts {
    /** Throws IllegalStateException, naming the caller, when not called on the main thread. */
    @JvmStatic
    fun assertMainThread(caller: String) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "$caller must be called on the main thread" }
    }
}
