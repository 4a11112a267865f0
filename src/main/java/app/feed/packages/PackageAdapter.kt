/*
 * Turns a section's feed items into an ordered list of PackageItem entries and serves them to a
 * RecyclerView, with one view holder type for each ViewType. Feed items enter through addFeedItem,
 * which may hold back a magazine cover or, in curated feeds, gather up to three items into a
 * carousel. addItemWithHeaders then puts sponsor, feed or section headers before the first entry,
 * and addToItems and createPackageItem turn each item, or each child of a group, into entries;
 * addEntry inserts dividers between consecutive full-page entries. finishPending flushes what is
 * held and appends the actions row. Ads are inserted later by placeAd at positions found by
 * findAdInsertIndex, which for brand-safety ads depends on flags that collectBrandSafetyData sets;
 * DividerDecoration reads the same list to reserve and paint divider bands.
 */
package app.feed.packages

import flipboard.gui.FloaterDismissListener
import ads.AdHelper
import ads.BrandSafetyKeys2
import ads.destroyAdView
import ads.isBrandSafetyAd
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.CrashReporter
import app.feed.SectionItemActions
import app.quaravan.QuaraVanContainer
import app.util.ViewUtils
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.section.SectionViewTracker
import flipboard.model.ActivityItem
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorCore
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ImageItem
import flipboard.model.ItemCore
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.toValidImage
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger

/**
 * Adapter that manages an ordered collection of types of [PackageItem]s that are displayed by a RecyclerView.
 */
@Suppress("LeakingThis")
class PackageAdapter(
        private val context: Context,
        private val layoutManager: LinearLayoutManager,
        private val adManager: AdManager2,
        private val section: Section,
        private val headerSection: Section?,
        private val sectionLinks: List<ValidSectionLink>?,
        private val topicEventHandler: QuaraVanContainer.StateHolder?,
        private val actionHandler: SectionItemActions,
        private val adEventHandler: FloaterDismissListener.AdListener2,
        private val feedConfig: NglFeedConfig?,
        private val curated: Boolean,
        private val spanCount: Int,
        private val containerWidth: Int,
        private val sectionViewUsageTracker: SectionViewTracker
) : RecyclerView.Adapter<SectionItemViewHolder>() {

    /**
     * Magazine cover that addFeedItem holds back until the next item arrives or finishPending
     * runs, so it can be compared with that item and added just before it; null when nothing is
     * held.
     */
    private var coverItem: SectionCoverItem<FeedItem>? = null
    /**
     * True when the item that follows a held cover has the same id as the cover's main item; it is
     * passed to FeedHeaderMagazineItem and reset only by clear.
     */
    private var coverMatchesItem = false

    /**
     * Divider decoration that looks up this adapter's items by adapter position, so it only
     * matches the RecyclerView this adapter backs.
     */
    val decoration = DividerDecoration()
    /**
     * Entries shown by the RecyclerView, one per adapter position; every structural change must be
     * followed by the matching notify call, or the view and this list disagree.
     */
    private val items = ArrayList<PackageItem>()
    /**
     * Curated-feed items collected before the carousel decision; at most three, and flushed by
     * addFeedItem or finishPending.
     */
    private val pendingItems = ArrayList<ValidItem<FeedItem>>()
    /**
     * True until the curated carousel is built or the pending items are flushed; while it is true,
     * curated items go to pendingItems first.
     */
    private var awaitingHeader = true

    /**
     * Index in items where the first non-cover item was added, or -1 until then; it anchors the
     * ten-position window in which numberFirst10Items numbers items and gives them defaultSize.
     */
    private var firstNonCoverIndex = -1

    /**
     * Outer spacing in pixels, used for divider bands outside groups and to narrow native ads.
     */
    val itemSpacing = context.resources.getDimensionPixelSize(R.dimen.package_item_spacing)

    companion object {
        // Size used for numbered items inside the first-ten window and by insertItem when an item
        // has no display size.
        val defaultSize = ValidItem.Size.Large

        private val log = Logger.create("curated package")

        // Maps a view type int back to its ViewType by ordinal and tells whether that type shows
        // anything to the user; dividers, group headers, the no-ad placeholder and the see-more
        // entry count as not visible. Because the when is used as an expression, adding a ViewType
        // constant does not compile until it is listed here.
        fun isVisibleType(i: Int) = when (ViewType.values()[i]) {
            ViewType.DIVIDER, ViewType.GROUP_HEADER,
            ViewType.AD_NO_AD, ViewType.SEE_MORE -> false
            ViewType.FEED_HEADER_MAGAZINE,
            ViewType.FEED_HEADER_PACKAGE,
            ViewType.FEED_HEADER_PROFILE,
            ViewType.FEED_HEADER_TOPIC,
            ViewType.FEED_HEADER_COMMUNITY,
            ViewType.FEED_HEADER_TODAY,
            ViewType.FEED_ACTIONS, ViewType.FOLLOW_DISCOVERY,
            ViewType.FRANCHISE_CAROUSEL, ViewType.FRANCHISE_SINGLE,
            ViewType.ITEM_HOME_CAROUSEL_COVER, ViewType.ITEM_INTRO,
            ViewType.ITEM_SECTION, ViewType.ITEM_SECTION_STORYBOARD,
            ViewType.ITEM_POST_SMALL, ViewType.ITEM_POST_MEDIUM, ViewType.ITEM_POST_LARGE, ViewType.ITEM_POST_FULL_PAGE,
            ViewType.ITEM_STATUS_SMALL, ViewType.ITEM_STATUS_MEDIUM, ViewType.ITEM_STATUS_SECTION,
            ViewType.ITEM_VIDEO_SMALL, ViewType.ITEM_VIDEO_MEDIUM,
            ViewType.ITEM_IMAGE, ViewType.ITEM_IMAGE_FULL_PAGE,
            ViewType.AD_MRAID, ViewType.AD_VAST,
            ViewType.AD_CONSTRUCTED_NATIVE, ViewType.AD_CONSTRUCTED_NATIVE_DFP, ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD,
            ViewType.AD_SHADOW, ViewType.AD_MRAID_FULL_PAGE, ViewType.SPONSOR_HEADER,
            ViewType.HIDDEN_ITEM -> true
        }

        // View types reach RecyclerView as ordinals and are turned back with values(), so the
        // order of these constants is the mapping between getItemViewType and onCreateViewHolder.
        enum class ViewType {
            DIVIDER,
            FEED_HEADER_MAGAZINE, FEED_HEADER_PACKAGE, FEED_HEADER_PROFILE, FEED_HEADER_TOPIC, FEED_HEADER_COMMUNITY,
            FEED_HEADER_TODAY, FEED_ACTIONS, FOLLOW_DISCOVERY,
            FRANCHISE_CAROUSEL, FRANCHISE_SINGLE,
            GROUP_HEADER, ITEM_HOME_CAROUSEL_COVER, ITEM_INTRO,
            ITEM_SECTION, ITEM_SECTION_STORYBOARD,
            ITEM_POST_SMALL, ITEM_POST_MEDIUM, ITEM_POST_LARGE, ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL, ITEM_STATUS_MEDIUM, ITEM_STATUS_SECTION,
            ITEM_VIDEO_SMALL, ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE, ITEM_IMAGE_FULL_PAGE,
            AD_MRAID, AD_MRAID_FULL_PAGE, AD_VAST, AD_CONSTRUCTED_NATIVE, AD_CONSTRUCTED_NATIVE_STORYBOARD, AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW, AD_NO_AD,
            SPONSOR_HEADER,
            HIDDEN_ITEM, SEE_MORE
        }
    }

    /**
     * Builds the holder for a type int produced by getItemViewType; each ViewType maps to one
     * holder class, and some holders are shared, such as StoryboardSectionItemViewHolder for both
     * storyboard sections and storyboard native ads.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionItemViewHolder {
        // Native ads get the container width minus the outer spacing; for example, a 1080 px
        // container with 24 px spacing gives 1056 px.
        val adWidth = containerWidth - itemSpacing
        val type = ViewType.values()[viewType]

        return when (type) {
            ViewType.DIVIDER -> PackageDividerViewHolder(parent)

            ViewType.HIDDEN_ITEM -> HiddenItemViewHolder(parent, actionHandler)
            ViewType.SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TOPIC -> TopicHeaderViewHolder(parent, topicEventHandler, actionHandler)
            ViewType.FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TODAY -> SectionHeaderViewHolder(parent)
            ViewType.FEED_ACTIONS -> PackageActionsHolder(parent, actionHandler)
            ViewType.FOLLOW_DISCOVERY -> MagazineRecViewHolder.create(parent, sectionViewUsageTracker, actionHandler)

            ViewType.FRANCHISE_CAROUSEL -> FranchiseCarouselHolder(parent, actionHandler)
            ViewType.FRANCHISE_SINGLE -> FranchiseSingleItemHolder(parent, actionHandler)
            ViewType.GROUP_HEADER -> PackageGroupHeaderHolder(parent, actionHandler)
            ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            // The home carousel cover gets both the header section, which may be null, and the
            // section.
            ViewType.ITEM_HOME_CAROUSEL_COVER -> CoverCarouselHolder(parent, headerSection, section, actionHandler)
            ViewType.ITEM_INTRO -> IntroItemHolder(parent, actionHandler)
            ViewType.ITEM_SECTION -> SectionItemViewHolder2(section, parent, actionHandler)
            ViewType.ITEM_SECTION_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)

            ViewType.ITEM_POST_SMALL, ViewType.ITEM_POST_MEDIUM, ViewType.ITEM_POST_LARGE, ViewType.ITEM_POST_FULL_PAGE ->
                ItemViewHolder.create(section, type, parent, actionHandler)

            ViewType.ITEM_STATUS_SMALL, ViewType.ITEM_STATUS_MEDIUM, ViewType.ITEM_STATUS_SECTION ->
                StatusItemViewHolder.create(section, type, parent, actionHandler)

            ViewType.ITEM_VIDEO_SMALL, ViewType.ITEM_VIDEO_MEDIUM -> VideoItemViewHolder.create(section, type, parent, actionHandler)

            ViewType.ITEM_IMAGE, ViewType.ITEM_IMAGE_FULL_PAGE -> ImageItemViewHolder.create(section, type, parent, actionHandler)

            ViewType.AD_MRAID -> AdContainerViewHolder.create(parent, adManager)
            ViewType.AD_MRAID_FULL_PAGE -> AdContainerViewHolder.create(parent, adManager, true)
            ViewType.AD_VAST -> PersistentVideoAdViewHolder.create(parent, adManager, section)
            ViewType.AD_CONSTRUCTED_NATIVE -> NativeAdViewHolder.create(parent, adEventHandler, false, adWidth)
            ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
            ViewType.AD_CONSTRUCTED_NATIVE_DFP -> NativeAdViewHolder.create(parent, adEventHandler, true, adWidth)
            ViewType.AD_SHADOW -> SpacerViewHolder(parent)
            // No-ad entries get a view that is GONE, so they take no space, and EmptyViewHolder
            // ignores binding.
            ViewType.AD_NO_AD -> EmptyViewHolder(View(parent.context).apply { visibility = View.GONE })
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(i: Int) = items[i].getViewType().ordinal

    /**
     * Binds the entry, then asks for more content when a content item lies within five positions
     * of the end of the section's loaded items.
     */
    override fun onBindViewHolder(holder: SectionItemViewHolder, i: Int) {
        val item = items[i]

        holder.bind(item, section)

        // Only ContentPackageItem entries carry a feed position; ads, headers and other entries
        // never trigger loading.
        val positionInFeed = (item as? ContentPackageItem<*>)?.item?.positionInFeed
        // Example: with 40 loaded items, position 34 gives 34 + 5 = 39 >= 39 and triggers, while
        // position 33 gives 38 and does not. Every bind of a qualifying entry calls
        // onNearEndOfFeed again, including re-binds while scrolling back.
        if (positionInFeed != null && positionInFeed.toInt() + 5 >= section.items.size - 1) {
            actionHandler.onNearEndOfFeed()
        }
    }

    /**
     * Appends an entry without notifying; callers send the notify, and callers that count
     * additions by the change in items.size also count a divider added here.
     */
    private fun addEntry(item: PackageItem) {
        if (item.isFullPage()) {
            val lastItem = items.lastOrNull()
            if (lastItem?.isFullPage() == true) {
                // Separate consecutive full-page items with a divider
                items.add(DividerItem())
            }
        }
        items.add(item)
    }

    /**
     * Chooses the ad entry type for a placed ad. The checks run in order and the first match wins:
     * a VAST item with a floating view and VAST video enabled becomes PersistentVideoAdItem, while
     * the same item without a floating view falls through and ends as VastAdItem unless an earlier
     * check matches.
     */
    private fun createAdHolder(adHolder: AdManager.PlacedAd): AdPackageItem<AdManager.PlacedAd> {
        val ad = adHolder.ad
        val item = ad.item
        val floatingView = adHolder.adViewHolder

        return if (item == null || !ad.isValid() || ad.isNoAd()) {
            log.d("[${section.title}] ad is 'no-ad' or invalid")
            NoAdItem(adHolder)
        } else if (floatingView != null && (item.isVast && AdManager2.isVastVideoEnabled()
                        || ad.isDfpVideoAd() && AdManager2.isDfpVideoEnabled())) {
            PersistentVideoAdItem(adHolder)
        } else if ((adHolder.ad.is300x250Mraid() || adHolder.ad.is300x600Mraid()
                        || item.isMraidFullBleed) && adHolder.backupAd != null) {
            AdItem2(adHolder)
        } else if (item.isNativeAd && item.dfpUnifiedNativeAd != null) {
            DfpNativeAdItem(adHolder)
        } else if (item.isSponsoredStoryboard) {
            ShadowAdItem(adHolder)
        } else if (item.isNativeAd && ad.sub_type != "magazine") {
            NativeAdItem2(adHolder)
        } else if (item.isVast) {
            VastAdItem(adHolder)
        } else {
            log.d("[${section.title}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${item.type} | content item type: ${item.refersTo?.type})")
            // Unsupported ads have ad_type set to no-ad on the shared ad object, so anything that
            // reads this ad later sees it as no-ad.
            ad.ad_type = "no-ad"
            NoAdItem(adHolder)
        }
    }

    /**
     * Maps one valid item to one entry, or returns null when the item is skipped or its type is
     * unsupported, in which case callers add nothing. group and groupIndex are set for children of
     * a franchise and decide in-group styling and numbering.
     */
    private fun createPackageItem(size: ValidItem.Size, item: ValidItem<FeedItem>, group: FranchiseItem<FeedItem>?,
                                  groupIndex: Int?)
            : PackageItem? {
        // This check runs on the item as passed, before an activity wrapper is unwrapped.
        if (((curated && !section.isTodayDynamic()) || headerSection != null) && item is SectionCoverItem<*>) {
            // Covers are skipped in curated feeds and when a header section is shown.
            return null
        }

        // Activity items are shown as the item they refer to, and all later checks use origItem.
        val origItem: ValidItem<*> = (item as? ActivityItem<*>)?.refersTo ?: item
        val inGroup = group != null
        val captionItem = origItem.captionItem

        return when {
            origItem is SectionCoverItem<*> -> {
                // A cover becomes the Today header; otherwise a magazine header when the section
                // is not a bundle and has no feed config; otherwise a cover package item.
                val isCommentary = !section.isBundle && feedConfig == null
                val isProfileFeed = section.isBundle

                when {
                    section.isTodayDynamic() -> SectionHeaderItem(origItem as SectionCoverItem<FeedItem>)
                    isCommentary -> FeedHeaderMagazineItem(origItem as SectionCoverItem<FeedItem>, coverMatchesItem)
                    else -> {
                        // Panels start collapsed only for bundle sections, and only when the
                        // current user is not limited.
                        val panelsAreCollapsed = isProfileFeed && !FlipboardManager.instance.currentUser.isLimited()
                        SectionCoverPackageItem(origItem as SectionCoverItem<FeedItem>, panelsAreCollapsed,
                                feedConfig?.hideHeaderBrackets ?: false)
                    }
                }
            }

            // An item with a caption outside a group is shown as a status entry that carries both
            // the caption and the item; inside groups the caption is ignored and the item type
            // decides.
            !inGroup && captionItem != null -> StatusPackageItem(captionItem, origItem, size, groupIndex, inGroup)
            origItem is SectionLinkItem -> when {
                // Storyboard section links get the storyboard entry for any size other than Small
                // and Medium, including Large and Undefined.
                origItem.isStoryboardSection() && size != ValidItem.Size.Small && size != ValidItem.Size.Medium ->
                    SectionLinkPackageItem(origItem, inGroup)
                else -> SectionItem(origItem, inGroup)
            }

            // The item's own style wins, and the group's style is used only when the item has
            // none, so an intro style on a franchise turns its unstyled status children into intro
            // entries.
            origItem is StatusItem -> when (origItem.style ?: group?.style) {
                "intro" -> IntroItem(origItem)
                else -> StatusPackageItem(origItem, null, size, groupIndex, inGroup)
            }

            origItem is ImageItem -> ImagePackageItem(origItem, size, inGroup, spanCount, containerWidth)

            origItem is VideoItem -> VideoItemModel(origItem, size, inGroup)

            origItem is AudioItem || origItem is AlbumItem || origItem is PostItem ->
                GenericItem(origItem, size, groupIndex, inGroup, spanCount, containerWidth)

            else -> {
                // Unsupported types are reported without crashing and are skipped.
                CrashReporter.logNonFatal(IllegalArgumentException("Couldn't create package item for item of type ${origItem.javaClass}"))
                return null
            }
        }
    }

    /**
     * Returns the index an ad should be inserted at, one past an eligible entry, or -1 if none
     * qualifies. An entry is eligible when it is Collapsible, enough items have been counted since
     * the scan start, it does not split a group, it lies past what the user has seen, and it
     * respects the brand-safety range. Example, if itemCount is 1 per entry: scan start 10 and
     * pacing 4 make index 13 eligible, so the ad goes at 14.
     */
    private fun findAdInsertIndex(lastShownItemIndex: Int, ad: Ad? = null, ignorePacing: Boolean = false): Int {
        // Used only in log lines, to tell placement scans from brand-safety scans.
        val currentAction = if (ad != null) "Placing Ad" else "Requesting Ad"

        // With ignorePacing the scan starts at the last shown entry and uses AdHelper.adPrepNgl as
        // the threshold instead of the section's pacing.
        val lastPlacedAdIndex = when {
            ignorePacing -> lastShownItemIndex
            else -> adManager.getLastPlacedAdIndex()
        }

        val adPricing = when {
            ignorePacing -> AdHelper.adPrepNgl
            else -> adManager.getAdPacing(section.tocRemoteId)
        }

        // Step through the items, counting them, until an item after which an ad may be placed is found
        var cvCount = 0
        // A negative start, such as -1 before any ad, begins the scan at 0; a start at or past
        // itemCount returns -1 at once.
        for (i in lastPlacedAdIndex.coerceAtLeast(0) until itemCount) {
            val item = items[i]
            // Every entry scanned adds its itemCount, non-collapsible ones included, and the sum
            // is never reset, so once the threshold is reached every later collapsible entry
            // passes the count check.
            cvCount += item.itemCount

            // Only collapsible entries may have an ad after them; all other entries only add to
            // the count.
            if (item !is Collapsible) continue

            // Not enough items since the last ad
            if (cvCount < adPricing) {
                log.d("[${section.title}] [$currentAction] found ad safe item at $i, current count: $cvCount")
                continue
            }

            // Check that the ad would not be placed inside a group
            val nextItem = items.getOrNull(i + 1)
            // Placing the ad between two grouped entries would split the group, so the next
            // candidate is tried.
            if (item is GroupedItem && item.isInGroup() && nextItem is GroupedItem && nextItem.isInGroup()) {
                log.d("[${section.title}] [$currentAction] found ad safe item at $i, cannot place ad at ${i + 1} because it's inside a group")
                continue
            }

            // The ad must go after the last shown index; for example, with lastShownItemIndex 20
            // an eligible entry at 19 is skipped, while one at 20 can give 21.
            if (i + 1 <= lastShownItemIndex) {
                log.d("[${section.title}] [$currentAction] found ad safe item at $i, cannot place ad at ${i + 1} because user has seen up to $lastShownItemIndex")
                continue
            }

            // Brand Safety ads may only be placed inside the ad insertion range
            if (AdHelper.isBrandSafetyEnabled() && ad != null && ad.isBrandSafetyAd() && !(item is AdHolderItem && item.isBrandSafetyEligible)) {
                log.d("[${section.title}] [$currentAction] found ad safe item at $i, cannot place ad at ${i + 1} because it is outside of ad insertion range")
                continue
            }

            log.d("[${section.title}] [$currentAction] found ad safe item at $i, current count: $cvCount (now eligible to place ad at ${i + 1})")
            return i + 1
        }

        return -1
    }

    /**
     * Appends one item. When the list is empty it first adds a sponsor header and either a feed
     * header or a section header, then sends one range insert that covers everything added; for
     * example, a sponsor header, a synthetic cover and the item give notifyItemRangeInserted(0,
     * 3).
     */
    private fun addItemWithHeaders(item: ValidItem<FeedItem>) {
        // Position of the first new entry and the start of the range insert.
        val offset = itemCount

        // Headers are only added before the first item
        var insert = 0
        if (offset == 0) {
            insert += addSponsorHeader(section)
        }
        // A feed config, or a magazine's first non-cover item, calls for a built header, but only
        // when no header section is shown.
        val needsSubFeedHeader = offset == 0 && feedConfig != null
        val needsCommentaryHeader = offset == 0 && section.isMagazine && item !is SectionCoverItem<*>

        if (headerSection == null && (needsSubFeedHeader || needsCommentaryHeader)) {
            // Feed config fields override the header image, author link and author image; fields
            // that are absent leave the cover's or the section's values in place.
            val headerImageOverride = feedConfig?.headerImageURL?.let { ValidImage.create(null, null, it) }
            val headerAuthorSectionLinkOverride = feedConfig?.headerAuthorRemoteId?.let { ValidSectionLink(it) }
            val headerAuthorImageOverride = feedConfig?.headerAuthorAvatarURL?.let { ValidImage.create(null, it) }

            val header = when (item) {
                is SectionCoverItem<*> -> {
                    val coverItem = item as SectionCoverItem<FeedItem>
                    val headerImageOrOverride = headerImageOverride ?: coverItem.image
                    val headerDescriptionOrOverride = feedConfig?.headerDescription ?: coverItem.description
                    val headerAuthor = coverItem.author.copy(
                            authorDisplayName = feedConfig?.headerAuthorName ?: coverItem.authorDisplayName,
                            authorSectionLink = headerAuthorSectionLinkOverride ?: coverItem.authorSectionLink,
                            authorImage = headerAuthorImageOverride ?: coverItem.authorImage
                    )
                    coverItem.copy(image = headerImageOrOverride, description = headerDescriptionOrOverride, author = headerAuthor)
                }

                else -> {
                    val headerAuthorName = feedConfig?.headerAuthorName ?: section.authorName

                    // Without a cover, a synthetic cover is built from section data: the title and
                    // id for the link, the description from the feed config or the
                    // table-of-contents section, and author details from the feed config or the
                    // section meta.
                    val syntheticItem = FeedItem().apply {
                        type = "synthetic-section-cover"
                        authorDisplayName = headerAuthorName
                    }

                    val headerImage = headerImageOverride

                    val linkRemoteId = section.tocRemoteId
                    val linkTitle = section.title.orEmpty()

                    val headerDescriptionOrOverride = feedConfig?.headerDescription ?: section.tocSection.description

                    // The author link falls back to the section's user profile, built from userId;
                    // with neither an override nor a userId the header has no author link.
                    val headerAuthorSectionLink = headerAuthorSectionLinkOverride ?: section.userId?.let { userId ->
                            ValidSectionLink("flipboard/user%2F$userId")
                    }
                    val headerAuthorImage = headerAuthorImageOverride ?: section.meta.authorImage?.toValidImage()
                    val headerAuthorUsername = section.meta.authorUsername
                    val headerAuthor = AuthorCore(headerAuthorName, headerAuthorSectionLink, headerAuthorImage, headerAuthorUsername)

                    SectionCoverItem(
                            ItemCore("synthetic-section-cover", null, syntheticItem, null, false, null, null,
                                    "default", null, null, null, false),
                            linkRemoteId,
                            linkTitle,
                            headerImage,
                            null,
                            headerDescriptionOrOverride,
                            headerAuthor
                    )
                }
            }

            // The header passes through addToItems and createPackageItem like any cover, so in a
            // curated feed that is not Today dynamic it is dropped there and adds 0.
            insert += addToItems(items, header)

            // A cover item is replaced by the header built from it
            if (item !is SectionCoverItem<*>) {
                insert += addToItems(items, item)
            }

        } else {
            // Curated feeds get no section header here; non-curated ones get the profile, topic or
            // community header of the header section or section, or none for other kinds.
            if (offset == 0 && !curated) {
                // Need to add single profile header
                val addedHeader = addSectionHeader(headerSection ?: section)
                insert += addedHeader
            }

            // Insert the item
            insert += addToItems(items, item)
        }

        // Notify about everything added above
        if (insert > 0) notifyItemRangeInserted(offset, insert)
    }

    /**
     * Adds one header entry that matches the section kind, checked in the order profile, topic,
     * community, and returns 1; for any other section it adds nothing and returns 0.
     */
    private fun addSectionHeader(section: Section): Int {
        when {
            section.isProfile -> {
                log.d("[${section.title}] + ${items.size} (ProfileFeedHeader)")
                addEntry(ProfileHeaderItem())
            }
            section.isTopic -> {
                log.d("[${section.title}] + ${items.size} (TopicFeedHeader)")
                // Topic headers get the adapter's section links, or an empty list when there are
                // none.
                addEntry(TopicHeaderItem(section, sectionLinks.orEmpty()))
            }
            section.isCommunity -> {
                log.d("[${section.title}] + ${items.size} (CommunityFeedHeader)")
                addEntry(CommunityHeaderItem())
            }
            else -> return 0
        }
        return 1
    }

    /**
     * Adds a sponsor header only when the section meta has a sponsored author with a non-blank
     * display name; returns the number of entries added, 0 or 1.
     */
    private fun addSponsorHeader(section: Section): Int {
        val author = section.meta.sponsoredAuthor ?: return 0
        val name = author.authorDisplayName ?: return 0

        if (name.isBlank()) {
            return 0
        }

        log.d("[${section.title}] + ${items.size} (SponsorHeader)")
        val image = author.authorImage?.toValidImage()

        addEntry(SponsorHeaderItem(name, image))

        return 1
    }

    /**
     * Adds a valid item to the array of [PackageItem]s.
     * A franchise may result in more than one [PackageItem] being added: a group header, its children and a
     * "see more" entry.
     *
     * @param items the storage for [PackageItem]s that represent the [item]
     * @return the number of entries added
     */
    private fun addToItems(items: MutableList<PackageItem>, item: ValidItem<FeedItem>): Int {
        // Franchises expand to several entries, while every other item goes through
        // createPackageItem once.
        when (item) {
            is FranchiseItem<*> -> {
                // In Today feeds a franchise becomes a single carousel entry or a single-link
                // entry, built only from its section-link children; all other children are
                // dropped.
                if (section.isTodayDynamic()) {
                    val feedHints = (item.core.legacyItem as FeedItem).customizer?.customizations?.franchise
                    val style = feedHints?.preferredLayoutStyle

                    val children = item.items
                    val sectionLinks = children.filterIsInstance<SectionLinkItem<FeedItem>>()

                    // A franchise with no section links adds nothing and returns 0.
                    if (sectionLinks.isEmpty()) {
                        return 0
                    }
                    // One link with a style other than carousel gives the single entry; two links,
                    // or one link with style carousel, give the carousel.
                    if (sectionLinks.size <= 1 && style != "carousel") {
                        items.add(FranchiseItem2(item, sectionLinks.first()))
                    } else {
                        items.add(FranchiseCarouselItem(item, sectionLinks))
                    }
                    return 1
                }

                // Counts the entries added for this franchise, including any dividers that
                // addEntry inserts.
                var offset = 0
                if (item.title?.isNotBlank() == true) {
                    // Add header
                    log.d("[${section.title}] + ${items.size} (GroupHeader: ${item.title})")
                    items.add(FranchiseGroupHeaderItem(item, item.legacyItem.hasPendingContent))
                    offset++
                }

                val numbered = item.numbered
                // Numbers only count the children that are actually added
                var number = 1
                for ((i, child) in item.items.withIndex()) {
                    // Children for which the section's isItemVisible returns true are skipped, as
                    // addFeedItem does for top-level items.
                    if (section.isItemVisible(child.legacyItem as FeedItem)) continue

                    // Size comes from the child, then the group, then position: the child at raw
                    // index 0 is Large and the rest are Small. The index counts skipped children,
                    // so if the first child is skipped, no child gets Large through this fallback.
                    val size = child.displaySize ?: item.displaySize ?: if (i == 0) ValidItem.Size.Large else ValidItem.Size.Small

                    // Numbers count only the children that are added: if the second child is
                    // skipped or unsupported, the third is numbered 2.
                    val adapterItem = createPackageItem(size, child, item, if (numbered) number else null)
                    if (adapterItem != null) {
                        log.d("[${section.title}] + ${items.size} (${adapterItem.javaClass.simpleName}${if (adapterItem is ContentPackageItem<*>) ": ${adapterItem.item.type}" else ""})")
                        // The items parameter and this.items are the same list at every call
                        // shown, so the size difference counts the child plus any divider addEntry
                        // inserted.
                        val sizeBefore = this.items.size
                        addEntry(adapterItem)
                        offset += this.items.size - sizeBefore
                        number++
                    }
                }
                // A see-more entry follows when the franchise links to a section.
                if (item.sectionLink != null) {
                    items.add(SeeMoreItem(item))
                    offset++
                }
                return offset
            }
            else -> {
                // Set once, even when createPackageItem later rejects the item, and kept until
                // clear.
                if (firstNonCoverIndex == -1 && item !is SectionCoverItem<*>) {
                    // Remember when we first add the first non-cover item.
                    // This position gives us a guide for setting a custom size for the next few items.
                    firstNonCoverIndex = items.size
                }

                // Determine size (either the default size or a specific size based on when this item was added to the collection)
                val numberFirstItems = feedConfig?.numberFirst10Items == true
                // True for the ten list positions starting at firstNonCoverIndex; positions are
                // counted in items, so headers, dividers or group entries in that range use up
                // slots.
                val shouldUseCustomSize = firstNonCoverIndex != -1 && items.size < firstNonCoverIndex + 10

                // Calculate item number (using current size of the array), counting from 1
                val number = if (numberFirstItems && shouldUseCustomSize) {
                    // Example: firstNonCoverIndex 2 and items.size 5 give number 4; at items.size
                    // 12 the window has ended, so the item gets Small and no number.
                    items.size + 1 - firstNonCoverIndex
                } else {
                    null
                }

                // With numbering on, sizes are fixed: defaultSize inside the window and Small
                // after it; otherwise the item's own size is used, or Undefined.
                val size = when {
                    numberFirstItems -> when {
                        shouldUseCustomSize -> defaultSize
                        else -> ValidItem.Size.Small
                    }
                    else -> item.displaySize ?: ValidItem.Size.Undefined
                }

                // Create the right type of PackageItem
                val adapterItem = createPackageItem(size, item, null, number) ?: return 0
                log.d("[${section.title}] + ${items.size} (${adapterItem.javaClass.simpleName}${if (adapterItem is ContentPackageItem<*>) ": ${adapterItem.item.type}" else ""})")
                val sizeBefore = this.items.size
                addEntry(adapterItem)
                return this.items.size - sizeBefore
            }
        }
    }

    /**
     * Appends the actions row for Today feeds and for non-curated sections that can be shared, and
     * notifies that single insert.
     */
    private fun addPackageActions() {
        val offset = itemCount
        if (section.isTodayDynamic() || (!curated && section.meta.canShare)) {
            addEntry(FeedActionsItem())
            notifyItemInserted(offset)
            log.d("[${section.title}] + $offset (PackageActions)")
        }
    }

    /**
     * Adds the pending cover and items, the section header if nothing has been added yet, and the package actions.
     */
    fun finishPending() {
        // The held cover is added first so it comes before the pending items; each add notifies
        // its own range.
        coverItem?.let { addItemWithHeaders(it) }
        coverItem = null
        if (pendingItems.isNotEmpty()) {
            for (item in pendingItems) {
                addItemWithHeaders(item)
            }
            pendingItems.clear()
        }
        // A non-curated feed that produced no entries still gets its section header, if the
        // section kind has one.
        if (items.size == 0 && !curated) {
            if (addSectionHeader(headerSection ?: section) > 0) {
                notifyItemInserted(0)
            }
        }

        // The actions row, when added, comes after all entries added above.
        addPackageActions()
    }

    /**
     * Adds an item from the feed.
     */
    @Suppress("UNCHECKED_CAST")
    fun addFeedItem(item: ValidItem<FeedItem>) {
        // Items for which the section's isItemVisible returns true are dropped before anything
        // else.
        if (section.isItemVisible(item.legacyItem)) return

        // Curated feeds don't show the cover
        if (curated && !section.isTodayDynamic() && item is SectionCoverItem<*>) return

        // We show items in carousels to start, then when we add an unsupported item we notify of an insertion and show all items
        if (curated && awaitingHeader && pendingItems.size < 3) {
            // Example: three carousel-eligible items in a row become one ItemCarousel at the end
            // of the list; if the second item is not eligible, the first and second are added as
            // normal entries and no carousel is built.
            pendingItems.add(item)
            if (ItemCarousel.isCarouselEligible(item)) {
                // The third eligible item triggers the carousel; until then pending items are
                // neither shown nor notified.
                if (pendingItems.size == 3) {
                    val offset = itemCount
                    addEntry(ItemCarousel(pendingItems.toList()))
                    notifyItemInserted(offset)
                    awaitingHeader = false
                    pendingItems.clear()
                }
            } else {
                // Add all items we have when we've received one we cannot display yet
                for (pendingItem in pendingItems) {
                    // Each pending item, including the ineligible one just added, goes through the
                    // normal header path in arrival order.
                    addItemWithHeaders(pendingItem)
                }
                pendingItems.clear()
                awaitingHeader = false
            }
        } else if (section.isMagazine && item is SectionCoverItem<*>) {
            // A magazine cover is held rather than added, and it replaces any cover already held.
            coverItem = item as SectionCoverItem<FeedItem>
        } else {
            coverItem?.let {
                // coverMatchesItem is set before the held cover is added, so its header entry can
                // use it; the incoming item's id is compared with the id of the cover's main item.
                coverMatchesItem = item.id == (it.legacyItem as FeedItem).mainItem?.id
                addItemWithHeaders(it)
            }
            coverItem = null
            addItemWithHeaders(item)
        }
    }

    /**
     * Insert an item into the collection at a specified position.
     */
    fun insertItem(item: ValidItem<FeedItem>, position: Int) {
        // Uses the item's display size or defaultSize. Unlike addFeedItem, it adds no headers,
        // dividers or numbering and does not check isItemVisible.
        val size = item.displaySize ?: defaultSize

        val adapterItem = createPackageItem(size ?: defaultSize, item, null, null) ?: return
        // position must be between 0 and items.size, or ArrayList.add throws.
        items.add(position, adapterItem)
        notifyItemInserted(position)
        log.d("Successfully inserted an item at $position.")
    }

    /**
     * Replaces every content item that is [item] or hidden in the section by a [HiddenItem].
     */
    fun hideItems(reason: Int, item: FeedItem? = null) {
        // Replacing in place keeps the list size, so only changes are notified; HiddenItem keeps
        // the original entry for restoreHiddenItems.
        items.forEachIndexed { index, packageItem ->
            if (packageItem is ContentPackageItem<*>) {
                val legacyItem = packageItem.item.legacyItem as FeedItem
                // Matches an item equal to the one given, or any item for which the section's
                // isItemVisible returns true; with item null, only the second test applies.
                if (legacyItem == item || section.isItemVisible(legacyItem)) {
                    items[index] = HiddenItem(packageItem, reason)
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Puts back the original items of [HiddenItem]s that are no longer hidden in the section.
     */
    fun restoreHiddenItems() {
        // Nothing is restored when the section cannot hide items.
        if (!section.canHideItems()) return

        items.forEachIndexed { index, packageItem ->
            if (packageItem is HiddenItem) {
                val originalItem = packageItem.getOriginalItem()
                // An entry is restored once isItemVisible returns false for its item, which
                // reverses the test hideItems applies.
                if (!section.isItemVisible(originalItem.item.legacyItem as FeedItem)) {
                    items[index] = originalItem
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Returns the first feed item among the completely visible entries, taking the first item of a
     * list provider, or null when no such entry is found.
     */
    fun getFirstVisibleItem(): ValidItem<FeedItem>? {
        if (itemCount > 0) {
            // The completely-visible lookups return NO_POSITION (-1) when nothing is fully
            // visible; coercing turns that into 0, so the scan then looks only at the first entry.
            val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
            val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
            for (packageItem in items.subList(firstVisible, lastVisible + 1)) {
                if (packageItem is ContentPackageItem<*>) {
                    return packageItem.item
                } else if (packageItem is ItemListProvider) {
                    return packageItem.items.first()
                }
            }
        }
        return null
    }

    /**
     * Returns the entries from the first to the last visible position, widened by delta on each
     * side and clamped to the list; for example, positions 5 to 8 with delta 2 give entries 3 to
     * 10.
     */
    fun getVisibleItems(delta: Int = 0): List<PackageItem> {
        if (itemCount == 0) return emptyList()
        val firstVisible = layoutManager.findFirstVisibleItemPosition().minus(delta).coerceIn(0, itemCount - 1)
        val lastVisible = layoutManager.findLastVisibleItemPosition().plus(delta).coerceIn(0, itemCount - 1)
        // subList is a view of items, so callers must copy it before items changes structurally.
        return items.subList(firstVisible, lastVisible + 1)
    }

    /**
     * Returns a copy, so later changes to the adapter do not affect it.
     */
    fun getPackageItems(): List<PackageItem> = items.toList()

    /**
     * Resets all feed-building state, including the carousel wait and the numbering anchor, so a
     * new feed can be added from scratch.
     */
    fun clear() {
        items.clear()
        pendingItems.clear()
        awaitingHeader = true
        coverItem = null
        coverMatchesItem = false
        firstNonCoverIndex = -1
        notifyDataSetChanged()
    }

    /**
     * Returns the position of the first content entry with that id, or of the first list provider
     * that contains it, or -1.
     */
    fun indexOfItem(itemId: String) = items.indexOfFirst { packageItem ->
        (packageItem is ContentPackageItem<*> && packageItem.item.id == itemId) ||
                (packageItem is ItemListProvider && packageItem.items.any { it.id == itemId })
    }

    /**
     * Collects brand-safety keys for the next adCap ad slots, starting at the entry the next ad
     * would follow. Each slot is an AdHolderItem that does not split a group; data comes from it
     * and from the next AdHolderItem, passing a limit of 3 to forEachItem. Returns null when
     * fewer than adCap slots exist.
     */
    internal fun collectBrandSafetyData(lastShownItemIndex: Int, ignorePacing: Boolean): BrandSafetyKeys2? {
        // Counts the ad slots found so far; the keys are returned once it reaches adCap.
        var currentAdCount = 0
        val brandSafetyTags = mutableSetOf<String>()
        val brandSafetyKeywords = mutableSetOf<String>()
        val brandSafetyAdjacentTopics = mutableSetOf<String>()
        val brandSafetyContentUrls = mutableSetOf<String>()

        val adCap = AdHelper.adInsertionRangeNgl
        // Uses the same scan as ad placement but without an ad, so the brand-safety check there is
        // skipped; a result of -1 makes the loop start at 0.
        val insertIndex = findAdInsertIndex(lastShownItemIndex, ignorePacing = ignorePacing)

        log.d(" >>> Brand Safety: Next Ad insert index starts at $insertIndex")

        // Starts at the entry after which the next ad would go, because the slot lies after that
        // entry.
        for (index in (insertIndex - 1).coerceAtLeast(0) until itemCount) {
            val item = items[index]

            if (item is AdHolderItem) {
                // Look for the next item that can hold an ad
                var nextIndex = index
                // nextItem ends as the following AdHolderItem, or null when none follows; entries
                // that are not holders are passed over.
                var nextItem: PackageItem?
                do {
                    nextIndex++
                    nextItem = items.getOrNull(nextIndex)
                } while (nextItem != null && nextItem !is AdHolderItem)

                // Same group test as in findAdInsertIndex, but checked against the next ad holder
                // rather than the next entry.
                val inGroup = item is GroupedItem && item.isInGroup() && nextItem is GroupedItem && nextItem.isInGroup()

                if (!inGroup) {
                    // Marks the entry so that findAdInsertIndex accepts a brand-safety ad after
                    // it; the flag is not cleared here, so it stays set for later scans.
                    currentAdCount++
                    item.isBrandSafetyEligible = true

                    // Keys are gathered into sets, so duplicates across items collapse; URLs go
                    // through ViewUtils.addSourceUrl.
                    item.forEachItem(3) {
                        brandSafetyTags += it.legacyItem.brandSafetyTags
                        brandSafetyKeywords += it.legacyItem.brandSafetyKeywords
                        brandSafetyAdjacentTopics += it.legacyItem.brandSafetyAdjacentTopics

                        ViewUtils.addSourceUrl(brandSafetyContentUrls, it.legacyItem.sourceURL)

                        log.d(" >>> Brand Safety item at $index: [${it.legacyItem.strippedTitle}], tags ${it.legacyItem.brandSafetyTags}, keywords ${it.legacyItem.brandSafetyKeywords}, adjacent topics ${it.legacyItem.brandSafetyAdjacentTopics}, content url ${it.legacyItem.sourceURL}")
                    }

                    if (nextItem != null) {
                        nextItem.forEachItem(3) {
                            brandSafetyTags += it.legacyItem.brandSafetyTags
                            brandSafetyKeywords += it.legacyItem.brandSafetyKeywords
                            brandSafetyAdjacentTopics += it.legacyItem.brandSafetyAdjacentTopics

                            ViewUtils.addSourceUrl(brandSafetyContentUrls, it.legacyItem.sourceURL)

                            // Logs the next holder's items only when this is the last slot
                            // counted.
                            if (currentAdCount == adCap) {
                                log.d(" >>> Brand Safety item at ${index + 1}: [${it.legacyItem.strippedTitle}], tags ${it.legacyItem.brandSafetyTags}, keywords ${it.legacyItem.brandSafetyKeywords}, adjacent topics ${it.legacyItem.brandSafetyAdjacentTopics}, content url ${it.legacyItem.sourceURL}")
                            }
                        }
                    }
                }
            }

            // Example: with adCap 2 and holders at 4, 6 and 9 outside groups, the method returns
            // at entry 6 with keys from 4, 6 and 9.
            if (currentAdCount >= adCap) {
                log.d(" >>> Brand Safety: Next Ad insert index ends at ${index + 1}")

                return BrandSafetyKeys2(
                        brandSafetyTags,
                        brandSafetyKeywords,
                        brandSafetyAdjacentTopics,
                        brandSafetyContentUrls
                )
            }
        }

        // Could not find a suitable ad index...return null so that default ad targeting can occur
        return null
    }

    /**
     * Removes the items at [indices], highest index first, together with a divider directly above each of them.
     */
    fun removeItems(indices: Set<Int>) {
        // Removes from the highest index down so that lower indices still to be removed stay
        // valid; indices at or past the current size are skipped.
        indices.sortedDescending().forEach {
            if (it >= items.size) return@forEach

            val numAbove = items.getOrNull(it - 1)
            val numRemoved = items.getOrNull(it - 1)
            if (numAbove != null && numAbove !is DividerItem && numRemoved is DividerItem) {
                items.removeAt(it - 1)
                log.d("[${section.title}] - ${it - 1} (removing DividerItem)")
                notifyItemRemoved(it - 1)
            }

            val removed = items.removeAt(it)
            log.d("[${section.title}] - $it (removing ${removed.javaClass.simpleName})")
            notifyItemRemoved(it)

            // When the entry above the removed one is a divider, that divider is removed next, at
            // it - 1.
            if (numAbove != null && numAbove is DividerItem) {
                items.removeAt(it - 1)
                log.d("[${section.title}] - ${it - 1} (removing DividerItem)")
                notifyItemRemoved(it - 1)
            }
        }
    }

    /**
     * Places the ad after the first eligible item past [lastShownItemIndex] and removes the ads that the
     * [adManager] returns for [firstVisibleItemPosition].
     */
    fun placeAd(adHolder: AdManager.PlacedAd, firstVisibleItemPosition: Int, lastShownItemIndex: Int, floatingViewCoordinator: FloatingViewCoordinator,
                notifyBrandSafetyAdDropped: () -> Unit) {
        // Last ad position from the ad manager; the items between ads are also counted from here.
        val lastPlacedAdIndex = adManager.getLastPlacedAdIndex()
        val minItemsBeforeShown = adHolder.ad.min_items_before_shown
        val size = items.size

        val adContainer = adHolder.ad
        log.d("[${section.title}] trying to place ad (lastPlacedAdIndex = $lastPlacedAdIndex, lastShownItemIndex = $lastShownItemIndex, minItemsBeforeShown = $minItemsBeforeShown, size = $size)")
        // Example: a last ad at 10 with min_items_before_shown 5 needs at least 15 entries; with
        // 14 nothing is placed.
        if (lastPlacedAdIndex + minItemsBeforeShown <= size) {
            // find first valid insert index after lastShownItemIndex
            var insertIndex = findAdInsertIndex(lastShownItemIndex, ad = adContainer)

            // When no slot is found, a brand-safety ad is reported as dropped through the
            // callback, and other ads get no further action.
            if (insertIndex == -1) {
                if (AdHelper.isBrandSafetyEnabled() && adContainer.isBrandSafetyAd()) {
                    log.d("Brand Safety ad can't not be placed, as next insert index ${lastShownItemIndex + 1} has past the ad insertion range")
                    notifyBrandSafetyAdDropped()
                }
            } else {
                // insertIndex is at least 1 here, since findAdInsertIndex returns one past an
                // entry; nextItem is the entry that will follow the ad, read before any insertion.
                val previousItem = items[insertIndex - 1]
                val nextItem = items.getOrNull(insertIndex)
                val detailItem = adContainer.item

                // The coerced start and insertIndex bound the range, and sumBy totals each entry's
                // itemCount.
                val countBetween = items.subList(lastPlacedAdIndex.coerceAtLeast(0), insertIndex)
                        .sumBy { item -> item.itemCount }

                var adItem = createAdHolder(adHolder).apply {
                    // countBetween sums itemCount from the last placed ad up to the insert point.
                    // For example, a sum of 8 with min_items_before_shown 5 passes 3.
                    drift = countBetween - minItemsBeforeShown
                }
                // The ad is marked consumed as soon as its entry is built, whatever entry type
                // createAdHolder chose.
                adManager.onAdConsumed()

                // Keeps consecutive full-page entries apart, as addEntry does for appended items;
                // the ad then moves down one position.
                if (previousItem.isFullPage() && adItem.isFullPage()) {
                    items.add(insertIndex, DividerItem())
                    notifyItemInserted(insertIndex)
                    insertIndex++
                }

                // Add the main ad
                items.add(insertIndex, adItem)
                notifyItemInserted(insertIndex)

                log.d("[${section.title}] + $insertIndex (${adItem.javaClass.simpleName} - ad type: ${adContainer.ad_type} / ${adContainer.sub_type} | item type: ${detailItem?.type} | content item type: ${detailItem?.refersTo?.type})")

                // Add any companion ad
                val dfpCompanion = adContainer.dfp_companion_ad
                // Next free position after the main ad, moved past the companion when one is
                // added.
                var currentOffset = insertIndex + 1

                if (dfpCompanion != null) {
                    // adItem now refers to the companion, so the full-page check below uses the
                    // last ad entry added.
                    adItem = createAdHolder(dfpCompanion)
                    items.add(currentOffset, adItem)

                    log.d("[${section.title}] + $currentOffset (${adItem.javaClass.simpleName} - ad type: ${dfpCompanion.ad.ad_type} / ${dfpCompanion.ad.sub_type} | item type: ${dfpCompanion.ad.item?.type} | content item type: ${dfpCompanion.ad.item?.refersTo?.type})")
                    notifyItemInserted(currentOffset)

                    currentOffset += 1
                }

                // nextItem still refers to the entry that followed the slot before any insertion,
                // which now sits at currentOffset.
                if (adItem.isFullPage() && nextItem != null && nextItem.isFullPage()) {
                    items.add(currentOffset, DividerItem())
                    notifyItemInserted(currentOffset)
                }

                // Remove the ads the ad manager no longer keeps
                adManager.getWebViewAdIndicesBefore(firstVisibleItemPosition).takeIf { it.isNotEmpty() }?.let { adsToRemove ->
                    adsToRemove
                            .map { index -> items[index] }
                            .filterIsInstance<AdPackageItem<AdManager.PlacedAd>>()
                            .forEach {
                                floatingViewCoordinator.removeViewAtPosition(it.adHolder.ad.getPosition())
                                it.adHolder.destroyAdView()
                            }
                    removeItems(adsToRemove)
                }
            }
        } else {
            log.d("[${section.title}] not enough items in feed to place ad")
        }
    }

    /**
     * Inserts a follow card at position only after a collapsible entry and not between two grouped
     * entries; returns whether it was inserted.
     */
    fun insertFollowCard(position: Int?, card: FollowDiscoveryItem2?): Boolean {
        var inserted = false
        if (position != null && card != null) {
            try {
                // getOrNull gives null outside the list, so position 0 has no previous entry and
                // the card is refused there.
                val previousItem = items.getOrNull(position - 1)
                val nextItem = items.getOrNull(position)
                val inGroup = previousItem is GroupedItem && previousItem.isInGroup() && nextItem is GroupedItem && nextItem.isInGroup()
                if (previousItem is Collapsible && !inGroup) {
                    items.add(position, card)
                    notifyItemInserted(position)
                    log.d("magazine follow card inserted")
                    inserted = true
                } else {
                    log.d("magazine follow card could not be inserted at $position")
                }
            } catch (e: IndexOutOfBoundsException) {
                // The card is simply not inserted
            }
        }
        return inserted
    }

    /**
     * Reserves space above and below entries and paints divider bands into that space; both steps
     * use the same predicates, so the painted bands line up with the reserved offsets.
     */
    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        /**
         * Band height for entries inside a group.
         */
        private val spacing = context.resources.getDimensionPixelSize(R.dimen.package_item_spacing_grouped)
        private val dividerPaint = Paint().apply { color = ViewUtils.getColor(context, R.color.package_divider) }

        /**
         * A small entry that is not full-page gets a top band when it is first in the list (unless
         * it is the actions row) or when it follows a content, list provider, ad, hidden, group
         * header, see-more or section header entry.
         */
        private fun needsTopDivider(item: PackageItem, position: Int) = when {
            item.isFullPage() -> false
            !item.isSmall() -> false
            else -> {
                val adjacentItem = items.getOrNull(position - 1)

                (adjacentItem == null && item !is FeedActionsItem) ||
                        adjacentItem is ContentPackageItem<*> || adjacentItem is ItemListProvider || adjacentItem is AdPackageItem<*> ||
                        adjacentItem is HiddenItem || adjacentItem is FranchiseGroupHeaderItem || adjacentItem is SeeMoreItem ||
                        adjacentItem is SectionHeaderItem
            }
        }

        /**
         * An entry that is not full-page and shows a bottom divider gets a band only when the next
         * entry is full-page.
         */
        private fun needsBottomDivider(item: PackageItem, position: Int) = when {
            item.isFullPage() -> false
            !item.showsBottomDivider() -> false
            else -> items.getOrNull(position + 1)?.isFullPage() == true
        }

        private fun isOutsideGroup(item: PackageItem) =
                item !is GroupedItem || !item.isInGroup()

        /**
         * Entries outside groups get itemSpacing above them and grouped entries get the grouped
         * spacing; the bottom band, when needed, is itemSpacing.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Views that have no adapter position, such as ones being removed, get no offsets.
            if (position == RecyclerView.NO_POSITION) return

            val item = items[position]

            var bottom = 0
            var top = 0

            val space = when {
                isOutsideGroup(item) -> itemSpacing
                else -> spacing
            }

            if (needsTopDivider(item, position)) {
                top = space
            }

            if (needsBottomDivider(item, position)) {
                bottom = itemSpacing
            }

            outRect.set(0, top, 0, bottom)
        }

        /**
         * Paints into the offsets set by getItemOffsets, measured from the view edges plus their
         * margins; the layout params must be MarginLayoutParams, or the cast fails.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            if (childCount <= 0) return

            for (index in 0 until childCount) {
                val view = parent.getChildAt(index)
                val position = parent.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) continue

                val item = items[position]

                val right = parent.width.toFloat()

                if (needsTopDivider(item, position)) {
                    // The band rises from the top edge minus the margin by the same height
                    // getItemOffsets reserved.
                    val top = view.top.toFloat() - (view.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                    canvas.drawRect(0f, top - if (isOutsideGroup(item)) itemSpacing else spacing, right, top, dividerPaint)
                }

                if (needsBottomDivider(item, position)) {
                    val bottom = view.bottom.toFloat() + (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                    canvas.drawRect(0f, bottom, right, bottom + itemSpacing, dividerPaint)
                }
            }
        }
    }

    /**
     * Holder for no-ad entries; binding does nothing.
     */
    private class EmptyViewHolder(view: View) : SectionItemViewHolder(view) {
        override fun bind(packageItem: PackageItem, section: Section) { /* NO-OP */
        }
    }
}
