package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import toolbox.EventBus
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** A remote file under the name the service registry uses. */
typealias RemoteRequest = RemoteFile

/**
 * A JSON file the app reads from the server's static files (config.json, dynamicStrings.json...),
 * downloaded and cached through StaticFileCache. Observers hear every load.
 */
class RemoteFile(val name: String) {

    /** Told about each load of the file. */
    interface Observer {
        fun onFailure(msg: String)

        /** [updated] is true when the bytes are a new copy just downloaded from the server. */
        fun onLoaded(name: String, data: ByteArray, updated: Boolean)
    }

    private val observers = CopyOnWriteArrayList<Observer>()
    private val loading = AtomicBoolean(false)
    private val updatesBus = EventBus<ByteArray>()

    @Volatile
    private var loadLatch = CountDownLatch(1)

    @Volatile
    var data: ByteArray? = null
        private set

    /** Where copies derived from this file are kept (see the per-locale dynamic strings). */
    val localFile: File
        get() = File(FlipboardManager.instance.sharedDirectory, name)

    fun addObserver(observer: Observer) {
        observers.addIfAbsent(observer)
        // An observer added after a load hears the loaded copy at once.
        data?.let { observer.onLoaded(name, it, false) }
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    /** Emits the bytes of every later load. */
    fun updates(): Observable<ByteArray> = updatesBus.events()

    /** The bytes of the last load; null until the file loaded. */
    val responseBytes: ByteArray?
        get() = data

    /** Emits this file after every later load. */
    val observable: Observable<RemoteFile>
        get() = updates().map { this }

    /**
     * Loads the file unless a load is running; StaticFileCache decides between the cached copy and
     * a download.
     */
    fun checkForUpdate() {
        if (!loading.compareAndSet(false, true)) return
        StaticFileCache[StaticFileInfo(name)].load()
            .subscribeOn(Schedulers.io())
            .subscribe({ event -> onFileEvent(event) }, { error ->
                loading.set(false)
                notifyFailure(error.message ?: error.toString())
            })
    }

    fun fetch() {
        checkForUpdate()
    }

    /** Drops the loaded copy so the next load reports the file as new, then loads it again. */
    fun forceUpdate() {
        reset()
        checkForUpdate()
    }

    /** Forgets the loaded copy; used when the locale changed. */
    fun reset() {
        data = null
        loadLatch = CountDownLatch(1)
    }

    /** Blocks until a load finished or [timeoutMillis] passed. */
    @Throws(InterruptedException::class)
    fun waitForLoad(timeoutMillis: Long): Boolean = loadLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)

    private fun onFileEvent(event: FileEvent?) {
        loading.set(false)
        val bytes = (event as? BinaryPayload)?.data
        if (bytes == null) {
            notifyFailure("$name unavailable")
            return
        }
        val updated = event is FileChanged
        data = bytes
        for (observer in observers) {
            try {
                observer.onLoaded(name, bytes, updated)
            } catch (e: Exception) {
                observer.onFailure(e.message ?: e.toString())
            }
        }
        updatesBus.post(bytes)
        loadLatch.countDown()
    }

    private fun notifyFailure(msg: String) {
        for (observer in observers) {
            observer.onFailure(msg)
        }
        loadLatch.countDown()
    }
}
