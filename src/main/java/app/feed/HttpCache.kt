package app.feed

import android.content.Context
import android.util.Log
import android.util.Pair
import common.Optional
import flipboard.preference.CacheSettingsFragment
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import flipboard.util.ImageDownloadInterceptor
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import io.reactivex.rxjava3.core.Observable
import util.FileUtil
import util.subscribeOnIo
import java.io.File
import java.io.IOException

/**
 * Gets bytes / stream for a url through a network call / from cache. On network failure returns null.
 */
object HttpCache {
    /**
     * Both lazy holders are assigned when the object initializes, so reading cache in this block
     * works although cacheHolder is declared below; building the client also creates the cache.
     */
    private val clientHolder = lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.interceptors().add(ImageDownloadInterceptor())
        builder.addNetworkInterceptor(Interceptor { chain ->
            val original = chain.request()
            chain.proceed(
                original.newBuilder()
                    .url(original.url().toString())
                    .build()
            )
        })
        builder.cache(cache)
        builder.build()
    }
    private val defaultClient: OkHttpClient
        get() = clientHolder.value

    /**
     * Cache holder.
     */
    private val cacheHolder = lazy {
        val context = FlipboardManager.instance.context
        // With externalStorage true, the storage location not chosen has its dir deleted in the
        // background.
        val cacheDir = getCacheDir(context, "download-cache", true)
        // 32 × 1024 × 1024 = 33,554,432 bytes.
        Cache(cacheDir, 32L * 1024 * 1024)
    }
    private val cache: Cache
        get() = cacheHolder.value

    /**
     * Emits the bytes and content type of [url], loaded on the IO scheduler through the client with the cache.
     */
    /** [fetchBytes], each result as a [rx.Result] whose value is null when the download failed. */
    @JvmStatic
    fun fetch(url: String): Observable<rx.Result<Pair<ByteArray, String>>> =
        fetchBytes(url).map { rx.Result<Pair<ByteArray, String>>(it.value) }

    @JvmStatic
    fun fetchBytes(url: String): Observable<Optional<Pair<ByteArray, String>?>> =
        Observable.just(url)
            .subscribeOnIo()
            .flatMap { fetchBytesWithDefaultClient(it) }

    private fun fetchBytesWithDefaultClient(url: String): Observable<Optional<Pair<ByteArray, String>?>> =
        fetchBytesWithClient(url, defaultClient)

    /**
     * Gets bytes from server using [client] and wraps in [Optional].
     * @return [Optional] of ([ByteArray], content type) pair
     */
    private fun fetchOptionalBytes(
        client: OkHttpClient,
        url: String
    ): Optional<Pair<ByteArray, String>?> =
        Optional<Pair<ByteArray, String>?>(readBytes(url, client))

    /**
     * Reads the bytes of [url] using [client].
     * @return data and content type, or null if the response is not successful, has no body or an error occurred
     */
    private fun readBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        var response: Response? = null
        try {
            response = client.newCall(Request.Builder().url(url).build()).execute()
            // Non-successful responses and IOExceptions end in null; other exceptions propagate.
            if (response!!.isSuccessful) {
                val body: ResponseBody = response.body() ?: return null

                val data = body.bytes()
                // A missing content type becomes the string "null", not a null value.
                val contentType = body.contentType().toString()
                body.close()
                return Pair(data, contentType)
            }
        } catch (e: IOException) {
            logDebug("getBytes failed for url: $url", e)
        } finally {
            response?.body()?.close()
        }

        return null
    }

    @JvmStatic
    fun getFromCacheWithDefaultClient(url: String): Pair<ByteArray, MediaType?>? {
        return getFromCache(url, defaultClient)
    }

    fun getFromCache(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        try {
            val response =
                client.newCall(
                    Request.Builder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .url(url)
                        .build()
                ).execute()
            val body = response.body()

            body?.let {
                val data = body.bytes()
                body.close()

                // An empty cached body counts as a miss.
                if (data.isNotEmpty()) {
                    return Pair(data, body.contentType())
                }
            }
        } catch (e: IOException) {
            logDebug("getFromCache failed for url: $url", e)
        }

        return null
    }

    fun fetchResponse(url: String, client: OkHttpClient): Observable<ResponseBody> =
        Observable.just(url)
            .subscribeOnIo()
            .map { aString -> requireNotNull(fetchResponseBody(client, aString)) { "no body for $aString" } }

    private fun fetchResponseBody(client: OkHttpClient, url: String): ResponseBody? {
        return try {
            // The returned body is left open and the caller must close it; an IOException yields
            // null.
            client.newCall(Request.Builder().url(url).build()).execute().body()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun hasInCache(url: String, client: OkHttpClient): Boolean {
        try {
            val response =
                client.newCall(
                    Request.Builder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .url(url)
                        .build()
                ).execute()
            // The status code stays readable after close.
            response.close()
            return response.isSuccessful
        } catch (e: IOException) {
            logDebug("hasInCache failed for url: $url", e)
        } catch (e: IllegalArgumentException) {
            logDebug("hasInCache failed for url: $url", e)
        }

        return false
    }

    /**
     * Gets url bytes using given [client] and wraps them in [Optional].
     * @return [Optional] of ([ByteArray], content type) pair
     */
    fun fetchBytesWithClient(
        url: String,
        client: OkHttpClient
    ): Observable<Optional<Pair<ByteArray, String>?>> =
        Observable.just(url)
            .subscribeOnIo()
            .map { fetchOptionalBytes(client, it) }

    /**
     * Returns the cache [File] named [dirName]: the readable external files dir, or the internal dir
     * when there is none or internal storage is preferred. If [externalStorage] is set, the dir that
     * is not returned is deleted in the background.
     */
    fun getCacheDir(context: Context, dirName: String, externalStorage: Boolean): File {
        val preferredStorageLocation = CacheSettingsFragment.getCacheLocation()
        var internalDir = context.getDir(dirName, Context.MODE_PRIVATE)
        val externalDir = context.getExternalFilesDir(dirName)
        // getExternalFilesDir returns null when shared storage is unavailable; an unreadable dir
        // is treated the same way.
        val externalDirWithCheck = if (externalDir?.canRead() == true) externalDir else null

        // Use the internal dir when there is no readable external dir or internal storage is preferred
        if (externalDirWithCheck == null || preferredStorageLocation == CacheSettingsFragment.StorageLocation.INTERNAL_STORAGE) {
            val toBeReturned = internalDir
            // The lambda below captures this var, so after the reassignment the background delete
            // targets the external dir (null when absent), not the internal dir being returned.
            internalDir = externalDirWithCheck
            return if (externalStorage) {
                FlipboardManager.instance.subscribeInBackground { FileUtil.delete(internalDir) }
                toBeReturned
            } else {
                toBeReturned
            }
        } else {
            return if (externalStorage) {
                // Here internalDir is unchanged, so the internal dir is deleted in the background
                // while the external one is returned.
                FlipboardManager.instance.subscribeInBackground { FileUtil.delete(internalDir) }
                externalDirWithCheck
            } else {
                externalDirWithCheck
            }
        }
    }

    @JvmStatic
    fun clearCache() {
        cache.evictAll()
    }

    private fun logDebug(message: String, e: Throwable) {
        val logger = Logger.main
        if (logger.isEnabled()) {
            Log.d(
                if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name,
                message,
                e
            )
        }
    }
}
