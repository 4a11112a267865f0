/*
 * Shows a section's items as a RecyclerView of packages inside a swipe-refresh wrapper, and
 * reports item views to the section's tracker. The constructor wires the layout manager, adapter
 * and decoration. onCreate loads the section's current items and then subscribes to its item
 * events. Those events clear the adapter, append to it and finish it as fetches start, deliver
 * items and end. onScrollSettled logs every visible content item and counts the ones not visible
 * at the previous settle. onDestroy releases the ad manager after the base class.
 */
package app.feed.packages

import ads.ScrollToTopPresenter
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.SectionItemActions
import app.feed.SectionStateProvider
import app.quaravan.QuaraVanContainer
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import oh.AdFlags
import rx.EmptyObserver
import util.bindTo
import util.observeOnMain
import java.util.TreeMap

/**
 * The items of one section as a vertical list of packages (see [PackageAdapter]), with pull to
 * refresh. Items arrive through the section's item events; reaching the end of the list loads more.
 * This view requests no ads.
 */
class SectionFeedView(
    private val activity: FlipboardActivity,
    model: SectionStateProvider,
    section: Section,
    navFrom: String,
    showUnderline: Boolean = false,
    subsectionsEnabled: Boolean = false,
    private val subsectionsVisible: Boolean = false,
    private val underlineMargin: Int = 0,
    onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    parentSection: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    stateHolder: QuaraVanContainer.StateHolder? = null,
    private val selectedSection: Section? = null,
    private val feedItem: FeedItem? = null,
    collection: Boolean = false,
    showProfile: Boolean = true,
    embedded: Boolean = false,
    private val usageFilter: UsageEvent.Filter? = null,
) : ScrollToTopPresenter(section, model, navFrom) {

    /**
     * The wrapper holds both the swipe-refresh layout and the list. It is also the contentView
     * that the item event subscription is bound to.
     */
    private val wrapper = ActivePageRecyclerViewWrapper(activity)
    override val recyclerView: RecyclerView = wrapper.recyclerView
    override val layoutManager = LinearLayoutManager(activity)
    override val contentView: View
        get() = wrapper

    /** Ads are never requested here (at most 0), so none is ever offered for placement. */
    private val adManager = AdManager2(activity, false, 0, AdFlags(), { TreeMap<Int, AdManager.PlacedAd>() }, {})
    /**
     * The view tracker passed to the adapter below is built from the same section, previous
     * section, item and filter as createSectionState.
     */
    private val actionHandler = SectionItemActions(activity, parentSection, section, onSubsectionSelected, model, feedItem, wrapper, null, navFrom, null)
    private val adapter = PackageAdapter(
        activity, layoutManager, adManager, section, parentSection, subsections, stateHolder, actionHandler,
        AdActionListener(activity, adManager), section.nglFeedConfig, collection, 1,
        activity.resources.displayMetrics.widthPixels, SectionViewTracker(section = section, previousSection = selectedSection, feedItem = feedItem, filter = usageFilter)
    )

    /** Content items seen at the last settled scroll, so only new ones are counted. */
    private val seenItems = ArrayList<FeedItem>()

    init {
        actionHandler.updateUsageFilter(usageFilter)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // The adapter supplies its own item decoration, and it has to be added to the list here.
        recyclerView.addItemDecoration(adapter.decoration)
        // With the subsections bar shown above the list, the list starts below it.
        if (subsectionsVisible) {
            // Without clipping, items scroll up under the top padding instead of being cut off at
            // it.
            recyclerView.clipToPadding = false
            // Only the top padding changes, to the underline margin. The other three sides keep
            // their current values.
            recyclerView.setPadding(recyclerView.paddingLeft, underlineMargin, recyclerView.paddingRight, recyclerView.paddingBottom)
        }
        wrapper.swipeRefreshLayout.setOnRefreshListener {
            // When no refresh starts, the spinner is cleared at once; otherwise the fetch end clears it.
            if (!FeedUpdater.refreshSection(section, false, true)) {
                wrapper.swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * Only content rows count. Dividers, headers and ads are left out, and each content row is
     * mapped back to its legacy FeedItem.
     */
    override val feedItems: List<FeedItem>
        get() = adapter.getPackageItems().filterIsInstance<ContentPackageItem<*>>().map { it.item.legacyItem }

    override fun createSectionState() = SectionViewTracker(section = section, previousSection = selectedSection, feedItem = feedItem, filter = usageFilter)

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Items the section already holds are added before subscribing. finishPending then closes
        // this first batch, as it does after each fetch ends.
        section.items.forEach { addItem(it) }
        adapter.finishPending()
        section.itemEventBus.events()
            .bindTo(contentView)
            .observeOnMain()
            .doOnNext { onSectionItemEvent(it) }
            .subscribe(EmptyObserver())
        // A section with nothing yet is fetched now.
        if (section.items.isEmpty()) {
            // The result is not checked here. If a fetch starts, its FetchStarted event turns the
            // spinner on.
            FeedUpdater.refreshSection(section, false, true)
        }
    }

    /**
     * Only these event types change the list; all others are ignored. FetchEnded and Error are
     * handled alike, so a failed fetch also stops the spinner and finishes the pending items.
     */
    private fun onSectionItemEvent(event: Section.SectionItemEvent) {
        when (event) {
            is Section.SectionItemEvent.FetchStarted -> {
                // A refresh replaces the list; a load-more adds to it.
                if (!event.isLoadMore) {
                    wrapper.swipeRefreshLayout.isRefreshing = true
                    adapter.clear()
                }
            }
            is Section.SectionItemEvent.NewItem -> addItem(event.item)
            is Section.SectionItemEvent.FetchEnded, is Section.SectionItemEvent.Error -> {
                wrapper.swipeRefreshLayout.isRefreshing = false
                adapter.finishPending()
            }
            else -> {}
        }
    }

    private fun addItem(item: FeedItem) {
        // An item with no valid form is dropped without notice.
        item.toValidItem()?.let { adapter.addFeedItem(it) }
    }

    override fun onScrollSettled() {
        // If the model has no tracker for this section, nothing is logged and seenItems stays
        // unchanged.
        val tracker = model.sectionViews[section] ?: return
        val visibleItems = adapter.getVisibleItems().filterIsInstance<ContentPackageItem<*>>().map { it.item.legacyItem }
        var newItemViews = 0
        visibleItems.forEach { item ->
            tracker.logItemView(section, item, getNavFrom())
            // Example: the last settle showed A and B, and now B, C and D are visible. All three
            // are logged, and the counter grows by 2.
            if (!seenItems.contains(item)) {
                newItemViews++
            }
        }
        tracker.addCounter(newItemViews)
        // The list is replaced, not merged. An item that scrolls away and comes back is counted as
        // new again.
        seenItems.clear()
        seenItems.addAll(visibleItems)
    }

    override fun onDestroy() {
        super.onDestroy()
        adManager.destroy()
    }
}
