/*
 * Keeps one disk copy of a static file for the current language, locale and app version, and
 * refreshes it with conditional HTTP requests. load() first recomputes the cache key. When the
 * device is online and the copy is missing or stale, it downloads; otherwise it emits the cached
 * or bundled copy. parseResponse writes new bytes and records the ETag, Last-Modified and key in
 * shared prefs. Any failure goes to onDownloadError, which falls back to whatever copy exists.
 * Subscribers get FileChanged for new bytes, FileUnchanged for an existing copy (with a fallback
 * flag), or FileUnavailable when no copy exists.
 */
package flipboard.service

import android.util.Log
import app.support.LocaleOverride
import flipboard.util.Logger
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import okio.Okio
import retrofit2.Response
import io.reactivex.rxjava3.core.Observable
import util.FileUtil
import util.subscribeOnIo

/**
 * A very simple disk-based caching to store static files
 */
class StaticFileCache(private val staticFileInfo: StaticFileInfo) {
    /**
     * The pref keys include the filename, so each static file keeps its own validators and cache
     * key.
     */
    private val prefKeyEntityTag = "ETag-" + staticFileInfo.filename
    private val prefKeyLastModified = "LastModified-" + staticFileInfo.filename
    private val prefKeyCachedFileKey = "CacheKey-" + staticFileInfo.filename
    /**
     * Both are reassigned by setupCacheFile on every load(), so they always reflect the latest
     * language, locale and version.
     */
    private lateinit var cacheKey: String
    private lateinit var cacheFile: File

    init {
        setupCacheFile()
    }

    private fun download(): Observable<FileEvent> {
        val etag = globalSharedPrefs.getString(prefKeyEntityTag, null)
        val lastModified = globalSharedPrefs.getString(prefKeyLastModified, null)
        // The stored ETag and Last-Modified make the request conditional, so an unchanged file
        // comes back as a 304 with no body.
        val call = FlipboardManager.instance.flapClient.client.downloadStaticFile(staticFileInfo.filename, etag, lastModified,
                lang, locale, staticFileInfo.extraParams)
        return call.subscribeOnIo()
                .map {
                    // A stream cannot carry null, so a missing body fails the request and the
                    // existing copy is used instead.
                    parseResponse(it) ?: throw NullPointerException("No body in the static file response")
                }
                .onErrorReturn {
                    // Every error in the chain ends here: network failures, wrong headers, 418, an
                    // unexpected status or a missing 200 body. So download() always emits an event
                    // rather than an error.
                    onDownloadError(it)
                }
    }

    private fun parseResponse(response: Response<ResponseBody>): FileEvent? {
        val headers = response.headers()
        // A response with neither marker header is rejected, so an intercepting page is never
        // written to the cache.
        if (!headers.names().contains("X-Flipboard-Server") && !headers.names().contains("x-amz-meta-flipboard")) {
            // Response is not a Flipboard response. This can happen if our API
            // responses are captured by a login screen on the network.
            throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
        }
        // A 304 has no body; a 200 without a body yields null.
        val body = response.body()
        // The inline use closes the body on every branch. The return null inside it exits
        // parseResponse directly.
        return body.use {
            when (response.code()) {
                418 -> {
                    val header = headers["X-Flipboard-Reason"]
                    // A 418 becomes an IOException carrying the server's reason header when that
                    // header is present. onDownloadError then turns it into a fallback to an
                    // existing copy.
                    throw IOException(if (header.isNullOrBlank()) "Service down for maintenance" else header)
                }
                304 -> {
                    if (log.isEnabled) {
                        Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                "[${staticFileInfo.filename}] File fetched, but not modified")
                    }
                    // Touching the file's timestamp restarts the expiry window, so a 304 postpones
                    // the next fetch just as a fresh download would.
                    cacheFile.setLastModified(System.currentTimeMillis())
                    FileUnchanged(loadFile(), false)
                }
                200 -> {
                    if (body == null) return null
                    // The body is streamed to a sibling temp file first, so a failed write never
                    // replaces a good cached copy.
                    val tempFile = File("$cacheFile.temp")
                    Okio.sink(tempFile).use {
                        body.source().readAll(it)
                    }

                    if (cacheFile.exists()) {
                        // The old copy is deleted first so the rename has a free target.
                        cacheFile.delete()
                    }

                    if (!tempFile.renameTo(cacheFile)) {
                        throw IOException("Couldn't rename $tempFile to $cacheFile")
                    }

                    globalSharedPrefs.edit().let {
                        // A missing header removes the stored validator, so the next request never
                        // sends a value that belongs to an older copy.
                        val newEtag = headers["Etag"]
                        if (newEtag != null) {
                            it.putString(prefKeyEntityTag, newEtag)
                        } else {
                            it.remove(prefKeyEntityTag)
                        }

                        val newLastModified = headers["Last-Modified"]
                        if (newLastModified != null) {
                            it.putString(prefKeyLastModified, newLastModified)
                        } else {
                            it.remove(prefKeyLastModified)
                        }

                        // Recording the key lets setupCacheFile later recognise whether this file
                        // matches the current language, locale and version.
                        it.putString(prefKeyCachedFileKey, cacheKey)
                        it.apply()
                    }
                    if (log.isEnabled) {
                        Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                "[${staticFileInfo.filename}] File fetched")
                    }
                    FileChanged(loadFile())
                }
                else -> throw IOException("Unexpected HTTP response")
            }
        }
    }

    private fun onDownloadError(e: Throwable?): FileEvent {
        // Fetch failed. If no copies of this file exist, return error. Otherwise, use any existing copy.
        return if (!cacheFile.exists() && staticFileInfo.bundledAssetPath == null) {
            if (log.isEnabled) {
                val tag = if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}"
                val message = "[${staticFileInfo.filename}] Failed to fetch file, with no other copies available :("
                if (e == null) {
                    Log.d(tag, message)
                } else {
                    Log.d(tag, message, e)
                }
            }
            FileUnavailable()
        } else {
            if (log.isEnabled) {
                val tag = if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}"
                val cacheLabel = if (cacheFile.exists()) "old cached" else "bundled"
                val message = "[${staticFileInfo.filename}] Failed to fetch file, using $cacheLabel copy"
                if (e == null) {
                    Log.d(tag, message)
                } else {
                    Log.d(tag, message, e)
                }
            }
            FileUnchanged(loadFile(), true)
        }
    }

    /**
     * Both getters are evaluated on each access. The content guide uses its own language and
     * locale instead of the device defaults.
     */
    private val lang: String
        get() = if (staticFileInfo == StaticFileInfo.CONTENT_GUIDE) ContentGuideManager.contentGuideLanguage else Locale.getDefault().language

    private val locale: String
        get() = if (staticFileInfo == StaticFileInfo.CONTENT_GUIDE) ContentGuideManager.contentGuideLocale else LocaleOverride.getEffectiveLocale()

    private fun isCacheFileExpired(): Boolean {
        // With a config value of 0, the limit stays at 1 hour; with 1800 seconds, it is 30
        // minutes.
        var expiration = TimeUnit.HOURS.toMillis(1)
        val configExpirationTime = TimeUnit.SECONDS.toMillis(AppConfig.getCurrent().refetchSectionsAndConfigJSONBackgroundDuration.toLong())
        if (configExpirationTime > 0) {
            expiration = configExpirationTime
        }
        if (FlipboardManager.instance.networkManager.isMetered) {
            // Current network is metered, let's fetch at most once per day per file.
            expiration = Math.max(expiration, TimeUnit.DAYS.toMillis(1))
        }
        val now = System.currentTimeMillis()
        // File.lastModified returns 0 for a missing file, so a missing file always counts as
        // expired.
        return now - cacheFile.lastModified() >= expiration
    }

    private fun loadFile(): ByteArray? {
        try {
            // A cached file takes precedence over the bundled asset.
            val stream: InputStream? = if (cacheFile.exists()) {
                cacheFile.inputStream()
            } else if (staticFileInfo.bundledAssetPath != null) {
                FlipboardManager.instance.assets.open(staticFileInfo.bundledAssetPath!!)
            } else {
                null
            }
            stream?.use { inputStream ->
                val bytes = ByteArray(inputStream.available())
                DataInputStream(inputStream).readFully(bytes)
                return bytes
            }
        } catch (e: IOException) {
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "[${staticFileInfo.filename}] Failed to load ${if (cacheFile.exists()) "cached" else "bundled"} file", e)
            }
        }
        // Null is returned when no copy exists or reading it failed.
        return null
    }

    private fun setupCacheFile() {
        if (log.isEnabled) {
            Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                    "[" + staticFileInfo.filename + "] setting up cache file for lang=" + lang +
                    ", locale=" + locale +
                    ", version=" + FlipboardManager.instance.flapClient.versionName)
        }

        // The key joins filename, language, locale and client version and is then hashed with
        // SHA-1. A change in any of these gives a new file name.
        var key = staticFileInfo.filename + "-" + lang + "-" + locale + "-" + FlipboardManager.instance.flapClient.versionName
        key = FileUtil.SHA1str(key)
        cacheKey = key
        cacheFile = File(FlipboardManager.instance.sharedDir, cacheKey)

        // Without a stored key there is nothing old to clean up.
        val existingKey = globalSharedPrefs.getString(prefKeyCachedFileKey, null)
                ?: // There is no cache file
                return
        if (existingKey != cacheKey) {
            // There is an outdated cache file
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "[${staticFileInfo.filename}] Old cache file found, deleting...")
            }
            // A key mismatch means the stored validators describe a different file, so they are
            // dropped along with the old file. This forces a full download rather than a 304
            // against bytes that no longer exist.
            globalSharedPrefs.edit()
                    .remove(prefKeyEntityTag)
                    .remove(prefKeyLastModified)
                    .remove(prefKeyCachedFileKey)
                    .apply()
            File(FlipboardManager.instance.sharedDir, existingKey).delete()
        }
    }

    fun load(): Observable<FileEvent> {
        // Recomputed on each call because the language or locale may have changed since
        // construction.
        setupCacheFile()

        // The device must be online, and the cache file must be missing or past
        // isCacheFileExpired. Offline, or with a fresh cache, no request is made.
        if (FlipboardManager.instance.networkManager.isNetworkAvailable() && (!cacheFile.exists() || isCacheFileExpired())) {
            // First launch, cache expired, the user is now online - whatever it is, let's fetch.
            return download()
        }

        return if (!cacheFile.exists() && staticFileInfo.bundledAssetPath == null) {
            // We are offline and there is no cache file nor bundled file. Return error.
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "[${staticFileInfo.filename}] No network and no copies available :(")
            }
            Observable.just<FileEvent>(FileUnavailable())
        } else {
            // We are offline, or the cache file has not expired.
            // Return the cache file if it exists, and fallback to the bundled file.
            if (log.isEnabled) {
                val cacheLabel = if (cacheFile.exists()) "cached" else "bundled"
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "[${staticFileInfo.filename}] Using $cacheLabel copy (network available = ${FlipboardManager.instance.networkManager.isNetworkAvailable()}" +
                        ", cache file exists = ${cacheFile.exists()}, cache file expired = ${isCacheFileExpired()}" +
                        ", bundled file exists = ${staticFileInfo.bundledAssetPath != null})")
            }
            // Offline or unexpired: the cached copy is preferred, then the bundled asset, and the
            // event is flagged as a fallback.
            Observable.just<FileEvent>(FileUnchanged(loadFile(), true))
        }
    }

    companion object {
        @JvmStatic
        val log = Logger.create("static")

        /**
         * Filled lazily by get, so each StaticFileInfo reuses a single instance after its first
         * lookup.
         */
        private val cacheMap: MutableMap<StaticFileInfo, StaticFileCache?> = mutableMapOf()

        operator fun get(staticFileInfo: StaticFileInfo): StaticFileCache =
                cacheMap[staticFileInfo] ?: StaticFileCache(staticFileInfo).apply { cacheMap[staticFileInfo] = this }
    }
}
