/*
 * Builds and submits analytics usage events for feed items, sections, ads, widgets, hints and
 * video playback, using stateless helpers on one singleton object. Most item events start in
 * createItemEvent, which fills in section, URL, type, ad, paywall and referrer fields; the enter,
 * viewed, playback and quartile paths then add their own fields and submit. Ad events start in
 * createAdEvent, and the impression and placement paths first look up the limit-ad-tracking
 * setting off the main thread. Shared state is read through FlipboardManager.instance (current
 * user, nav source, analytics) and the FlipboardPreferences config, and submitQuartiles updates
 * the caller's flag array.
 */
package app.usage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.collection.ArrayMap
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPreferences
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import flipboard.toolbox.usage.UsageEvent.QuartileEventData
import app.feed.CrashReporter
import app.feed.isFranchiseFollowSource
import app.feed.NativeAdHelper
import util.isThanksSection
import helpers.StringFormatter
import helpers.ViewUtils
import ads.AdHelper
import tracking.ItemTracker

object UsageEvents {

    /**
     * Builds the common part of every ad event. A non-null flint_ad_id marks the ad as flint and
     * also records its order id; otherwise the type is gam and no order id is written.
     */
    private fun createAdEvent(action: UsageEvent.EventAction, ad: Ad): UsageEvent {
        return UsageEvent.create(action, UsageEvent.EventCategory.ad).apply {
            val data = ad.flint_ad_id
            if (data != null) {
                set(UsageEvent.CommonEventData.order_id, ad.orderId)
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flint)
            } else {
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gam)
            }

            // The franchise id and line item id are written only when present, so events for ads
            // without them carry no such fields.
            val intendedFranchise = ad.franchiseId
            if (intendedFranchise != null) {
                set(UsageEvent.CommonEventData.franchise_id, intendedFranchise)
            }

            set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
            set(UsageEvent.CommonEventData.item_id, ad.queryId)
            set(UsageEvent.CommonEventData.refer_url, ad.click_value)
            set(UsageEvent.CommonEventData.section_id, ad.sectionId)
            ad.lineItemId?.let {
                set(UsageEvent.CommonEventData.line_item_id, it)
            }
        }
    }

    /**
     * Builds the usage event for entering an item.
     */
    @JvmStatic
    fun createItemEnterEvent(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        displayStyle: String?,
        pageNum: Int,
        promoted: Boolean,
        filter: UsageEvent.Filter?
    ): UsageEvent {
        // Building the enter event also calls ItemTracker.onItemEntered, so this method does more
        // than build an event and should run once per real entry.
        ItemTracker.onItemEntered(item)
        val event = createItemEvent(
            EventCategory.item,
            EventAction.enter,
            section,
            item,
            null,
            pageNum
        )
        // Runs after createItemEvent, which writes target_id from its targetId argument (null
        // here), so the topic tag is the value meant for this field.
        event.set(CommonEventData.target_id, item.topicSectionLink?.topicTag)

        // For section items, method carries the remote id of the linked section; it is null if the
        // item has no section object.
        if (item.isSection) {
            event.set(
                CommonEventData.method,
                item.section?.remoteid
            )
        }

        event.set(CommonEventData.nav_from, navFrom)
        if (displayStyle != null) {
            event.set(CommonEventData.display_style, displayStyle)
        }
        if (promoted || item.isSponsoredStoryboard) {
            event.set(CommonEventData.promoted, true)
        }
        // view_count holds the item's position within the section. A negative index (item not
        // found) or a missing section leaves the field unset.
        val index = section?.indexOfItem(item)
        if (index != null && index >= 0) {
            event.set(CommonEventData.view_count, index)
        }
        if (filter != null) {
            event.set(CommonEventData.filter, filter)
        }
        // phantom_follow is only ever set to true; when the check fails, the field is left out
        // rather than written as false.
        if (isFranchiseFollowSource(item)) {
            event.set(CommonEventData.phantom_follow, true)
        }
        return event
    }

    /**
     * Empty page_num will just be omitted from usage
     */
    @JvmStatic
    fun createItemEvent(
        category: EventCategory,
        action: EventAction,
        section: Section?,
        item: FeedItem,
        targetId: String?,
        pageNum: Int = -1
    ): UsageEvent {
        // Builds the shared body of item events. pageNum uses -1 as its "absent" value, and
        // targetId is written last.
        val event = UsageEvent.create(action, category)
        // With no section, section_id, partner_id and the section-level type are all omitted.
        section?.let { section ->
            event.set(CommonEventData.section_id, section.tocRemoteId)
            event.set(CommonEventData.partner_id, section.partnerId)
            event.set(CommonEventData.type, section.feedType)
        }
        event.set(
            CommonEventData.url,
            when {
                // Video items in Thanks sections report their video URL
                section != null && isThanksSection(section) && item.isVideo -> item.videoUrl
                else -> item.sourceURL
            }
        )
        // Written before item_type so that both identify the same item.
        event.set(CommonEventData.item_id, item.id)
        // If this is a section item, use its feedType instead
        val itemType = when {
            // A section item reports the linked section's feedType, then its own feedType, then
            // the literal "section". For example, with no linked section and an item feedType of
            // "topic", item_type becomes "topic".
            item.type == "section" ->
                item.section?.feedType ?: item.feedType ?: item.type
            else -> item.type
        }
        event.set(CommonEventData.item_type, itemType)
        event.set(CommonEventData.display_style, item.getItemUsageType())
        // For example, the default pageNum of -1 omits page_num, while 0 is written as page 0.
        if (pageNum != -1) {
            event.set(CommonEventData.page_num, pageNum)
        }
        event.set(CommonEventData.item_partner_id, item.partnerID)

        // Collects the remote ids of magazine links from each referrer's original flip. toSet
        // removes duplicates in first-seen order, so referrers linking m1, m2 and m1 again give
        // "m1,m2". An empty result writes nothing.
        item.referredByItems?.let { items ->
            val ss = items.flatMap { it.originalFlip?.sectionLinks ?: emptyList() }
                .filter { it.isMagazine }.map { it.remoteid }.toSet()
            if (ss.isNotEmpty()) {
                event.set(CommonEventData.magazine_list, StringFormatter.join(",", ss))
            }
        }
        // Which ad fields are filled depends on the category. Item events with a flint ad record
        // that ad, while section events reuse the ad_id, ad_type and referring_section_id slots
        // for the section's sequence, tab label and secondary title, matching createSectionEvent.
        val flintAd = item.flintAd
        when {
            category == EventCategory.item && flintAd != null -> {
                event.set(CommonEventData.ad_id, flintAd.ad_id)
                event.set(CommonEventData.ad_type, resolveAdType(flintAd))
                section?.let {
                    event.set(CommonEventData.referring_section_id, section.tocRemoteId)
                }
            }
            category == EventCategory.section && section != null -> {
                // A sequence of 0 or below is treated as "no sequence" and is not reported.
                if (section.sequence > 0) {
                    event.set(CommonEventData.ad_id, section.sequence)
                }
                event.set(CommonEventData.ad_type, section.tabLabel)
                event.set(CommonEventData.referring_section_id, section.secondaryTitle)
            }
            else -> Unit // Do nothing
        }
        event.set(CommonEventData.server_properties, item.findAdditionalUsage())

        // Paywall status and access level are only looked up for content services that have a
        // partner paywall, and they come from the current user.
        if (Account.hasPartnerPaywall(item.contentService)) {
            val currentUser = FlipboardManager.instance.currentUser
            val status = currentUser.getPartnerPaywallStatus(item.contentService)
            event.set(CommonEventData.partner_paywall_status, status)

            val accessLevel = currentUser.getPartnerPaywallAccessLevel(item.contentService)
            event.set(CommonEventData.partner_paywall_access_level, accessLevel)
        }
        if (item.paywall) {
            event.set(CommonEventData.paywall, true)
        }

        // source is the list of referrer maps from buildSourceMaps, or null when the item has no
        // referrers.
        event.set(CommonEventData.source, item.buildSourceMaps())
        event.set(CommonEventData.target_id, targetId)
        return event
    }

    @JvmStatic
    fun createMagazineEvent(type: String?, navFrom: String): UsageEvent {
        // number_items is the count of the current user's magazines at the moment the event is
        // built.
        return UsageEvent.create(EventAction.tap_flip, EventCategory.magazine).apply {
            set(CommonEventData.number_items, FlipboardManager.instance.currentUser.magazines.size)
            set(CommonEventData.type, type)
            set(CommonEventData.nav_from, navFrom)
        }
    }

    /**
     * Maps an ad to its reported type. Full-page is checked first and wins over native. Native ads
     * are classified by their item (group, then section, then any other item), and a native ad
     * with no item falls back to its raw ad_type.
     */
    @JvmStatic
    fun resolveAdType(ad: Ad): String {
        return when {
            ad.isFullPage -> "full_page"
            ad.isNative ->
                ad.item?.let { item ->
                    when {
                        item.isGroup -> "promoted_franchise"
                        item.isSection -> "promoted_magazine"
                        else -> "promoted_item"
                    }
                } ?: ad.ad_type
            else -> ad.ad_type
        }
    }

    @JvmStatic
    fun submitWidgetEvent(intent: Intent, sectionId: String?, itemId: String?, item: FeedItem?) {
        // Sets the app-wide nav source to "widget" before submitting, so later events that read
        // navFrom see the widget as their origin.
        FlipboardManager.instance.navFrom = "widget"
        val event: UsageEvent = UsageEvent.create(EventAction.tap, EventCategory.widget)
            .set(CommonEventData.type, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_TYPE))
            .set(CommonEventData.method, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_METHOD))
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.item_id, itemId)
        // item_partner_id and url are only added when the tapped widget entry resolved to an item.
        if (item != null) {
            event.set(CommonEventData.item_partner_id, item.partnerID)
            event.set(CommonEventData.url, item.sourceURL)
        }
        event.submit()

        // Clear the widget extras from the intent
        intent.removeExtra("launch_from")
        // Removing these extras after the event is submitted means later code reading this same
        // intent no longer sees it as a widget launch.
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_TYPE)
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_METHOD)
        intent.removeExtra("extra_opened_from_widget")
    }

    @JvmStatic
    fun submitAdClick(ad: Ad?) {
        // A null ad is ignored and no event is sent.
        ad?.let {
            createAdEvent(EventAction.click, ad).submit()
        }
    }

    @JvmStatic
    fun submitAdImpression(
        ad: Ad,
        impression: String,
        adEvent: AdManager.AdEvent2?,
        context: Context
    ) {
        // Reads the limit-ad-tracking flag on a background thread, then builds and sends the
        // impression on the main thread once the flag arrives. Nothing is sent if the observable
        // emits no value.
        ViewUtils.observeOnMain(ViewUtils.subscribeOnBackground(AdHelper.observeLimitAdTracking(context)))
            .doOnNext {
                run { sendImpressionEvent(ad, adEvent, impression, it) }
            }.subscribe()
    }

    private fun sendImpressionEvent(
        ad: Ad,
        adEvent: AdManager.AdEvent2?,
        impression: String,
        limitAdTracking: Boolean
    ) {
        // Impression events are inventory actions built on the common ad fields.
        val event = createAdEvent(EventAction.inventory, ad).apply {
            // imp_event is written only when an AdEvent2 was passed.
            adEvent?.let { adEvent -> set(CommonEventData.imp_event, adEvent.key) }
            set(CommonEventData.display_style, getAdUsageName(ad))
            set(CommonEventData.flip_count, ad.getPosition() - 1)
            set(CommonEventData.method, ad.impressionReason)
            set(CommonEventData.page_num, ad.placementIndex)
            set(CommonEventData.time_spent, ad.loadingTime)
            set(CommonEventData.imp_type, impression)
            set(CommonEventData.ad_type, ad.ad_type)
            // franchise_type and number_items (the ad drift) are written only when the ad has
            // them.
            ad.franchiseType?.let { franchiseType ->
                set(CommonEventData.franchise_type, franchiseType)
            }
            // flip_count is the ad's position minus one, so an ad at position 3 reports 2.
            ad.adDrift?.let { drift -> set(CommonEventData.number_items, drift) }
            // The event URL is the ad item's image, falling back to the image of the item it
            // refers to. If neither exists, event_url is left out.
            var itemUrl = ad.item?.imageUrl
            if (itemUrl == null) {
                itemUrl = ad.item?.refersTo?.imageUrl
            }
            itemUrl?.let { url -> set(CommonEventData.event_url, url) }
            set(CommonEventData.success, if (limitAdTracking) 1 else 0)
        }
        event.submit()
    }

    @JvmStatic
    fun submitAdPlacement(
        section: Section, page: Int, flipCount: Int, numberItems: Int?,
        ad: Ad
    ) {
        // Outside staging builds, only a configured percentage of placements without an
        // impression reason is logged
        if ("release" != "staging" && ad.impressionReason == null) {
            // The config value is a whole percentage. For example, 10 becomes 0.1, and since
            // Math.random() returns a value in [0, 1), about 10% of these placements get past the
            // check. A value of 0 drops almost all of them, and 100 or more keeps them all.
            val percent = FlipboardPreferences.getConfig().adPlacementUsageEventPercentToLog * 0.01
            if (Math.random() > percent) {
                return
            }
        }

        // The rest runs in the background because the advertising id lookup below must not block
        // the calling thread.
        FlipboardManager.instance.subscribeInBackground {
            val event =
                UsageEvent.create(EventAction.ad_placement, EventCategory.general)
                    .set(CommonEventData.section_id, section.tocRemoteId)
                    .set(CommonEventData.type, section.feedType)
                    .set(CommonEventData.page_num, page)
                    .set(CommonEventData.flip_count, flipCount)

            // number_items is written only when the caller supplies a count.
            numberItems?.let {
                event.set(CommonEventData.number_items, it)
            }

            // If the advertising id lookup throws, the error is reported as non-fatal and the
            // event is still submitted, just without the success field.
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                adInfo?.let {
                    // success records limit-ad-tracking as 1 when enabled and 0 otherwise, the
                    // same encoding used in sendImpressionEvent.
                    val limitAdTracking = it.isLimitAdTrackingEnabled
                    event.set(CommonEventData.success, if (limitAdTracking) 1 else 0)
                }
            } catch (e: Exception) {
                /* Do not crash the app, log this if it occurs */
                CrashReporter.logNonFatal(e)
            }

            event.set(CommonEventData.display_style, getAdUsageName(ad))
                .set(CommonEventData.time_spent, ad.loadingTime)
            // target_id (the ad unit id) and method are only set when the section's ad hints
            // resolve to an ad unit.
            section.meta.adHints?.let {
                val mobileAdUnitParams = NativeAdHelper.findDfpAdUnit(it)
                mobileAdUnitParams?.let {
                    event.set(CommonEventData.target_id, mobileAdUnitParams.unit_id)
                    event.set(CommonEventData.method, ad.impressionReason)
                }
            }
            event.submit()
        }
    }

    @JvmStatic
    fun submitItemView(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        displayStyle: String?,
        webviewUserAgent: String?,
        pageNum: Int = -1,
        promoted: Boolean = false,
        filter: UsageEvent.Filter? = null
    ) {
        // A view is reported twice: once as a usage enter event and once as a "view_item"
        // analytics event built from the bundle below.
        createItemEnterEvent(item, section, navFrom, displayStyle, pageNum, promoted, filter)
            .submit(true)

        val b = Bundle()
        b.putString("item_id", item.id)
        b.putString("source", navFrom)
        // item_name and content_type are put only when present, while source and
        // webview_user_agent are put even when null.
        val title = item.title
        if (title != null) {
            b.putString("item_name", title)
        }
        val type = item.type
        if (type != null) {
            b.putString("content_type", type)
        }
        b.putString("webview_user_agent", webviewUserAgent)
        FlipboardManager.instance.analytics.logEvent("view_item", b)
    }

    /**
     * @param item        The item that was viewed.
     * @param section     The section the item was viewed in.
     */
    @JvmStatic
    fun submitItemViewed(
        item: FeedItem, section: Section?, succeeded: Boolean,
        flipCount: Int, pageNum: Int, timeSpent: Long, navFrom: String?, displayStyle: String?,
        tapped: Boolean = false, itemPageNum: Int = -1,
        promoted: Boolean = false,
        filter: UsageEvent.Filter? = null
    ) {
        // itemPageNum becomes page_num inside createItemEvent when it is not -1. A positive
        // pageNum, set further down, is then written to the same field afterwards.
        val event = createItemEvent(
            EventCategory.item,
            EventAction.viewed,
            section,
            item,
            null,
            itemPageNum
        )

        if (item.isSection) {
            event.set(
                CommonEventData.method,
                item.section?.remoteid
            )
        }
        // A failed view omits success rather than writing 0.
        if (succeeded) {
            event.set(CommonEventData.success, 1)
        }
        event.set(CommonEventData.flip_count, flipCount)
        event.set(CommonEventData.nav_from, navFrom)
        // Unlike the enter event, filter is written here even when it is null.
        event.set(CommonEventData.filter, filter)

        // Zero or negative time_spent and page_num values are treated as absent.
        if (timeSpent > 0) {
            event.set(CommonEventData.time_spent, timeSpent)
        }
        if (pageNum > 0) {
            event.set(CommonEventData.page_num, pageNum)
        }
        if (displayStyle != null) {
            event.set(CommonEventData.display_style, displayStyle)
        }
        // tap_count is 1 when the item was tapped and is left out otherwise.
        if (tapped) {
            event.set(CommonEventData.tap_count, 1)
        }
        if (promoted) {
            event.set(CommonEventData.promoted, true)
        }
        val index = section?.indexOfItem(item)
        if (index != null && index >= 0) {
            event.set(CommonEventData.view_count, index)
        }
        if (isFranchiseFollowSource(item)) {
            event.set(CommonEventData.phantom_follow, true)
        }
        // Also records the item's position in the section and phantom_follow, using the same rules
        // as the enter event.
        event.submit(true)
    }

    fun createSectionEvent(
        category: EventCategory,
        action: EventAction,
        section: Section
    ): UsageEvent {
        // Builds a section event with no item fields, reusing ad_id, ad_type and
        // referring_section_id for the sequence, tab label and secondary title.
        val event = UsageEvent.create(action, category)
        event.set(CommonEventData.section_id, section.tocRemoteId)
        event.set(CommonEventData.partner_id, section.partnerId)
        event.set(CommonEventData.ad_type, section.tabLabel)
        event.set(CommonEventData.referring_section_id, section.secondaryTitle)
        event.set(CommonEventData.item_density_override, section.prominenceOverrideType)
        event.set(CommonEventData.type, section.feedType)
        if (section.sequence > 0) {
            event.set(CommonEventData.ad_id, section.sequence)
        }
        // server_properties is only written when the section has extras.
        val map = section.extras
        if (map != null) {
            event.set(CommonEventData.server_properties, map)
        }

        val accountId = section.contentService
        // The paywall fields are added only for content services with a partner paywall, as in
        // createItemEvent.
        if (Account.hasPartnerPaywall(accountId)) {
            val currentUser = FlipboardManager.instance.currentUser

            val status = currentUser.getPartnerPaywallStatus(accountId)
            event.set(CommonEventData.partner_paywall_status, status)

            val accessLevel = currentUser.getPartnerPaywallAccessLevel(accountId)
            event.set(CommonEventData.partner_paywall_access_level, accessLevel)
        }
        return event
    }

    /**
     * Builds a list of source ids and services for the items that referred to this item.
     *
     * @return A list of Maps.
     */
    fun FeedItem.buildSourceMaps(): List<Map<String, Any>>? {
        // Returns one map per referring item, or null when referredByItems is null. Each map holds
        // the referrer's user id and service, plus this item's own user id and service under the
        // original_ keys. Any null value is left out of its map.
        return referredByItems?.map { server ->
            val map = ArrayMap<String, Any>()
            server.userid?.let { map.put(UsageEvent.SourceData.id.name, it) }
            server.service?.let { map.put(UsageEvent.SourceData.service_id.name, it) }
            userid?.let { map.put(UsageEvent.SourceData.original_id.name, it) }
            service?.let { map.put(UsageEvent.SourceData.original_service_id.name, it) }
            map
        }
    }

    fun submitPageboxDisplay(
        service: String?, displayStyle: String, type: String,
        feedItem: FeedItem, pageNum: Int
    ) {
        // section_id carries the service string here, and number_items is null when the feed item
        // has no child item list.
        val e = UsageEvent.create(EventAction.pagebox_display, EventCategory.section)
            .set(CommonEventData.section_id, service)
            .set(CommonEventData.display_style, displayStyle)
            .set(CommonEventData.type, type)
            .set(CommonEventData.number_items, feedItem.items?.size)
            .set(CommonEventData.page_num, pageNum)
        e.submit()
    }

    /**
     * Reports that a hint was shown; submitHintTap sends the same fields plus success 1 when the
     * hint is tapped.
     */
    fun submitHint(hintType: EventDataType, userType: MethodEventData) {
        UsageEvent.create(EventAction.hint, EventCategory.general)
            .set(CommonEventData.type, hintType)
            .set(CommonEventData.method, userType)
            .submit()
    }

    fun submitHintTap(hintType: EventDataType, userType: MethodEventData) {
        UsageEvent.create(EventAction.hint_tap, EventCategory.general)
            .set(CommonEventData.type, hintType)
            .set(CommonEventData.method, userType)
            .set(CommonEventData.success, 1)
            .submit()
    }

    /**
     * nav_from is fixed to "story_roundup", and view_count comes straight from the caller.
     */
    fun submitStoryRoundupEnter(section: Section, item: FeedItem, viewCount: Int) {
        val action = EventAction.enter
        val target = EventCategory.general
        val sectionId = section.tocRemoteId
        val partnerId = section.partnerId
        val itemPartnerId = item.partnerID
        UsageEvent.create(action, target)
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.partner_id, partnerId)
            .set(CommonEventData.item_partner_id, itemPartnerId)
            .set(CommonEventData.nav_from, "story_roundup")
            .set(CommonEventData.view_count, viewCount)
            .submit()
    }

    fun submitItemDisplay(
        section: Section, item: FeedItem, navFrom: String,
        storyRoundup: Boolean, promotedFlag: Boolean
    ) {
        // The source reported here is a single id/service map taken from whatever the primary
        // item's findOriginal returns, not the referrer list that createItemEvent builds.
        val originalItem = item.primaryItem
        val origin = originalItem.findOriginal()
        val sourceItem = if (origin !== originalItem) origin else originalItem

        val sourceData = mapOf(
            "id" to sourceItem.id,
            "service_id" to sourceItem.service
        )

        val action = EventAction.display_item
        val target = EventCategory.section
        val sectionId = section.tocRemoteId
        val partnerId = section.partnerId

        val event = UsageEvent.create(action, target)
            .set(CommonEventData.section_id, sectionId)

        if (item.isSection) {
            event.set(CommonEventData.method, item.section?.remoteid)
        }

        // Story roundup displays use the fixed story_roundup style in place of the item's own
        // usage type.
        if (storyRoundup) {
            event.set(CommonEventData.display_style, UsageEvent.DisplayStyle.story_roundup)
        } else {
            event.set(CommonEventData.display_style, item.getItemUsageType())
        }
        event.set(CommonEventData.partner_id, partnerId)
            .set(CommonEventData.server_properties, item.findAdditionalUsage())

        // If this is a section item, use its feedType instead
        val itemType: String? = when {
            // Unlike createItemEvent, this skips the item's own feedType, so a section item with
            // no linked section reports "section".
            item.type == "section" ->
                item.section?.feedType ?: item.type
            else -> item.type
        }

        if (promotedFlag || item.isSponsoredStoryboard) {
            event.set(CommonEventData.promoted, true)
        }
        if (item.paywall) {
            event.set(CommonEventData.paywall, true)
        }

        // item_partner_id comes from articlePartnerID here, whereas createItemEvent uses
        // partnerID.
        event.set(CommonEventData.item_type, itemType)
            .set(CommonEventData.item_id, item.id)
            .set(
                CommonEventData.url,
                if (isThanksSection(section) && item.isVideo) item.videoUrl else item.sourceURL
            )
            .set(CommonEventData.item_partner_id, item.articlePartnerID)
            .set(CommonEventData.type, section.feedType)
            .set(CommonEventData.source, sourceData)
            .set(CommonEventData.nav_from, navFrom)

        // view_count and phantom_follow follow the same rules as in the enter and viewed events.
        val index = section.indexOfItem(item)
        if (index >= 0) {
            event.set(CommonEventData.view_count, index)
        }
        if (isFranchiseFollowSource(item)) {
            event.set(CommonEventData.phantom_follow, true)
        }
        event.submit(true)
    }

    /**
     * Submits a playback event. An [index] from 0 to 4 is reported as a percentage in
     * 25% steps, any other value as -1.
     *
     * @param item         The item associated with what was just played.
     * @param section      The section item and playback were executed in.
     * @param filter       The [UsageEvent.Filter] that was being applied when the user viewed the current [item]
     */
    fun submitPlayback(
        item: FeedItem,
        section: Section?,
        timeSpent: Long,
        index: Int,
        viewCount: Int,
        method: String?,
        tapped: Boolean,
        prerollAd: Boolean,
        navFrom: String,
        prerollReason: PrerollReason?,
        filter: UsageEvent.Filter?
    ) {
        // Playback events use createItemEvent's default pageNum, so page_num is never written.
        val event = createItemEvent(
            EventCategory.item,
            EventAction.playback,
            section,
            item,
            null
        )

        // For example, an index of 3 gives number_items 75, and an index of 5 or -1 gives -1.
        event.set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.time_spent, timeSpent)
            .set(CommonEventData.number_items, if (index in 0..4) index * 25 else -1)
            .set(CommonEventData.view_count, viewCount)
        if (method != null) {
            event.set(CommonEventData.method, method)
        }
        event.set(CommonEventData.tap_count, if (tapped) 1 else 0)
            .set(CommonEventData.preroll_ad, prerollAd)
        // A non-null prerollReason is written to method after the method argument, so it is the
        // value meant whenever both are given.
        if (prerollReason != null) {
            event.set(CommonEventData.method, prerollReason)
        }
        if (filter != null) {
            event.set(CommonEventData.filter, filter)
        }
        event.submit(true)
    }

    /**
     * Reports the quartiles of a video reached so far that have not been reported yet.
     *
     * @param item     The video being watched.
     * @param section  The section the video is associated with.
     * @param percent  Playback percentage.
     * @param usageFiredQuartileMetrics Flags of the quartiles already reported.
     */
    fun submitQuartiles(
        item: FeedItem,
        section: Section?,
        percent: Int,
        usageFiredQuartileMetrics: BooleanArray,
        navFrom: String,
        filter: UsageEvent.Filter?
    ) {
        // Percentages outside 0..100 are ignored, and the flag array is left untouched.
        if (percent !in 0..100) {
            return
        }

        (percent / 25 downTo 0).takeWhile {
            !usageFiredQuartileMetrics[it]
        }.forEach { index ->
            usageFiredQuartileMetrics[index] = true

            // The flag is set before the event is built, so a later call does not report this
            // quartile again even if building or submitting fails.
            val event = createItemEvent(
                EventCategory.item,
                EventAction.quartile,
                section,
                item,
                null
            )
            // method holds the QuartileEventData constant at the ordinal equal to the quartile
            // index.
            event.set(CommonEventData.nav_from, navFrom)
                .set(
                    CommonEventData.method,
                    QuartileEventData.values()[index]
                )
            if (filter != null) {
                event.set(CommonEventData.filter, filter)
            }
            event.submit(true)
        }
    }
}

/** [UsageEvents.createItemEvent], for callers that import it by name. */
fun createItemEvent(
    category: EventCategory,
    action: EventAction,
    section: Section?,
    item: FeedItem,
    targetId: String?,
    pageNum: Int = -1
): UsageEvent = UsageEvents.createItemEvent(category, action, section, item, targetId, pageNum)
