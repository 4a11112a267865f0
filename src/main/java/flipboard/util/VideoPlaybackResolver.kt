package flipboard.util

import android.net.Uri
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import util.observeOnMain
import util.subscribeOnIo
import observers.EmptyObserver
import app.feed.YoutubeHelper
import okhttp3.Request
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

object VideoPlaybackResolver {
    private val CACHE_DURATION_MS = TimeUnit.DAYS.toMillis(1)

    /**
     * Returns the appropriate [PlaybackType] depend on the video url.
     */
    fun resolvePlaybackType(url: String?, mediaProviderName: String?, videoMediaType: String?): PlaybackType = when {
        url == null -> PlaybackType.INVALID

        // YouTube is checked first, so YouTube URLs never resolve to NATIVE. installState 1 uses
        // the app, 2 the API, and anything else a webview.
        mediaProviderName == "youtube" || Uri.parse(url).host?.contains("youtube.com") == true -> when (YoutubeHelper.installState) {
            1 -> PlaybackType.YOUTUBE_APP
            2 -> PlaybackType.YOUTUBE_API
            else -> PlaybackType.YOUTUBE_WEBVIEW
        }

        // Any videoMediaType forces native playback. Extensions are matched on the path only, so
        // query strings do not block a match.
        videoMediaType != null || AppConfig.current().allowedVideoFileExtensions.any {
            Uri.parse(url).path?.endsWith(it) == true
        } -> PlaybackType.NATIVE

        // feedapp.example URLs not matched above are never opened in a webview.
        Uri.parse(url).host?.contains("feedapp.example") == true -> PlaybackType.INVALID

        else -> PlaybackType.WEBVIEW
    }


    /**
     * Returns true if the network is neither offline nor metered.
     */
    @JvmStatic
    fun isFlipTvEligible(): Boolean {
        FlipboardManager.instance.networkManager.run {
            return isNetworkAvailable() && !isMetered
        }
    }

    /**
     * Videos may start by themselves: the mobile data setting does not hold them back and the
     * network is neither offline nor metered.
     */
    @JvmStatic
    fun isAutoPlayEnabled(): Boolean =
        !FlipboardManager.instance.networkManager.isOnDemandOrDisabled() && isFlipTvEligible()

    /**
     * Fetches the "c" cookies from the media server into a string set.
     */
    private fun fetchCookies(): Set<String> {
        val request = Request.Builder().url("https://c.ms.feedapp.example/c").build()
        // execute() blocks, so this must run off the main thread. For example, "c=abc;
        // Domain=ms.feedapp.example; Path=/" is kept as "c=abc".
        return FlipboardManager.instance.flapClient.cookieClient.newCall(request).execute().use { response ->
            response.headers("Set-Cookie").mapNotNullTo(mutableSetOf()) { cookie ->
                if (cookie.contains("Domain=ms.feedapp.example")) {
                    // Keep only the name=value part and drop the cookie attributes
                    cookie.split(';')[0]
                } else {
                    null
                }
            }
        }
    }

    private fun saveCookies(cookieSet: Set<String>) = with(globalSharedPrefs.edit()) {
        putStringSet("pref_key_ftv_c_set", cookieSet)
        // The timestamp is written with the set, even an empty one, so cache age counts from the
        // last completed fetch.
        putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
        apply()
    }

    fun getCookies(): Set<String>? = globalSharedPrefs.getStringSet("pref_key_ftv_c_set", null)

    /**
     * Performs a request to fetch the "c" cookies for eligible FlipTV users.
     *
     * @param force if true, will fetch cookies regardless of cache status
     */
    fun refreshCookies(force: Boolean) {
        if (!FlipboardManager.instance.currentUser.isFlipTvUser) return

        val lastFetchCosmos = globalSharedPrefs.getLong("pref_key_ftv_c_last_fetch_timestamp", 0)
        val currentCosmos = getCookies()
        // Without force, a non-empty set younger than one day is reused. A missing timestamp reads
        // as 0 and so counts as expired.
        if (!force && !currentCosmos.isNullOrEmpty() && System.currentTimeMillis() - lastFetchCosmos < CACHE_DURATION_MS) return

        // fromCallable defers the blocking fetch until subscription on the IO scheduler. The
        // result is saved on the main thread.
        Observable.fromCallable {
            fetchCookies()
        }.observeOnMain()
            .subscribeOnIo()
            .doOnNext {
                saveCookies(it)
            }
            .subscribe(EmptyObserver())
    }

    enum class PlaybackType(val usageName: String) {
        NATIVE("watchview"),
        YOUTUBE_API("youtubeApi"),
        YOUTUBE_APP("youtubeApp"),
        YOUTUBE_WEBVIEW("youtubeWebview"),
        WEBVIEW("webview"),
        INVALID("invalid")
    }
}
