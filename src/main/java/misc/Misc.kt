package misc

import android.os.SystemClock
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import toolbox.EventBus

object AppGlobals {
    @JvmStatic
    fun getManager(): FlipboardManager = FlipboardManager.instance
}

/** When and how often the app came to the foreground in this process. */
object AppStartTracker {
    @Volatile
    var foregroundCount = 0
        private set

    @Volatile
    var lastForegroundTime = 0L
        private set

    @JvmStatic
    @Synchronized
    fun onForeground() {
        foregroundCount++
        lastForegroundTime = SystemClock.elapsedRealtime()
    }
}

/** Tells its subscribers when the first-launch state of the app has changed. */
object FirstLaunchState {
    private val bus = EventBus<Unit>()

    @JvmStatic
    fun notifyChanged() = bus.post(Unit)

    @JvmStatic
    fun changes(): Observable<Unit> = bus.events()
}

/** Work queued to run once, when the app's manager has finished initializing. */
object StartupTasks {
    private val tasks = ArrayList<() -> Unit>()
    private var ran = false

    /** Queues [task]; after the start it runs at once. */
    @JvmStatic
    fun add(task: () -> Unit) {
        val runNow = synchronized(this) {
            if (!ran) tasks.add(task)
            ran
        }
        if (runNow) {
            task()
        }
    }

    /** Runs the queued tasks, in the order they were added. */
    @JvmStatic
    fun run() {
        val queued = synchronized(this) {
            ran = true
            ArrayList(tasks).also { tasks.clear() }
        }
        queued.forEach { it() }
    }
}

/** The colour sets that grid rows repeat, in their order: the table of contents' tile colours. */
object ColorSets {
    val values: IntArray get() = app.toc.SectionActions.colors
}
