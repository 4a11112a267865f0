package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.viewpager.widget.ViewPager

import extensions.clamp
import extensions.isNotNullOrEmpty
import extensions.subscribeOnMainThread

import flipboard.R
import flipboard.app.flipping.FlipMonitor
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.SectionPagerAdapter
import flipboard.gui.section.SectionViewTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import state.ActiveStateSink

import util.bindTo
import util.getFlipboardActivity
import util.openItem

import oh.NativeAdSession

import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.atomic.AtomicInteger

class StoryBoardCarouselView(context: Context) : FrameLayout(context), ItemView, ActiveStateSink, CarouselView.ViewAdapter<StoryBoardCarouselView.StoryBoardCarouselItem>, ViewPager.OnPageChangeListener {
    /**
     * Rebuilt on every bind; one entry per carousel page, so the pager positions used by
     * currentPosition, firstIndex and lastIndex all index into this list.
     */
    private lateinit var carouselItems: List<StoryBoardCarouselItem>
    private var feedItem: FeedItem? = null
    private var fromSection: Section? = null
    private val carouselView: CarouselView by bindView(this, R.id.carousel_view)
    private val panningBackgroundImageView: PanningImageView by bindView(this, R.id.panning_background_image)

    private lateinit var section: Section
    private lateinit var storyBoardClickListener: OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit
    private lateinit var storyBoardViewFlags: SectionPagerAdapter.ItemViewFlags
    private var startIndex = 0
    private var sectionViewUsageTracker: SectionViewTracker? = null
    /**
     * Holds the elapsedRealtime at which the view became active, and -1 while it is inactive, so a
     * duration is logged only after a real activation.
     */
    private var viewStartTime: Long = -1L
    /**
     * Counts ad tracker emissions for this item's flint ad during one active period; it is reset
     * on activation and read on deactivation.
     */
    private var impressionCount = AtomicInteger(0)

    /**
     * firstIndex and lastIndex are the first and last carousel positions of a multi-page item's
     * span, and stay -1 when the item has none; buildCarouselItems sets them and shifts them for
     * inserted ads.
     */
    private var firstIndex: Int = -1
    private var lastIndex: Int = -1

    /**
     * Stays -1 until the first onPageSelected, and both setActive and onPageSelected skip their
     * page work while it is negative.
     */
    private var currentPosition: Int = -1

    /**
     * Pixel offset from the previous onPageScrolled call, used to turn absolute offsets into a
     * per-call delta.
     */
    private var lastScrollPosition = 0

    /**
     * Returns how far, in page widths, the panning background should slide: positive before the
     * span, negative after it, zero inside. For example, with firstIndex 2 and position 1.4 the
     * result is 0.6, and with lastIndex 3 and position 3.5 it is -0.5. With no span, both bounds
     * are -1, so any position of 0 or more clamps to -1.
     */
    private fun computePanOffset(position: Float): Float {
        return when {
            position < firstIndex -> {
                clamp(firstIndex - position, 0f, 1f)
            }
            position > lastIndex -> {
                clamp(lastIndex - position, -1f, 0f)
            }
            else -> {
                0f
            }
        }
    }

    fun getFeedItem(): FeedItem? {
        return feedItem
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.story_board_carousel, this)
    }

    private fun onStoryBoardClick(item: FeedItem, pager: StoryBoardCarouselView, storyBoardView: ItemView, view: View) {
        val sectionLink = item.authorSectionLink ?: item.topicSectionLink
        openItem(
                getFlipboardActivity(pager),
                storyBoardView.view,
                section,
                item,
                "layout",
                sectionLink?.title)
    }

    /**
     * feedItem must be assigned before buildCarouselItems, because that method sets each child's
     * parentGroup from the field and countLeadingItems looks up companion ad anchors through it.
     */
    override fun bind(fromSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.fromSection = fromSection
        this.section = section
        // The adapter and page listener are attached before setItems so that the views built for
        // the new items come from createItemView.
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)

        carouselItems = buildCarouselItems(item)

        carouselView.setItems(carouselItems)

        // The arrow hint can be turned off by the customizer of the first grouped item
        val storyboardCarouselTile = item.items?.firstOrNull()
        val isStoryboardArrowHintDisabled = storyboardCarouselTile?.customizer?.customizations?.storyboardArrowHintDisabled ?: false

        // The arrow hint only makes sense when there is more than one page to swipe to.
        if (carouselItems.size > 1 && !isStoryboardArrowHintDisabled) {
            carouselView.showArrowHint()
        }
        carouselView.bindHeader(section, item)
        if (item.flintAd != null) {
            carouselView.applyAdStyle()
        }

        // An item without verification scripts gets no session, not the previous item's.
        verificationSession = null
        attachVerificationScripts()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Both subscriptions are bound to this view through bindTo; a flip of the outer pager
        // halts background panning, and any user event redraws the carousel.
        FlipMonitor.events()
                .filter { it.type == FlipMonitor.EventType.FLIP_STARTED }
                .subscribeOnMainThread()
                .doOnNext { panningBackgroundImageView.stopPanning() }
                .bindTo(this)
                .subscribe()
        flipboard.service.User.events.asObservable().bindTo(this).subscribe {
            carouselView.refresh(true)
        }
    }

    /**
     * Starts or ends one visible period for the current page and the ad verification session, and
     * returns the requested state unchanged.
     */
    override fun setActive(z: Boolean): Boolean {
        if (currentPosition >= 0) {
            val carouselItem = carouselView.getViewAt(currentPosition)
            if (z) {
                // Activation restarts timing, logs the current page through onPageShown, and
                // starts counting ad tracker emissions that are the very same Ad object as this
                // item's flint ad.
                viewStartTime = SystemClock.elapsedRealtime()
                onPageShown(currentPosition)
                if (carouselItem is CarouselItemView) {
                    panningBackgroundImageView.startPanning()
                }
                if (carouselItem is CarouselPage) {
                    carouselItem.setCarouselPageActive(true)
                }
                impressionCount.set(0)
                pageViewSubscription = AdManager.adTracker.asObservable().doOnNext { ad: Ad? ->
                    if (ad === feedItem?.flintAd) {
                        impressionCount.incrementAndGet()
                    }
                }.subscribe()
            } else {
                // Deactivation logs the viewed metric with the elapsed milliseconds, the number of
                // distinct items whose display metric was logged, and the impression count, or
                // null when it is zero. It then clears the state that activation built up.
                if (feedItem != null) {
                    val viewedUrl = feedItem?.metricValues?.viewed
                    if (viewedUrl != null && viewStartTime > 0) {
                        val count = impressionCount.get()
                        AdManager.logAdMetricWithInteger(feedItem?.metricValues?.viewed, SystemClock.elapsedRealtime() - viewStartTime, viewedItems.size, if (count != 0) count else null, false)
                    }
                    viewStartTime = -1
                    if (carouselItem is CarouselItemView) {
                        panningBackgroundImageView.stopPanning()
                    }
                    if (carouselItem is CarouselPage) {
                        carouselItem.setCarouselPageActive(false)
                    }
                    pageViewSubscription?.dispose()
                    pageViewSubscription = null
                    viewedItems.clear()
                }
            }
        }

        // The session is finished on deactivation and a fresh one is created at once, so the next
        // activation starts a new session rather than reusing a finished one.
        val storyBoardVerificationSession = verificationSession
        if (z) {
            storyBoardVerificationSession?.start()
            storyBoardVerificationSession?.trackImpression()
        } else {
            storyBoardVerificationSession?.finish()
            attachVerificationScripts()
        }

        return z
    }

    private var viewedItems = mutableListOf<FeedItem>()

    private var pageViewSubscription: Disposable? = null

    private var verificationSession: NativeAdSession? = null

    /**
     * Creates a session only when the flint ad has vendor verification scripts; otherwise the
     * current value of verificationSession is left as it is.
     */
    fun attachVerificationScripts() {
        val verificationScripts = feedItem?.flintAd?.vendor_verification_scripts
        verificationScripts?.let { vendorVerificationScripts ->
            verificationSession = NativeAdSession.create(this, context, vendorVerificationScripts)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // dx is the pixel change since the last callback; for example, offsets of 120 and then 150
        // give a dx of 30.
        val dx = positionOffsetPixels - lastScrollPosition
        val panOffset = computePanOffset(position + positionOffset)
        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.translationX = panOffset * measuredWidth
        // Inside the multi-page span the background follows the finger: a settled page resumes
        // automatic panning, and a drag pans it manually by the delta.
        if (panOffset == 0f) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanning()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(dx)
            }
        }
        // Stored last, so the next callback measures its delta from this one.
        lastScrollPosition = positionOffsetPixels
    }

    override fun onPageSelected(position: Int) {
        // The first selection only records the position, because there is no old page to
        // deactivate yet.
        if (carouselView.viewCount > 0 && currentPosition >= 0) {
            val oldView = carouselView.getViewAt(currentPosition)
            val newView = carouselView.getViewAt(position)

            // Notify carousel pages that the active page has changed
            if ((position == currentPosition) || (carouselItems[currentPosition].feedItem === carouselItems[position].feedItem)) {
                if (position != currentPosition) {
                    if (oldView is CarouselItemView) {
                        oldView.setCarouselPageActive(false)
                    }
                    if (newView is CarouselItemView) {
                        newView.setCarouselPageActive(true)
                    }
                }
            } else {
                // Moving to a different item switches page activity, logs the new page, submits a
                // swipe usage event with the page number and page count, and notifies the owner
                // through onHorizontalPageChange.
                if (newView is CarouselPage) {
                    newView.setCarouselPageActive(true)
                }
                if (oldView is CarouselPage) {
                    oldView.setCarouselPageActive(false)
                }
                onPageShown(position)

                val event = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                event.set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
                event.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                event.set(UsageEvent.CommonEventData.page_num, position)
                event.submit()
                onHorizontalPageChange()
            }
            // Ad impressions are checked on every page change, whether or not the feed item
            // changed.
            trackAdImpression(position)
        }
        // Updated last, so the code above still sees the page being left.
        currentPosition = position
    }

    /**
     * Logs only the page whose index equals startIndex, which nothing here changes from 0. That is
     * the first page of an item, so later pages of a multi-page span do not log the item again.
     * Albums log a display impression for each child instead of for the album.
     */
    private fun onPageShown(index: Int) {
        val carouselItemIndex = carouselItems[index].index
        val item = carouselItems[index].feedItem
        if (item != null && carouselItemIndex == startIndex) {
            sectionViewUsageTracker?.logItemView(section, item, "story_board")
            if (item.isAlbum) {
                item.items?.forEach { trackItemImpression(it) }
            } else {
                trackItemImpression(item)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Builds one of four page kinds: a flagged-item placeholder, a CarouselItemView for multi-page
     * items or images with overlay customizations, a standard section item view, or a companion ad
     * page when the entry has no feed item.
     */
    override fun createItemView(storyBoardCarouselItem: StoryBoardCarouselItem, index: Int, reuseView: View?, parent: ViewGroup): View {
        val carouselItemFeedItem = storyBoardCarouselItem.feedItem
        val carouselItemIndex = storyBoardCarouselItem.index
        val carouselItemAd = storyBoardCarouselItem.ad

        val view: View
        if (carouselItemFeedItem != null) {
            if (FlipboardManager.instance.currentUser.isFlagged(carouselItemFeedItem, false)) {
                val holder = ErrorItemViewHolder(context, this, R.layout.flagged_item)
                (holder.view.findViewById<View>(R.id.flagged_item_text) as FLTextIntf).setText(resources.getString(R.string.flagged_item_message))
                view = holder.view
                view.setOnClickListener(storyBoardClickListener)
                return view
            } else {
                val carouselItemView = if (carouselItemFeedItem.isMultiPage) {
                    // Only the first page of a multi-page item sets the shared panning background
                    // image.
                    if (carouselItemIndex == 0) {
                        panningBackgroundImageView.setImage(carouselItemFeedItem.image)
                    }
                    CarouselItemView(context).apply {
                        // The page fills the height below the carousel header, so the header
                        // height is subtracted from the parent's measured height.
                        setSize(carouselView.getHeaderHeight(), parent.measuredHeight - carouselView.getHeaderHeight())
                        setIndex(carouselItemIndex)
                        bind(fromSection, section, carouselItemFeedItem)
                    }
                } else if (carouselItemFeedItem.isImage && carouselItemFeedItem.overlayCustomizations.isNotNullOrEmpty()) {
                    CarouselItemView(context).apply {
                        setSize(carouselView.getHeaderHeight(), parent.measuredHeight - carouselView.getHeaderHeight())
                        setIndex(carouselItemIndex)
                        bind(fromSection, section, carouselItemFeedItem)
                    }
                } else {
                    val storyBoardView = SectionPagerAdapter.createItemView(
                        LayoutInflater.from(context),
                        parent,
                        section,
                        null,
                        carouselItemFeedItem,
                        false,
                        storyBoardViewFlags,
                        true,
                        false, storyBoardClickListener, {}, false, sectionViewUsageTracker
                    ).apply {
                        bind(fromSection, section, carouselItemFeedItem)
                        this.view.setOnClickListener(storyBoardClickListener)
                        // Click index 0 opens the item, passing the author section link's title,
                        // or the topic section link's title when there is no author link.
                        setClickListener(0, View.OnClickListener {
                            onStoryBoardClick(carouselItemFeedItem, this@StoryBoardCarouselView, this, it)
                        })
                        isSticky(carouselView.getHeaderHeight())
                    }
                    return storyBoardView.view
                }
                return carouselItemView
            }
        } else {
            // Companion ad page
            view = View.inflate(context, R.layout.ad_item, null)
            val adItemView: AdItemView = view as AdItemView
            // The asset is chosen for this carousel's current width and height.
            val asset: Ad.Asset? = carouselItemAd?.getBestAssetToDisplay(width, height, false)
            adItemView.setAd(section, AdManager.PlacedAd(carouselItemAd, asset))
            adItemView.bind(fromSection, section, carouselItemAd?.item)
            return view
        }
    }

    /**
     * The remaining adapter hooks are fixed: clicks are wired inside createItemView, no page is
     * sticky, and every page shares view type 0.
     */
    override fun setClickListener(index: Int, onClickListener: OnClickListener) {
    }

    override fun isSticky(index: Int): Boolean {
        return false
    }

    override fun getViewType(item: StoryBoardCarouselItem, index: Int): Int {
        return 0
    }

    override fun getView(): StoryBoardCarouselView {
        return this
    }

    fun isDetached(): Boolean {
        return false
    }

    /*
    Create a list of items for the pager from the grouped items of the feed item,
    with the companion ads of its flint ad inserted.
     */
    private fun buildCarouselItems(item: FeedItem): List<StoryBoardCarouselItem> {
        // Unless a flint ad is present, the grouped items are filtered and written back into
        // item.items, so this method changes the bound feed item.
        val items = mutableListOf<StoryBoardCarouselItem>()
        if (item.flintAd == null) {
            // Leave out flagged items.
            val filteredLeadingItem = item.items?.filter { FlipboardManager.instance.currentUser.isFlagged(it, false) == false }
                ?: emptyList()

            // Keep at least one item.
            if (filteredLeadingItem.isEmpty()) {
                // If every child is flagged, the first child is kept; if there are no children at
                // all, a new "status" FeedItem is used, so the carousel never ends up empty.
                item.items = listOf(item.items?.firstOrNull() ?: FeedItem("status"))
            } else {
                item.items = filteredLeadingItem
            }
        }

        item.items?.forEach {
            it.parentGroup = feedItem
            // A multi-page item takes one entry per page, with indexes counting up from
            // startIndex. If there are several such items, firstIndex and lastIndex end up
            // describing the last one.
            if (it.multiPageSpan > 0) {
                for (i in 0 until it.multiPageSpan) {
                    if (i == 0) {
                        firstIndex = items.size
                    }
                    lastIndex = items.size
                    items.add(StoryBoardCarouselItem(it, i + startIndex))
                }
            } else {
                items.add(StoryBoardCarouselItem(it, startIndex))
            }
        }
        item.flintAd?.companion_ads?.forEach {
            // A companion ad with an index of 0 or more is placed before the grouped item at that
            // index, one with index -3 is appended at the end, and any other index is skipped.
            if (it.index >= 0 || it.index == -3) {
                if (it.companion_ad != null) {
                    val position = if (it.index >= 0) {
                        countLeadingItems(it.index, items)
                    } else {
                        items.size
                    }
                    items.add(position, StoryBoardCarouselItem(it.companion_ad, startIndex))
                    // An ad inserted at or before the span's start shifts the whole span, while
                    // one inserted inside it only extends the end. For example, with a span of
                    // 2..4 and an ad at 3, lastIndex becomes 5.
                    if (position <= firstIndex) {
                        firstIndex++
                        lastIndex++
                    } else if (position <= lastIndex) {
                        lastIndex++
                    }
                }
            }
        }
        return items
    }

    /**
     * Counts the entries that come before the first entry whose feed item equals the grouped item
     * at index, and returns the full size when there is no match. List.get throws when index is
     * past the grouped items.
     */
    private fun countLeadingItems(index: Int, items: List<StoryBoardCarouselItem>): Int {
        val fi = feedItem?.items?.get(index)
        val itemsWithImages = mutableListOf<StoryBoardCarouselItem>()
        for (item in items) {
            if (item.feedItem == fi) {
                break
            }
            itemsWithImages.add(item)
        }
        return itemsWithImages.size
    }

    /**
     * The display metric is logged every time, but viewedItems keeps each item once, so its size
     * counts distinct items for the deactivation log.
     */
    private fun trackItemImpression(item: FeedItem) {
        item.metricValues?.display?.let {
            AdManager.logAdMetricSimple(it, null, false, false)
            // if the item has already been viewed, we don't add it to the list
            if (!viewedItems.contains(item)) {
                viewedItems.add(item)
            }
        }
    }

    /**
     * Only entries holding an ad, with an impression value and no impression logged yet, are
     * reported.
     */
    private fun trackAdImpression(index: Int) {
        val ad = carouselItems[index].ad
        if (ad != null && ad.impressionValue != null && !ad.impressionLogged) {
            AdManager.logImpression(ad.impressionValue, AdManager.AdEvent2.IMPRESSION, ad.impression_tracking_urls, false, ad, null)
        }
    }

    fun setFeedItem(item: FeedItem?) {
        feedItem = item
    }

    fun getSectionViewUsageTracker(): SectionViewTracker? {
        return sectionViewUsageTracker
    }

    fun setSectionViewUsageTracker(tracker: SectionViewTracker?) {
        sectionViewUsageTracker = tracker
    }

    fun setViewFlags(itemViewFlags: SectionPagerAdapter.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

    /**
     * Both listeners back lateinit fields read by createItemView and onPageSelected, so this must
     * be called before pages are built or selected; setViewFlags has the same requirement.
     */
    fun setListeners(onClickListener: OnClickListener, onHorizontalPageChange: () -> Unit) {
        storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    /**
     * Each entry holds either a feed item or an ad, never both, as fixed by its two constructors;
     * index is the page's number within its item's span.
     */
    class StoryBoardCarouselItem {
        val feedItem: FeedItem?
        val ad: Ad?
        var index = -1
            private set

        constructor(feedItem: FeedItem, index: Int) {
            this.feedItem = feedItem
            ad = null
            this.index = index
        }

        constructor(ad: Ad, index: Int) {
            feedItem = null
            this.ad = ad
            this.index = index
        }
    }
}
