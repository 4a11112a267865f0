/*
 * Builds the app's OkHttpClient and keeps the network state that its requests depend on.
 * Construction loads the stored mobile data setting, puts a pause-aware interceptor in front of
 * every supplied interceptor, and registers a connectivity receiver that keeps enabled, onWifi and
 * isMetered current. Changes to enabled, paused or onWifi go through the synchronized setState, as
 * do pause and resume. Those changes, and changes to the mobile data setting, post NetworkOnline
 * or NetworkOffline on stateObservable. trackBackgroundRequest counts running background work, and
 * while that count is above zero the interceptor lets requests through even when paused. The class
 * also creates job IDs and opens decoded response streams.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.Interceptor
import android.os.Looper
import helpers.AppStateHelper
import toolbox.EventBus
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Wraps the HTTP client and tracks connectivity, the paused state and the mobile data setting.
 */
class NetworkManager(
        private val sharedPrefs: SharedPreferences,
        val log: (String) -> Unit,
        private val disableNetworkingWhenPaused: () -> Boolean,
        interceptors: List<Interceptor>,
        networkInterceptors: List<Interceptor>,
        context: Context,
        timeoutSeconds: Long)
{
    /**
     * The connectivity receiver refreshes this on each broadcast; a change to it alone posts no
     * state event.
     */
    var isMetered = false
    /**
     * Stored under the "mobile_data" preference; the code compares it with "disabled", "ondemand"
     * and "ondemand_video_only", and null removes the preference.
     */
    private var mobileData: String? = null
    private var enabled = true
    private var onWifi = false

    /**
     * Starts paused when the app is not in the foreground at construction; afterwards it changes
     * only through setState, pause or resume.
     */
    private var paused = !AppStateHelper.isForeground()

    /**
     * Number of tracked background requests in flight; trackBackgroundRequest raises and lowers
     * it, and the interceptor reads it to decide whether a paused network may still send a
     * request.
     */
    private val backgroundRequestCount = AtomicInteger()

    val backgroundRequestCounter: AtomicInteger
        get() = backgroundRequestCount

    val isEnabled: Boolean
        get() = enabled

    val isPaused: Boolean
        get() = paused

    val stateObservable: Observable<SealedBase>
        get() = stateRelay.events()

    private val stateRelay = EventBus<SealedBase>()

    fun getMobileData(): String? {
        return mobileData
    }

    fun isOnDemandVideoOnly(): Boolean {
        return !isOnWifi && "ondemand_video_only" == mobileData
    }

    val client: OkHttpClient

    init {
        // Defaults to "enabled"; mobileData starts null, so any stored value counts as a change
        // and is written back and posted as a state event.
        setMobileData(sharedPrefs.getString("mobile_data", "enabled"))

        val builder = OkHttpClient.Builder()
        builder.cookieJar(ApiCookieJar())
        // It is inserted at index 0 below, so it runs before every supplied interceptor and can
        // answer paused requests without using the network.
        val backgroundInterceptor = Interceptor { chain ->
            val count = backgroundRequestCount.get()
            val request = chain.request()

            // A request is refused only when the network is paused, the callback returns true and
            // no tracked background request is running; for example, paused with count 1 proceeds,
            // while paused with count 0 gets the local 503.
            if (isNetworkPaused() && disableNetworkingWhenPaused.invoke()) {
                log.invoke("Background request count is $count (${request.url()})")

                if (isNetworkPaused() && count <= 0) {
                    // The local 503 carries the original request and a short text body, so callers
                    // get an ordinary failed response instead of an exception.
                    val responseBuilder = Response.Builder()
                    responseBuilder.code(503)
                    responseBuilder.protocol(Protocol.HTTP_2)
                    responseBuilder.message("Our network is paused")
                    responseBuilder.body(ResponseBody.create(null, "Our network is paused"))
                    responseBuilder.request(chain.request())

                    return@Interceptor responseBuilder.build()
                }
            }

            chain.proceed(request)
        }

        builder.interceptors().add(0, backgroundInterceptor)
        builder.interceptors().addAll(interceptors)
        builder.networkInterceptors().addAll(networkInterceptors)
        // Only the read timeout is configured; the other timeouts keep the builder's defaults.
        builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS)

        client = builder.build()

        // Recomputes the flags on each connectivity broadcast: no active network means disabled,
        // and only an active network of type Wi-Fi counts as Wi-Fi.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                    var cm: ConnectivityManager? = null
                    try {
                        cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (e: Exception) {
                        // A failing connectivity service is ignored and handled below as unknown connectivity.
                    }

                    if (cm != null) {
                        isMetered = cm.isActiveNetworkMetered
                        val activeInfo = cm.activeNetworkInfo
                        val onWifi = activeInfo != null && activeInfo.type == ConnectivityManager.TYPE_WIFI
                        val enabled = activeInfo != null
                        // paused flag is left unchanged
                        setState(enabled, isPaused, onWifi)
                    } else {
                        // Connectivity is unknown, so assume the network is enabled.
                        setState(true, isPaused, false)
                    }
                }
            }
        }

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(receiver, filter)
    }

    /**
     * Wi-Fi counts only while the network is enabled, so an onWifi flag left over after losing
     * connectivity reads false.
     */
    val isOnWifi: Boolean
        get() = enabled && onWifi

    /**
     * Only the paused flag changes; enabled and onWifi are passed back unchanged.
     */
    fun pause() {
        setState(enabled, true, onWifi)
    }

    fun resume() {
        setState(enabled, false, onWifi)
    }

    /**
     * Synchronized so the receiver, pause and resume update all three flags together; an event is
     * posted only when at least one flag actually changes, so repeated pause() calls emit once.
     */
    @Synchronized
    fun setState(enabled: Boolean, paused: Boolean, onWifi: Boolean) {
        if (this.enabled != enabled || this.paused != paused || this.onWifi != onWifi) {
            this.enabled = enabled
            this.paused = paused
            this.onWifi = onWifi
            // The event reflects the new state: NetworkOnline with the Wi-Fi flag when the network
            // is available and not paused, otherwise NetworkOffline.
            stateRelay.post(if (isActiveAndNotPaused()) NetworkOnline(isOnWifi) else NetworkOffline())
        }
    }

    /**
     * A repeated value is ignored; otherwise the value is saved (null removes the key) and the
     * state is posted again even if availability did not change.
     */
    fun setMobileData(setting: String?) {
        if (mobileData == setting) {
            return
        }

        mobileData = setting

        if (setting == null) {
            sharedPrefs.edit().remove("mobile_data").apply()
        } else {
            sharedPrefs.edit().putString("mobile_data", setting).apply()
        }
        stateRelay.post(if (isActiveAndNotPaused()) NetworkOnline(isOnWifi) else NetworkOffline())
    }

    fun isOnDemandOrDisabled(): Boolean {
        // Always false on Wi-Fi; off Wi-Fi it is true for the "ondemand" and "disabled" settings.
        return !isOnWifi && ("ondemand" == mobileData || "disabled" == mobileData)
    }

    fun logWebRequest(url: String) {
        // Requests to the beacon host are not logged.
        if (url.startsWith("https://beacon.api.example/")) {
            return
        }

        log.invoke("web request: $url")
    }

    /**
     * doFinally runs on complete, error and dispose, so each subscription raises the count once
     * and lowers it once, whichever way it ends.
     */
    fun <T : Any> trackBackgroundRequest(requestType: String): ObservableTransformer<T, T> {
        return ObservableTransformer { obs ->
            obs.doOnSubscribe(Consumer<Disposable> {
                val requestNumber = backgroundRequestCounter.addAndGet(1)
                log.invoke("Starting background request, count is $requestNumber ($requestType)")
            }).doFinally {
                val requestNumber = backgroundRequestCounter.decrementAndGet()
                log.invoke("Ending background request, count is $requestNumber ($requestType)")
            }
        }
    }

    private val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"

    private val random = Random()

    /**
     * @return a random job ID.
     */
    @Synchronized
    fun generateJobId(): String {
        // The result is always "a-" plus eight characters from the 36-symbol alphabet, ten
        // characters in all, for example "a-k3z09qbm".
        val sb = StringBuilder(10)
        sb.append("a-")
        for (i in 0..7) {
            sb.append(alphabet[random.nextInt(alphabet.length)])
        }
        return sb.toString()
    }

    fun getJobId(response: Response?): String? {
        return response?.header("FL-JOB-ID")
    }

    /**
     * Gives you the content of a response.
     *
     * @param response a response that has the data you want.
     * @return an input stream that transparently inflates content.
     * @throws IOException if the response or its body is missing or the content encoding is unknown.
     */
    @Throws(IOException::class)
    fun openDecodedStream(response: Response?): InputStream {
        // This check only warns: the stack trace is printed and the method carries on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            IOException(
                    "warning: opening connection on UI thread").printStackTrace()
        }
        if (response == null) {
            throw IOException("null response")
        }
        val entity = response.body()
        if (entity == null) {
            throw IOException("null response entity")
        } else {
            log.invoke("request input " + response.request().url())

            // Get the content, handling whatever's in "Content-Encoding"
            var input = entity.byteStream()
            // A gzip or deflate header (any case) wraps the stream for decompression, a missing
            // header returns the raw stream, and any other encoding throws.
            val encoding = response.header("Content-Encoding")
            if (encoding != null) {
                if (encoding.equals("gzip", ignoreCase = true)) {
                    input = GZIPInputStream(input)
                } else if (encoding.equals("deflate", ignoreCase = true)) {
                    input = InflaterInputStream(input)
                } else {
                    throw IOException("unknown content encoding: " + encoding)
                }
            }
            return input
        }
    }

    companion object

    /**
     * Returns "none" whenever isNetworkAvailable is false, which includes being off Wi-Fi with
     * mobile data set to "disabled".
     */
    fun getConnectionType(): String {
        return when {
            !isNetworkAvailable() -> "none"
            isOnWifi -> "wifi"
            else -> "mobile"
        }
    }

    fun isActiveAndNotPaused(): Boolean {
        return isNetworkAvailable() && !isNetworkPaused()
    }

    /**
     * For example, a network that is enabled on cellular with the "ondemand" setting still counts
     * as available; only "disabled" blocks it off Wi-Fi.
     */
    fun isNetworkAvailable(): Boolean {
        return enabled && (onWifi || mobileData != "disabled")
    }

    fun isNetworkPaused(): Boolean {
        return paused
    }

    /** True while the network can be used (same test as [isNetworkAvailable]). */
    val isConnected: Boolean
        get() = isNetworkAvailable()

    /**
     * Creates a a request builder with gzip+deflate encoding.
     */
    fun newEncodedRequestBuilder(): Request.Builder {
        // Because the header is set explicitly, OkHttp leaves the body compressed, and
        // openDecodedStream then inflates it.
        return Request.Builder().header("Accept-Encoding", "gzip, deflate")
    }
}
