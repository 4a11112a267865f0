/*
 * Turns a section's stream of feed items into an ordered list of page groups for a flipping UI,
 * and splices ads, topic and magazine follow cards, a favorite cover and loading or no-content
 * placeholders into that list. Section item events pass through paginateStream into
 * ungroupedItems, and paginateUngroupedItems moves them into groupedItems with PageGroupFactory.
 * Every assignment to groupedItems rebuilds alreadyGroupedItems, clamps currentPage, posts
 * notifyChanged to the UI thread and may start an ad fetch. Ads arrive through the AdManager
 * callback and are inserted relative to currentPage and the last ad page. Many mutators are
 * synchronized on the paginator because events, ad callbacks and UI calls arrive on different
 * threads; restoreState opens the event subscriptions and destroy closes them.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import androidx.collection.ArrayMap
import ads.AdHelper
import ads.destroyAdView
import ads.isBrandSafetyAd
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.activities.FlipboardActivity
import flipboard.app.ConsentManager
import flipboard.app.GdprManager
import flipboard.app.flipping.FlipMonitor
import flipboard.gui.MessageBar
import flipboard.gui.section.item.MraidAdItemView
import flipboard.json.JsonConverter
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.toValidItem
import flipboard.service.ServiceAlerts
import flipboard.service.AdContentTracker
import flipboard.service.AdManager
import flipboard.service.CoverUtils
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.feed.BrandSafetyChecker
import app.feed.CrashReporter
import helpers.MagazineRecommendations
import helpers.RateMeHelper
import helpers.bindTo
import helpers.filterPaginatable
import observers.EmptyObserver
import res.R
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import toolkit.AndroidUtil
import toolkit.observeOnMain
import toolkit.subscribeOnIo
import toolkit.subscribeOnIoObserveOnMain
import io.reactivex.rxjava3.disposables.Disposable
import app.usage.UsageEvents
import java.util.Locale
import kotlin.math.max
import kotlin.reflect.KProperty

/**
 * This does the following:
 *
 * 1. Paginate and group items using (pre)defined page templates.
 * 2. Request and insert ads at appropriate pages.
 * 3. Insert topic and magazine follow cards at appropriate pages.
 * 4. Expose a data model to UI code (i.e. the list of groups).
 * 5. Figure out when to load more content.
 */
class SectionPaginator(
    val section: Section,
    val notifyChanged: (List<Group>) -> Unit,
    private val excludeSectionCover: Boolean,
    val getActivity: () -> FlipboardActivity?,
    val inHomeCarousel: Boolean,
    val usageTracker: SectionViewTracker,
    val originalNavFrom: String,
) {

    companion object {
        /**
         * Should this section item be shown as a separate carousel card at this time?
         */
        fun shouldDisplayItemInCarousel(section: Section, item: FeedItem): Boolean {
            // Only posts, videos and storyboard sections qualify, and they must also pass the
            // cover check and not be hidden by the section; buildFavoriteCover uses this to pick
            // carousel cover items.
            return (item.isPost || item.isVideo || item.isStoryboardSection) && CoverUtils.isCoverItem(item) && !section.shouldHideItem(item)
        }
    }

    /**
     * Stays zero until setViewSize runs; the pagination loop and the carousel cover both do
     * nothing while either dimension is zero. The AdManager reads these through its size lambda.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * Native ad waiting for a page; set by the ad callback or placeAdHolder, and cleared once
     * placed, dropped for brand safety, or when ads are reinitialized.
     */
    private var currentAdHolder: AdManager.PlacedAd? = null
    /**
     * Index of the visible page; every groupedItems assignment clamps it into the list's range.
     */
    private var currentPage = 0

    private var fetchSubscription: Disposable? = null
    /**
     * Holds the consent subscriptions; destroy sets it to null, so any later add through the safe
     * call is skipped.
     */
    private var disposables: MutableList<Disposable>? = mutableListOf()
    /**
     * Holds the most recent topic or magazine card subscription; destroy disposes it.
     */
    private var sidebarSubscription: Disposable? = null

    /**
     * Each placeholder is a single instance, so contains, minus and equality checks find it
     * anywhere in the list.
     */
    private val loadingGroup = PageGroupFactory.loadingGroup()
    private val noContentGroup = PageGroupFactory.noContentGroup()

    /**
     * Once-only guards: each card flag turns true when its card is inserted or when there is
     * nothing to show, hasOpenedPreselectedItem stops the preselected item from being opened
     * twice, and endOfFeedSent stops the end_of_feed event from being sent twice.
     */
    private var topicCardInserted = false
    private var magazineCardInserted = false
    private var hasOpenedPreselectedItem = false
    private var endOfFeedSent = false

    /**
     * The handler gets createPageAfterCurrentGroup as its callback for putting an item on a new
     * page after the current one.
     */
    val similarArticleHandler = SimilarArticleHandler(section, ::createPageAfterCurrentGroup)

    /**
     * Used for keeping track of where the content came from (network, cache).
     */
    var contentSource: String = "network"

    /**
     * Setting it to true runs fetchAdIfAllowed; endless sections also stop paginating while it is
     * false.
     */
    var entered by ObservableFlag(false)
    /**
     * True means the AdManager must be reinitialized on the next allowed fetch; setting it true
     * also tries that fetch right away.
     */
    private var adsNeedInit by ObservableFlag(true)

    /**
     * Set when a fresh (not load-more) fetch starts while pages exist. While it is set, pagination
     * builds from an empty list so the old pages stay visible until a new page exists, and the
     * ungroupedItems setter does not drop items that match old pages.
     */
    private var clearGroupsWhenCreatingNewGroup = false

    /**
     * Items from the section that are not yet placed in a group.
     */
    private var ungroupedItems: List<FeedItem> = emptyList()
        @Synchronized set(value) {
            // Uses FeedItem equality; for example [A, B, A] becomes [A, B] and a difference of 1
            // is logged.
            val deduped = value.distinct()
            val difference = value.size - deduped.size
            if (difference > 0) {
                CrashReporter.logNonFatal(
                    IllegalStateException("Duplicate ungrouped items in paginator"),
                    "There were $difference duplicate items. Section is ${section.remoteId}"
                )
            }
            // Only in normal mode are incoming items checked against pages that already exist.
            if (!clearGroupsWhenCreatingNewGroup) {
                // Split into items that are new and non-ad items that are already placed in a group
                val itemsByAlreadyGrouped = deduped.groupByTo(ArrayMap<Boolean, MutableList<FeedItem>>()) {
                    // Items with an ad are always treated as new, even when the same item is
                    // already on a page.
                    it.flintAd == null && alreadyGroupedItems.contains(it)
                }
                // A missing key in the ArrayMap means that partition is empty.
                val newItems: List<FeedItem> = itemsByAlreadyGrouped[false] ?: emptyList()
                val duplicates: List<FeedItem> = itemsByAlreadyGrouped[true] ?: emptyList()
                if (duplicates.isNotEmpty()) {
                    for (item in duplicates) {
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.log("Duplicate item: ${JsonConverter.toJson(item)}")
                        // Items without an ad skip the extra ad log line.
                        val flintAd = item.flintAd ?: continue
                        crashlytics.log("Ad for dupe: $flintAd")
                    }
                    CrashReporter.logNonFatal(
                        IllegalStateException("Ungrouped items in paginator that were already grouped"),
                        "There were ${duplicates.size} duplicate items. Section is ${section.remoteId}"
                    )
                }
                // Only the new items are stored; the already grouped ones are dropped after
                // logging, and the return skips the plain assignment below.
                field = newItems
                return
            }
            field = deduped
        }

    /**
     * Items that are already placed in one of the [groupedItems].
     */
    private var alreadyGroupedItems: Set<FeedItem> = emptySet()

    /**
     * Backing data model for the UI.
     */
    var groupedItems: List<Group> = emptyList()
        @Synchronized set(value) {
            // Rebuilt before the field is set, so the ungroupedItems setter and paginateStream
            // compare against the new pages.
            alreadyGroupedItems = value.flatMap { it.items }.toSet()
            field = value
            // For example, a currentPage of 7 with 5 pages becomes 4; with an empty list
            // coerceAtMost gives -1 and coerceAtLeast raises it to 0.
            currentPage = currentPage.coerceAtMost(value.size - 1).coerceAtLeast(0)
            // The runnable reads groupedItems when it runs, so the UI gets whatever list is
            // current at that moment.
            FlipboardManager.instance.runOnUiThread { notifyChanged(groupedItems) }
            // Any change to the pages may be what finally satisfies the conditions for fetching
            // ads.
            fetchAdIfAllowed()
        }

    /**
     * The size lambda reads the current view size at call time, and each ad the manager delivers
     * goes to handleAdCallback.
     */
    var adManager: AdManager = AdManager.createForSection(section.remoteId, { Point(viewWidth, viewHeight) }) { adHolder ->
        handleAdCallback(adHolder)
    }
        private set

    val hasHomeCarouselCoverPage: Boolean
        get() = isFavoriteCoverFirst(groupedItems)

    val hasRegularPages: Boolean
        get() = groupedItems.any { it.pageType == Group.PageType.REGULAR }

    /**
     * Recomputed on every read, so the pagination loop sees items removed from ungroupedItems in
     * earlier passes.
     */
    private val itemsToPaginate: List<FeedItem>
        get() = ungroupedItems.asSequence().filterPaginatable(groupedItems).toList()

    /**
     * The scan starts at the page after the current one, steps over ad pages and pages whose first
     * item carries an ad, and stops at the first content page; the new page goes in front of it.
     * Example: current page 2, page 3 is an ad page, page 4 starts with an ad item and page 5 is
     * content, so the new page lands at 5. If no content page is found the index reaches the size
     * and the page is appended.
     */
    @Synchronized
    fun createPageAfterCurrentGroup(insertedItem: FeedItem) {
        var indexToRelateTo = currentPage

        // Dynamically move new group further away from ads
        while (++indexToRelateTo < groupedItems.size) {
            if (groupedItems[indexToRelateTo].pageType == Group.PageType.AD) continue
            if (groupedItems[indexToRelateTo].items?.firstOrNull()?.flintAd == null) break
        }
        val newGroup = Group(section, PageGroupFactory.defaultTemplate(), insertedItem, Group.PageType.REGULAR)
        val newGroupList = groupedItems.toMutableList()
        newGroupList.add(indexToRelateTo, newGroup)
        groupedItems = newGroupList
    }

    /**
     * Appends the loading page only when it is absent; returns whether it was added.
     */
    fun ensureLoadingPage(): Boolean {
        return if (!groupedItems.contains(loadingGroup)) {
            groupedItems = groupedItems + loadingGroup
            true
        } else {
            false
        }
    }

    fun destroy() {
        log.debug { "Destroying paginator $this" }

        // Unplaced ads are released first, and then the web views of ads already on pages are torn
        // down.
        adManager.discardUnplacedAds()

        // Delete all ad views in the section.
        groupedItems.flatMap { it.items.filter { i -> i.isAdWithWebView } }
            .mapNotNull { it.adHolder }.forEach { it.destroyAdView() }

        fetchSubscription?.dispose()
        fetchSubscription = null

        disposables?.forEach { it.dispose() }
        // Nulling the list makes the safe-call adds in restoreState do nothing after destruction.
        disposables = null

        sidebarSubscription?.dispose()
        sidebarSubscription = null
    }

    /**
     * Only a real size change re-paginates. The work runs on an IO thread as the completion of an
     * empty Observable. At the end of the feed the minimum is 1, so a last page with just a few
     * items can still be built.
     */
    fun setViewSize(width: Int, height: Int) {
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width
            viewHeight = height
            Observable.empty<Any>().subscribeOnIo().doOnComplete {
                if (section.isEOF) {
                    paginateUngroupedItems(minimumItemsForGrouping = 1)
                } else {
                    paginateUngroupedItems()
                }
            }.subscribe()
        }
    }

    fun onPageLanded(page: Int) {
        log.debug { "Landed on page $page" }

        // The ad for the landed page is taken from the group's ad holder first, then from the
        // first item carrying an ad, then from the franchise item.
        groupedItems.getOrNull(page)?.let { group ->
            val ad = group.ad?.ad ?: group.items.firstOrNull { it.flintAd != null }?.flintAd
            ?: group.franchiseMeta?.item?.flintAd

            log.debug { "Ad here: ${ad?.ad_id}" }

            // The lambda runs for an ad the manager counts as seen; it records the ad and reports
            // where it ended up.
            adManager.onPageLanded(page, ad, group.items.size, getActivity(), null, groupedItems) { seenAd ->
                usageTracker.addAd(seenAd)

                // Full-page ads report the page they were inserted at; native ads report the
                // landed page.
                val placementIndex = if (!seenAd.isNative) seenAd.page else page

                // calculate the number of content pages since last ad or beginning of section.
                val contentPagesSinceLastAd = placementIndex - adManager.lastAdPageIndex - 1
                // Example: placement index 10 and last ad page 4 give 5 content pages between ads;
                // with min_items_before_shown of 4 the drift is 1.
                val adDrift = contentPagesSinceLastAd - seenAd.min_items_before_shown

                UsageEvents.submitAdPlacement(section, placementIndex, seenAd.position - 1, adDrift, seenAd)

                seenAd.placementIndex = placementIndex
                seenAd.adDrift = adDrift
                seenAd.sectionId = section.remoteId
                AdManager.log.debug {
                    "Ad placement usage event: Ad ${seenAd.position - 1} (${seenAd.ad_type} - ${seenAd.item?.type}) at index $placementIndex, contentPagesSinceLastAd: $contentPagesSinceLastAd,  minPagesBeforeShown: ${seenAd.min_items_before_shown}, drift: $adDrift"
                }
            }
        }

        // Each landing may be the moment a ready full-page ad can be placed.
        placeFullPageAd()

        val manager = FlipboardManager.instance
        // Topics only show in en-US at the moment.
        if (!GdprManager.isRestricted() && !manager.isTablet && Locale.getDefault().language == Locale.US.language) {
            // The check above compares only the language, so any English locale passes, on phones
            // and outside GDPR restriction.
            subscribeSidebarTopics(page)
        }

        // Magazine cards only show in the US and Canada.
        val showMagazineCards = if (!GdprManager.isRestricted() && !manager.isTablet) {
            val displayName = Locale.getDefault().displayName
            displayName == Locale.US.displayName || displayName == Locale.CANADA.displayName
        } else {
            false
        }
        if (showMagazineCards) {
            subscribeMagazineCards(page)
        }

        // Landing may leave fewer pages ahead, so more ungrouped items are paginated.
        paginateUngroupedItems()

        // Sent once, when the user lands on the last page with nothing left ungrouped in a section
        // that is not endless.
        if (!endOfFeedSent && page == groupedItems.size - 1 && ungroupedItems.isEmpty() && !section.isEndless()) {
            val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event.set(UsageEvent.CommonEventData.page_num, groupedItems.size)
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event.set(UsageEvent.CommonEventData.section_id, section.meta.rootTopic)
            }
            event.set(UsageEvent.CommonEventData.method, if (section.needsTapToReload()) "tap_to_reload" else "never_load_more")
            // Counts the user's sections that are not ephemeral; tap_count gets the section's item
            // count.
            event.set(UsageEvent.CommonEventData.number_items, manager.user.sections.count { !it.isEphemeral })
            event.set(UsageEvent.CommonEventData.tap_count, section.items.size)
            event.submit()
            endOfFeedSent = true
        }
    }

    @Synchronized
    fun restoreState(bundle: Bundle?) {
        // Without an activity nothing is restored or subscribed, so no events reach the paginator.
        val activity = getActivity() ?: return // We have nothing to do without an activity

        // Saved ids are resolved against the section before the clearItems call below runs; ids
        // the section no longer knows are dropped.
        val restoredUngrouped = bundle?.getStringArrayList("ungrouped_item_ids")?.mapNotNull { section.findItem(it) }
        // Only pages whose item count matches their template's item count are restored.
        val restoredGroups = bundle?.let { restored ->
            val groups = restored.getParcelableArrayList<Group>("grouped_items")
            if (groups != null) {
                section.clearItems()
                groups
                    .filter { it.items.size == it.template.numberOfItems } // Sanity check
            } else null
        }

        // The groups are set before the ungrouped items, so the ungroupedItems setter dedupes
        // against the restored pages.
        if (restoredGroups != null) {
            groupedItems = restoredGroups
            restoredUngrouped?.let { items ->
                ungroupedItems = items
            }
        } else {
            // With no saved pages the list starts as just the loading page until events arrive.
            groupedItems = listOf(loadingGroup)
        }

        // Setting the flag also makes the first attempt at an ad fetch.
        adsNeedInit = true

        var observable = section.itemEventBus.events()
        val noSavedState = bundle == null && !section.isUpdating
        val offline = !FlipboardManager.instance.networkManager.isConnected
        // The network path is taken unless this is a fresh start while offline, or the section is
        // local-only. A fresh start online refreshes the section; a restored state only listens
        // for events.
        if (!(noSavedState && offline) && !section.localOnly) {
            if (bundle == null) {
                FeedUpdater.refreshSection(section, true, false)
            }
            log.debug { "Not using cached items" }
        } else {
            log.debug { "Trying to use cached items" }
            var isFirst = true
            val cachedItems = section.getExistingItemsObservable()
                .paginateStream()
                .filter { it is Section.SectionItemEvent.NewItem }
                .doOnNext {
                    if (isFirst) {
                        isFirst = false
                        contentSource = "cache"
                    }
                }
            // Cached items are replayed through pagination first, with the first new item marking
            // the content as cached. ignoreElements means only the replay's completion matters,
            // and the live event bus is subscribed only after that.
            observable = observable.delaySubscription(cachedItems.ignoreElements().toObservable<Section.SectionItemEvent>())
        }

        // The subscription is kept so destroy can dispose it.
        fetchSubscription = observable.paginateStream().bindTo(activity).subscribe()

        // Fires only when a fetch was deferred for consent. The flag is cleared before the fetch
        // attempt, which may set it again. Errors are logged and then swallowed by the empty error
        // handler.
        disposables?.add(
            ConsentManager.eventBus.events()
                .bindTo(activity)
                .observeOnMain()
                .doOnNext {
                    // This fires only when a fetch was deferred for consent. The flag is cleared
                    // before the fetch attempt, which may set it again.
                    if (adManager.pendingConsent) {
                        AdManager.log.debug { "[${section.title}] consent ready is called, fetch an Ad" }
                        adManager.pendingConsent = false
                        fetchAdIfAllowed()
                    }
                }
                .doOnError { throwable -> CrashReporter.logNonFatal(throwable, null) }
                .subscribe({ }, { })
        )
        // Same retry as the consent listener above, driven by GDPR consent events.
        disposables?.add(
            GdprManager.eventBus.events()
                .bindTo(activity)
                .observeOnMain()
                .doOnNext {
                    if (adManager.pendingConsent) {
                        AdManager.log.debug { "[${section.title}] GDPR consent ready is called, fetch an Ad" }
                        adManager.pendingConsent = false
                        fetchAdIfAllowed()
                    }
                }
                .doOnError { throwable -> CrashReporter.logNonFatal(throwable, null) }
                .subscribe({ }, { })
        )
    }

    fun saveState(): Bundle {
        // The sidebar reset runs in the background, apart from building the bundle.
        FlipboardManager.instance.runInBackground {
            section.resetSidebarState()
        }

        return Bundle().apply {
            // Only regular and favorite cover pages are saved; pages of any other type are left
            // out and so are not restored.
            val items = groupedItems.filter {
                it.pageType == Group.PageType.REGULAR || it.pageType == Group.PageType.FAVORITE_COVER
            }
            putParcelableArrayList("grouped_items", ArrayList(items))
            // Ungrouped items are saved by id only and resolved through section.findItem on
            // restore.
            putStringArrayList("ungrouped_item_ids", ungroupedItems.map { it.id }.toCollection(ArrayList(ungroupedItems.size)))
        }
    }

    fun setCurrentPage(page: Int) {
        currentPage = page
        // A page change can bring the reader close enough to the end to load more.
        tryFetchMore(page)
        // The pending native ad's insert index depends on currentPage, so placement is retried.
        placeNativeAd()
        if (page > 0 && RateMeHelper.shouldShow()) {
            // The synthetic rate-me item goes to the front of the ungrouped items so it is
            // paginated next; the timestamp keeps its id unique.
            val rateMeItem = FeedItem()
            rateMeItem.type = "synthetic-rate-me"
            rateMeItem.id = "synthethic-rate-me-${System.currentTimeMillis()}"
            synchronized(this) {
                ungroupedItems = listOf(rateMeItem) + ungroupedItems
            }
            val manager = FlipboardManager.instance
            // The launch count and time are stored when the prompt item is queued.
            manager.sharedPreferences.edit()
                .putInt("rate_launch", manager.launchCount)
                .putLong("rate_time", System.currentTimeMillis())
                .apply()
        }
        // Example: with 10 pages and page 8, only 2 pages remain, so more items are paginated.
        if (groupedItems.size - currentPage <= 2) {
            paginateUngroupedItems()
        }
    }

    /**
     * Drops every page whose franchise item has this id, then refills from ungrouped items and
     * shows a message if an activity exists.
     */
    @Synchronized
    fun removeFranchiseById(id: String) {
        groupedItems = groupedItems.filter { group -> id != group.franchiseMeta?.item?.id }
        paginateUngroupedItems()
        val activity = getActivity()
        if (activity != null) {
            MessageBar.show(activity, activity.getString(R.string.franchise_removed))
        }
    }

    @Synchronized
    fun onGroupFlippedAway(closingGroup: Group) {
        // Cleanup needs all of these: the page is still in the list, it is before the current
        // page, it is not the last ad page, and it holds a web-view ad.
        val groupIndex = groupedItems.indexOf(closingGroup)

        // Only clean up pages that we have flipped past and that hold an ad with a web view
        if (groupIndex >= 0 && groupIndex <= currentPage - 1 && groupIndex != adManager.lastAdPageIndex &&
            closingGroup.items.any { it.isAdWithWebView }
        ) {
            // The breadcrumb records how many items the page held.
            FlipboardManager.instance.crashInfo.breadcrumbs
                .add("Removing ad after flipping away. Group has ${closingGroup.items.size} items")
            if (closingGroup.items.size != 1) {
                // There are other items on the same page, so rebuild the page without the ad.
                val remainingItems = closingGroup.items.filterNot { it.isAdWithWebView }
                val itemCount = remainingItems.size
                // The first page template whose item count equals the number of items left is
                // chosen.
                val closingTemplate = FlipboardManager.instance.sectionPageTemplates.firstOrNull { it.numberOfItems == itemCount }

                // With no matching template the whole page is removed, content items included.
                if (closingTemplate == null) {
                    CrashReporter.logNonFatal(
                        IllegalStateException("Couldn't find template for group with $itemCount items")
                    )
                    groupedItems = groupedItems - closingGroup
                } else {
                    // The page is replaced by reference, so only the page being closed is rebuilt.
                    groupedItems = groupedItems.map { group ->
                        if (group === closingGroup) {
                            Group(
                                section,
                                closingTemplate,
                                remainingItems,
                                closingGroup.pagebox,
                                true,
                                viewWidth,
                                viewHeight,
                                false
                            )
                        } else {
                            group
                        }
                    }
                }
            } else {
                // Last remaining item
                groupedItems = groupedItems - closingGroup
            }

            // The web views are destroyed after the pages are updated, using the items of the page
            // that was closed.
            closingGroup.items.filter { it.isAdWithWebView }.mapNotNull { it.adHolder }.forEach { it.destroyAdView() }
        }
    }

    /**
     * The work is posted to the UI thread and locks again there, because the runnable runs later
     * and outside this method's lock.
     */
    @Synchronized
    private fun handleAdCallback(adHolder: AdManager.PlacedAd) {
        log.debug { "Got ad: $adHolder.ad" }
        FlipboardManager.instance.runOnUiThread {
            synchronized(this) {
                // A full-page ad is not held here; placeFullPageAd takes it from the AdManager.
                if (!adHolder.ad.isNative) {
                    log.debug { "It's full page!" }
                    AdManager.log.info { "full page ad received with offset ${adHolder.ad.min_pages_before_shown}" }
                    placeFullPageAd()
                } else {
                    log.debug { "It's native!" }
                    // Ads whose item the user has hidden are ignored.
                    if (!FlipboardManager.instance.user.isItemHidden(adHolder.ad.item)) {
                        // A pending ad that has not been placed yet is overwritten; the overwrite
                        // is only logged.
                        if (currentAdHolder != null) {
                            CrashReporter.logNonFatal(
                                IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                "Existing ad is:\n ${JsonConverter.toJson(currentAdHolder)}\n\nNew ad is:\n${JsonConverter.toJson(adHolder.ad)}\n\nSame: ${currentAdHolder === adHolder}"
                            )
                        }
                        val activity = getActivity()
                        // An MRAID ad becomes the pending ad only after its view reports it has
                        // loaded; the view is attached to the holder.
                        if (activity != null && adHolder.ad.item?.isMraidAd == true) {
                            // MRAID ads are placed once their view has loaded
                            val adView = MraidAdItemView(activity)
                            adView.onMraidViewLoaded = {
                                synchronized(this) {
                                    currentAdHolder = adHolder
                                    placeNativeAd()
                                }
                            }
                            adView.bind(null, section, adHolder.ad.item)
                            adHolder.adView = adView
                        } else {
                            currentAdHolder = adHolder
                            placeNativeAd()
                        }
                    }
                }
            }
        }
    }

    /** Makes [adHolder] the ad to place and places it, as the MRAID path does once its view loaded. */
    @Synchronized
    internal fun placeAdHolder(adHolder: AdManager.PlacedAd) {
        // Unlike the callback, this checks neither whether the item is hidden nor whether an MRAID
        // view has loaded.
        currentAdHolder = adHolder
        placeNativeAd()
    }

    @Synchronized
    private fun placeNativeAd() {
        // Nothing is done unless an ad is pending.
        val holder = currentAdHolder ?: return
        val ad = holder.ad ?: return
        // The content item is the item the ad refers to, or the ad item itself.
        val contentItem = ad.item?.refersTo ?: ad.item
        // Example: current page 3, last shown page 5, last ad page 2 and min_items_before_shown 4
        // give max(5, 3) + 1 = 6, raised to 2 + 4 + 1 = 7.
        var insertIndex = (currentPage.coerceAtLeast(adManager.lastPageIndexShown) + 1)
            .coerceAtLeast(adManager.lastAdPageIndex + ad.min_items_before_shown + 1)
        AdManager.log.debug {
            "[AD-PLACING] Trying to place ad at ${ad.min_items_before_shown} items away from last ad. (currentPage=$currentPage, lastAdIndex=${adManager.lastAdPageIndex}, insertIndex = $insertIndex, grouped pages count = ${groupedItems.size}, ungrouped items count = ${ungroupedItems.size})"
        }
        // If the index is past the pages built so far, the ad stays pending and is retried on
        // later page changes and new items.
        if (insertIndex < groupedItems.size) {
            val brandSafetyAd = ad.isBrandSafetyAd()
            AdManager.log.debug { "(Is Brand Safety ad? $brandSafetyAd)" }
            if (AdHelper.isBrandSafetyEnabled() && brandSafetyAd) {
                // The allowed range ends at the last brand-safe page and spans
                // adInsertionRangeFlipping pages. Example: last safe page 12 and a range of 4 give
                // 9..12; an index of 7 moves to 9, while 13, or no safe page at all, drops the ad.
                val lastAdInsertionIndex = groupedItems.indexOfLast { it.isBrandSafetyOk }
                val firstAdInsertionIndex = lastAdInsertionIndex - AdHelper.adInsertionRangeFlipping + 1
                if (lastAdInsertionIndex == -1 || insertIndex > lastAdInsertionIndex) {
                    AdManager.log.debug {
                        "> Drop Brand Safety ad(${ad.ad_type} - ${contentItem?.type}), it wants to be inserted at index $insertIndex but lastAdInsertionIndex is $lastAdInsertionIndex"
                    }
                    // A dropped ad is cleared here and passed back to the AdManager.
                    currentAdHolder = null
                    adManager.handleBrandSafetyDrop(holder, currentPage, groupedItems)
                    return
                }
                if (insertIndex < firstAdInsertionIndex) {
                    AdManager.log.debug { "> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $firstAdInsertionIndex" }
                    insertIndex = firstAdInsertionIndex
                }
            }
            // Covers ads that are not full-bleed MRAID and whose content is not a DFP custom
            // template ad or a storyboard section; other ads use the single-page path below.
            if (!ad.item.isMraidFullBleed && (contentItem == null || !contentItem.isDfpCustomTemplateAd && !contentItem.isStoryboardSection)) {
                val group = groupedItems[insertIndex]
                val hasFollowDiscovery = group.items.any { it.type == "follow_discovery" }
                val isSingleItemPage = group.items.size <= 1 && group.items.none { it.isGroup } && group.franchiseMeta == null
                // A single-item ad may share a page that holds one item, no group item, no
                // franchise and no follow discovery. If the factory builds a page with more than
                // one item, that page replaces the original at the same index; otherwise the ad
                // gets its own page.
                val pagesToInsert = if (!ad.item.isGroup && isSingleItemPage && !hasFollowDiscovery) {
                    // Try to share the page with its single item
                    val (combinedGroup, _) = PageGroupFactory.createNextGroup(
                        section, group.items + listOf(ad.item), emptyList(), ArrayList(), viewWidth, viewHeight, false
                    )
                    if (combinedGroup != null && combinedGroup.items.size > 1) {
                        groupedItems = groupedItems.toMutableList().apply { removeAt(insertIndex) }
                        listOf(combinedGroup)
                    } else {
                        listOf(Group(section, PageGroupFactory.defaultTemplate(), ad.item, Group.PageType.REGULAR))
                    }
                } else if (ad.item.isGroup) {
                    // Group ads become pages built by the factory, followed by a DFP companion
                    // page if there is one.
                    var adGroups = PageGroupFactory.createGroupsForGroupItem(section, ad.item, emptyList(), viewWidth, viewHeight)
                    val dfpCompanionAd = ad.dfp_companion_ad
                    if (dfpCompanionAd != null) {
                        adGroups = adGroups + PageGroupFactory.createCompanionAdGroup(section, dfpCompanionAd.ad.item)
                    }
                    adGroups
                } else {
                    listOf(Group(section, PageGroupFactory.defaultTemplate(), ad.item, Group.PageType.REGULAR))
                }
                // All new pages go in at the insert index, pushing the page there and later pages
                // back.
                groupedItems = groupedItems.toMutableList().apply { addAll(insertIndex, pagesToInsert) }
                currentAdHolder = null
                AdManager.log.debug { "native ad/promoted collection is placed at page index $insertIndex " }
                return
            }
            // Its content is tracked, it gets one page, and any DFP companion page follows right
            // after it.
            AdContentTracker.trackAdContent(section, contentItem)
            val adGroup = Group(section, PageGroupFactory.defaultTemplate(), ad.item, Group.PageType.REGULAR)
            groupedItems = groupedItems.toMutableList().apply { add(insertIndex, adGroup) }
            currentAdHolder = null
            val dfpCompanionAd = ad.dfp_companion_ad
            if (dfpCompanionAd != null) {
                val companionGroup = PageGroupFactory.createCompanionAdGroup(section, dfpCompanionAd.ad.item)
                groupedItems = groupedItems.toMutableList().apply { add(insertIndex + 1, companionGroup) }
            }
            AdManager.log.debug { "FSA banner ad/direct native ad is placed at page index $insertIndex" }
        } else {
            AdManager.log.debug { "Couldn't insert because there weren't enough non-ads yet :(" }
        }
    }

    @Synchronized
    private fun placeFullPageAd() {
        // Returns unless the AdManager reports an ad ready to place.
        if (!adManager.hasAdReadyToPlace()) return
        if (currentPage >= 0 && currentPage < groupedItems.size) {
            AdManager.log.debug { "[AD-PLACING] Placing full page ad" }
            val nextAd = adManager.getNextAdToPlace(currentPage, null, groupedItems)
            val asset = nextAd?.asset
            // The ad needs an asset, and its page may be at most the page count; equal to the
            // count means it is appended.
            if (nextAd != null && asset != null && nextAd.ad.page <= groupedItems.size) {
                // With brand safety keys, the page before the ad's index and the page that will
                // follow it are checked before insertion. Example: an ad for page 6 checks pages 5
                // and 6. A failed check on the following page moves the ad by 2 and one on the
                // previous page moves it by 1.
                if (nextAd.brandSafetyKeys != null) {
                    // Check the pages around the ad before placing it
                    val previousItems = groupedItems.getOrNull(nextAd.ad.page - 1)?.items
                    val nextItems = groupedItems.getOrNull(nextAd.ad.page)?.items
                    // listOfNotNull skips a side that has no page, so an ad at the last index
                    // checks only the previous page.
                    val groupCompletables = listOfNotNull(
                        nextItems?.let {
                            Completable.fromPublisher(BrandSafetyChecker.checkItemsCompletable(it, nextAd.ad, nextAd.brandSafetyKeys).doOnError { nextAd.ad.page += 2 }.toFlowable<Unit>())
                        },
                        previousItems?.let {
                            Completable.fromPublisher(BrandSafetyChecker.checkItemsCompletable(it, nextAd.ad, nextAd.brandSafetyKeys).doOnError { nextAd.ad.page += 1 }.toFlowable<Unit>())
                        }
                    )
                    // The ad is placed only if every check completes; a failure logs the
                    // unsafe-position metric if the ad has one. A flip that starts cancels the
                    // check, and ads are unpaused when it ends in any way.
                    Completable.merge(groupCompletables).toObservable<Unit>()
                        .subscribeOnIoObserveOnMain()
                        .doOnComplete {
                            adManager.markAdPlaced(nextAd)
                            addAdGroup(nextAd)
                        }
                        .doOnError {
                            val unsafePosition = nextAd.ad.metricValues?.ad_unsafe_position
                            if (unsafePosition != null) {
                                AdManager.logAdMetricSimple(unsafePosition, nextAd.ad, false, false)
                            }
                        }
                        .takeUntil(FlipMonitor.events().filter { it.type == FlipMonitor.EventType.FLIP_STARTED })
                        .doFinally { adManager.setAdPaused(false) }
                        .subscribe(EmptyObserver<Unit>())
                } else {
                    // With no brand safety keys the ad is inserted at once.
                    addAdGroup(nextAd)
                }
            } else {
                AdManager.log.debug { "Ad was invalid :(" }
            }
            return
        }
        AdManager.log.debug { "Index $currentPage is outside 0..${groupedItems.size - 1}" }
    }

    @Synchronized
    private fun addAdGroup(adHolder: AdManager.PlacedAd) {
        log.debug { "Adding the group on ${adHolder.ad.page}, current page is $currentPage" }
        val adGroup = PageGroupFactory.createAdGroup(section, adHolder)
        // The ad page goes in at the ad's own page index, shifting later pages back.
        groupedItems = groupedItems.toMutableList().apply { add(adHolder.ad.page, adGroup) }
    }

    private fun fetchAdIfAllowed() {
        // With brand safety on, ads are fetched only while some items are still ungrouped.
        val hasItemsForAds = !(AdHelper.isBrandSafetyEnabled() && ungroupedItems.isEmpty())
        // All conditions are needed: the section is entered, ads need initializing, regular pages
        // exist and items are available.
        if (entered && adsNeedInit && hasRegularPages && hasItemsForAds) {
            // Waiting for consent only marks the fetch as pending; the consent listeners set up in
            // restoreState retry it.
            if (ConsentManager.isWaitingForConsent()) {
                AdManager.log.debug { "[${section.title}] Waiting for CCPA consent to fetch ads" }
                adManager.pendingConsent = true
            } else if (GdprManager.isWaitingForConsent()) {
                AdManager.log.debug { "[${section.title}] Waiting for GDPR consent to fetch ads" }
                adManager.pendingConsent = true
            } else {
                // Reinitializing discards any pending native ad; setting the flag false only
                // stores it and does not fetch again.
                adManager.reinitialize(0, 0, 0, null, groupedItems)
                currentAdHolder = null
                adsNeedInit = false
            }
        }
    }

    /**
     * Every call has its own seenFetchStarted, so a cached replay and the live stream track fetch
     * starts separately. Until FetchStarted is seen, new items are skipped and then taken together
     * at FetchEnded.
     */
    private fun Observable<Section.SectionItemEvent>.paginateStream(): Observable<Section.SectionItemEvent> {
        var seenFetchStarted = false
        return doOnNext { event ->
            log.debug { "Got event of type ${event.javaClass.simpleName} for ${section.title}" }
            when (event) {
                is Section.SectionItemEvent.FetchTriggered -> {
                    // fetch started is only sent once the first data comes in, show the loading page right away
                    ensureLoadingPage()
                }
                is Section.SectionItemEvent.FetchStarted -> {
                    // For a fresh fetch, the no-content page goes, old pages are rebuilt only if
                    // there were any, ungrouped items are reset and ads must be reinitialized; a
                    // load-more only ensures the loading page.
                    seenFetchStarted = true
                    if (!event.isLoadMore) {
                        synchronized(this@SectionPaginator) {
                            // the new request may return items, so remove the "No Items" page
                            groupedItems = groupedItems - noContentGroup
                            // Rebuild mode starts only if regular pages or a carousel cover page
                            // exist.
                            clearGroupsWhenCreatingNewGroup = hasRegularPages || hasHomeCarouselCoverPage
                            similarArticleHandler.clearInsertedItems()
                            ungroupedItems = emptyList()
                            ensureLoadingPage()
                            adsNeedInit = true
                        }
                    } else {
                        ensureLoadingPage()
                    }
                }
                is Section.SectionItemEvent.NewItem -> {
                    // A new item may have a different id but the same content as an inserted item, so compare source urls
                    val isAlreadyGroupedItem = !clearGroupsWhenCreatingNewGroup && alreadyGroupedItems.any { it.hasSameSourceUrl(event.item) }
                    // New items are taken only after FetchStarted, when the section does not hide
                    // them and no page already holds an item with the same source URL.
                    if (seenFetchStarted && !section.shouldHideItem(event.item) && !isAlreadyGroupedItem) {
                        addUngroupedItem(event.item)
                    }
                }
                is Section.SectionItemEvent.Error -> {
                    // A failed fetch leaves rebuild mode, so the old pages stay.
                    clearGroupsWhenCreatingNewGroup = false
                }
                is Section.SectionItemEvent.FetchEnded -> {
                    // Because the start was missed, all of the section's items are paginated at
                    // once; a fresh fetch first resets the pages to the loading page.
                    if (!seenFetchStarted) {
                        // Items were ignored as they came by, so paginate everything now that the fetch is complete
                        if (!event.isLoadMore) {
                            groupedItems = listOf(loadingGroup)
                            adsNeedInit = true
                        }
                        ungroupedItems = section.items
                        log.debug { "Paginating at the end, because we missed the fetch_started" }
                        paginateUngroupedItems()
                    }
                    // A carousel cover is forced only when items are left after pagination.
                    if (inHomeCarousel && !hasHomeCarouselCoverPage && !clearGroupsWhenCreatingNewGroup) {
                        // Only force a favorite cover when there are items
                        tryAddFavoriteCoverPage(ungroupedItems.isNotEmpty())
                    }
                    // At the end of the feed the last items are flushed with a minimum of 1 and
                    // the loading page is removed; otherwise more may be fetched.
                    if (section.isEOF) {
                        paginateUngroupedItems(minimumItemsForGrouping = 1)
                        if (groupedItems.contains(loadingGroup)) {
                            groupedItems = groupedItems - loadingGroup
                        }
                    } else {
                        tryFetchMore(currentPage)
                    }

                    val activity = getActivity()
                    val firstItem = section.items.firstOrNull()
                    val validItem = firstItem?.toValidItem()
                    // The first item is opened directly only once, and only when it is
                    // preselected, converts to a valid item and an activity exists.
                    if (activity != null && firstItem != null && validItem != null && firstItem.preselected && !hasOpenedPreselectedItem) {
                        val openedSection = section
                        hasOpenedPreselectedItem = true
                        AndroidUtil.runOnUiThread {
                            SectionItemNavigator.openItem(
                                item = validItem,
                                section = openedSection,
                                activity = activity,
                                pagesSinceLastAd = adManager.pagesShownSinceLastAd,
                                launchedByFlipboard = true,
                                view = null,
                                navFrom = originalNavFrom
                            )
                            activity.overridePendingTransition(0, 0)

                            // If that item was the whole section and the section has ended, the
                            // list activity is closed.
                            if (openedSection.items.size == 1 && openedSection.isEOF) {
                                activity.finish()
                            }
                        }
                    }
                }
                is Section.SectionItemEvent.Relogin -> {
                    // A relogin event shows the relogin dialog for the section's service.
                    ServiceAlerts.showReloginDialog(section.service, section.remoteId, event.message, inHomeCarousel)
                }
                // Metadata and status events change no pages.
                is Section.SectionItemEvent.MetadataProcessed, is Section.SectionItemEvent.Status -> Unit
            }
        }
    }

    @Synchronized
    private fun addUngroupedItem(item: FeedItem) {
        // Only cover-qualified items are taken; section cover items are skipped when
        // excludeSectionCover is set. Each new item also retries native and full-page ad
        // placement.
        if (CoverUtils.isCoverItem(item) && (!excludeSectionCover || !item.isSectionCover)) {
            ungroupedItems = ungroupedItems + item
            placeNativeAd()
            paginateUngroupedItems()
            placeFullPageAd()
        }
    }

    @Synchronized
    private fun paginateUngroupedItems(minimumItemsForGrouping: Int = if (FlipboardManager.instance.isTablet) 5 else 3) {
        // Numbered sections wait until there are enough items for a full numbered page
        if (!section.isEOF && section.meta.numbered && ungroupedItems.size < PageGroupFactory.numberedTemplate().numberOfItems) {
            // Numbered sections wait for enough items to fill a numbered page, unless the feed has
            // ended.
            return
        }
        // In rebuild mode pages are built from an empty list while the old list stays visible.
        var groups: List<Group> = if (clearGroupsWhenCreatingNewGroup) emptyList() else groupedItems

        // Stops when nothing is paginatable, or in endless sections when regular pages exist and
        // there are too few ungrouped items or the section is not entered, or when too many pages
        // lie ahead.
        fun shouldStopPaginating(): Boolean {
            // Example: an insertion range of 6 with 12 pages and current page 4 leaves 8 pages
            // ahead, which is more than 6, so pagination stops.
            val maxPagesAhead = getAdInsertionRange().coerceAtLeast(3)
            return itemsToPaginate.isEmpty() ||
                section.isEndless() && hasRegularPages && (ungroupedItems.size < minimumItemsForGrouping || !entered) ||
                section.isEndless() && groups.size - currentPage > maxPagesAhead
        }

        // In a home carousel without a cover, this call only adds the cover; other items wait for
        // the next call.
        if (inHomeCarousel && !isFavoriteCoverFirst(groups)) {
            if (viewWidth > 0 && viewHeight > 0) {
                val coverGroup = buildFavoriteCover(false)
                if (coverGroup != null) {
                    groups = groups.toMutableList().apply { add(0, coverGroup) }
                }
            }
        } else {
            while (!shouldStopPaginating() && viewWidth > 0 && viewHeight > 0) {
                // The first paginatable item decides which companion pages are added.
                val item = itemsToPaginate.first()
                val flintAd = item.flintAd
                val companionAds = flintAd?.companion_ads?.firstOrNull()
                // A companion ad outside the carousel gets its own page. An index of -2 adds it
                // before the item's page; other indexes add it after.
                var extraGroup: Group? = if (companionAds?.companion_ad != null && companionAds.isOutsideCarousel) {
                    val companionGroup = PageGroupFactory.createAdGroup(
                        section,
                        AdManager.PlacedAd(companionAds.companion_ad, flintAd!!.getBestAssetToDisplay(viewWidth, viewHeight, false))
                    )
                    if (companionAds.index == -2) {
                        groups = groups + companionGroup
                        null
                    } else {
                        companionGroup
                    }
                } else {
                    null
                }
                // A DFP companion page replaces any companion page chosen above.
                val dfpCompanionAd = flintAd?.dfp_companion_ad
                if (dfpCompanionAd != null) {
                    extraGroup = PageGroupFactory.createCompanionAdGroup(section, dfpCompanionAd.ad.item)
                }
                // A storyboard item fills one page; other group items are split by the factory,
                // which is also given the existing regular pages. The loading page is removed
                // either way.
                if (item.isGroup) {
                    groups = if (item.isStoryBoard) {
                        val storyboardGroup = Group(section, PageGroupFactory.defaultTemplate(), item, Group.PageType.REGULAR)
                        (groups + storyboardGroup) - loadingGroup
                    } else {
                        val regularGroups = groups.filter { it.pageType == Group.PageType.REGULAR }
                        (groups + PageGroupFactory.createGroupsForGroupItem(section, item, regularGroups, viewWidth, viewHeight)) - loadingGroup
                    }
                    // Group items remove only the first ungrouped item.
                    ungroupedItems = ungroupedItems.drop(1)
                } else {
                    // While no content page exists, the first page is made shorter by the height
                    // of the section's tall or short header.
                    val noContentPagesYet = groups.filterNot { it == loadingGroup || it == noContentGroup }.isEmpty()
                    // The first page leaves room for the section header
                    val pageHeight = when {
                        section.hasTallHeader() && noContentPagesYet ->
                            viewHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.tall_header_height)
                        section.hasShortHeader() && noContentPagesYet ->
                            viewHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.short_header_height)
                        else -> viewHeight
                    }
                    val regularGroups = groups.filter { it.pageType == Group.PageType.REGULAR }
                    val (group, usedItems) = PageGroupFactory.createNextGroup(
                        section, itemsToPaginate, regularGroups, ArrayList(), viewWidth, pageHeight, false
                    )
                    // The factory may return no page; the items it reports as used are still
                    // removed from ungroupedItems.
                    if (group != null) {
                        groups = (groups + group) - loadingGroup
                    }
                    ungroupedItems = ungroupedItems - usedItems
                }
                if (extraGroup != null) {
                    groups = groups + extraGroup
                }
            }
        }

        // An ended section with no items, or only section covers, gets the no-content page at the
        // end, unless it is already last. Outside the carousel with a section cover, it is added
        // only once a regular page exists.
        if (section.isEOF) {
            if (section.hasNoItems() || section.items.filter { !it.isSectionCover }.isEmpty()) {
                if (groups.lastOrNull() != noContentGroup) {
                    val hasSectionCover = !inHomeCarousel && section.items.any { it.isSectionCover }
                    val hasRegularGroup = hasSectionCover && groups.any { it.pageType == Group.PageType.REGULAR }
                    if (!hasSectionCover || hasRegularGroup) {
                        // Removing and then re-adding moves an existing no-content page to the
                        // end.
                        groups = (groups - noContentGroup) + noContentGroup
                    }
                }
            }
        }

        // Rebuild mode ends only once something was built; until then the old pages stay on
        // screen.
        if (clearGroupsWhenCreatingNewGroup) {
            if (groups.isNotEmpty()) {
                groupedItems = groups
                clearGroupsWhenCreatingNewGroup = false
            }
        } else if (groupedItems !== groups) {
            // Every change above makes a new list, so an unchanged reference means nothing
            // changed, and the setter's notify and ad fetch are skipped.
            groupedItems = groups
        }
    }

    @Synchronized
    private fun tryFetchMore(page: Int) {
        // The threshold is the ad insertion range, but at least 5.
        val threshold = getAdInsertionRange().coerceAtLeast(5)
        // An empty section swaps the loading page for the no-content page.
        if (section.hasNoItems()) {
            if (groupedItems.contains(loadingGroup)) {
                groupedItems = groupedItems - loadingGroup
            }
            if (!groupedItems.contains(noContentGroup)) {
                groupedItems = groupedItems + noContentGroup
            }
        } else if (ungroupedItems.size < 10 && groupedItems.size - page < threshold && section.hasMore() && !section.isEOF) {
            // Example: 20 pages, page 17, threshold 5 leaves 3 pages ahead, so with fewer than 10
            // ungrouped items and more available, a load is started.
            log.debug { "Fetching more" }
            FeedUpdater.loadMore(section, false)
            if (section.isUpdating) {
                ensureLoadingPage()
            }
        }
    }

    @Synchronized
    private fun tryAddFavoriteCoverPage(force: Boolean) {
        // The cover replaces page 0 rather than being inserted in front of it.
        val coverGroup = buildFavoriteCover(force) ?: return
        groupedItems = groupedItems.toMutableList().also {
            it[0] = coverGroup
        }
    }

    @Synchronized
    private fun buildFavoriteCover(force: Boolean): Group? {
        // The search looks inside group items. cleanUp remembers the last group item whose
        // children were reached while looking for three cover items.
        var cleanUp: FeedItem? = null
        var coverItems = ungroupedItems.asSequence()
            .flatMap { item ->
                val subItems = item.items
                if (item.isGroup && subItems != null) {
                    cleanUp = item
                    subItems.asSequence()
                } else {
                    sequenceOf(item)
                }
            }
            .filter { shouldDisplayItemInCarousel(section, it) }
            .take(3)
            .toList()
        // A cover uses three items or one. Example: two qualifying items become one, and without
        // force there is no cover.
        if (coverItems.size < 3) {
            coverItems = coverItems.take(1)
        }
        if (coverItems.size < 3 && !force) {
            return null
        }

        // With no qualifying items and force set, the cover is a placeholder post titled with the
        // section title.
        return if (coverItems.isNotEmpty()) {
            val itemToClean = cleanUp
            if (itemToClean != null) {
                // Replace the group item with a copy that no longer holds the cover items
                val cleanedItem = JsonConverter.fromJson(JsonConverter.toJson(itemToClean), FeedItem::class.java)!!
                cleanedItem.items = cleanedItem.items?.filter { it !in coverItems }
                ungroupedItems = ungroupedItems.toMutableList().apply {
                    val index = indexOf(itemToClean)
                    remove(itemToClean)
                    add(index, cleanedItem)
                }
            } else {
                ungroupedItems = ungroupedItems - coverItems
            }
            // Three items use the three-item template; a single item uses the standard one.
            val template = if (coverItems.size == 3) FavoriteCoverTemplates.THREE_ITEMS else FavoriteCoverTemplates.STANDARD
            Group(section, template, coverItems.toMutableList(), Group.PageType.FAVORITE_COVER)
        } else {
            val item = FeedItem("post")
            item.title = section.title
            Group(section, FavoriteCoverTemplates.STANDARD, mutableListOf(item), Group.PageType.FAVORITE_COVER)
        }
    }

    @Synchronized
    private fun subscribeSidebarTopics(page: Int) {
        if (!topicCardInserted) {
            // Only the recommended_topics sidebar group is used, and only topics the user does not
            // follow yet.
            sidebarSubscription = section.sidebarGroupsObservable().subscribe { sidebarGroupList: List<SidebarGroup>? ->
                if (!sidebarGroupList.isNullOrEmpty()) {
                    val group = sidebarGroupList.firstOrNull { it.usageType == "recommended_topics" }
                    val usageType = group?.groupId
                    // Only suggest topics the user doesn't follow yet
                    val topics = group?.items?.filter {
                        FlipboardManager.instance.user.findSectionById(it.remoteid)?.isFollowing != true
                    }
                    val pageIndex = group?.pageboxHints?.pageIndex
                    // A card needs more than one topic and a page hint; any other result marks the
                    // card as done.
                    if (topics != null && topics.size > 1 && pageIndex != null) {
                        val nextPage = page + 1
                        // The card can go only on the page after the current one, and only once
                        // the hint has been reached. Example: landing on page 4 with hint 3
                        // inserts at 5; with hint 7 the flag stays false and a later landing tries
                        // again.
                        val insertIndex = max(nextPage, pageIndex)
                        if (nextPage >= insertIndex) {
                            // The card is not put between two pages of the same group item or
                            // after an ad that has a DFP companion.
                            val previousParent = groupedItems.getOrNull(insertIndex - 1)?.items?.firstOrNull()?.parentGroup
                            // Don't split a group item or separate an ad from its companion
                            val canInsert = if (previousParent != null) {
                                previousParent.flintAd?.dfp_companion_ad == null &&
                                    previousParent != groupedItems.getOrNull(insertIndex)?.items?.firstOrNull()?.parentGroup
                            } else {
                                true
                            }
                            if (canInsert) {
                                val followCard = PageGroupFactory.createFollowCardGroup(
                                    section, "topic", topics, insertIndex, usageType ?: "topic_follow_card"
                                )
                                groupedItems = groupedItems.toMutableList().apply { add(insertIndex, followCard) }
                                topicCardInserted = true
                                log.debug { "Topic follow card inserted" }
                            }
                        }
                    } else {
                        // Ending here stops the sidebar from being asked again on later landings.
                        topicCardInserted = true
                    }
                }
            }
        }
    }

    @Synchronized
    private fun subscribeMagazineCards(page: Int) {
        if (!magazineCardInserted) {
            // Unlike topics, the card goes in at the hint itself once the next page reaches it.
            // Example: landing on page 6 with hint 3 inserts at 3, behind the reader.
            sidebarSubscription = MagazineRecommendations.subscribe(section, page) { magazines: List<FeedItem>?, usageType: String?, pageIndex: Int? ->
                if (!magazines.isNullOrEmpty() && pageIndex != null) {
                    if (page + 1 >= pageIndex) {
                        // The same checks keep the card from splitting a group item or separating
                        // an ad from its companion.
                        val previousParent = groupedItems.getOrNull(pageIndex - 1)?.items?.firstOrNull()?.parentGroup
                        // Don't split a group item or separate an ad from its companion
                        val canInsert = if (previousParent != null) {
                            previousParent.flintAd?.dfp_companion_ad == null &&
                                previousParent != groupedItems.getOrNull(pageIndex)?.items?.firstOrNull()?.parentGroup
                        } else {
                            true
                        }
                        if (canInsert) {
                            val followCard = PageGroupFactory.createFollowCardGroup(
                                section, "magazine", magazines, pageIndex, usageType ?: "magazine_follow_card"
                            )
                            groupedItems = groupedItems.toMutableList().apply { add(pageIndex, followCard) }
                            magazineCardInserted = true
                            log.debug { "magazine follow card inserted" }
                        }
                    }
                } else {
                    // Marking the card done also covers an empty result, so no further
                    // subscriptions are made.
                    magazineCardInserted = true
                }
            }
        }
    }

    private fun isFavoriteCoverFirst(stories: List<Group>) = stories.firstOrNull()?.pageType == Group.PageType.FAVORITE_COVER

    /**
     * Example: flipping and NGL ranges of 3 and 2 give 6.
     */
    private fun getAdInsertionRange(): Int {
        return AdHelper.adInsertionRangeFlipping + AdHelper.adInsertionRangeNgl + 1
    }

    /**
     * A boolean property that tries to fetch ads whenever it is set to true.
     */
    inner class ObservableFlag(private var value: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }

        /**
         * Only setting true triggers an ad fetch attempt; false is just stored.
         */
        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            this.value = value
            if (value) {
                fetchAdIfAllowed()
            }
        }
    }
}
