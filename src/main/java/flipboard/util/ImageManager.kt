/*
 * Loads images into views and bitmaps through Picasso and an OkHttp client that share one
 * size-limited disk cache, with an LRU memory cache behind Picasso, all set up when the object is
 * first touched. A caller builds one request with create, with or from, gives it a source (an
 * Image, a ValidImage or a URL) and options in any order, then sends it into an ImageView, an
 * FLMediaView or a Bitmap stream. In a media view a GIF url is decoded as an animated Movie: one
 * shared download runs per url, the result is kept weakly afterwards, and any error falls back to
 * Picasso. When the network manager reports on-demand or disabled mode, a media view loads only
 * what the download cache already holds and otherwise shows a placeholder and hands itself the
 * request for later. The decoded movies, in-flight downloads and bitmap targets live in fields
 * shared by every request.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.collection.ArrayMap
import app.feed.ClipRoundTransformation
import app.feed.CrashReporter
import app.feed.HttpCache
import app.feed.FocusedCropTransformation
import app.feed.ImageItem2
import app.feed.ImageWrapper
import app.feed.ItemLayout
import app.feed.bindTo
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.preference.CacheSettingsFragment
import flipboard.service.FlipboardManager
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Okio
import res.R
import rx.BindTransformer
import rx.EmptyObserver
import rx.ObserverAdapter
import rx.Optional
import toolbox.AndroidUtil
import toolbox.FileUtil
import com.jakewharton.rxbinding4.view.globalLayouts
import com.jakewharton.rxbinding4.view.layoutChanges

object ImageManager {

    /**
     * Built on first use. The size is the cache setting in megabytes, raised to at least 32: a
     * setting of 100 gives 104857600 bytes, a setting of 10 gives 32 MB, which is 33554432 bytes.
     */
    private val diskCache: Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val downloadCache = HttpCache.getCacheDir(context, "image-download-cache", true)
        val sizeMegabytes = maxOf(32, CacheSettingsFragment.getCacheSize().sizeMegabytes)
        Cache(downloadCache, (sizeMegabytes * 1024 * 1024).toLong())
    }
    private val diskCacheName = "image_manager_disk_cache"
    /**
     * Decoded GIF movies by url, held weakly so a Movie lives only while some drawable still uses
     * it. This map is also the lock for observableMap, and every read or write of either happens
     * inside synchronized(list).
     */
    val list = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * In-flight GIF decode streams by url, so concurrent requests for one url share a single
     * download; an entry is removed when its stream terminates or loses its last subscriber.
     */
    val observableMap: MutableMap<String, io.reactivex.rxjava3.core.Observable<out Drawable>> = ArrayMap()
    val GIF_LOAD_LOG = Logger.getLog("gif_loading")
    private val clearedOldCacheKey = "has_cleared_old_glide_cache"
    /**
     * Holds each loadBitmap target from the start of its load until one of its callbacks removes
     * it.
     */
    private val targets = mutableSetOf<Target>()
    /**
     * Copies the network manager's client, adds the disk cache and two interceptors. Picasso's
     * downloader and every HttpCache call here use this one client, so all of them read and fill
     * the same cache.
     */
    val imageDownloadClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.cache(diskCache)
        builder.interceptors().add(ImageDownloadInterceptor())
        builder.addNetworkInterceptor(CacheHeaderInterceptor())
        builder.build()
    }
    /**
     * Assigned in init and handed to Picasso, so clearing it drops Picasso's in-memory bitmaps.
     */
    private val memoryCache: LruCache

    /**
     * Evicts every entry from the disk cache. IOException and InterruptedException are only logged
     * at debug level when the main log is enabled, and never reach the caller.
     */
    @JvmStatic
    fun clearDiskCache() {
        try {
            this.diskCache.evictAll()
        } catch (e: IOException) {
            val log = Logger.main
            if (log.isEnabled) {
                android.util.Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "And exception occurred when clearing image disk cache", e)
            }
        } catch (e: InterruptedException) {
            val log = Logger.main
            if (log.isEnabled) {
                android.util.Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "And exception occurred when clearing image disk cache", e)
            }
        }

    }

    /**
     * Empties only the memory cache; files in the disk cache stay.
     */
    @JvmStatic
    fun clearMemoryCache() {
        this.memoryCache.clear()
    }

    /**
     * Each call makes a new Loader, so options never carry over from one request to the next.
     */
    @JvmStatic
    fun create(application: Context): ImageRequestBuilder {
        return Loader(application)
    }

    /** The fluent form of [create]: source and options in any order, then the target. */
    @JvmStatic
    fun with(context: Context): RequestBuilder = RequestBuilder(Loader(context))

    /**
     * Same as with.
     */
    @JvmStatic
    fun from(context: Context): RequestBuilder = with(context)

    /** One request; each call sets a part of it and returns the same builder. */
    class RequestBuilder internal constructor(private val request: ImageRequest) {
        // Replaces the image source, and a null image clears it. When both an image and a url are
        // set, the image's url is tried first, because scaledUrl, urlForSize and gifUrl all fall
        // back to the url only when the source gives none.
        fun load(image: Image?): RequestBuilder = apply { request.loadImage(image) }

        fun load(validImage: ValidImage?): RequestBuilder = apply { request.loadValidImage(validImage) }

        fun load(url: String?): RequestBuilder = apply { request.loadUrl(url) }

        fun loadImage(image: Image?): RequestBuilder = load(image)

        fun loadUrl(url: String?): RequestBuilder = load(url)

        /** A null drawable leaves the request without a placeholder. */
        fun placeholder(drawable: Drawable?): RequestBuilder = apply { if (drawable != null) request.withPlaceholder(drawable) }

        // Ids of 0 or below are ignored when the load runs, because the loader checks
        // placeholderRes > 0.
        fun placeholder(resId: Int): RequestBuilder = apply { request.withPlaceholderResource(resId) }

        // A round crop with no border.
        fun circleCrop(): RequestBuilder = apply { request.circleCrop() }

        // Same as circleCrop.
        fun clipRound(): RequestBuilder = circleCrop()

        // Sets CENTER_CROP, which makes applyScaleType use a plain center crop instead of the
        // image's focus point.
        fun crop(): RequestBuilder = apply { request.centerCrop() }

        // Sets FIT_CENTER, which applyScaleType turns into centerInside.
        fun fitCenter(): RequestBuilder = apply { request.fitCenter() }

        // Sets fitInside, which wins over any scale type and over the focus point.
        fun fit(): RequestBuilder = apply { request.fitInsideBounds() }

        /** Nothing more to set: the request is complete as it stands. */
        fun prepare(): RequestBuilder = this

        /** Starts loading into [imageView] now; the stream gives the view. */
        fun into(imageView: ImageView): io.reactivex.rxjava3.core.Observable<View> {
            // The returned stream emits the view right away, before the image arrives, and reports
            // neither success nor failure of the load.
            request.into(imageView)
            return io.reactivex.rxjava3.core.Observable.just(imageView)
        }

        /** Starts loading into [mediaView] now; the stream gives the view. */
        fun into(mediaView: FLMediaView): io.reactivex.rxjava3.core.Observable<View> {
            // Setting the media view first enables the GIF path and the cache-only check for this
            // load.
            request.intoMediaView(mediaView)
            return io.reactivex.rxjava3.core.Observable.just(mediaView)
        }

        /** The image as a bitmap of at most [width] x [height]. */
        fun into(width: Int, height: Int): io.reactivex.rxjava3.core.Observable<Bitmap> = request.loadBitmap(width, height)

        // Same load as into(imageView), without a stream.
        fun intoImageView(imageView: ImageView) {
            request.into(imageView)
        }
    }

    /**
     * Options that can be set before a source. Each load method returns ImageRequest, which adds
     * the methods that need a source, so a caller reaches them only after naming what to load. The
     * Loader implementing both is one mutable object.
     */
    interface ImageRequestBuilder {

        fun circleCropWithBorder(borderThicknessPx: Int, borderColor: Int): ImageRequestBuilder

        fun fitCenter(): ImageRequestBuilder

        fun withPlaceholder(drawable: Drawable): ImageRequestBuilder

        fun withPlaceholderResource(resId: Int): ImageRequestBuilder

        fun circleCrop(): ImageRequestBuilder

        fun loadImage(image: Image?): ImageRequest

        fun noGif(): ImageRequestBuilder

        fun noFade(): ImageRequestBuilder

        fun loadValidImage(validImage: ValidImage?): ImageRequest

        fun keepAlpha(): ImageRequestBuilder

        fun loadUrl(url: String?): ImageRequest
    }

    /**
     * Re-declares the option setters so that chaining after a source keeps the wider ImageRequest
     * type.
     */
    interface ImageRequest : ImageRequestBuilder {

        override fun circleCropWithBorder(borderThicknessPx: Int, borderColor: Int): ImageRequest

        override fun fitCenter(): ImageRequest

        override fun withPlaceholder(drawable: Drawable): ImageRequest

        override fun withPlaceholderResource(resId: Int): ImageRequest

        override fun circleCrop(): ImageRequest

        /**
         * Both sizes must be above zero; otherwise an IllegalArgumentException is thrown at call
         * time instead of as a stream error.
         */
        fun loadBitmap(width: Int, height: Int): io.reactivex.rxjava3.core.Observable<Bitmap>

        /**
         * Null when there is no url to load.
         */
        fun loadBytes(): io.reactivex.rxjava3.core.Observable<common.Optional<Pair<ByteArray, String>?>>?

        fun intoMediaView(mediaView: FLMediaView)

        fun fitInsideBounds(): ImageRequest

        fun centerCrop(): ImageRequest

        /**
         * Looks in the disk cache for the url picked for this size; loadFromDownloadCache runs the
         * same lookup on the io scheduler.
         */
        fun isCached(width: Int, height: Int): Boolean

        /**
         * The bitmap at its own size, never enlarged.
         */
        fun maxSize(): io.reactivex.rxjava3.core.Observable<Bitmap>

        fun getCachedBytes(): Pair<ByteArray, okhttp3.MediaType?>?

        fun intoEvents(mediaView: FLMediaView): io.reactivex.rxjava3.core.Observable<View>

        /**
         * Also false when the source says the image is still.
         */
        fun isGif(): Boolean

        fun fetchResponseBody(): io.reactivex.rxjava3.core.Observable<ResponseBody>

        /**
         * Makes a media-view load skip the cache-only check and always fetch.
         */
        fun skipCacheCheck(): ImageRequest

        fun into(imageView: ImageView)
    }

    /**
     * Runs once, on first access to the object. Picasso refuses a second singleton, and also
     * refuses one once Picasso.get() has already built the default, so this object has to be
     * touched before any other Picasso use in the process.
     */
    init {
        val application = FlipboardManager.instance
        val appContext = application.appContext
        memoryCache = LruCache(appContext)
        // Picasso's downloader uses imageDownloadClient, so Picasso reads go through the same disk
        // cache that HttpCache.hasInCache checks.
        Picasso.setSingletonInstance(Picasso.Builder(appContext).memoryCache(memoryCache).downloader(OkHttp3Downloader(ImageManager.imageDownloadClient)).build())
        // The flag is written only inside the delayed block, so if the process ends before that
        // second passes, the folder is deleted on the next start instead.
        if (!application.prefs.getBoolean(clearedOldCacheKey, false)) {
            // the old cache folder is removed once, a little after start-up
            application.postOnMainDelayed(1000L) {
                appContext.cacheDir?.let { cacheDir -> FileUtil.delete(File(cacheDir, diskCacheName)) }
                application.prefs.edit().putBoolean(clearedOldCacheKey, true).apply()
            }
        }
    }

    /**
     * Holds every option of one request as a field, read only when a load starts, so options may
     * be set in any order; only the source is overwritten by a later load call. Calling into twice
     * on the same Loader starts two loads with the same options.
     */
    private class Loader(context: Context) : ImageRequest {

        var mediaView: FLMediaView? = null
        /**
         * Zero means no resource placeholder.
         */
        var placeholderRes: Int = 0
        var placeholder: Drawable? = null
        var fitInside: Boolean = false
        /**
         * Null means centerCrop unless fitInside or a focus point applies.
         */
        var scaleType: ImageView.ScaleType? = null
        var clipRound: Boolean = false
        var clipRoundBorderThicknessPx: Int = 0
        var disableGif: Boolean = false
        var skipCache: Boolean = false
        var withAlpha: Boolean = false
        private var imageSource: ItemLayout? = null
        private var imageUrl: String? = null
        var fadeIn: Boolean = true
        /**
         * Border color passed to ClipRoundTransformation; circleCrop leaves it at -1.
         */
        var clipRoundBorderColor: Int = -1

        /**
         * The GIF path needs a media view, a GIF url and noGif not called. Any error on it, such
         * as a missing url or an undecodable movie, turns into a normal Picasso load into the same
         * view.
         */
        private fun startLoadingIntoEvents(imageView: ImageView): io.reactivex.rxjava3.core.Observable<View> {
            return if (!disableGif && mediaView != null && isGif()) {
                tryLoadGifWithMovie(imageView)
                        .bindTo(imageView)
                        .onErrorResumeNext { loadWithPicassoIntoEvents(imageView) }
            } else {
                loadWithPicassoIntoEvents(imageView)
            }
        }

        /**
         * Shows the placeholder and resets the progress bar to zero before anything downloads.
         * Unlike trySetPlaceholder, it never falls back to a dominant color.
         */
        private fun tryLoadGifWithMovie(imageView: ImageView): io.reactivex.rxjava3.core.Observable<View> {
            val placeholder = this.placeholder
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (this.placeholderRes > 0) {
                imageView.setImageResource(this.placeholderRes)
            }
            this.mediaView?.setDownloadProgress(0.0f)
            val flMediaView = this.mediaView
            val progressListener: GifProgressListener? = if (flMediaView != null) {
                GifProgressListener(flMediaView, imageView)
            } else {
                null
            }
            // A missing url becomes a stream error, so the caller's fallback loads the image with
            // Picasso instead.
            val gifUrl = this.gifUrl ?: return io.reactivex.rxjava3.core.Observable.error(NullPointerException("gifUrl is null"))
            // Each hit wraps the cached Movie in a new drawable, so every view gets its own
            // drawable over the same decoded frames.
            val finalDrawable: MovieDrawable? = synchronized(list) {
                val movie = list[gifUrl]?.get()
                if (movie != null) MovieDrawable(movie) else null
            }
            val drawableObservable: io.reactivex.rxjava3.core.Observable<Drawable> = if (finalDrawable != null) {
                if (GIF_LOAD_LOG.isEnabled) {
                    android.util.Log.d(if (GIF_LOAD_LOG === Logger.main) Logger.tag else "${Logger.tag}: ${GIF_LOAD_LOG.name}", "Already had drawable for url: $gifUrl")
                }
                io.reactivex.rxjava3.core.Observable.just<Drawable>(finalDrawable)
            } else {
                // Lookup and store happen under one lock, so two requests for the same url always
                // end up with the same observable.
                synchronized(list) {
                    // one shared download per url while it is still subscribed
                    @Suppress("UNCHECKED_CAST")
                    var createdObservable = observableMap[gifUrl] as io.reactivex.rxjava3.core.Observable<Drawable>?
                    if (createdObservable == null) {
                        // Decodes on the computation scheduler and delivers on the main thread;
                        // share() lets one download serve all subscribers. Progress goes only to
                        // the media view of the request that created this stream.
                        createdObservable = HttpCache.fetchResponse(gifUrl, imageDownloadClient)
                                .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation())
                                .map<Drawable> { body -> decodeMovieStream(progressListener, gifUrl, requireNotNull(body) { "no body for $gifUrl" }) }
                                .doFinally { removeObservableEntry(gifUrl) }
                                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                                .share()
                    }
                    if (GIF_LOAD_LOG.isEnabled) {
                        android.util.Log.d(if (GIF_LOAD_LOG === Logger.main) Logger.tag else "${Logger.tag}: ${GIF_LOAD_LOG.name}", "Caching observable for url: $gifUrl, ${observableMap.size} cached")
                    }
                    val shared: io.reactivex.rxjava3.core.Observable<Drawable> = createdObservable
                    observableMap[gifUrl] = shared
                    shared
                }
            }
            // Every subscriber puts the drawable into its own view, then the stream gives that
            // view.
            return drawableObservable
                    .doOnNext { drawable -> onGifDrawableReady(imageView, this, gifUrl, drawable) }
                    .map<View> { imageView }
        }

        /**
         * Reads the whole body while counting the bytes read, and reports the count as a fraction
         * of the content length: 250000 of 1000000 bytes reports 0.25. End of stream (-1) adds
         * nothing to the count.
         */
        private fun decodeMovieStream(progressListener: GifProgressListener?, gifUrl: String, body: ResponseBody): MovieDrawable {
            val source = body.source()

            val wrapped = object : ForwardingSource(source) {
                var bytesRead: Long = 0

                @Throws(IOException::class)
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    bytesRead += if (read != -1L) read else 0
                    progressListener?.updateProgress(bytesRead.toFloat() / body.contentLength())
                    return read
                }
            }
            val sourceBuffer = Okio.buffer(wrapped)
            val movie = Movie.decodeStream(sourceBuffer.inputStream())
            FileUtil.close(body)

            // A null movie, or one whose duration is zero, throws, and the Picasso fallback
            // upstream takes over.
            if (movie != null && movie.duration() > 0) {
                synchronized(list) {
                    if (GIF_LOAD_LOG.isEnabled) {
                        android.util.Log.d(if (GIF_LOAD_LOG === Logger.main) Logger.tag else "${Logger.tag}: ${GIF_LOAD_LOG.name}", "Saving Movie to weak cache for url: $gifUrl")
                    }
                    // Stored only after a valid decode, so later requests for this url skip the
                    // download while the Movie is still held somewhere.
                    list[gifUrl] = WeakReference(movie)
                }

                return MovieDrawable(movie)
            } else {
                throw RuntimeException("Invalid movie")
            }
        }

        /**
         * Called from doFinally, on whatever thread ends or disposes the stream, so it takes the
         * same lock as the writers.
         */
        private fun removeObservableEntry(gifUrl: String) {
            synchronized(list) {
                observableMap.remove(gifUrl)
                if (GIF_LOAD_LOG.isEnabled) {
                    android.util.Log.d(if (GIF_LOAD_LOG === Logger.main) Logger.tag else "${Logger.tag}: ${GIF_LOAD_LOG.name}", "Unsubscribed, removing observable, for url: $gifUrl, ${observableMap.size} left")
                }
            }
        }

        /**
         * Always shows the drawable. It starts animating only if the media view, when there is
         * one, is active, and the image view is on screen. The enclosing FlippingContainer is told
         * to keep redrawing, and the progress bar is set to full.
         */
        private fun onGifDrawableReady(imageView: ImageView, builder: Loader, gifUrl: String, drawable: Drawable) {
            if (GIF_LOAD_LOG.isEnabled) {
                android.util.Log.d(if (GIF_LOAD_LOG === Logger.main) Logger.tag else "${Logger.tag}: ${GIF_LOAD_LOG.name}", "Got result for url: $gifUrl")
            }
            imageView.setImageDrawable(drawable)
            if (drawable is Animatable) {
                var doAnimate = true
                val mediaView = builder.mediaView
                if (mediaView != null) {
                    doAnimate = mediaView.isActive
                    val container = AndroidUtil.findViewAncestorOfType(mediaView, FlippingContainer::class.java)
                    container?.setWillRenderContinuously()
                    mediaView.setDownloadProgress(1.0f)
                }
                if (doAnimate) {
                    doAnimate = AndroidUtil.isViewOnScreen(imageView)
                }
                if (doAnimate) {
                    drawable.start()
                }
            }
        }

        /**
         * Order of preference: explicit drawable, resource id above zero, first dominant color of
         * the source, and otherwise no image at all, so an old picture never stays in a reused
         * view.
         */
        private fun trySetPlaceholder(imageView: ImageView) {
            val imageSource: ItemLayout? = this.imageSource
            if (this.placeholder != null) {
                imageView.setImageDrawable(this.placeholder)
            } else if (this.placeholderRes > 0) {
                imageView.setImageResource(this.placeholderRes)
            } else if (imageSource != null && imageSource.getDominantColors().isNotEmpty()) {
                imageView.setImageDrawable(ColorDrawable(imageSource.getDominantColors()[0]))
            } else {
                imageView.setImageDrawable(null)
            }
        }

        /**
         * Example: a focus point, no scale type, not fitInside and a 400 x 300 view give
         * FocusedCropTransformation(400, 300, point). With maxSize, the sizes are
         * Integer.MAX_VALUE with FIT_CENTER, so resize plus onlyScaleDown and centerInside leave
         * the image at its own size.
         */
        private fun applyScaleType(width: Int, height: Int, builder: RequestCreator) {
            val imageSource: ItemLayout? = this.imageSource
            val focusPoint = imageSource?.getFocusPoint()
            // An explicit scale type or fitInside wins over the focus point. fitInside means
            // centerInside, otherwise a null scale type means centerCrop, and onlyScaleDown keeps
            // small images from being enlarged.
            if (focusPoint == null || this.scaleType != null || this.fitInside) {
                builder.resize(width, height).onlyScaleDown()
                if (this.fitInside) {
                    builder.centerInside()
                } else if (this.scaleType == null || this.scaleType == ImageView.ScaleType.CENTER_CROP) {
                    builder.centerCrop()
                } else if (this.scaleType == ImageView.ScaleType.FIT_CENTER) {
                    builder.centerInside()
                }
            } else if (width > 0 && height > 0) {
                builder.transform(FocusedCropTransformation(width, height, focusPoint))
            } else {
                throw IllegalArgumentException("Invalid width or height $width x $height")
            }
        }

        /**
         * Lets the source pick a url suited to the target size, falling back to the plain url.
         */
        private fun urlForSize(width: Int, height: Int): String? {
            return imageSource?.getUrlForSize(width, height) ?: this.imageUrl
        }

        /**
         * The source's original url, not a sized one; isGif checks its extension too.
         */
        private val gifUrl: String?
            get() = imageSource?.getOriginalUrl() ?: this.imageUrl

        /**
         * An active media view loads first, an inactive one last, and a load with no media view
         * falls in between.
         */
        private val picassoPriority: Picasso.Priority
            get() {
                val mediaView = this.mediaView
                return if (mediaView == null) {
                    Picasso.Priority.NORMAL
                } else if (mediaView.isActive) {
                    Picasso.Priority.HIGH
                } else {
                    Picasso.Priority.LOW
                }
            }

        /**
         * Sized for the whole screen. Used for the cache check, bitmap and byte loads, and to
         * decide whether there is anything to load at all.
         */
        private val scaledUrl: String?
            get() {
                return imageSource?.getUrlForSize(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight())
                        ?: this.imageUrl
            }

        /**
         * Runs the cache lookup on the io scheduler and decides on the main thread. On a miss it
         * shows a placeholder, gives the media view this request for a later on-demand load, and
         * emits the view without loading.
         */
        private fun loadFromDownloadCache(url: String, imageView: ImageView, mediaView: FLMediaView): io.reactivex.rxjava3.core.Observable<View> {
            return io.reactivex.rxjava3.core.Observable.just(url)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .map { HttpCache.hasInCache(it, imageDownloadClient) }
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMap { fromCache ->
                        if (fromCache) {
                            // the normal load is answered from the cache, no network needed
                            startLoadingIntoEvents(imageView)
                        } else {
                            trySetPlaceholder(imageView)
                            mediaView.setOnDemandImageUrl(this)
                            io.reactivex.rxjava3.core.Observable.just<View>(imageView)
                        }
                    }
        }

        /**
         * Sizes the media view from the source's own dimensions before loading. A null or blank
         * url only sets a placeholder and emits the view once.
         */
        private fun loadIntoEvents(imageView: ImageView): io.reactivex.rxjava3.core.Observable<View> {
            val mediaView = this.mediaView
            val imageSource = this.imageSource
            if (imageSource != null && mediaView != null) {
                mediaView.setSize(imageSource.getWidth(), imageSource.getHeight())
            }
            val url = scaledUrl
            if (url != null && !url.isBlank()) {
                // The cache check is used only with a media view, when skipCacheCheck() was not
                // called and mobile data is set to on-demand or disabled (off Wi-Fi).
                return if (mediaView != null && !skipCache && FlipboardManager.instance.networkManager.isOnDemandOrDisabled()) {
                    loadFromDownloadCache(url, imageView, mediaView)
                } else {
                    startLoadingIntoEvents(imageView)
                }
            }
            trySetPlaceholder(imageView)
            return io.reactivex.rxjava3.core.Observable.just<View>(imageView)
        }

        override fun skipCacheCheck(): Loader {
            skipCache = true
            return this
        }

        override fun keepAlpha(): Loader {
            withAlpha = true
            return this
        }

        override fun fitInsideBounds(): Loader {
            fitInside = true
            return this
        }

        override fun centerCrop(): Loader {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        override fun circleCrop(): Loader {
            // No border, and the default color of -1.
            return circleCropWithBorder(0, -1)
        }

        override fun circleCropWithBorder(borderThicknessPx: Int, borderColor: Int): Loader {
            this.clipRound = true
            this.clipRoundBorderThicknessPx = borderThicknessPx
            this.clipRoundBorderColor = borderColor
            return this
        }

        override fun fitCenter(): Loader {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        /**
         * Picasso is started on the UI thread, and disposing cancels the request there too. On
         * success the stream emits one bitmap and completes; a failed load ends in tryOnError,
         * which does nothing once the stream is already disposed.
         */
        override fun loadBitmap(width: Int, height: Int): io.reactivex.rxjava3.core.Observable<Bitmap> {
            if (width > 0 && height > 0) {
                val url = this.scaledUrl
                if (url == null) {
                    val exception = RuntimeException("No valid image to load")
                    exception.printStackTrace()
                    CrashReporter.logNonFatal(exception, null)
                    return io.reactivex.rxjava3.core.Observable.error(exception)
                }
                return io.reactivex.rxjava3.core.Observable.create<Bitmap> { emitter ->
                    val requestCreator = Picasso.get().load(url).priority(picassoPriority)
                    applyScaleType(width, height, requestCreator)
                    if (clipRound) {
                        requestCreator.transform(ClipRoundTransformation(clipRoundBorderThicknessPx, clipRoundBorderColor))
                    }

                    // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, but keeps no alpha,
                    // which is why keepAlpha switches the format.
                    requestCreator.config(if (withAlpha) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
                    val target = object : Target {
                        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                            emitter.tryOnError(e)
                            targets.remove(this)
                        }

                        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                            emitter.onNext(bitmap)
                            emitter.onComplete()
                            targets.remove(this)
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }
                    }
                    emitter.setCancellable {
                        FlipboardManager.instance.runOnUIThread { Picasso.get().cancelRequest(target) }
                    }

                    // Picasso only keeps weak references to targets
                    targets.add(target)
                    FlipboardManager.instance.runOnUIThread { requestCreator.into(target) }
                }.subscribeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            }
            if (Logger.main.isEnabled) {
                android.util.Log.e(Logger.tag, "Width and height are ${width}x$height")
            }
            throw IllegalArgumentException("Width and height must be > 0")
        }

        /**
         * Returns null, not an error stream, when there is no url.
         */
        override fun loadBytes(): io.reactivex.rxjava3.core.Observable<common.Optional<Pair<ByteArray, String>?>>? {
            val url = scaledUrl
            if (url == null) {
                RuntimeException("No valid image to load")
                return null
            }
            return HttpCache.fetchBytesWithClient(url, imageDownloadClient)
        }

        /**
         * Sets the media view first, so into sees it.
         */
        override fun intoMediaView(mediaView: FLMediaView) {
            this.mediaView = mediaView
            into(mediaView.orCreateImageView)
        }

        /**
         * False with no url; otherwise a disk lookup on the calling thread.
         */
        override fun isCached(width: Int, height: Int): Boolean {
            val url = urlForSize(width, height) ?: return false
            return HttpCache.hasInCache(url, imageDownloadClient)
        }

        /**
         * Wraps the model so every source reaches the loader through the same ItemLayout
         * interface.
         */
        override fun loadImage(image: Image?): ImageRequest {
            this.imageSource = if (image != null) ImageWrapper(image) else null
            return this
        }

        /**
         * Switches this request to FIT_CENTER before loading.
         */
        override fun maxSize(): io.reactivex.rxjava3.core.Observable<Bitmap> {
            return fitCenter().loadBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

        override fun loadValidImage(validImage: ValidImage?): ImageRequest {
            this.imageSource = if (validImage != null) ImageItem2(validImage) else null
            return this
        }

        /**
         * Null when there is no url or, as HttpCache returns it, no cached entry.
         */
        override fun getCachedBytes(): Pair<ByteArray, okhttp3.MediaType?>? {
            val url = scaledUrl ?: return null
            return HttpCache.getFromCache(url, imageDownloadClient)
        }

        /**
         * Same as intoMediaView, but the stream reports when the load is done.
         */
        override fun intoEvents(mediaView: FLMediaView): io.reactivex.rxjava3.core.Observable<View> {
            this.mediaView = mediaView
            return loadIntoEvents(mediaView.orCreateImageView)
        }

        /**
         * With no source, only the extension decides. MimeTypeMap drops the query part, so
         * "…/a.gif?w=1" still counts as a GIF.
         */
        override fun isGif(): Boolean {
            return this.imageSource?.isStillImage() != true && MimeTypeMap.getFileExtensionFromUrl(this.gifUrl) == "gif"
        }

        /**
         * Gives a stream error for a missing url, and an error for a null body.
         */
        override fun fetchResponseBody(): io.reactivex.rxjava3.core.Observable<ResponseBody> {
            val url = scaledUrl
            var result: io.reactivex.rxjava3.core.Observable<ResponseBody>? = null
            if (url != null) {
                result = HttpCache.fetchResponse(url, imageDownloadClient).map { body -> requireNotNull(body) { "no body for $url" } }
            }
            if (result == null) {
                result = io.reactivex.rxjava3.core.Observable.error(NullPointerException("url is null"))
            }
            return result
        }

        override fun loadUrl(url: String?): ImageRequest {
            this.imageUrl = url
            return this
        }

        override fun noGif(): Loader {
            disableGif = true
            return this
        }

        override fun withPlaceholder(drawable: Drawable): Loader {
            placeholder = drawable
            return this
        }

        override fun withPlaceholderResource(resId: Int): Loader {
            placeholderRes = resId
            return this
        }

        override fun noFade(): Loader {
            fadeIn = false
            return this
        }

        /**
         * Tried in order: the cache-only path when there is a media view, a url, no skipCacheCheck
         * and on-demand or disabled mode; then the GIF path; then Picasso straight away for a
         * laid-out view; otherwise Picasso after the first layout that gives the view a size. A
         * GIF on the cache-only path still reaches the GIF decoder once the cache has it.
         */
        override fun into(imageView: ImageView) {
            val imageSource = this.imageSource
            if (imageSource != null) {
                mediaView?.setSize(imageSource.getWidth(), imageSource.getHeight())
            }
            val url = scaledUrl
            val mediaView = this.mediaView
            if (url != null && mediaView != null && !skipCache && FlipboardManager.instance.networkManager.isOnDemandOrDisabled()) {
                // Only errors are handled here, by printing them.
                loadFromDownloadCache(url, imageView, mediaView).subscribe(LoggingSubscriber())
            } else if (!disableGif && mediaView != null && isGif()) {
                tryLoadGifWithMovie(imageView)
                        .bindTo(imageView)
                        .onErrorResumeNext { loadWithPicassoIntoEvents(imageView) }
                        .subscribe(LoggingSubscriber())
            } else if (imageView.width > 0 && imageView.height > 0) {
                loadWithPicasso(imageView)
            } else {
                // wait for the first layout that gives the view a size
                imageView.globalLayouts()
                        .filter { imageView.width > 0 && imageView.height > 0 }
                        .firstElement()
                        .doOnSuccess { loadWithPicasso(imageView) }
                        .toObservable()
                        .compose(BindTransformer.forView(imageView))
                        .subscribe(EmptyObserver())
            }
        }

        /**
         * With an emitter, Picasso's callback completes the stream once the image is set.
         * Picasso's into() replaces any earlier request on the same view, so a reused view never
         * shows a stale image.
         */
        private fun loadWithPicasso(imageView: ImageView, imageLoadSubscriber: io.reactivex.rxjava3.core.ObservableEmitter<View>? = null) {
            val imageSource: ItemLayout? = this.imageSource
            var placeholderDrawable: ColorDrawable? = null
            val requestCreator = Picasso.get().load(urlForSize(imageView.width, imageView.height)).priority(picassoPriority)
            applyScaleType(imageView.width, imageView.height, requestCreator)
            if (placeholder != null) {
                requestCreator.placeholder(placeholder!!)
            } else if (placeholderRes > 0) {
                requestCreator.placeholder(placeholderRes)
            } else if (imageSource != null) {
                val colorArray = imageSource.getDominantColors()
                if (colorArray.isNotEmpty()) {
                    placeholderDrawable = ColorDrawable(colorArray[0])
                }
                if (placeholderDrawable != null) {
                    requestCreator.placeholder(placeholderDrawable)
                }
            }
            if (!fadeIn) {
                requestCreator.noFade()
            }

            if (clipRound) {
                requestCreator.transform(ClipRoundTransformation(clipRoundBorderThicknessPx, clipRoundBorderColor))
            }

            requestCreator.config(if (withAlpha) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            if (imageLoadSubscriber != null) {
                requestCreator.into(imageView, ImageLoadCallback(imageLoadSubscriber, imageView))
            } else {
                requestCreator.into(imageView)
            }
        }

        /**
         * Emits the view once its image is set. The load starts on the first emission that has a
         * size: at once when the view is already laid out, otherwise on the first layout change.
         * take(1) ensures a single load per call.
         */
        private fun loadWithPicassoIntoEvents(imageView: ImageView): io.reactivex.rxjava3.core.Observable<View> {
            val exception = if (scaledUrl == null) RuntimeException("No valid image to load") else null
            if (exception != null) {
                return io.reactivex.rxjava3.core.Observable.error(exception)
            }
            // finish the load that was started earlier for this view
            (imageView.getTag(R.id.image_load_subscriber_tag) as io.reactivex.rxjava3.core.Emitter<*>?)?.onComplete()
            var subscriberHolder: io.reactivex.rxjava3.core.ObservableEmitter<View>? = null
            val observable = io.reactivex.rxjava3.core.Observable.just(imageView)
                    .mergeWith(imageView.layoutChanges().map { imageView })
                    .filter { view -> view.width > 0 && view.height > 0 }
                    .take(1L)
                    .flatMap { view ->
                        io.reactivex.rxjava3.core.Observable.create<View> { emitter ->
                            subscriberHolder = emitter
                            // The tag lets the next load for this view complete this one's stream
                            // first.
                            imageView.setTag(R.id.image_load_subscriber_tag, emitter)
                            loadWithPicasso(view, emitter)
                        }
                    }
                    .doFinally {
                        // clear the tag only if it still holds this load's emitter
                        if (subscriberHolder === imageView.getTag(R.id.image_load_subscriber_tag)) {
                            imageView.setTag(R.id.image_load_subscriber_tag, null)
                        }
                    }

            return observable.bindTo(imageView)
        }

    }

    /**
     * Adds only error printing; every other event passes to ObserverAdapter.
     */
    class LoggingSubscriber : ObserverAdapter<View>() {

        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Tags the image view with itself when created, so a newer listener for the same view replaces
     * it and the older one falls silent.
     */
    class GifProgressListener(private var mediaView: FLMediaView?, private var imageView: ImageView?) : Runnable {
        private var progress: Float = 0.toFloat()

        init {
            imageView?.setTag(R.id.gif_progress_tag, this)
        }

        /**
         * Called from the decoding thread. Only the latest value is kept, and each call posts a
         * run to the main thread, so several posts may show the same value.
         */
        fun updateProgress(progress: Float) {
            if (mediaView != null) {
                // stop reporting once the view has been reused for another image
                if (imageView?.getTag(R.id.gif_progress_tag) === this) {
                    this.progress = progress
                    FlipboardManager.instance.runOnMain(this)
                } else {
                    // Drops both views so this listener holds no reference to them any longer.
                    mediaView = null
                    imageView = null
                }
            }
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }

    }

    /**
     * Bridges Picasso's callback to an Rx emitter: success emits the view and completes, and an
     * error uses tryOnError, which does nothing once the stream is already disposed.
     */
    private class ImageLoadCallback(private val emitter: io.reactivex.rxjava3.core.ObservableEmitter<View>, imageView: ImageView) : Callback {
        private val imageView: ImageView

        init {
            this.imageView = imageView
        }


        override fun onSuccess() {
            emitter.onNext(imageView)
            emitter.onComplete()
        }

        override fun onError(e: Exception) {
            emitter.tryOnError(e)
        }
    }

    /**
     * Network-level interceptor: it rebuilds each request from its own url string and returns the
     * response unchanged.
     */
    private class CacheHeaderInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()

            return chain.proceed(originalRequest.newBuilder().url(originalRequest.url().toString()).build())
        }
    }

}
