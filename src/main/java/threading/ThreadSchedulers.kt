package threading

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler

/**
 * The schedulers that streams are moved onto.
 */
object ThreadSchedulers {
    /** Android's main (UI) thread. */
    @JvmStatic
    fun main(): Scheduler = AndroidSchedulers.mainThread()
}
