/*
 * Fetches feed items from the server for sections, either refreshing one or more sections in one
 * request or loading the next page of a single section, and feeds the parsed items into each
 * section. Each request runs on the IO scheduler, and the response is parsed item by item on the
 * computation scheduler. Invalid, reset-user and user-metadata items are handled before
 * processItem routes the rest. Regular items collect in a per-run SectionUpdateResults buffer,
 * which the end-of-stream meta item commits to the section. The section's isUpdating flag is set
 * before a request starts and cleared at end-of-stream or in doFinally, and shouldUpdateSection
 * uses it to reject a second concurrent update. A refresh publishes one shared stream that is
 * connected only after every section has subscribed its own filtered branch.
 */
package flipboard.service

import android.util.Log
import app.experiments.ExperimentManager
import extensions.decode
import extensions.hasItems
import extensions.subscribeOnComputation
import extensions.subscribeOnIo
import extensions.urlEncode
import flipboard.gui.section.FeedItemGalleries
import flipboard.io.SectionCache
import flipboard.json.JsonConverter
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.service.Section.SectionChanged as SectionChange
import flipboard.service.Section.SectionEvent
import flipboard.service.Section.SectionItemEvent
import flipboard.service.Section.SectionMessage
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import app.feed.CrashReporter
import app.feed.NativeAdHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import observers.EmptyObserver
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Responsible for updating sections with new data from the server.
 */
object FeedUpdater {
    /**
     * Every debug line below is guarded by log.isEnabled, so nothing is formatted when this logger
     * is off.
     */
    private val log = Logger.create("updateFeed")
    /**
     * Content type of the refresh request body, which is built as form-style "item=" pairs in
     * refreshSections.
     */
    private val FORM_MEDIA_TYPE: MediaType = MediaType.get("application/x-www-form-urlencoded;charset=UTF-8")

    /**
     * Counter that labels each refresh or load-more run in the log lines; it is only read and
     * advanced through the synchronized nextTaskId().
     */
    private var nextTaskId: Long = 1337

    /**
     * With the main logger the tag is the bare app tag; otherwise the logger's name is appended,
     * giving "<appTag>: updateFeed".
     */
    private fun logTag(): String =
        if (log === Logger.main) Logger.appTag else Logger.appTag + ": " + log.name

    /**
     * Used by refreshSections when the caller passes a negative limit.
     */
    private fun getInitialItemCount(): Int =
        FlipboardPreferences.instance.feedFetchInitialItemCount

    /**
     * Page size sent with every load-more request.
     */
    private fun getLoadMoreItemCount(): Int =
        FlipboardPreferences.instance.feedFetchLoadMoreItemCount

    /**
     * Synchronized on the FeedUpdater object so that callers on different threads never get the
     * same ID. The post-increment returns the current value before advancing it, so the first run
     * is labelled 1337, the next 1338.
     */
    @Synchronized
    private fun nextTaskId(): Long = nextTaskId++

    private fun shouldUpdateSection(
        taskId: Long,
        user: User,
        section: Section,
        skipIfEndReached: Boolean
    ): Boolean {
        // The checks run in order and the first match rejects the section. Only the reached-end
        // case also clears forceRefresh; the other rejections leave that flag as it was.
        if (section.isEphemeral) {
            // Don't try to load new data for sections that were synthetically created on the client.
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     [${section.title}] skipping section (section is synthetically created on the client; it should never be updated)")
            }
            return false
        } else if (section.isUpdating) {
            // Don't have more than one concurrent update in progress for the same section.
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     [${section.title}] skipping section (another update request for this section is already in progress)")
            }
            return false
        } else if (skipIfEndReached && section.hasReachedEnd) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     [${section.title}] skipping section (trying to load more items, but already reached end of feed)")
            }
            section.forceRefresh = false
            return false
        } else if (FlipboardManager.instance.requiresServiceLogin(section.service) && !user.isLoggedIn(section.service)) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     [${section.title}] skipping section (not logged in to section's service account)")
            }
            return false
        }
        return true
    }

    /**
     * A null type is treated as an empty string, so typeless items never match. This is used as a
     * takeUntil predicate, so the matching item is still emitted downstream, and no later items
     * from the response are read.
     */
    private fun checkAndHandleResetUser(taskId: Long, item: FeedItem): Boolean {
        val isResetUser = (item.type ?: "").startsWith("meta") && "resetUser" == item.action
        if (isResetUser) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     resetting user")
            }
            // The reset happens as a side effect while the stream is still running, before the
            // rest of the chain sees the item.
            FlipboardManager.instance.onUserReset()
        }
        return isResetUser
    }

    /**
     * Runs only on successful completion. A non-zero revision takes precedence. The new-user-ID
     * branch is reached only when no revision was recorded and the user has an ID.
     */
    private fun handleUserStateRevision(
        taskId: Long,
        user: User,
        updateResults: UpdateResults
    ) {
        // A zero revision counts as "none found". handleUserMetaData writes this field only when
        // the metadata carries a user state revision.
        if (updateResults.revision != 0) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     checking for new user state revision")
            }
            user.setStateRevision(updateResults.revision)
        } else if (updateResults.hasNewUserId && user.hasUserId) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     updating to new user ID in user state")
            }
            user.setUpdate(null)
        }
    }

    /**
     * Decides only whether a failure is sent to CrashReporter. Retrofit HTTP error responses are
     * counted here together with DNS, socket, timeout and TLS failures.
     */
    private fun isNetworkError(e: Throwable): Boolean =
        e is retrofit2.HttpException || e is UnknownHostException || e is SocketException || e is SocketTimeoutException || e is SSLException

    /**
     * Uses the page key that processItem stored from the last end-of-stream item. After a
     * neverLoadMore item that key is null, and loadMoreForSection does nothing.
     */
    @JvmStatic
    fun loadMore(section: Section, isNgl: Boolean) {
        loadMoreForSection(section, isNgl, section.nextPageKey)
    }

    /**
     * Sends a request to the server to fetch more data for a single section.
     *
     * If the given pageKey is null/blank, then nothing will happen.
     */
    @JvmStatic
    fun loadMoreForSection(section: Section, isNgl: Boolean, pageKey: String?) {
        val taskId = nextTaskId()
        if (log.isEnabled) {
            Log.d(logTag(), "[$taskId] >> LOAD-MORE BEGIN")
        }
        val user = FlipboardManager.instance.currentUser
        // On this path no events are posted and isUpdating is not touched.
        if (pageKey.isNullOrBlank()) {
            // Without a page key there is no next page to load.
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId] << LOAD-MORE END (aborted, pageKey is null or blank)")
            }
        } else if (section.isHidden) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId] << LOAD-MORE END (aborted, section refresh is required by server)")
            }
        } else {
            val shouldUpdate = shouldUpdateSection(taskId, user, section, true)
            if (shouldUpdate) {
                if (log.isEnabled) {
                    Log.d(logTag(), "[$taskId]     [${section.title}] loading more for section, pageKey: $pageKey, remote ID: ${section.updateId}")
                }
                // isUpdating is set before the subscription, so a second call during the request
                // is rejected by shouldUpdateSection. It is cleared by the end-of-stream item or
                // in doFinally.
                section.forceRefresh = false
                section.isUpdating = true
                val limit = getLoadMoreItemCount()
                // The encoded key is sent to the server and also put in the crash-report context.
                val urlEncodedPageKey = pageKey.urlEncode()
                val updateResults = UpdateResults()
                // The buffer starts as a copy of the current items, so the new page is appended
                // after them, and the end-of-stream setItems stores old plus new. With 20 existing
                // items, the first new item gets positionInFeed 20. discardFromIndex starts false,
                // so the indexing check in processItem is never applied to load-more.
                val sectionUpdateResults = SectionUpdateResults(
                    items = section.items.toMutableList(),
                    discardFromIndex = false
                )
                // Captured by the doOnNext lambda and set to false by the first item that passes
                // all filters, so FetchStarted is posted at most once per run.
                var isFirst = true
                // Order matters. Items are dropped when invalid. The stream stops after a
                // reset-user item. User-metadata items are consumed into updateResults and
                // removed. Only what remains reaches processItem.
                FlipboardManager.instance.flapClient.client
                    .loadMoreForFeed(section.updateId, limit, urlEncodedPageKey, isNgl)
                    .subscribeOnIo()
                    .flatMap { body ->
                        createFeedItemIteratorObservable(body)
                    }
                    .filter { item ->
                        isValidItem(taskId, item)
                    }
                    .takeUntil { item ->
                        checkAndHandleResetUser(taskId, item)
                    }
                    .filter { item -> // Handle user metadata
                        !handleUserMetaData(taskId, user, item, updateResults)
                    }
                    .doOnSubscribe {
                        if (log.isEnabled) {
                            Log.d(logTag(), "[$taskId]     [${section.title}] FETCH_TRIGGERED")
                        }
                        // The true argument in these item events marks a load-more; refresh posts
                        // the same events with false.
                        section.itemEventBus.post(SectionItemEvent.FetchTriggered(true))
                    }
                    .doOnNext {
                        // Only the first item marks the start of the fetch.
                        if (isFirst) {
                            isFirst = false
                            if (log.isEnabled) {
                                Log.d(logTag(), "[$taskId]     [${section.title}] FETCH_STARTED (itemCount=${section.items.size})")
                            }
                            section.itemEventBus.post(SectionItemEvent.FetchStarted(true))
                        }
                    }
                    .doOnNext { item ->
                        processItem(taskId, user, item, section, true, false, sectionUpdateResults)
                    }
                    .doOnComplete {
                        // doOnComplete fires only on successful completion, not on error or
                        // disposal, so a failed fetch never changes the user state revision.
                        handleUserStateRevision(taskId, user, updateResults)
                    }
                    .doOnError { error ->
                        if (!FlipboardManager.instance.networkManager.isNetworkAvailable()) {
                            if (log.isEnabled) {
                                Log.d(logTag(), "[$taskId]     [${section.title}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isNetworkAvailable()}, paused=${FlipboardManager.instance.networkManager.isPaused})")
                            }
                        } else {
                            if (log.isEnabled) {
                                Log.d(logTag(), "[$taskId]     [${section.title}] EXCEPTION", error)
                            }
                            // Network failures are reported only when the preference asks for
                            // them; every other error is always reported.
                            if (FlipboardPreferences.instance.logUpdateFeedFailuresCausedByNetworkErrors || !isNetworkError(error)) {
                                CrashReporter.logNonFatal(
                                    IllegalStateException("Feed load-more failed", error),
                                    "limit=$limit\npageKey=$urlEncodedPageKey\nsectionId=${section.sectionId}"
                                )
                            }
                        }
                        // END_UPDATE is sent with false here, the same value processItem uses for
                        // load-more. Setting isDone stops doFinally from posting a second
                        // END_UPDATE and FetchEnded.
                        section.setMessage(SectionMessage.EXCEPTION, error)
                        section.setMessage(SectionMessage.END_UPDATE, false)
                        section.itemEventBus.post(SectionItemEvent.Error(true, error))
                        sectionUpdateResults.isDone = true
                    }
                    .doFinally {
                        // doFinally runs after completion, error or disposal, so the override and
                        // isUpdating are cleared even if no end-of-stream item arrived.
                        section.clearRemoteIdOverride()
                        section.isUpdating = false
                        user.notifyUserChanged()
                        if (log.isEnabled) {
                            Log.d(logTag(), "[$taskId] << LOAD-MORE END (section load-more completed!)")
                        }
                        // isDone is still false only when the stream ended without an
                        // end-of-stream item and without an error, for example right after a
                        // reset-user item. Listeners still get END_UPDATE and FetchEnded.
                        if (!sectionUpdateResults.isDone) {
                            section.setMessage(SectionMessage.END_UPDATE, false)
                            section.itemEventBus.post(SectionItemEvent.FetchEnded(true))
                            sectionUpdateResults.isDone = true
                        }
                    }
                    .subscribe(EmptyObserver()) // start the stream
            } else {
                if (log.isEnabled) {
                    Log.d(logTag(), "[$taskId] << LOAD-MORE END (no sections to load more)")
                }
            }
        }
    }

    /**
     * In refresh, resolveExistingItem runs first, so abbreviated items that matched an existing
     * item have a type by now. Unmatched ones are still typeless and are dropped here.
     */
    private fun isValidItem(taskId: Long, item: FeedItem): Boolean {
        if (item.type == null) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     skipping item (item has no type, may be the end-of-stream item)")
            }
            return false
        } else if (item.isSidebar && "group" == item.sidebarType && item.items == null) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     skipping item (item is a sidebar group, but has no child items)")
            }
            return false
        }
        return true
    }

    /**
     * Items are read one at a time from the response stream instead of parsing the whole body
     * first. Null entries are skipped. When downstream disposes, for example when takeUntil stops
     * after a reset-user item, the cancellable closes the iterator.
     */
    private fun createFeedItemIteratorObservable(responseBody: ResponseBody): Observable<FeedItem> {
        val itemIterator = JsonConverter.fromJsonStreaming(responseBody.byteStream(), FeedItem::class.java)
        val o = Observable.create<FeedItem> { emitter ->
            emitter.setCancellable { itemIterator.close() }
            while (itemIterator.hasNext()) {
                val nextItem = itemIterator.next()
                if (nextItem != null) {
                    emitter.onNext(nextItem)
                }
            }
            emitter.onComplete()
        }
        // Parsing is moved to the computation scheduler, while the request itself was subscribed
        // on IO by the caller's chain.
        return o.subscribeOnComputation()
    }

    /**
     * Handles the user metadata, if the given feed item is indeed a user metadata item.
     * Returns true if the item was interpreted as a user metadata item, and false if not.
     */
    private fun handleUserMetaData(
        taskId: Long,
        user: User,
        item: FeedItem,
        updateResults: UpdateResults
    ): Boolean {
        // Every userMetadata item returns true, even one with no user block, so the callers'
        // filters always remove it from the stream.
        if (item.isType("userMetadata")) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     processing user meta data")
            }
            val userServices = item.user
            if (userServices != null) {
                // Logged-in users get the revision, converted with toInt, and their services list.
                // The user ID override is never touched on this path.
                if (user.hasLoggedInState()) {
                    userServices.stateRevisions?.user?.let { revision ->
                        updateResults.revision = revision.toInt()
                        if (log.isEnabled) {
                            Log.d(logTag(), "[$taskId]     processing user meta data - discovered new user state revision")
                        }
                    }
                    user.setServices(userServices.myServices)
                } else {
                    // The ID is parsed as a Long. Null, non-numeric, zero or negative values are
                    // ignored. "42" sets the override to "42" and flags hasNewUserId, which
                    // handleUserStateRevision acts on when no revision was found.
                    if ((userServices.userid?.toLongOrNull() ?: 0L) > 0L) {
                        if (log.isEnabled) {
                            Log.d(logTag(), "[$taskId]     processing user meta data - found new user ID: ${userServices.userid}")
                        }
                        user.setUserIdOverride(userServices.userid.toString())
                        updateResults.hasNewUserId = true
                    }
                }
                // Server experiments are saved whenever the item has a user block, whatever the
                // login state.
                ExperimentManager.saveServerExperiments(userServices.experiments)
            }
            return true
        }
        return false
    }

    /**
     * Triggers a refresh for a single section.
     *
     * @param wasAutoRefresh True if the refresh was triggered automatically.
     * @param limit The number of items we need to fetch, or a negative value for the default count
     * @param resultSectionRemoteIds The sections that we want to cover (get new items for) in this refresh.
     */
    @JvmStatic
    fun refreshSection(
        section: Section,
        wasAutoRefresh: Boolean,
        isNgl: Boolean,
        limit: Int = -1,
        resultSectionRemoteIds: List<Section>? = null,
        extraParams: Map<String, Any> = emptyMap(),
        removeItems: Boolean = false
    ): Boolean {
        // Delegates with no section observer and no onFinish callback.
        val sections = listOf(section)

        return refreshSections(
            sections, wasAutoRefresh, isNgl, limit, resultSectionRemoteIds, extraParams,
            null,
            null,
            removeItems
        )
    }

    /**
     * Triggers a refresh for the given sections.
     *
     * @param sectionsToUpdate A group of [Section] objects that need to be refreshed.
     * @param wasAutoRefresh True if the refresh was triggered automatically.
     * @param limit The number of items we need to fetch, or a negative value for the default count
     * @param resultSectionRemoteIds The sections that we want to cover (get new items for) in this refresh.
     */
    @JvmStatic
    fun refreshSections(
        sectionsToUpdate: Collection<Section>,
        wasAutoRefresh: Boolean,
        isNgl: Boolean,
        limit: Int = -1,
        resultSectionRemoteIds: List<Section>? = null,
        extraParams: Map<String, Any> = emptyMap(),
        sectionObserver: toolbox.Observer<Section, SectionMessage, Any?>? = null,
        onFinish: Observer<List<Section>>? = null,
        removeItems: Boolean = false
    ): Boolean {
        val taskId = nextTaskId()
        if (log.isEnabled) {
            Log.d(logTag(), "[$taskId] >> REFRESH BEGIN")
        }

        // Only automatic refreshes are blocked by the on-demand or disabled data setting. Callers
        // then get onComplete with no onNext, and false.
        if (wasAutoRefresh && FlipboardManager.instance.networkManager.isOnDemandOrDisabled()) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId] << REFRESH END (aborted, mobile data usage set to 'on-demand')")
            }
            onFinish?.onComplete()
            return false
        }

        // Filter the list, so it only contains sections that should be refreshed.
        val user = FlipboardManager.instance.currentUser
        // Uses skipIfEndReached = false, so sections that already reached the end are still
        // refreshed.
        val precondition = ArrayList<Section>()
        for (section in sectionsToUpdate) {
            val shouldUpdate = shouldUpdateSection(taskId, user, section, false)
            if (shouldUpdate) {
                precondition.add(section)
            }
        }

        // As with the data-setting abort, onFinish gets onComplete without onNext, and the method
        // returns false.
        if (precondition.isEmpty()) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId] << REFRESH END (no sections to refresh)")
            }
            onFinish?.onComplete()
            return false
        }

        // Keyed by updateId. Two sections with the same updateId collapse into one entry: the
        // later section replaces the value but keeps the first position. The unfiltered
        // precondition list is still what onFinish receives.
        val sectionMap = LinkedHashMap<String, Section>()
        for (section in precondition) {
            sectionMap[section.updateId] = section
        }

        // Comma-joined in map order; for IDs "a" and "b" the server receives "a,b".
        val sectionUpdateIds = sectionMap.keys.joinToString(",")
        // Only a negative limit falls back to the preference; 0 is passed through. With limit -1
        // the preference count is used; with limit 5, 5 is used.
        val actualLimit = if (limit < 0) getInitialItemCount() else limit
        // Null when no cover sections are given.
        val coverSectionIds = resultSectionRemoteIds?.joinToString(",") { it.sectionId }
        // Up to 'limit' of the last items (with an ID) of each refreshed section are sent to the server as the
        // existing items.
        val refreshBaseItems = LinkedHashMap<String, FeedItem>()
        for (section in sectionMap.values) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     [${section.title}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $actualLimit, remote ID: ${section.updateId}")
            }
            if (sectionObserver != null) {
                section.addObserver(sectionObserver)
            }
            section.forceRefresh = false
            section.isUpdating = true
            // Only items with an ID count. With actualLimit 3 and items [a, b, c, d], only b, c
            // and d are sent. With actualLimit 0 none are sent. If two sections share an item ID,
            // the later section's item wins in the map.
            section.items.filter { it.id != null }.takeLast(actualLimit).forEach {
                refreshBaseItems[it.id!!] = it
            }
        }

        // Each entry is the item ID followed directly by its hashCode read as unsigned 32 bits. An
        // item "abc" with hashCode -1 gives "item=abc4294967295", and further items are joined
        // with "&item=". The body is empty when there are no base items.
        val body: ByteArray = if (refreshBaseItems.isNotEmpty()) {
            refreshBaseItems.values
                .joinToString(separator = "&item=", prefix = "item=") { item ->
                    item.id + (item.hashCode().toLong() and 0xffffffffL)
                }
                .toByteArray(Charsets.UTF_8)
        } else {
            ByteArray(0)
        }

        val requestBody = RequestBody.create(FORM_MEDIA_TYPE, body)
        // One UpdateResults is shared by every section in this request, because user metadata
        // arrives once on the shared stream.
        val updateResults = UpdateResults()

        // Everything before publish runs once for the whole request: parse, restore abbreviated
        // items, validate, stop on reset-user, consume user metadata. publish() turns the chain
        // into a connectable stream that is not subscribed until connect().
        val connectableObservable = FlipboardManager.instance.flapClient.client
            .refreshFeeds(
                sectionUpdateIds,
                wasAutoRefresh,
                actualLimit,
                coverSectionIds,
                isNgl,
                extraParams,
                requestBody
            )
            .subscribeOnIo()
            .flatMap { body ->
                createFeedItemIteratorObservable(body)
            }
            .map { item ->
                resolveExistingItem(refreshBaseItems, taskId, item)
            }
            .filter { item ->
                isValidItem(taskId, item)
            }
            .doOnSubscribe {
                // Runs once per request, because the upstream is subscribed once on connect. It is
                // paired with the decrement in onRefreshComplete.
                onRefreshTriggeredCount(removeItems)
            }
            .takeUntil { item ->
                checkResetUserRefresh(taskId, item)
            }
            .filter { item -> // Handle user meta data
                isNotUserMetaDataRefresh(taskId, user, updateResults, item)
            }
            .doOnComplete {
                // Check for new user state revision
                saveUserStateRefresh(taskId, user, updateResults)
            }
            .doFinally {
                // Runs once for the whole request, after every item has been delivered or the
                // request has failed.
                onRefreshComplete(user, removeItems, taskId)
            }
            .publish() // Share work

        // Counts section branches that have not finished yet. The branch whose doFinally brings
        // the count to 0 is the only one given onFinish.
        val remainingSections = AtomicInteger(sectionMap.size)
        // Each section subscribes its own branch that keeps only items whose sectionID equals its
        // updateId. This is how one response is split across sections.
        for ((updateId, section) in sectionMap) {
            // A reference to the section's items as they were before this refresh, compared after
            // completion in updateSectionAfterRefresh.
            val oldSectionItems: List<FeedItem> = section.items
            // Unlike load-more, the buffer starts empty, so the end-of-stream item replaces the
            // section's items with only the refreshed ones. discardFromIndex starts true and is
            // cleared at the first item the section has already indexed.
            val sectionUpdateResults = SectionUpdateResults(
                items = ArrayList(actualLimit),
                discardFromIndex = true
            )
            var isFirst = true
            connectableObservable
                .filter { item ->
                    item.sectionID == updateId
                }
                .doOnSubscribe {
                    if (log.isEnabled) {
                        Log.d(logTag(), "[$taskId]     [${section.title}] FETCH_TRIGGERED")
                    }
                    section.itemEventBus.post(SectionItemEvent.FetchTriggered(false))
                }
                .doOnNext {
                    // Only the first item marks the start of the fetch.
                    if (isFirst) {
                        isFirst = false
                        if (log.isEnabled) {
                            Log.d(logTag(), "[$taskId]     [${section.title}] FETCH_STARTED (itemCount=${section.items.size})")
                        }
                        // Cleared at the first item that arrives for this section; processItem may
                        // set it again at end-of-stream.
                        section.localOnly = false
                        section.itemEventBus.post(SectionItemEvent.FetchStarted(false))
                    }
                }
                .doOnNext { item ->
                    processRefreshItem(taskId, user, section, wasAutoRefresh, actualLimit, sectionUpdateResults, item)
                }
                .doOnComplete {
                    updateSectionAfterRefresh(actualLimit, section, wasAutoRefresh, oldSectionItems)
                }
                .doOnError { error ->
                    onRefreshError(
                        wasAutoRefresh, actualLimit, section, updateId, sectionUpdateIds,
                        sectionUpdateResults, taskId, error
                    )
                }
                .doFinally {
                    // This runs once per refreshed section, but onFinish is only handed over for
                    // the last section to finish, so it receives onNext and onComplete once per
                    // call. It is always handed the full filtered list.
                    updateSectionFinish(
                        section,
                        sectionUpdateResults,
                        if (remainingSections.decrementAndGet() == 0) onFinish else null,
                        precondition
                    )
                }
                .subscribe(EmptyObserver()) // start the stream
        }
        // Connecting only after all branches are subscribed means no branch misses early items.
        // Before this call no request is made.
        connectableObservable.connect()

        // True means a request was started, not that it succeeded.
        return true
    }

    /**
     * The background request counter changes only for calls made with removeItems.
     */
    private fun onRefreshTriggeredCount(removeItems: Boolean) {
        if (removeItems) {
            FlipboardManager.instance.networkManager.backgroundRequestCounter.incrementAndGet()
        }
    }

    private fun checkResetUserRefresh(taskId: Long, item: FeedItem): Boolean {
        return checkAndHandleResetUser(taskId, item)
    }

    private fun isNotUserMetaDataRefresh(
        taskId: Long, user: User,
        updateResults: UpdateResults, item: FeedItem
    ): Boolean {
        return !handleUserMetaData(taskId, user, item, updateResults)
    }

    private fun saveUserStateRefresh(taskId: Long, user: User, updateResults: UpdateResults) {
        handleUserStateRevision(taskId, user, updateResults)
    }

    /**
     * user.notifyUserChanged runs once per request, after all sections have been handled.
     */
    private fun onRefreshComplete(user: User, removeItems: Boolean, taskId: Long) {
        if (log.isEnabled) {
            Log.d(logTag(), "[$taskId] << REFRESH END (all section refreshes completed!)")
        }
        user.notifyUserChanged()
        if (removeItems) {
            FlipboardManager.instance.networkManager.backgroundRequestCounter.decrementAndGet()
        }
    }

    /**
     * auxiliaryFetch is true only for a manual refresh with a positive limit. A manual refresh
     * with limit 10 gives true; an automatic one, or limit 0, gives false. processItem uses it to
     * decide whether a relogin status message is shown.
     */
    private fun processRefreshItem(
        taskId: Long,
        user: User,
        section: Section,
        wasAutoRefresh: Boolean,
        actualLimit: Int,
        sectionUpdateResults: SectionUpdateResults,
        item: FeedItem
    ) {
        processItem(
            taskId, user, item, section,
            isLoadMore = false,
            auxiliaryFetch = !wasAutoRefresh && actualLimit > 0,
            sectionUpdateResults = sectionUpdateResults
        )
    }

    /**
     * Nothing happens when the limit is 0. A manual refresh posts Reset when the new items equal
     * the same-size tail of the old ones. Old [a, b, c] and new [b, c] post Reset; old [a, b] and
     * new [x, b] do not. If no end-of-stream item replaced the items, the lists are equal and
     * Reset is posted too.
     */
    private fun updateSectionAfterRefresh(
        actualLimit: Int,
        section: Section,
        wasAutoRefresh: Boolean,
        oldItems: List<FeedItem>
    ) {
        if (actualLimit > 0) {
            section.setLastUpdateTime(System.currentTimeMillis())
            section.persist()
            if (!wasAutoRefresh && section.items == oldItems.takeLast(section.items.size))
                Section.eventBus.post(SectionEvent.Reset(section))
        }
    }

    private fun onRefreshError(
        wasAutoRefresh: Boolean,
        limit: Int,
        section: Section,
        updateId: String,
        sectionUpdateIds: String,
        sectionUpdateResults: SectionUpdateResults,
        taskId: Long,
        error: Throwable
    ) {
        if (!FlipboardManager.instance.networkManager.isNetworkAvailable()) {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     [${section.title}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isNetworkAvailable()}, paused=${FlipboardManager.instance.networkManager.isPaused})")
            }
        } else {
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     [${section.title}] EXCEPTION", error)
            }
            if (FlipboardPreferences.instance.logUpdateFeedFailuresCausedByNetworkErrors || !isNetworkError(error)) {
                CrashReporter.logNonFatal(IllegalStateException("Feed refresh failed", error),
                    "wasAutoRefresh=$wasAutoRefresh\nlimit=$limit\nsectionId=${section.sectionId}\nupdateId=$updateId\nsectionUpdateIds=$sectionUpdateIds")
            }
        }
        section.setMessage(SectionMessage.EXCEPTION, error)
        // Refresh sends END_UPDATE with true; load-more sends false.
        section.setMessage(SectionMessage.END_UPDATE, true)
        section.itemEventBus.post(SectionItemEvent.Error(false, error))
        // Marking the section done stops updateSectionFinish from posting a second END_UPDATE and
        // FetchEnded.
        sectionUpdateResults.isDone = true
    }

    /**
     * For every branch this clears the override and isUpdating, and posts the end events if still
     * needed. onFinish is non-null only for the last branch, which gets onNext with the full
     * filtered list followed by onComplete.
     */
    private fun updateSectionFinish(
        section: Section,
        sectionUpdateResults: SectionUpdateResults,
        onFinish: Observer<List<Section>>?,
        sections: List<Section>
    ) {
        section.clearRemoteIdOverride()
        section.isUpdating = false
        if (!sectionUpdateResults.isDone) {
            section.setMessage(SectionMessage.END_UPDATE, true)
            section.itemEventBus.post(SectionItemEvent.FetchEnded(false))
            sectionUpdateResults.isDone = true
        }
        onFinish?.onNext(sections)
        onFinish?.onComplete()
    }

    /**
     * Cleans up a feed item and, for groups and albums, its child items.
     */
    fun cleanItem(item: FeedItem) {
        val itemItems = item.items
        if (itemItems != null && (item.isGroup || item.isAlbum)) {
            item.items = itemItems.filterNotNull()
            if (item.isStoryBoard) {
                FeedItemGalleries.groupGalleryItems(item)
            }
            item.items?.let {
                for (i in it) {
                    cleanItem(i)
                }
            }
        } else {
            val excerptText = item.excerptText
            if (excerptText != null) {
                if (excerptText.isBlank()) {
                    item.excerptText = null
                }
            }
            item.getPlainText()
            item.getStrippedExcerptText()
        }
    }

    /**
     * Copies the server's section fields into the TOC entry and tracks whether any value differs.
     * Most fields are copied only when non-null, but _private and isBlockingAuthor are always
     * copied.
     */
    private fun applySectionInfo(
        newSectionInfo: FeedSection,
        section: Section,
        tocSection: TocSection
    ): Boolean {
        var changed = false
        newSectionInfo.remoteid?.let {
            // see if the section is being remapped and used for a new section
            changed = tocSection.remoteid != it
            tocSection.remoteid = it
        }

        val isPrivate = newSectionInfo._private
        changed = changed || tocSection._private != isPrivate
        tocSection._private = isPrivate

        newSectionInfo.service?.let {
            changed = changed || tocSection.service != it
            tocSection.service = it
        }

        val newIsBlockingAuthor = newSectionInfo.isBlockingAuthor
        changed = changed || tocSection.isBlockingAuthor != newIsBlockingAuthor
        tocSection.isBlockingAuthor = newIsBlockingAuthor

        newSectionInfo.title?.let {
            changed = changed || tocSection.title != it
            tocSection.title = it
        }

        newSectionInfo.description?.let {
            changed = changed || tocSection.description != it
            tocSection.description = it
        }

        newSectionInfo.image?.let {
            changed = changed || tocSection.imageUrl != it
            tocSection.imageUrl = it
        }

        newSectionInfo.userid?.let {
            changed = changed || tocSection.userid != it
            tocSection.userid = it
        }

        newSectionInfo.feedType?.let {
            changed = changed || tocSection.feedType != it
            tocSection.feedType = it
        }

        // True only when a field differed and the section has pending changes. This value is what
        // the lambda passed to user.setUpdate returns.
        return changed && section.hasPendingChanges
    }

    /**
     * Handles a new feed item received from the server (can be any kind - section metadata, a single story,
     * a sidebar item, a magazine invitation, etc).
     */
    private fun processItem(
        taskId: Long,
        user: User,
        item: FeedItem,
        section: Section,
        isLoadMore: Boolean,
        auxiliaryFetch: Boolean,
        sectionUpdateResults: SectionUpdateResults
    ) {
        if ((item.type ?: "").startsWith("meta")) {
            // An invite is handled only when it has both a token and a magazine target.
            if (item.invite != null && item.invite?.inviteToken != null && item.invite?.magazineTarget != null) {
                if (log.isEnabled) {
                    Log.d(logTag(), "[$taskId]     [${section.title}] processing magazine contributor invite")
                }
                UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, section.sectionId)
                    .set(UsageEvent.CommonEventData.magazine_id, item.invite?.magazineTarget)
                    .submit()

                section.setMessage(SectionMessage.ACCEPT_INVITE, item.invite)
                section.postChange(SectionChange.InviteToContribute(item.invite!!))
            }
            // The end-of-stream item finishes the fetch. In the normal case it commits the buffer;
            // in every case it ends the update and sets isDone.
            if (item.eos) {
                // Only a refresh un-hides the section. A "refresh" action below hides it again,
                // which blocks load-more until the next refresh.
                if (!isLoadMore) {
                    section.isHidden = false
                }

                if (item.action != null) {
                    // On "relogin" the buffer is not committed and the page key is not changed;
                    // the section is reloaded instead.
                    if ("relogin" == item.action) {
                        section.reload()
                        if (auxiliaryFetch) {
                            section.itemEventBus.post(SectionItemEvent.Status(item.message?.decode()))
                        }
                    } else if ("refresh" == item.action) {
                        section.isHidden = true
                    }
                } else {
                    // Without an action, the buffer is committed. For refresh it holds only the
                    // new items; for load-more it holds the old items plus the new page.
                    section.meta.setNoItemsText(item.noItemsText)
                    // The end-of-stream item carries the key of the next page; without one the
                    // feed has ended and load-more stops.
                    section.nextPageKey = if (item.neverLoadMore) null else item.pageKey

                    val updatedItems = sectionUpdateResults.items
                    section.setItems(updatedItems)

                    // A noItemStatus other than -1 counts as "no items", like neverLoadMore.
                    if (item.neverLoadMore || item.noItemStatus != -1) {
                        // There are no items for this section
                        section.localOnly = true

                        if (!section.hasItems()) {
                            section.setTocItem(null)
                        }
                    }

                    if (!isLoadMore) {
                        // Only refresh marks the section as updated; load-more only persists.
                        section.markUpdated(true)
                    }
                    section.persist()
                }

                // Update the ad hints
                section.meta.adHints?.let { adHints ->
                    val adUnit = NativeAdHelper.findDfpAdUnit(adHints)
                    // The item's kvs are merged into the ad unit's kvs with plus, unit values
                    // first. Nothing changes when either side is null.
                    adUnit?.kvs?.let { unitKvs ->
                        item.kvs?.let { itemKvs ->
                            adUnit.kvs = unitKvs + itemKvs
                        }
                    }
                }
                // The update is ended here, before doFinally runs, so listeners see FetchEnded as
                // soon as the end-of-stream item is processed.
                section.clearRemoteIdOverride()
                section.isUpdating = false
                if (log.isEnabled) {
                    Log.d(logTag(), "[$taskId]     [${section.title}] FETCH_ENDED (EOF = ${section.isEndOfFeed}, neverLoadMore=${item.neverLoadMore}, noItemStatus=${item.noItemStatus}, itemCount=${section.items.size})")
                }
                section.itemEventBus.post(SectionItemEvent.FetchEnded(isLoadMore))
                section.setMessage(SectionMessage.END_UPDATE, !isLoadMore)
                // With isDone set, the doFinally handlers skip their fallback END_UPDATE and
                // FetchEnded.
                sectionUpdateResults.isDone = true
            } else {
                val sectionInfo = item.section
                if (sectionInfo != null) {
                    val tocSection = section.tocSection
                    // The section cache is cleared before applySectionInfo overwrites the TOC
                    // remote ID, so the comparison still sees the old value.
                    if (tocSection.remoteid != sectionInfo.remoteid) {
                        SectionCache.clearSection(section)
                    }

                    user.setUpdate {
                        applySectionInfo(sectionInfo, section, tocSection)
                    }

                    // Update the section meta data
                    val sectionMeta = section.meta
                    sectionMeta.setMastheadLogoLight(sectionInfo.mastheadLogoLight)
                    sectionMeta.setMastheadLogoDark(sectionInfo.mastheadLogoDark)
                    sectionMeta.setNumbered(sectionInfo.enumerated)
                    sectionMeta.setTopicImage(sectionInfo.brick)
                    sectionMeta.setMagazineContributorsCanInviteOthers(sectionInfo.magazineContributorsCanInviteOthers)
                    sectionMeta.setContentService(sectionInfo.contentService)
                    sectionMeta.setPartnerId(sectionInfo.partnerId)
                    sectionMeta.setEcommerceCheckoutURL(sectionInfo.ecommerceCheckoutURL)
                    sectionMeta.setCampaignTarget(sectionInfo.campaignTarget)
                    sectionMeta.setAuthorDisplayName(sectionInfo.authorDisplayName)
                    sectionMeta.setAuthorUsername(sectionInfo.authorUsername)
                    sectionMeta.setAuthorImage(sectionInfo.authorImage)
                    sectionMeta.setVerifiedType(sectionInfo.verifiedType)
                    sectionMeta.setMagazineTarget(sectionInfo.magazineTarget)
                    // magazineVisibility is set only when non-null; the other meta setters receive
                    // the server value even when it is null.
                    sectionInfo.magazineVisibility?.let {
                        sectionMeta.setMagazineVisibility(it)
                    }
                    sectionMeta.setCanAddToFlipboard(sectionInfo.canAddToFlipboard)
                    sectionMeta.setCanShare(sectionInfo.canShare)
                    sectionMeta.setMember(sectionInfo.isMember)
                    sectionMeta.setAuthorDescription(sectionInfo.authorDescription)
                    sectionMeta.setJoinTarget(sectionInfo.joinTarget)
                    sectionMeta.setReason(sectionInfo.reason)
                    sectionMeta.setReasonSimple(sectionInfo.reasonSimple)
                    sectionMeta.setSponsoredAuthor(sectionInfo.sponsoredAuthor)
                    sectionMeta.setAdHints(sectionInfo.adhints)
                    sectionMeta.setSourceURL(sectionInfo.sourceURL)
                    sectionMeta.setVideoIcon(sectionInfo.videoIcon)
                    section.setContentDisplayStyle(sectionInfo.noContentDisplayStyle)

                    section.persist()
                    if (log.isEnabled) {
                        Log.d(logTag(), "[$taskId]     [${section.title}] SECTION_METADATA_PROCESSED")
                    }
                    section.itemEventBus.post(SectionItemEvent.MetadataProcessed(isLoadMore))
                }
            }
        } else if (item.isSidebar) {
            // Handle sidebar group items
            if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     [${section.title}] SIDEBAR_ITEM (type: ${item.sidebarType}, group ID: ${item.groupId})")
            }
            section.handleSidebarItem(item)
        } else {
            // Handle regular items
            cleanItem(item)
            // positionInFeed is the 0-based index in the buffer. For load-more it continues after
            // the copied old items.
            item.positionInFeed = sectionUpdateResults.items.size
            sectionUpdateResults.items.add(item)
            if (log.isEnabled) {
                val i = sectionUpdateResults.items.size
                // "(abbrev.)" marks items the section already contains, which in refresh include
                // abbreviated items restored by resolveExistingItem.
                Log.d(logTag(), "[$taskId]     [${section.title}] ITEM #$i: <${item.type}> ${item.id}" + if (section.items.contains(item)) " (abbrev.)" else "")
                if (item.items.hasItems() && item.items != null) {
                    for ((j, child) in item.items!!.withIndex()) {
                        if (log.isEnabled) {
                            Log.d(logTag(), "[$taskId]     [${section.title}] ITEM #$i-${j + 1}: <${child.type}> ${child.id}")
                        }
                    }
                }
            }

            section.itemEventBus.post(SectionItemEvent.NewItem(isLoadMore, item))

            // Stays set until an item that the section already has indexed arrives.
            if (sectionUpdateResults.discardFromIndex) {
                // Once an already-indexed item arrives this becomes false and stays false for the
                // rest of the run. Load-more starts with false, so it never changes.
                sectionUpdateResults.discardFromIndex = !section.isItemIndexed(item)
            }
        }
    }

    @JvmStatic
    fun refreshSectionDefault(
        section: Section,
        wasAutoRefresh: Boolean,
        isNgl: Boolean
    ): Boolean {
        // A fixed-argument entry point with the default limit, no cover sections, no extra params
        // and removeItems false.
        return refreshSection(
            section,
            wasAutoRefresh,
            isNgl,
            -1,
            null,
            extraParams = emptyMap(),
            false
        )
    }

    /**
     * Abbreviated items have an ID but no type. A match is replaced by the full item that was sent
     * in the request body, with the incoming sectionID copied so the per-section filter still
     * routes it. An incoming {id "a", sectionID "s1"} with "a" in the map returns the stored item,
     * now tagged "s1".
     */
    private fun resolveExistingItem(
        existingItems: Map<String, FeedItem>,
        taskId: Long,
        item: FeedItem
    ): FeedItem {
        val id = item.id
        if (id != null && item.type == null) {
            // Abbreviated items only carry their ID; use the matching item that was sent as an existing item.
            val existingItem = existingItems[id]
            if (existingItem != null) {
                existingItem.sectionID = item.sectionID
                return existingItem
            } else if (log.isEnabled) {
                Log.d(logTag(), "[$taskId]     couldn't find existing item match for abbreviated item ($id)")
            }
        }
        return item
    }
}
