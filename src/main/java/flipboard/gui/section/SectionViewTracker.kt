/*
 * Tracks one visit to a section and reports it as usage events. logSectionEnter starts the
 * session: it records the start time and submits the enter event, an item-view event and an
 * analytics "section_enter". During the visit, callers feed in flips, taps, ads, filters, shown
 * items and end-of-feed state, while pause and resume subtract the time spent away. logSectionExit
 * computes flips and time spent, submits the viewed event and any item-viewed and end-of-feed
 * events, then swaps in a fresh Values. Keeping all per-visit state in Values makes that reset a
 * single assignment.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import toolbox.EventBus
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.Logger
import app.usage.UsageEvents

class SectionViewTracker(
        private val isCarousel: Boolean = false,
        private val isHomeCarousel: Boolean = false,
        private val section: Section? = null,
        private var previousSection: Section? = null,
        private var feedItem: FeedItem? = null,
        private var filter: UsageEvent.Filter? = null
) {
    /**
     * Computed once from the constructor's feed item, so clearing feedItem on exit leaves it
     * unchanged.
     */
    private val isSponsored: Boolean = feedItem?.isSponsoredStoryboard == true

    private var values = Values()

    /**
     * Once any ad is added, the number of distinct ads replaces the manual count. For example,
     * five incrementViewCount calls plus two ads report 2.
     */
    val viewCount: Int
        get() = values.ads?.size ?: values.viewCount

    fun getFilter(): UsageEvent.Filter? = values.filter

    val flipCount: Int
        get() = values.flipCount

    var itemTappedCount: Int
        get() = values.itemTappedCount
        set(value) {
            values.itemTappedCount = value
        }

    val isPaused: Boolean
        get() = values.paused

    val hasReachedEndOfFeed: Boolean
        get() = values.reachedEndOfFeed

    var subActivitiesTime: Long
        get() = values.subActivitiesTime
        set(value) {
            values.subActivitiesTime = value
        }

    /**
     * Time since the session started, minus paused time. Start 10000 ms, now 70000, paused 15000
     * gives 45000.
     */
    private val elapsedTime: Long
        get() = SystemClock.elapsedRealtime() - values.sessionStartTime - values.pausedTime
    private val totalTime: Long
        get() = elapsedTime + values.subActivitiesTime

    /**
     * Gives "home_carousel|<feedType>" or "single_section|<feedType>", or just the prefix when
     * there is no section.
     */
    private val buildMethodName: String
        get() {
            val method = if (isHomeCarousel) "home_carousel" else "single_section"
            return method + (section?.let { "|${it.feedType}" } ?: "")
        }

    fun incrementViewCount() {
        values.viewCount++
    }

    fun addCounter(i: Int) {
        values.counter += i
    }

    /**
     * The set is created lazily so viewCount keeps using the manual count until the first ad
     * arrives. Adding the same ad twice counts once.
     */
    fun addAd(ad: Ad) {
        if (values.ads == null) {
            values.ads = LinkedHashSet()
        }
        values.ads?.add(ad)
    }

    /**
     * Does nothing until logSectionEnter has started a session.
     */
    fun pause() {
        if(values.sessionActive) {
            values.pausedTimestamp = SystemClock.elapsedRealtime()
            values.paused = true
        }
    }

    fun resume() {
        if(values.sessionActive) {
            // The zero check and reset mean a repeated resume adds the same pause only once.
            if (values.pausedTimestamp > 0L) {
                values.pausedTime += SystemClock.elapsedRealtime() - values.pausedTimestamp
                values.pausedTimestamp = 0L
            }
            values.paused = false
        }
    }

    fun logSectionExit(section: Section, navFrom: String) {
        // Resuming first folds the open pause into pausedTime, so it is left out of the times
        // below.
        if (values.paused) {
            resume()
        }

        // Carousels report the addCounter total. Otherwise the initial page is counted too, so a
        // flipCount of 3 reports 4.
        val flips = if (isCarousel) values.counter else values.flipCount + 1
        // Gives -1 when no session started or the total is over 12 hours (43,200,000 ms).
        // time_spent is then omitted and a warning logged instead.
        val timeSpent = if (values.sessionStartTime > 0L && totalTime <= 12L * 3600L * 1000L) totalTime else -1L

        val usageEvent = UsageEvent.create(EventAction.viewed, EventCategory.section).apply {
            set(CommonEventData.section_id, section.tocRemoteId)
            set(CommonEventData.target_id, this@SectionViewTracker.section?.tocRemoteId)
            set(CommonEventData.partner_id, section.partnerId)
            set(CommonEventData.item_density_override, section.prominenceOverrideType)
            set(CommonEventData.ad_type, section.tabLabel)
            set(CommonEventData.referring_section_id, section.secondaryTitle)
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.type, section.feedType)
            set(CommonEventData.layout_time_spent, elapsedTime)
            set(CommonEventData.tap_count, values.itemTappedCount)
            set(CommonEventData.number_items, values.items.size)
            set(CommonEventData.flip_count, flips)
            set(CommonEventData.view_count, viewCount)
            set(CommonEventData.method, buildMethodName)
            if (isSponsored) {
                set(CommonEventData.promoted, true)
            }
            // Carousels report 1 if the end of the feed was reached, else 0.
            if (isCarousel) {
                set(CommonEventData.success, if (hasReachedEndOfFeed) 1 else 0)
            }
            if (timeSpent < 0) {
                if (Logger.main.isEnabled()) {
                    Log.w(Logger.tag, "time_spent in section is too high/low to be accurate")
                }
            } else {
                set(CommonEventData.time_spent, timeSpent)
            }
            // Paywall status and access level are only added for partners that have a paywall.
            if (Account.hasPaywall(section.partnerId)) {
                FlipboardManager.instance.let {
                    val user = it.currentUser
                    val partnerId = section.partnerId
                    set(CommonEventData.partner_paywall_status, user.paywallStatus(partnerId))
                    set(CommonEventData.partner_paywall_access_level, user.paywallAccessLevel(partnerId))
                }
            }
            // Uses the filter given to setFilter during this visit.
            getFilter()?.let { set(CommonEventData.filter, it) }
        }
        usageEvent.submit()

        // The item-viewed event uses the constructor's filter, not the one from setFilter.
        feedItem?.let { feedItem ->
            UsageEvents.submitItemViewed(feedItem, previousSection, isCarousel && hasReachedEndOfFeed, flips, 1, timeSpent, navFrom,
                    null, promoted = isSponsored, filter = filter)
        }

        // With these cleared, a later visit on the same tracker sends no item-view or item-viewed
        // events.
        previousSection = null
        feedItem = null

        // Only a carousel that reached its end reports end_of_feed, tagged "never_load_more".
        if (hasReachedEndOfFeed && isCarousel) {
            val event = UsageEvents.createSectionEvent(
                    EventCategory.general,
                    EventAction.end_of_feed,
                    section
            )
            event.set(CommonEventData.method, "never_load_more")
            event.submit()
        }
        // The fresh Values has sessionActive false, so pause and resume are ignored until the next
        // logSectionEnter.
        values = Values()
    }

    fun logSectionEnter(section: Section, navFrom: String) {
        // This enables pause and resume, and all time is measured from this moment.
        values.sessionActive = true
        values.sessionStartTime = SystemClock.elapsedRealtime()

        val commonEvent = UsageEvents.createSectionEvent(EventCategory.section, EventAction.enter, section)
        commonEvent.set(CommonEventData.target_id, this@SectionViewTracker.section?.tocRemoteId)
        commonEvent.set(CommonEventData.nav_from, navFrom)
        commonEvent.set(CommonEventData.method, buildMethodName)
        if (isSponsored) {
            commonEvent.set(CommonEventData.promoted, true)
        }
        commonEvent.submit(true)

        feedItem?.let { feedItem ->
            UsageEvents.submitItemView(feedItem, previousSection, navFrom, null, null, filter = filter)
        }

        val bundle = Bundle()
        bundle.putString("item_id", section.tocRemoteId)
        bundle.putString("source", navFrom)
        // Title and content type are added only when non-null.
        section.title?.let { bundle.putString("item_name", it) }
        section.feedType?.let { bundle.putString("content_type", it) }
        FlipboardManager.instance.analytics.logEvent("section_enter", bundle)
    }

    fun setFilter(filter: UsageEvent.Filter?) {
        values.filter = filter
    }

    fun setFlipCount(flipCount: Int) {
        values.flipCount = flipCount
    }

    fun setReachedEndOfFeed(reachedEndOfFeed: Boolean) {
        values.reachedEndOfFeed = reachedEndOfFeed
    }

    fun logItemShown(section: Section?, item: FeedItem, displayStyle: String, type: String, position: Int) {
        // Each item's pagebox display is submitted once per visit, tracked in tappedItems.
        if (!values.tappedItems.contains(item)) {
            values.tappedItems.add(item)
            UsageEvents.submitPageboxDisplay(section?.tocRemoteId, displayStyle, type, item, position)
        }
    }

    fun logItemView(section: Section, item: FeedItem, navFrom: String, isReviewMode: Boolean = false) {
        // Each item's display is submitted once per visit. The set's size becomes number_items on
        // exit.
        if (!values.items.contains(item)) {
            values.items.add(item)
            UsageEvents.submitItemDisplay(section, item, navFrom, isReviewMode, isSponsored)
            // Submit rateMe pageview
            if (item.isRateMe) {
                // The shown count is read from prefs, incremented, sent and stored back. A stored
                // 2 sends 3 and saves 3.
                val activeRateMeViews = FlipboardManager.instance.prefs.getInt("rate_me_shown_count", 0) + 1
                val rateMeShownEvent = UsageEvent.create(EventAction.enter, EventCategory.alert).apply {
                    set(CommonEventData.type, "rate_app")
                    set(CommonEventData.number_items, activeRateMeViews)
                    submit()
                }
                FlipboardManager.instance.prefs.edit().putInt("rate_me_shown_count", activeRateMeViews).apply()
            }
        }
    }

    companion object {
        /** Time spent in screens opened from a section, posted when they close. */
        @JvmField
        val bus = EventBus<SectionKey>()
    }

    /**
     * Holds all per-visit state and is replaced whole on exit. Only constructor properties take
     * part in the data-class equals and copy.
     */
    private data class Values(
            var sessionStartTime: Long = 0,
            var pausedTime: Long = 0,
            var pausedTimestamp: Long = 0,
            var itemTappedCount: Int = 0,
            var flipCount: Int = 0,
            var subActivitiesTime: Long = 0,
            var reachedEndOfFeed: Boolean = false,
            var paused: Boolean = false,
            var sessionActive: Boolean = false,
            var filter: UsageEvent.Filter? = null
    ) {
        /**
         * Sum of addCounter calls, used as the flip count for carousels.
         */
        var counter: Int = 0
        var viewCount: Int = 0
        var ads: MutableSet<Ad>? = null
        val tappedItems: HashSet<FeedItem> = HashSet()
        val items: HashSet<FeedItem> = HashSet()
    }
}
