/*
 * Fetches related stories for a feed item after a delay set by a feature flag, and passes the
 * first acceptable story of each related group to a callback supplied by the caller.
 * insertSimilarArticles builds one Rx chain: the delay, the getSimilarArticles network call on the
 * IO scheduler, then filtering of hidden and duplicate items. A placeholder is dropped by
 * NotEmptyPredicate, and insertSimilarItem runs on the main thread. Only one pending subscription
 * is kept. A new request or cancelPending disposes it, and doFinally clears the reference.
 * insertedItems gathers the items passed to the callback until clearInsertedItems empties it.
 */
package flipboard.gui.section

import app.experiments.FeatureFlags
import app.feed.NativeAdHelper
import flipboard.json.JsonConverter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Predicate
import rx.EmptyObserver
import toolbox.NullValue
import toolbox.hasElements
import toolbox.observeOnMain
import toolbox.subscribeOnIo
import java.util.concurrent.TimeUnit

/**
 * The articleInsertHandler is invoked on the main thread, once for each chosen item.
 */
class SimilarArticleHandler(private val section: Section, private val articleInsertHandler: (FeedItem) -> Unit) {
    private var pendingSubscription: Disposable? = null
    /**
     * A HashSet, so membership depends on FeedItem's equals and hashCode.
     */
    private val insertedItems = HashSet<FeedItem>()
    private val logger = Logger.create(SimilarArticleHandler::class.java.simpleName)

    /**
     * AMP items are matched against every section item by sourceAMPURL and other items by
     * sourceURL. With Kotlin ==, a null URL matches section items whose URL is also null.
     */
    private fun hasDuplicateInSection(feedItem: FeedItem): Boolean {
        val existingFeedItem: FeedItem?
        if (feedItem.isAMP) {
            existingFeedItem = section.items.find { it.sourceAMPURL == feedItem.sourceAMPURL }
            if (existingFeedItem != null) {
                return true
            }
        } else {
            existingFeedItem = section.items.find { it.sourceURL == feedItem.sourceURL }
            if (existingFeedItem != null) {
                return true
            }
        }

        return false
    }

    /**
     * The response body is parsed as a stream of FeedItems and null entries are dropped. Only
     * groups with child items are kept, and each group's children are emitted as one list, so a
     * response with two such groups emits two lists.
     */
    private fun getSimilarArticles(remoteId: String): Observable<List<FeedItem>> {
        return FlipboardManager.instance.flapClient.client.getRelatedStories(remoteId)
                .subscribeOnIo()
                .flatMap { Observable.fromIterable(JsonConverter.fromJsonStreaming(it.byteStream(), FeedItem::class.java).asSequence().filterNotNull().toList()) }
                .filter { feedItem -> feedItem.isGroup && feedItem.items.hasElements() }
                .map { it.items }
    }

    private fun isInserted(feedItem: FeedItem): Boolean {
        return insertedItems.contains(feedItem)
    }

    private fun clearPending() {
        pendingSubscription = null
    }

    /**
     * Before the callback runs, the item's sourceDomain is added to the "source_domains" list of
     * the native ad unit found from the section's ad hints, with no duplicate. For example,
     * ["a.com"] plus "b.com" gives ["a.com", "b.com"]. The kvs map is replaced by an updated copy
     * rather than changed in place.
     */
    private fun insertSimilarItem(feedItem: FeedItem) {
        val adHints = section.meta.adHints
        if (feedItem.sourceDomain != null && adHints != null) {
            NativeAdHelper.findDfpAdUnit(adHints)
                    ?.let { nativeAdUnit ->
                        nativeAdUnit.kvs?.let { kvs ->
                            val sourceDomains = kvs["source_domains"] as? List<Any?> ?: ArrayList()
                            val updatedSourceDomains =
                                    if (feedItem.sourceDomain !in sourceDomains)
                                        sourceDomains + feedItem.sourceDomain
                                    else
                                        sourceDomains
                            val updatedKvs = kvs.toMutableMap()
                            updatedKvs["source_domains"] = updatedSourceDomains
                            nativeAdUnit.kvs = updatedKvs
                        }
                    }
        }
        logger.d("Attempting to insert similar feed item: " + feedItem.title)
        articleInsertHandler(feedItem)
        // The item is recorded only after the callback returns.
        insertedItems.add(feedItem)
    }

    fun clearInsertedItems() {
        insertedItems.clear()
    }

    /**
     * Passing false does nothing, so callers can pass their condition straight in.
     */
    fun cancelPending(shouldCancel: Boolean) {
        if (shouldCancel) {
            logger.d("Canceling similar article insertion")
            pendingSubscription?.dispose()
        }
    }

    fun insertSimilarArticles(feedItem: FeedItem) {
        val remoteId = feedItem.moreStoriesUserSectionLink?.remoteid
        // A null or empty remote id stops the request before any delay or network work starts.
        if (remoteId.isNullOrEmpty()) {
            logger.d("No provided section links to retrieve similar stories.")
            return
        }
        val delaySeconds = FeatureFlags.getSimilarArticleDelaySeconds()
        // A negative delay value turns the feature off.
        if (delaySeconds >= 0 &&
                !isInserted(feedItem)) {
            // The previous chain is disposed first, so only the latest request can insert an item.
            pendingSubscription?.dispose()
            // For each list, the first item that is neither hidden for the current user nor
            // already in the section is chosen.
            pendingSubscription =
                    (Observable.just(remoteId)
                            .delay(delaySeconds, TimeUnit.SECONDS)
                            .flatMap { getSimilarArticles(it) }
                            // Rx streams can't carry null, so a placeholder stands in when nothing matches
                            .map { list ->
                                list.filter { item ->
                                    !FlipboardManager.instance.currentUser.shouldHideItem(item) &&
                                            !hasDuplicateInSection(item)
                                }.firstOrNull() ?: NullValue.instance()
                            }
                            .filter(NotEmptyPredicate) as Observable<FeedItem>)
                            .observeOnMain()
                            .doOnNext { insertSimilarItem(it) }
                            .doFinally { clearPending() }
                            .subscribeWith(EmptyObserver())
        }
    }

    // Drops the placeholder emitted when no similar article was found.
    object NotEmptyPredicate : Predicate<Any> {
        /**
         * The test compares against the single placeholder instance, so every real FeedItem
         * passes.
         */
        override fun test(t: Any): Boolean {
            return t != NullValue.instance()
        }
    }
}
