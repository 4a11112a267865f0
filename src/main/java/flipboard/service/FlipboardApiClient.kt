/*
 * Wraps the app's server API: it builds an OkHttp client that adds device, version, locale and
 * user parameters to every request, puts a Retrofit interface over it, and exposes Rx streams for
 * feeds, boards, likes, uploads, comments, link shortening and search. Each request passes through
 * HeaderInterceptor and then UserIdInterceptor, in that order, after the base network client's own
 * interceptors. The device and version strings are lazy and read FlipboardManager.instance once,
 * so later changes to those values are not seen. Several calls also change local state as a side
 * effect: boards set section root topics, likes change the item and the user's like count, and
 * commentary results are written back into feed items. shortenUrl and shortenSection switch to the
 * main thread and show the activity's progress dialog while they run.
 */
package flipboard.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.collection.ArrayMap

import common.ImageToUpload
import common.logToServer
import app.settings.DebugSettingsFragment
import dialog.FLAlertDialogFragment
import app.experiments2.NglExperiment
import app.support.LocaleOverride
import resources.R
import streams.OneByOne
import toolbox.HttpUtil
import toolbox.IntentUtil
import toolbox.StringFormatter
import toolbox.hasElements
import toolbox.observeOnComputation
import toolbox.observeOnIo
import toolbox.observeOnMainThread
import toolbox.subscribeOnComputation
import toolbox.subscribeOnIo
import usage.UsageHelper

import flipboard.activities.FlipboardActivity
import flipboard.json.JsonConverter
import flipboard.model.AdMetricValues
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenSectionResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardLog
import flipboard.util.formatFlipboardAndroidUserAgent
import flipboard.util.ImageManager

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class FlipboardApiClient {
    /**
     * Inner class, so it can read the outer client's lazy versionName and device. It adds ver,
     * device, locale_cg, screensize and app to every request. locale and lang are added only if
     * the caller's URL lacks them, so an explicit value in an API call wins. variant=ngl is added
     * only while that experiment is on.
     */
    private inner class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val url = chain.request().url()
            // The app parameter depends only on the isBoxer flag: "briefingplus" when it is set,
            // otherwise "flipboard".
            val marketName = if (FlipboardManager.instance.isBoxer) "briefingplus" else "flipboard"

            val urlBuilder = url.newBuilder()
            urlBuilder.addQueryParameter("ver", versionName)
            urlBuilder.addQueryParameter("device", device)
            if (url.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", LocaleOverride.getEffectiveLocale())
            }
            if (url.queryParameter("lang") == null) {
                urlBuilder.addQueryParameter("lang", Locale.getDefault().language)
            }
            urlBuilder.addQueryParameter("locale_cg", ContentGuideManager.contentGuideLocale)
            // The screen diagonal is sent with one decimal through "%.1f", so a diagonal of 6.27
            // is sent as "6.3".
            urlBuilder.addQueryParameter("screensize", StringFormatter.format("%.1f", FlipboardManager.instance.screenDiagonal))
            urlBuilder.addQueryParameter("app", marketName)
            if (NglExperiment.isNglEnabled) {
                urlBuilder.addQueryParameter("variant", "ngl")
            }
            val newUrl = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(newUrl)
            // The User-Agent header is replaced only when a default agent string is available;
            // otherwise the request keeps whatever agent the chain already set.
            val userAgent = IntentUtil.getDefaultUserAgent(FlipboardManager.instance.context)
            userAgent.first?.let { defaultUserAgentString ->
                requestBuilder.header("User-Agent", formatFlipboardAndroidUserAgent(defaultUserAgentString))
            }
            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Adds the identity parameters. userid is added only when absent. jobid, udid and tuuid are
     * always added. A literal "{uid}" path segment is replaced by the explicit userid, or by the
     * current user's uid if there is none, but only when that segment is past index 0.
     */
    private class UserIdInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val url = chain.request().url()
            var userId: String? = url.queryParameter("userid")

            // One job id per request; the same id goes into the jobid parameter and the tracing
            // header below.
            val jobId = FlipboardManager.instance.networkManager.generateJobId()
            val urlBuilder = url.newBuilder()
            val currentUserId = FlipboardManager.instance.user.uid
            if (userId == null) {
                urlBuilder.addQueryParameter("userid", currentUserId)
            }
            urlBuilder.addQueryParameter("jobid", jobId)
            urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
            urlBuilder.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)

            // pathSegments() gives decoded segments, so /users/{uid}/state finds "{uid}" at index
            // 1 and replaces it.
            val indexOf = url.pathSegments().indexOf("{uid}")
            if (indexOf > 0) {
                if (userId == null) {
                    userId = currentUserId
                }
                urlBuilder.setPathSegment(indexOf, userId)
            }
            val newUrl = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(newUrl)
            val udid = FlipboardManager.instance.udid
            // The tracing header is sent only when the debug flag is on and a udid exists. Its
            // value joins them, e.g. "abc-a-k3x09qzt" for udid "abc" and job id "a-k3x09qzt".
            if (udid != null && DebugSettingsFragment.isServerTracingEnabled()) {
                requestBuilder.addHeader("jaeger-debug-id", "$udid-$jobId")
            }
            return chain.proceed(requestBuilder.build())
        }

    }

    private val headerInterceptor = HeaderInterceptor()
    private val userIdInterceptor = UserIdInterceptor()

    /**
     * Copies the base client with newBuilder(), so the base client keeps its own interceptors,
     * while this copy adds the two interceptors after them. It is built once, on first access.
     */
    val httpClient: OkHttpClient by lazy {
        val originalClient = FlipboardManager.instance.networkManager.client
        val builder = originalClient.newBuilder()
        val interceptors: MutableList<Interceptor> = builder.interceptors()
        interceptors.add(headerInterceptor)

        // Add interceptor that adds "userid" param and replaces {uid} in the request URL
        interceptors.add(userIdInterceptor)

        builder.build()
    }

    /** For plain requests outside the API, such as fetching the media server's cookies. */
    val cookieClient: OkHttpClient
        get() = FlipboardManager.instance.networkManager.client

    /**
     * Computed once per client instance. It joins the access token, manufacturer, model and SDK
     * level with hyphens, e.g. "T-Maker-Model-34", so a later change of token is not seen here.
     */
    val device: String by lazy { DeviceIdProvider() }

    private object DeviceIdProvider : () -> String {
        override fun invoke(): String {
            return StringFormatter.format(
                "%s-%s-%s-%s",
                FlipboardManager.instance.accessToken,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.SDK_INT
            )
        }
    }

    /**
     * Lazy like device, but without the access token, e.g. "Maker-Model".
     */
    val model: String by lazy { DeviceModelProvider() }

    /** Returns the manufacturer and model of the device. */
    private object DeviceModelProvider : () -> String {
        override fun invoke(): String {
            return StringFormatter.format("%s-%s", Build.MANUFACTURER, Build.MODEL)
        }
    }

    val versionName: String by lazy { VersionNameProvider() }

    private object VersionNameProvider : () -> String {
        override fun invoke(): String {
            var versionName = FlipboardManager.instance.versionName
            val didx = versionName.indexOf(' ')
            if (didx > 0) {
                versionName = versionName.substring(0, didx)
            }
            return versionName + "." + FlipboardManager.instance.minorVersion
        }
    }

    /**
     * Retrofit rejects a base URL that does not end in "/", so one is added when it is missing.
     * The RxJava 3 adapter lets FlapNetwork methods return Observable or Single, and the shared
     * Gson instance parses the bodies.
     */
    private fun createRetrofitBuilder(
        okHttpClient: OkHttpClient
    ): Retrofit.Builder {
        return Retrofit.Builder()
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(okHttpClient)
            .baseUrl(ServerConfig.flapBaseUrl.let {
                if (it.endsWith("/")) it else "$it/"
            })
            .addConverterFactory(GsonConverterFactory.create(JsonConverter.gson))
    }

    /**
     * Builds the same interceptor chain as httpClient, but as a separate OkHttpClient instance.
     * Both share the same two interceptor objects. All API methods below go through this lazily
     * created FlapNetwork.
     */
    val client: FlapNetwork by lazy {
        val originalClient = FlipboardManager.instance.networkManager.client
        val builder = originalClient.newBuilder()
        val interceptors: MutableList<Interceptor> = builder.interceptors()
        interceptors.add(headerInterceptor)

        // Add interceptor that adds "userid" param and replaces {uid} in the request URL
        interceptors.add(userIdInterceptor)
        createRetrofitBuilder(builder.build())
            .build()
            .create(FlapNetwork::class.java)
    }

    /**
     * Returns an empty stream when the item has no more-stories link. Otherwise it parses the
     * streamed JSON body into FeedItems, drops nulls, and keeps only groups that have child items.
     * Each kept item is emitted once for each emission of delayer, so an empty delayer emits
     * nothing, and a delayer that emits twice repeats the item.
     */
    fun getRelatedStories(item: FeedItem, delayer: Observable<*>): Observable<FeedItem> {
        val sectionLink: FeedSectionLink = item.moreStoriesSectionLink ?: return Observable.empty()

        val relatedStories: Observable<ResponseBody> = client.getRelatedStories(sectionLink.remoteid)
        return relatedStories
            .subscribeOnIo()
            .flatMap {
                Observable.fromIterable(JsonConverter.fromJsonStreaming(it.byteStream(), FeedItem::class.java).asSequence().filterNotNull().toList())
            }
            .filter { feedItem -> feedItem.isGroup && feedItem.items.hasElements() }
            .flatMap { relatedStoriesItem ->
                delayer.map { relatedStoriesItem }
            }
    }

    /** The user's favorites as the server has them, asked for at the locally stored version. */
    fun favoritesObservable(): Observable<flipboard.model.flapresponse.FavoritesResponse> =
        client.getFavorites(flipboard.io.FavoritesManager.version, app.feed.TimeUtil.getLocalTimeInSeconds())

    /**
     * Anonymous users get a single empty list with no network call. A response with null
     * communities also maps to an empty list.
     */
    fun getUserCommunityGroups(): Observable<List<Magazine>> {
        val user = FlipboardManager.instance.user
        return if (!user.isAnonymous()) {
            FlipboardManager.instance.flapClient.client.getUserCommunityGroups(user.uid)
                .subscribeOnIo()
                .map { it.communities ?: emptyList() }
        } else {
            Observable.just(emptyList())
        }
    }

    /**
     * Runs in three stages: load the image scaled to fit maxDimension and reserve an upload URL
     * (IO), compress it to JPEG (computation), then upload it (IO). The result is the uploaded URL
     * with the bitmap. A failed reservation or upload ends the stream with an error.
     */
    fun uploadImageFromUri(context: Context, imageUri: Uri, maxDimension: Int): Observable<Pair<String, Bitmap>> {
        val reservedUrls: Observable<Pair<String, Bitmap>> = ImageManager.with(context).load(imageUri.toString()).into(
            maxDimension, maxDimension
        ).observeOnIo().flatMap {
            reserveUrlForBitmap(client, it)
        }
        val compressedBitmaps: Observable<Triple<String, Bitmap, ByteArray>> = reservedUrls.observeOnComputation().map {
            compressBitmap(
                it
            )
        }
        val uploadedImages: Observable<Pair<String, Bitmap>> = compressedBitmaps.observeOnIo().flatMap {
            uploadCompressedBitmap(client, it)
        }
        return uploadedImages
    }

    /**
     * Returns a triple containing the reserved url of the image, the image as a [Bitmap], and the [ByteArray] holding
     * the [Bitmap] compressed as JPEG.
     */
    private fun compressBitmap(reserved: Pair<String, Bitmap>): Triple<String, Bitmap, ByteArray> {
        val first: String = reserved.first
        val second: Bitmap = reserved.second
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Quality 100 is the highest JPEG quality, so the bytes are only as small as the bitmap's
        // already reduced size allows.
        second.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        return Triple(
            first, second,
            byteArrayOutputStream.toByteArray()
        )
    }

    // boards
    fun fetchAllBoards(): Observable<BoardsResponse> {
        // Sets no scheduler, so the caller's scheduler applies. The response is passed on
        // unchanged. For each board that has both a remoteid and a boardId, the matching local
        // section is fetched or created and its root topic is stored. Boards missing either id are
        // only reported to the server.
        val allBoards: Observable<BoardsResponse> = client.allBoards
        val boards: Observable<BoardsResponse> = allBoards.doOnNext {
            for (next in it.results) {
                if (next.remoteid.isEmpty() || next.boardId.isNullOrEmpty()) {
                    logToServer(
                        IllegalStateException("board remoteid or boardId should not be null or empty"),
                        JsonConverter.toJson(next)
                    )
                } else {
                    val section = FlipboardManager.instance.user.getSectionById(
                        next.remoteid,
                        next.feedType,
                        next.title,
                        next.service,
                        null,
                        false
                    )
                    // When there is no root topic, the fixed marker "no_root_topic-bag_board" is
                    // stored, so the field never stays null after a fetch.
                    section.meta.rootTopic = next.rootTopic?.remoteid ?: "no_root_topic-bag_board"
                    section.saveChanges()
                }
            }
        }
        return boards
    }

    /**
     * Uses only the first result. An empty results list makes first() throw, and that throw
     * reaches the subscriber as an error, so the section is left unchanged.
     */
    fun fetchBoardInfo(section: Section): Observable<BoardsResponse> {
        val boardInfo: Observable<BoardsResponse> = client.getBoardInfo(section.boardId)
        val boards: Observable<BoardsResponse> = boardInfo.doOnNext {
            section.meta.rootTopic = it.results.first().rootTopic?.remoteid ?: "no_root_topic-bag_board"
            section.saveChanges()
        }
        return boards
    }

    /**
     * Sets the like state on the item before the request, so the UI can update at once, and resets
     * it on any error. An error includes a response that fails the success check below. After a
     * success it submits a usage event, logs the ad like metric (likes only, and only for items
     * with ad metrics), and updates the user's like count.
     */
    fun likeItem(
        contentItem: FeedItem,
        itemForLikes: FeedItem,
        section: Section,
        flipboardSocialId: String,
        shouldLike: Boolean,
        navFrom: String,
        isPromotedItem: Boolean,
        filter: UsageEvent.Filter?
    ): Observable<FlapObjectResult<Any>> {
        itemForLikes.isLiked = shouldLike
        val likeResult: Observable<FlapObjectResult<Any>> = if (shouldLike) client.likeItem(
            flipboardSocialId
        ) else client.unlikeItem(flipboardSocialId)
        val result: Observable<FlapObjectResult<Any>> = likeResult.subscribeOnIo().doOnNext {
            // Both the success flag and code 200 are required; anything else becomes an
            // IOException carrying the server's message, which then triggers the rollback in
            // doOnError.
            if (!it.success || it.code != 200) {
                throw IOException(it.errormessage)
            }
            val event = UsageHelper.getCommonItemPropertyEvent(
                UsageEvent.EventCategory.item,
                if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                section,
                contentItem,
                itemForLikes.service
            )
            if (contentItem.isSection) {
                event.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
            }
            if (shouldLike && isPromotedItem) {
                event.set(UsageEvent.CommonEventData.promoted, true)
            }
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            if (filter != null) {
                event.set(UsageEvent.CommonEventData.filter, filter)
            }
            event.submit(true)
            val adMetricValues: AdMetricValues? = contentItem.adMetricValues
            if (shouldLike && adMetricValues != null) {
                AdManager.logAdMetricSimple(
                    adMetricValues.like,
                    contentItem.flintAd,
                    true,
                    false
                )
            }
            FlipboardManager.instance.user.updateLikeCount(shouldLike)
        }.doOnError {
            itemForLikes.isLiked = !shouldLike
        }
        return result
    }

    /**
     * Returns a pair containing the reserved url for the image and the [Bitmap].
     */
    private fun reserveUrlForBitmap(
        client: FlapNetwork,
        bitmap: Bitmap
    ): Observable<Pair<String, Bitmap>> {
        // A response with success false becomes an error carrying its message. A successful
        // response with a null result also ends in an error, through the !! check.
        val reservedUrl: Observable<FlapObjectResult<String>> = client.reserveUrl()
        return reservedUrl.map {
            if (!it.success) {
                throw RuntimeException(it.errormessage)
            }
            Pair(
                it.result!!,
                bitmap
            )
        }
    }

    /**
     * Returns a pair containing the uploaded url of the image and the processed [Bitmap].
     */
    private fun uploadCompressedBitmap(
        client: FlapNetwork,
        compressed: Triple<String, Bitmap, ByteArray>
    ): Observable<Pair<String, Bitmap>> {
        val reservedUrl = compressed.first
        val bitmap = compressed.second
        val bitmapByteArray = compressed.third
        val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), bitmapByteArray)
        val uploadResult: Observable<FlapObjectResult<String>> = client.uploadImage(
            bitmap.width,
            bitmap.height,
            reservedUrl,
            requestBody
        )
        // The response counts as failed only when its result is null, whatever its success flag
        // says; the server's message becomes the error text.
        return uploadResult.map {
            val uploadedImageUrl: String = it.result
                ?: throw RuntimeException(it.errormessage)
            Pair(
                uploadedImageUrl,
                bitmap
            )
        }
    }

    /**
     * Reads only the image bounds to get the width and height sent with the upload, then streams
     * the file itself as the body. The content type is guessed from the file and defaults to
     * image/jpeg. The upload goes to the short URL already held by imageToUpload.
     */
    fun uploadImage(imageToUpload: ImageToUpload): Observable<FlapObjectResult<String>> {
        return Observable.just(imageToUpload)
            .subscribeOnIo()
            .flatMap { imageInfo ->
                val imageFile = File(imageInfo.filePath)

                val path = imageFile.absolutePath
                val opts = BitmapFactory.Options()
                // only read the image size
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, opts)
                val width = opts.outWidth
                val height = opts.outHeight
                // A missing or undecodable file leaves the bounds non-positive, so the upload is
                // rejected before any request is made.
                if (!imageFile.exists() || width <= 0 || height <= 0) {
                    throw IllegalArgumentException("Image file was invalid: exists=${imageFile.exists()}, size = $width x $height")
                }

                val mimeType: String = HttpUtil.guessContentType(imageFile) ?: "image/jpeg"
                val requestBody = RequestBody.create(MediaType.parse(mimeType), imageFile)
                client.uploadImage(width, height, imageInfo.shortUrl, requestBody)
            }
    }

    fun flagComment(section: Section, item: FeedItem, commentId: String, commentAuthorId: String, type: String): Observable<FlipboardBaseResponse> {
        // The item's own report section wins; otherwise the current section's id is used.
        var flagSectionId: String? = item.sectionIdToReportWhenFlagged
        flagSectionId = flagSectionId ?: section.sectionId
        val flagResult: Observable<FlipboardBaseResponse> = client.flagComment(
            item.feedItemSocialId,
            flagSectionId,
            item.sourceURL,
            type,
            commentId,
            commentAuthorId
        )
        return flagResult.subscribeOnIo()
    }

    /**
     * Sends one request for the activity ids of all items and their cross posts. Each result is
     * written back into the item it came from, through the id map, and then all results are
     * collected. No items means no request and an empty list. Items without an id are left out.
     * For a duplicate id, the later item gets the result.
     */
    fun fetchCommentary(vararg items: FeedItem): Single<List<CommentaryResult.Item>> {
        if (items.isEmpty()) {
            return Single.just(emptyList())
        }
        val socialIdMap = ArrayMap<String, FeedItem>()
        val itemIds = ArrayList<String>()
        for (item in items) {
            val itemActivityId = item.itemActivityId
            if (itemActivityId != null) {
                socialIdMap[itemActivityId] = item
                itemIds.add(itemActivityId)
            }
            val crossPosts = item.crossPosts ?: continue
            for (crossPost in crossPosts) {
                val crossPostActivityId = crossPost.itemActivityId ?: continue
                socialIdMap[crossPostActivityId] = crossPost
                itemIds.add(crossPostActivityId)
            }
        }
        val observable = client.commentary(itemIds, true)
        return observable
            .subscribeOnIo()
            .filter { commentaryResult -> commentaryResult?.items != null && !commentaryResult.items.isEmpty() }
            .flatMap { commentaryResult -> Observable.fromIterable(commentaryResult.items) }
            .doOnNext { item ->
                // ids that are not in the map are skipped
                socialIdMap[item.id]?.setNewCommentary(item, true)
            }
            .toList()
    }

    /**
     * Allows 10 seconds before failing with a TimeoutException. A successful result is copied into
     * args under the reference link key. Results arrive on the main thread, and the activity's
     * progress dialog covers the request.
     */
    fun shortenUrl(
        activity: FlipboardActivity,
        args: Bundle?,
        url: String,
        itemId: String?
    ): Observable<ShortenURLResponse> {
        val shortenResult: Observable<ShortenURLResponse> = client.shortenURL(url, itemId)
        val shortened: Observable<ShortenURLResponse> = shortenResult.subscribeOnIo().timeout(10, TimeUnit.SECONDS).doOnError {
            if (it is TimeoutException) {
                // Log only timeouts
                logToServer(it)
            }
        }.doOnNext {
            if (it.success && args != null) {
                args.putString("flipboard.extra.reference.link", it.result)
            }
        }
        return shortened.observeOnMainThread().compose(activity.progressDialog().asTransformer<ShortenURLResponse>())
    }

    /**
     * Runs two shortenings of the same URL, one without the item id and one with it, and pairs
     * their results in that order. Both can write the reference link into args, so the one that
     * finishes last leaves its link there.
     */
    fun shortenUrlMultipleLinks(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLMultipleLinkResponse> {
        return Observable.zip(
            shortenUrl(
                activity, args, url, null
            ), shortenUrl(
                activity, args, url, itemId
            ),
            BiFunction<ShortenURLResponse, ShortenURLResponse, ShortenURLMultipleLinkResponse> { response, response2 ->
                ShortenURLMultipleLinkResponse(
                    response.result,
                    response2.result
                )
            }
        )
    }

    /**
     * The invite flag is sent as the value "inviteToContribute" or as null. A failed response
     * becomes an error. Because doOnError comes after the switch to the main thread, the generic
     * share error dialog can be shown from there before the error reaches the caller.
     */
    fun shortenSection(
        activity: FlipboardActivity,
        sectionId: String,
        title: String?,
        imageUrl: String?,
        invite: Boolean,
        rootTopicId: String?
    ): Observable<Pair<String, String>> {
        val shortenResult: Observable<ShortenSectionResponse> = client.shortenSection(
            sectionId, title, imageUrl, if (invite) "inviteToContribute" else null, rootTopicId
        )
        val links: Observable<Pair<String, String>> = shortenResult.subscribeOnIo().map { sectionResponse: ShortenSectionResponse ->
            if (!sectionResponse.success) {
                throw RuntimeException(sectionResponse.errormessage)
            }
            Pair(
                sectionResponse.result,
                sectionResponse.permalink
            )
        }
        return links.observeOnMainThread().doOnError {
            val errorDialog = FLAlertDialogFragment()
            errorDialog.setMessage(R.string.share_error_generic)
            errorDialog.setPositive(R.string.ok_button)
            errorDialog.show(activity.supportFragmentManager, "error")
        }.compose(activity.progressDialog().asTransformer<Pair<String, String>>())
    }

    /**
     * Same 10-second timeout and timeout-only logging as shortenUrl, but it stays on the IO thread
     * and shows no dialog.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        val lengthenResult: Observable<LengthenURLResponse> = client.lengthenURL(url)
        return lengthenResult.subscribeOnIo().timeout(10, TimeUnit.SECONDS).doOnError {
            if (it is TimeoutException) {
                // Log only timeouts
                logToServer(it)
            }
        }
    }

    /**
     * Runs the synchronous Retrofit Call on an IO thread. Any response lacking both server marker
     * headers is turned into an error, since such a page is taken to come from a network login
     * screen rather than the server.
     */
    fun fetchStaticFile(fileName: String, mimeType: String?, userAgent: String?): Observable<retrofit2.Response<ResponseBody>> {
        val call = client.fetchStaticFile(fileName, mimeType, userAgent, null, null)
        val responses: Observable<retrofit2.Response<ResponseBody>> = Observable.just(call).subscribeOnIo().map {
            it.execute()
        }
        val checkedResponses: Observable<retrofit2.Response<ResponseBody>> = responses.doOnNext {
            if (!it.headers().names().contains("X-Flipboard-Server") && !it.headers().names().contains("x-amz-meta-flipboard")) {
                throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
            }
        }
        return checkedResponses
    }

    /**
     * Serializes the state's data as JSON and URL-escapes it into a form body "data=..." on a
     * computation thread. It wraps the body in DeflatorBody and sends it with the user id and
     * revision on an IO thread.
     */
    fun putUserState(newState: UserState): Observable<UserState> {
        return Observable.just(newState)
            .subscribeOnComputation()
            .flatMap { state ->
                val mediaType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")
                val escapedJson = "data=" + HttpUtil.escapeURL(JsonConverter.toJson(state.state.data))
                val requestBody = RequestBody.create(mediaType, escapedJson.toByteArray())
                val deflated = DeflatorBody(requestBody)
                client.putUserState(state.userid, state.getRevision(), deflated)
                    .subscribeOn(Schedulers.io())
            }
    }

    /**
     * Parses the streamed body into SearchResultItems, drops nulls, and passes them one at a time
     * through OneByOne. It keeps only items that have both a non-blank categoryList and a
     * non-blank categoryTitle, and collects them into one list.
     */
    fun sectionFullSearch(searchQuery: String): Single<List<SearchResultItem>> {
        val results: Single<List<SearchResultItem>> = client.sectionFullSearch(searchQuery).subscribeOnIo().map {
            JsonConverter.fromJsonStreaming(it.byteStream(), SearchResultItem::class.java).asSequence().filterNotNull().toList()
        }.flatMap(OneByOne<SearchResultItem>()).filter {
            it != null && !it.categoryList.isNullOrBlank() && !it.categoryTitle.isNullOrBlank()
        }.toList()
        return results
    }

    /**
     * Runs on IO. mapOptional drops an empty Optional, so a response with no stream emits nothing
     * downstream.
     */
    fun sectionSearch(searchQuery: String): Observable<List<SearchResultCategory>> {
        return client.sectionSearch(searchQuery).subscribeOnIo().mapOptional {
            val stream = it.stream
            // A missing stream yields nothing, not an empty list. Categories without items are
            // dropped.
            if (stream == null) {
                java.util.Optional.empty()
            } else {
                val categories = ArrayList<SearchResultCategory>()
                for (next in stream) {
                    if (next.searchResultItems.hasElements()) {
                        categories.add(next)
                    }
                }
                java.util.Optional.of(categories)
            }
        }
    }

    /**
     * Each response body is parsed into a list of responses. The list is flattened into single
     * emissions, and entries without search results are dropped.
     */
    fun sectionSearchByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        val searchResult: Observable<ResponseBody> = client.sectionSearchByType(searchQuery, searchType)
        val responses: Observable<List<SectionSearchResponse>> =
            searchResult.subscribeOnIo().map {
                JsonConverter.fromJsonStreaming(it.byteStream(), SectionSearchResponse::class.java).asSequence().filterNotNull().toList()
            }
        return responses.flatMap(OneByOne<SectionSearchResponse>()).filter {
            // the stream ends with an empty item
            it?.searchResultItems != null && !it.searchResultItems.isEmpty()
        }
    }

    /**
     * Runs on IO. The labelled lambda lets a missing stream return early with an empty Optional.
     */
    fun sectionSearchSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        return client.sectionSearchSeeMore(searchQuery, searchType).subscribeOnIo().mapOptional search@ {
            // Same contract as sectionSearch: nothing when the stream is missing, and only
            // categories with items are kept.
            val stream = it.stream ?: return@search java.util.Optional.empty()
            val categories = ArrayList<SearchResultCategory>()
            for (next in stream) {
                if (next.searchResultItems != null && next.searchResultItems.isNotEmpty()) {
                    categories.add(next)
                }
            }
            java.util.Optional.of(categories)
        }
    }
}
