package flipboard.toolbox.usage

import android.content.Context
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import observers.EmptyObserver
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Abstract class for sending usage events from apps.
 *
 * Extending [UsageManager], you should
 *
 *  * implement all `abstract` and `open` members defined in this class
 *  * provide `usageUrl` and [version]
 *
 *
 * You can push events onto the stream by calling the [UsageManager.submit]
 * method.
 */
abstract class UsageManager protected constructor(
    context: Context,
    /**
     * Client to handle network calls.
     */
    private val httpClient: OkHttpClient,
    private val sendToFirebase: (UsageEvent) -> Unit = {},
    private val logToServer: (Throwable, String) -> Unit
) {
    // Events that could not be uploaded are appended here, one serialized event per line, and read
    // back by networkBecameAvailable.
    private val usageCacheFile: File = File(context.filesDir, "usage-events.json")

    val eventBus: Subject<UsageEvent> = PublishSubject.create<UsageEvent>().toSerialized()
    abstract fun getProductType(): UsageEvent.ProductType
    abstract fun getVersion(): String

    open fun getVariant(): String? = null

    open fun getUdid(): String? = null

    open fun getNetwork(): String? = null

    open fun getUserId(): Long = 0

    open fun getContentGuideEdition(): String? {
        return null
    }

    open fun getAppMode(): String? = null

    open fun getNetworkOperatorName(): String? = null

    open fun getActivatedVersion(): String? = null

    open fun getReferringCampaign(): String? = null

    open fun getRunningExperiments(): String? = null

    open fun getSessionId(): String? = null

    open fun getFromBriefing(): Boolean? = null

    open fun isInDarkTheme(): Boolean = false

    // Computed once at construction, so a later DST or time-zone change is not reflected. Example:
    // UTC+5:30 gives 19,800,000 ms / 60 / 1000 = 330.
    val utcOffsetMinutes: Int = run {
        val now = Calendar.getInstance()
        (now[Calendar.ZONE_OFFSET] + now[Calendar.DST_OFFSET]) / 60 / 1000
    }

    /**
     * @return A tally (in bytes) of all usage-related upload traffic.
     */
    val bytesTransferred = AtomicLong()

    init {
        // The manager built last is the one UsageEvent.submit hands events to.
        instance = this
        // Events are collected into one list until the stream stays quiet for GROUPING_TIME ms, so
        // a burst becomes a single upload.
        eventBus
            .buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
            .map { deflate(it) }
            .subscribe { upload(it.first, it.second) }
    }

    abstract fun readValues(inputStream: InputStream): List<UsageEvent>
    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, stream: OutputStream)
    abstract fun onUsageEventsSent(sent: List<UsageEvent>)

    private fun deflate(events: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        val serializedEvents = serialize(events)
        // The body is a form field, "data=" followed by the URL-encoded list, compressed to match
        // the "deflate" Content-Encoding header set in upload.
        val encoded = "data=" + java.net.URLEncoder.encode(serializedEvents, "UTF-8")
        val byteArray = encoded.toByteArray(Charsets.UTF_8)
        val compressed = java.io.ByteArrayOutputStream().also { out ->
            java.util.zip.DeflaterOutputStream(out).use { it.write(byteArray) }
        }.toByteArray()
        return Pair(events, compressed)
    }

    /**
     * Gets the current contents of the cache and then deletes it to start over again.  If the file
     * does not exist, then an empty list is returned.
     *
     * @return List of events in the cache.  The list will not be null but empty if the cache file
     * does not exist.
     */
    private val andEmptyCache: List<UsageEvent>
        get() {
            var usageEvents: List<UsageEvent> = emptyList()
            synchronized(this) {
                if (usageCacheFile.exists()) {
                    // The file is deleted only after readValues returns. If reading throws, the cache
                    // stays on disk for a later attempt.
                    usageCacheFile.inputStream().use {
                        usageEvents = readValues(it).toMutableList()
                        usageCacheFile.delete()
                    }
                }
            }
            return usageEvents
        }

    private fun getSimpleString(usageEvent: UsageEvent): String =
        "${usageEvent.event_category}/${usageEvent.event_action}"

    private fun upload(usageEvents: List<UsageEvent>, payload: ByteArray) {
        // Skips the request when nothing is cached and networkBecameAvailable produced an empty
        // list.
        if (usageEvents.isEmpty()) {
            return
        }
        val request = Request.Builder()
            .url(getUsageUrl())
            .header("Content-Encoding", "deflate")
            .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), payload))
            .build()

        startingUpload()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                finishedUpload()
                // Cached before recycling, because serializing needs the events to still be
                // intact.
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                finishedUpload()
                if (!response.isSuccessful) {
                    addToCache(usageEvents)
                } else {
                    onUsageEventsSent(usageEvents)
                }

                // A length of -1 means unknown. Clamping it to 0 keeps an unknown size from
                // lowering the tally.
                val sentBytes = max(0L, response.request().body()?.contentLength() ?: -1L)
                val receivedBytes = max(0L, response.body()?.contentLength() ?: -1L)
                bytesTransferred.addAndGet(sentBytes + receivedBytes)

                // Recycled on both outcomes, after addToCache or onUsageEventsSent has used the
                // events.
                UsageEvent.recycle(usageEvents)
                response.body()?.close()
            }
        })
    }

    /**
     * Push events into the cache.
     *
     * @param usageEvents to add to the current cache.
     */
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            // Opened in append mode so earlier cached events are kept. Synchronized so lines from
            // separate uploads don't interleave.
            FileOutputStream(usageCacheFile, true).use {
                usageEvents
                    .forEach { u ->
                        serialize(u, it)
                        it.write('\n'.code)
                    }
            }
        } catch (e: IOException) {
            val errorMessage = "Missed ${usageEvents.size} events: ${usageEvents.map { getSimpleString(it) }}"
            logToServer(e, errorMessage)
        }
    }

    // Subclasses must override this. The default throws on the first non-empty upload.
    open fun getUsageUrl(): String = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")

    /**
     * Force the cache to be sent to the server.
     */
    fun networkBecameAvailable() {
        // The cache is read on the main thread and sent through the same deflate and upload path
        // as live batches.
        Observable.just(1)
            .observeOn(AndroidSchedulers.mainThread())
            .map { andEmptyCache }
            .map { deflate(it) }
            .doOnNext { upload(it.first, it.second) }
            .subscribe(EmptyObserver())
    }

    /**
     * Submit a [UsageEvent] as a usage payload to the usage server.
     *
     * @param usageEvent        The event composed in the style of [UsageEvent].
     * @param forwardToFirebase `true` if this event should also
     * be sent to Firebase.
     * `false` if it should not.
     */
    fun submit(usageEvent: UsageEvent, forwardToFirebase: Boolean) {
        // The bus is serialized, so submit may be called from more than one thread.
        eventBus.onNext(usageEvent)

        if (forwardToFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    /**
     * Method that is called when `Request` begins execution.
     */
    protected open fun startingUpload() {}

    /**
     * Method that is called when `Request` ends execution.
     */
    protected open fun finishedUpload() {}

    companion object {
        private const val GROUPING_TIME = 1000L

        @JvmStatic
        lateinit var instance: UsageManager
            private set

        @JvmStatic
        fun constructAppVersionString(
            versionName: String,
            versionCode: Int,
            isFlipsterBuild: Boolean,
            isDebugBuild: Boolean
        ): String {
            // Debug takes precedence over Flipster. Example: "4.2.1", 1234, debug gives
            // "4.2.1-1234d".
            return (versionName + "-" + versionCode
                    + (if (isDebugBuild) "d" else (if (isFlipsterBuild) "b" else "")))
        }
    }
}
