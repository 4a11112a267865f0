/*
 * Supplies the pages of a flipping section pager by turning each Group of feed items into one page
 * view. setGroups replaces the group list and notifies the pager, which then calls instantiateItem
 * for each position. instantiateItem calls getPageForGroup, which calls createItemView once per
 * item and then adjusts page-wide flags such as full bleed, header tint and margins from what it
 * built. The adapter shares three pieces of state across pages: the current group list, the ids of
 * items the user hid, and a pool of toolbars that destroyItem refills and page toolbar binding
 * draws from. Each item view keeps its FeedItem as the view tag, and a click reads that tag to
 * open the item.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.AutoPlayVideoItemView
import flipboard.gui.section.item.VideoSectionItemView
import flipboard.gui.section.item.SectionVideoItemView
import flipboard.gui.section.item.MagazineRecommendationCardView
import flipboard.gui.section.item.HomeCarouselHeroView
import flipboard.gui.section.item.SponsoredStoryboardItemView
import flipboard.gui.section.item.CarouselItemView2
import flipboard.gui.section.item.BannerAdItemView
import flipboard.gui.section.item.FeedItemCardView
import flipboard.gui.section.item.NativeAdItemView2
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.StoryBoardCarouselView
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.SimilarItemsView
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.ErrorItemViewHolder
import flipboard.gui.section.item.ItemView
import flipboard.json.JsonConverter
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.Logger
import flipboard.util.FlipboardLog

import toolbox.ColorFilterUtil
import toolbox.IntentUtil
import flipboard.gui.ItemLayout

import pager.PagerAdapterBase

import helpers.ErrorLogger
import app.feed.ActivityUtils
import helpers.pairWithObservable

import app.quaravan.QuaraVanContainer

/**
 * Every listener and flag passed in here is applied to each page this adapter builds.
 * hideMraidHeaders, isFullWidth, isToolbarVisible and showSubsectionBar decide the page shape,
 * while subsections and subsectionsState feed either the top bar or the toolbar.
 */
class SectionPagerAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val secondarySection: Section?,
        private val subsections: List<ValidSectionLink>?,
        private val subsectionsState: QuaraVanContainer.StateHolder?,
        private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
        private val onClickListener: View.OnClickListener,
        private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
        private val onUpClickListener: View.OnClickListener,
        private val mastheadClickListener: View.OnClickListener,
        private val onHorizontalPageChange: (() -> Unit),
        private val navFrom: String,
        private val hideMraidHeaders: Boolean,
        private val isFullWidth: Boolean,
        private val isToolbarVisible: Boolean,
        private val usageTracker: SectionViewTracker?,
        private val showSubsectionBar: Boolean,
        private val sectionPageDestroyed: (Group) -> Unit) : PagerAdapterBase() {

    /**
     * Pager position equals index in this list. setGroups replaces the whole list and never edits
     * it in place. Until the first setGroups call the list is empty, so getCount returns 0.
     */
    private var groups: List<Group> = emptyList()
    /**
     * Collects ids from ItemHiddenEvent for as long as the adapter lives. Only pages built after
     * an event see that id, because the set is read when a page is instantiated. Being a set, an
     * id hidden twice is stored once.
     */
    private val hiddenItemIds = mutableSetOf<String>()
    /**
     * Holds toolbars taken from destroyed pages so that newly instantiated pages can reuse them
     * through bindToolbar.
     */
    private val toolbarPool = ToolbarPool(6)

    init {
        // The subscription is made once, at construction, and every event from the user event bus
        // goes to handleUserEvent. It is paired with the activity through pairWithObservable.
        User.eventBus.events().pairWithObservable(activity).subscribe { handleUserEvent(it) }
    }

    private fun handleUserEvent(event: Any) {
        // Only ItemHiddenEvent is acted on, and all other events are ignored. An item with a null
        // id is skipped, since no later item could match it.
        when (event) {
            is User.ItemHiddenEvent -> event.item.id?.let { hiddenItemIds.add(it) }
        }
    }

    /**
     * The order of steps is: remove the page view from the container, detach its toolbar and pool
     * it, then post the destroyed-group callback. The cast to ViewGroup means every page object
     * must be a ViewGroup.
     */
    override fun destroyItem(container: ViewGroup, i: Int, o: Any) {
        container.removeView(o as ViewGroup)

        // Only a bare SectionPageView gets toolbar recycling and the callback. A first page
        // wrapped for the subsection bar reaches here as its wrapper, and bindToolbar is never
        // called on such pages.
        if (o is SectionPageView) {
            val headerView = o.headerView
            val toolbar = headerView?.toolbar
            if (toolbar != null) {
                // The toolbar is taken out of the header so it can be attached to another page's
                // header later.
                headerView?.removeView(toolbar)

                // Android refuses to add a view that still has a parent. So only a toolbar with no
                // parent goes into the pool; any other toolbar is reported and dropped.
                if (toolbar.parent == null) {
                    // If the view has no parent now that it's been removed,
                    // then it's safe to reuse in another page.
                    toolbarPool.recycle(toolbar)
                } else {
                    ErrorLogger.report(IllegalStateException("Toolbar still had a parent"), "Parent was a ${toolbar.parent?.javaClass}")
                }
            }

            // Posting defers the callback until after the current destroy pass returns, rather
            // than running it inside the pager's removal.
            container.post {
                sectionPageDestroyed(o.group)
            }
        }
    }

    override fun getCount(): Int {
        return groups.size
    }

    /**
     * The pager uses this to keep, move or drop existing pages after setGroups. A page is found
     * either as the object itself or as the first child of a wrapper.
     */
    override fun getItemPosition(obj: Any): Int {
        val view = when (obj) {
            is SectionPageView -> obj
            is ViewGroup -> obj.getChildAt(0) as? SectionPageView
            else -> null
        }
        if (view != null) {
            // indexOf uses Group equality. If a page's group moved from index 3 to index 1 in the
            // new list, the page is reported at 1 and kept.
            val index = groups.indexOf(view.group)
            if (index >= 0) {
                return index
            }
        }
        // Not found among the current groups
        return -2
    }

    /**
     * The container must be a FlipView, or the cast throws. The steps run in order: set the header
     * flag, build the page, apply first-page header layouts, then either wrap the page with the
     * subsection bar or bind a toolbar, refresh items, and prepare the page in the pager.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pager = container as FlipView
        val group = groups[position]

        // The header is hidden unless headers are enabled; pages made only of MRAID items or holding
        // a full-bleed MRAID item always hide it.
        group.hideHeader = !hideMraidHeaders || group.items.all { it.type == "mraid" } || group.items.any { it.isMraidFullBleed() }

        // hideHeader is set on the group before the page is built, because getPageForGroup copies
        // group.hideHeader into every item's hasOpaqueHeader flag.
        val isFavoriteCover = group.pageType == Group.PageType.FAVORITE_COVER
        // The adapter's own hiddenItemIds is passed here, so items already hidden are built as
        // not-eligible placeholders.
        val page = getPageForGroup(activity, section, secondarySection, group, isFavoriteCover, hiddenItemIds, onClickListener, onHorizontalPageChange, usageTracker, navFrom)

        // Section flags come from the secondary section when there is one, otherwise from the main
        // section. For example, a topic secondary section over a profile main section gets
        // setSectionLayout.
        val sectionWithFlags = secondarySection ?: section
        // Only the first page gets one of these header layouts. The checks run top to bottom and
        // the first match wins, so a profile section never reaches the topic or cover checks.
        if (position == 0) {
            when {
                sectionWithFlags.isProfile -> page.setFollowingLayout()
                sectionWithFlags.isTopic -> page.setSectionLayout()
                sectionWithFlags.isCoverStories -> page.showCoverStoriesCover()
                group.items.firstOrNull()?.isSectionCover == true -> page.setMagazineHeader()
            }
        }

        // The subsection bar only ever appears on position 0 and only when showSubsectionBar is
        // set. Such a page is wrapped in a container and never gets bindToolbar.
        val displayTopicsAtTopOfPagerView = showSubsectionBar && position == 0
        val finalView: ViewGroup
        if (displayTopicsAtTopOfPagerView) {
            // With subsections, the layout is vertical: the bar sits on top and the page below it
            // has height 0 and weight 1, so the page fills whatever height the bar leaves.
            if (subsections != null) {
                finalView = LinearLayout(activity).apply {
                    setPadding(0, resources.getDimensionPixelSize(R.dimen.card_margin), 0, 0)
                    orientation = LinearLayout.VERTICAL
                    val selector = TopicSpaceSubsectionsBar(activity).apply {
                        setShowUnderline(false)
                        setSubsections(subsections, section.remoteId, subsectionsState) {
                            onSubsectionSelected?.invoke(it)
                        }
                    }
                    addView(selector)
                    addView(page, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                }
            } else {
                // Without subsections, the page still gets the same top padding inside a
                // FrameLayout, but no bar is shown.
                finalView = FrameLayout(activity).apply {
                    setPadding(0, resources.getDimensionPixelSize(R.dimen.card_margin), 0, 0)
                    addView(page)
                }
            }
        } else {
            // The toolbar is skipped only when all three conditions hold: the section hides its
            // loading header, this is position 0, and the group is a loading page. Any other page
            // gets a toolbar, drawn from the shared pool.
            val shouldShowLoadingPage = sectionWithFlags.hidesLoadingHeader() && position == 0 && group.pageType == Group.PageType.LOADING
            if (!shouldShowLoadingPage) {
                page.bindToolbar(
                        mastheadClickListener,
                        onMenuItemClickListener,
                        onUpClickListener,
                        isToolbarVisible,
                        isFullWidth,
                        toolbarPool,
                        subsections,
                        subsectionsState,
                        onSubsectionSelected)
            }
            // On this path the page itself is the object handed to the pager, so destroyItem can
            // later recognise it as a SectionPageView.
            finalView = page
        }

        // Items are refreshed only after every layout choice and the toolbar binding are done,
        // whichever of the three page shapes was built.
        page.refreshItems()
        // The second argument is false exactly when the page was wrapped for the subsection bar.
        pager.preparePage(finalView, !displayTopicsAtTopOfPagerView)
        return finalView
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity comparison works because instantiateItem returns the view itself as the page
        // key.
        return view === obj
    }

    /** The pager's current page, handed to it as the page shown. */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        (container as FlipView).setShownPage(obj as View)
    }

    /**
     * Holds per-item layout facts passed into createItemView. The fields are mutable: the
     * activity-item branch sets hasOpaqueHeader to true on the same instance it passes to its
     * nested call, so the child sees the change.
     */
    data class ItemViewFlags(
            var area: SectionPageTemplate.Area,
            var inverted: Boolean,
            var hasOpaqueHeader: Boolean,
            var positionInSection: Int,
            var itemsOnPage: Int,
            var positionInGroup: Int
    )

    companion object {

        /**
         * Special pages are checked first. NO_CONTENT builds a NoContentSectionView with loading
         * hidden, LOADING builds one without calling hideLoading, and an ad group builds an
         * AdSectionView holding a single full-bleed AdItemView. Any other group becomes a
         * SectionPageView with at most one view per item. The function lives in the companion and
         * takes hiddenItemIds as an argument, so it can be called without an adapter instance.
         */
        fun getPageForGroup(
                activity: FlipboardActivity,
                section: Section,
                secondarySection: Section?,
                group: Group,
                isFavoriteCover: Boolean,
                hiddenItemIds: Set<String>,
                onClickListener: View.OnClickListener,
                onHorizontalPageChange: () -> Unit,
                usageTracker: SectionViewTracker?,
                navFrom: String): SectionPageView {

            FlipboardLog.trace("SectionViewAdapter.getPageForGroup")

            if (group.pageType == Group.PageType.NO_CONTENT) {
                return NoContentSectionView(activity, section, secondarySection, navFrom).apply {
                    hideLoading()
                }
            } else if (group.pageType == Group.PageType.LOADING) {
                return NoContentSectionView(activity, section, secondarySection, navFrom)
            } else if (group.ad != null) {
                // The inner ad object is given to the page, and page.ad is then read back to give
                // the item view its video info.
                val ad = group.ad.ad
                val page = AdSectionView(activity, group, section, secondarySection, navFrom, ad)
                val v = View.inflate(activity, R.layout.page_ad_item, null) as AdItemView
                v.setAd(section, group.ad)
                v.setVideoInfo(page.ad)
                page.addItemViewHolder(v)
                page.fullBleed = true
                return page
            }

            val pageView = SectionPageView(activity, group, section, secondarySection, usageTracker, navFrom)
            // isTablet can only be true for an all-image group on a tablet. It is used only to
            // decide the header tint.
            var isTablet = false
            // These checks are exclusive and run in order. Because all on an empty list is true, a
            // group with no items is marked as an image page.
            if (group.items.all { it.type == "image" }) {
                pageView.isImagePage = true
                isTablet = FlipboardManager.instance.isTablet
            } else if (group.items.all { it.type == "video" }) {
                pageView.videoPage = true
            } else if (group.items.all { it.type == "section" }) {
                pageView.isSectionTilePage = true
            } else if (group.items.all { it.type == "audio" }) {
                pageView.audioPage = true
            }

            // The returned inverted value is reused for every item on the page, and createItemView
            // turns it into a gray or white background.
            val inverted = pageView.setHeaderTinted(isTablet)
            // Orientation is read once per page, and every area lookup and full-bleed check below
            // uses this value.
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // The first item with a playable h264 video clears this flag, so at most one item per
            // page autoplays. For items [plain post, video with h264, video with h264], only index
            // 1 gets autoplay.
            var autoplay = true

            group.items.indices.forEach { index ->
                var item: FeedItem = group.items[index]
                var type = item.type

                // An item with no type is reported. The first item that refers to it is used
                // instead when there is one, and the pair is then handled as a status item. The
                // "status" type only routes the item away from the pagebox branch; createItemView
                // chooses views by the item's own checks.
                if (type == null) {
                    ErrorLogger.report(IllegalStateException("Unknown item in group"), JsonConverter.toJson(item))
                    if (Logger.main.isEnabled()) {
                        Log.i(Logger.tag, "Not sure what kind of item $item is!")
                    }

                    item = item.referredByItems?.firstOrNull() ?: item

                    type = "status"
                }

                // Areas are indexed by item position, so the template needs at least as many areas
                // for this orientation as the group has items, or the lookup throws.
                val area = group.template.getAreas(isPortrait)[index]
                // Groups that carry franchiseMeta never count as full bleed here, whatever the
                // area allows.
                val isFullBleed = ((isPortrait && area.fullBleedPortrait) || (!isPortrait && area.fullBleedLandscape)) && group.franchiseMeta == null
                // The excerpt and title lengths are used only to treat an untitled post with an
                // image as an image page.
                val excerptLength = item.strippedExcerptText?.length ?: 0
                val hasExcerpt = excerptLength > 0
                val titleLength = item.title?.length ?: 0
                val hasTitle = titleLength > 0
                val inflater = LayoutInflater.from(activity)

                // Pagebox items get a view chosen by the pagebox hint type, and every other item
                // goes through createItemView. An unrecognised hint type yields null, and then no
                // view is added for that item.
                var viewHolder: ItemView? = when {
                    type == "pagebox" -> {
                        (group.pagebox ?: throw IllegalStateException("Missing pagebox in pagebox group")).let { pageboxGroup ->
                            val pageboxHints = pageboxGroup.pageboxHints
                            // This shadows the outer isFullBleed. For a pagebox list, full bleed
                            // means the device is a phone.
                            val isFullBleed = FlipboardManager.instance.isPhone()
                            val pageboxItemViewTypes = listOf("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile")
                            when (pageboxHints.type) {
                                "pageboxList" -> {
                                    (View.inflate(activity, R.layout.pagebox_list, null) as PageboxList).apply {
                                        pageView.fullBleed = isFullBleed
                                    }
                                }
                                "pageboxGrid" -> {
                                    View.inflate(activity, R.layout.pagebox_grid, null) as PageboxGrid
                                }
                                in pageboxItemViewTypes -> {
                                    PageboxItemView(activity)
                                }
                                "pageboxCarousel" -> {
                                    (View.inflate(activity, R.layout.pagebox_paginated_carousel, null) as PageboxPaginatedCarousel).apply {
                                        pageView.fullBleed = true
                                        bind(secondarySection, section, null)
                                    }
                                }
                                else -> {
                                    null
                                }
                            }
                        }
                    }
                    else -> {
                        // Display position is the group's first display number plus the index in
                        // the group. For example, 10 + 2 gives 12, which a numbered section prints
                        // on the item.
                        val itemIndexInGroup = group.firstItemDisplayNumber + index
                        val itemFlags = ItemViewFlags(
                                area = area,
                                inverted = inverted,
                                hasOpaqueHeader = group.franchiseMeta != null || group.hideHeader,
                                positionInSection = itemIndexInGroup,
                                itemsOnPage = group.template.numberOfItems,
                                positionInGroup = index)

                        // The video candidate is the item itself when it is a video, a post's
                        // inline video, a native ad's referred inline video, or null for anything
                        // else.
                        val isReputationScoreVideoIfAsOpMagVideoAutoplayEnabled = when {
                            item.isVideo() -> item
                            item.isPost() -> item.inlineH264VideoItem
                            item.isNativeAd() -> item.refersTo?.inlineH264VideoItem
                            else -> null
                        }
                        val shouldAutoplay = isReputationScoreVideoIfAsOpMagVideoAutoplayEnabled?.h264URL != null && autoplay

                        // We want to autoplay the first thing on the page, assuming the page actually has a video in it.
                        if (shouldAutoplay) {
                            autoplay = false
                        }

                        // This top-level call always passes isImageCanvas as false, so a lone
                        // phone roundup can still be wrapped in SimilarItemsView.
                        val v = createItemView(
                                inflater = inflater,
                                parent = pageView,
                                section = section,
                                group = group,
                                item = item,
                                isFavoriteCover = isFavoriteCover,
                                itemViewFlags = itemFlags,
                                autoplay = shouldAutoplay,
                                isHidden = hiddenItemIds.contains(item.id),
                                onClickListener = onClickListener,
                                onHorizontalPageChange = onHorizontalPageChange,
                                isImageCanvas = false,
                                usageTracker = usageTracker)

                        val isPhone = FlipboardManager.instance.isPhone()
                        // After the view is built, page-wide flags are adjusted and the first
                        // matching case wins. These flags are shared by all items on the page, so
                        // a later item can overwrite an earlier one; for example, a section item
                        // on a tablet sets fullBleed back to false.
                        when {
                            item.captionItem != null || item.isStoryboardSection() -> {
                                // Items with a caption and storyboard sections never fill to the edge.
                                pageView.fullBleed = false
                            }
                            // A post with no title and no excerpt but with an available image is
                            // handled like an image item.
                            type == "image" || (type == "post" && !hasExcerpt && !hasTitle && item.availableImage != null) -> {
                                // On phones, image pages fill to the edge when the image fits the area.
                                if (FlipboardManager.instance.isTablet) {
                                } else if (ImageItemViewPhone.canFillArea(item, area.getWidth(isPortrait), area.getHeight(isPortrait)) && isFullBleed) {
                                    pageView.fullBleed = true
                                }
                            }
                            type == "post" || type == "promotedAction" -> {
                                // Numbered sections never fill to the edge.
                                if (section.meta.numbered) {
                                }
                                // Other posts fill to the edge unless they are galleries or have a caption.
                                else {
                                    // A gallery here means at least 12 images on a template with
                                    // exactly one area.
                                    val isGallery = item.imageCount >= 12 &&
                                            group.template.areas.size == 1
                                    val hasItemWithCaption = item.captionItem != null
                                    // canShowFullBleedImage receives the area size in pixels,
                                    // screen size times the area fraction. For example, a
                                    // 1080-pixel-wide screen with an area width of 0.5 gives 540.
                                    if (isGallery || !isFullBleed || !(item.canShowFullBleedImage((IntentUtil.getScreenWidth() * area.getWidth(isPortrait)).toInt(), (IntentUtil.getScreenHeight() * area.getHeight(isPortrait)).toInt())) ||
                                            hasItemWithCaption) {
                                    } else {
                                        pageView.fullBleed = true
                                    }
                                }
                            }
                            item.isAlbum() -> {
                                // A lone album with items uses the full margin.
                                if (!item.items.isNullOrEmpty() && index == 0 && group.items.size == 1) {
                                    pageView.fullMargin = true
                                }
                            }
                            type == "audio" -> {
                                if (!FlipboardManager.instance.isTablet && isFullBleed) {
                                    pageView.fullBleed = true
                                }
                            }
                            // On tablets this always writes false, and on phones it copies
                            // isFullBleed.
                            type == "section" -> {
                                // Section items fill to the edge only on phones.
                                pageView.fullBleed = if (isPhone) isFullBleed else isPhone
                            }
                            // A section cover or a full-bleed MRAID item forces a tinted header
                            // with a transparent background, whatever tint was chosen earlier.
                            type == "sectionCover" || item.isMraidFullBleed() -> {
                                pageView.setHeaderTinted(true)
                                pageView.fullBleed = isFullBleed
                                pageView.setHeaderBackground(Color.TRANSPARENT)
                            }
                            item.isVideoAd() -> {
                                // The item's background color is applied to the header only when
                                // the template has exactly one item.
                                if (group.template.numberOfItems == 1) {
                                    pageView.setHeaderBackground(ColorFilterUtil.parseColor(item.backgroundColor))
                                }
                            }
                            item.isStoryBoard() -> {
                                // Storyboard pages never show separators.
                                pageView.alwaysHideSeperator = true
                            }
                            // A lone MRAID ad fills the page with a tinted header. When it shares
                            // the page, a light background is set, and only if the view really is
                            // an MraidAdItemView.
                            item.isMraidAd() -> {
                                if (itemFlags.itemsOnPage == 1) {
                                    pageView.fullBleed = true
                                    pageView.setHeaderTinted(true)
                                }
                                else {
                                    (v as? MraidAdItemView)?.setLightBackground(true)
                                }
                            }
                        }

                        v
                    }
                }

                // A null view, which comes from an unrecognised pagebox type, adds nothing to the
                // page.
                if (viewHolder != null) {
                    // Even a view that was already built is swapped for an error placeholder when
                    // the section says to hide the item. The click listeners below are then
                    // attached to the placeholder.
                    if (section.shouldHideItem(item)) {
                        viewHolder = ErrorItemViewHolder(activity, pageView, R.layout.item_error)
                    }

                    // The adapter-wide listener is set on the view itself. Separately, click
                    // target 0 opens the item through the FeedItem stored in the view's tag.
                    viewHolder.getView().setOnClickListener(onClickListener)
                    val finalItemView = viewHolder.getView()
                    viewHolder.setClickListener(0) { view -> openItemFromView(finalItemView, activity, section, view) }
                    pageView.addItemViewHolder(viewHolder)
                }
            }

            return pageView
        }

        /**
         * Chooses a view by checks run in order, where the first match wins. A null result from
         * any branch becomes a plain ErrorItemViewHolder. The SimilarItemsView and
         * NativeAdItemView2 branches return early and skip the background set at the end. Roundup
         * and activity items call this function again with isImageCanvas set to true.
         */
        fun createItemView(
                inflater: LayoutInflater,
                parent: ViewGroup?,
                section: Section,
                group: Group?,
                item: FeedItem,
                isFavoriteCover: Boolean,
                itemViewFlags: ItemViewFlags,
                autoplay: Boolean,
                isHidden: Boolean,
                onClickListener: View.OnClickListener,
                onHorizontalPageChange: () -> Unit = {},
                isImageCanvas: Boolean,
                usageTracker: SectionViewTracker?): ItemView {
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // Unlike the page-level check, this full-bleed value is also cleared when the header
            // is opaque.
            val isFullBleed = ((isPortrait && itemViewFlags.area.fullBleedPortrait) ||
                    (!isPortrait && itemViewFlags.area.fullBleedLandscape)) && !itemViewFlags.hasOpaqueHeader

            // The area is wide when its pixel width divided by its pixel height exceeds 1.25. A
            // 1080x1920 portrait screen with a 1.0x0.5 area gives 1080/960 = 1.125, which is not
            // wide; a 1920x1080 landscape screen with the same area gives about 3.56, which is
            // wide.
            val isWideImage = IntentUtil.getScreenWidth() * itemViewFlags.area.getWidth(isPortrait) /
                    (IntentUtil.getScreenHeight() * itemViewFlags.area.getHeight(isPortrait)) > 1.25

            val itemView: ItemView? = when {
                // The hidden check comes before any other, so a hidden item always gets the
                // not-eligible placeholder text, whatever its type.
                isHidden -> ErrorItemViewHolder(inflater.context, parent, R.layout.item_error).apply {
                    val tv = getView().findViewById<View>(R.id.text_item_error) as FLTextIntf
                    tv.setText(inflater.context.resources.getString(R.string.view_placeholder_not_eligible))
                }
                // Storyboards are handled before the phone roundup check, so a storyboard item is
                // never wrapped in SimilarItemsView.
                item.isStoryBoard() -> StoryBoardCarouselView(inflater.context).apply {
                    setSectionViewUsageTracker(usageTracker)
                    setViewFlags(itemViewFlags)
                    setListeners(onClickListener, onHorizontalPageChange)
                }
                else -> {
                    // Don't let other roundups nest their own child roundups.
                    if (FlipboardManager.instance.isPhone()) {
                        // A roundup is wrapped only on phones, only when the group has exactly one
                        // item, and only outside favorite covers. The nested call passes autoplay
                        // false, isHidden false and isImageCanvas true, so it skips this branch
                        // and builds the plain child, which is bound right away.
                        val groupHasOnlyOneItem = group?.items?.size == 1
                        if (groupHasOnlyOneItem && !isImageCanvas && item.isRoundUp() && !isFavoriteCover) {
                            return SimilarItemsView(inflater.context).apply {
                                sectionViewUsageTracker = usageTracker
                                tag = item
                                val childView = createItemView(inflater, this, section, group, item, isFavoriteCover, itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, usageTracker)
                                setChildView(childView)
                                childView.bind(null, section, item)
                            }
                        }
                    }

                    when {
                        item.isStatus() -> {
                            inflater.inflate(R.layout.status_item_view, parent, false) as StatusItemView
                        }
                        // Videos are tried in order: the video template first, then non-YouTube
                        // videos with a customizer URL, then videos with an h264 URL. A video that
                        // matches none of these falls to the post branch below.
                        item.isVideo() && group?.template == SectionPageTemplateKeys.videoTemplate -> {
                            VideoSectionItemView(inflater.context).apply {
                                getView().tag = item
                            }
                        }
                        item.isVideo() && item.videoService != "youtube" && item.customizerVideoUrl != null -> {
                            AutoPlayVideoItemView(inflater.context)
                        }
                        item.isVideo() && item.h264URL != null -> {
                            SectionVideoItemView(inflater.context).apply {
                                sectionViewUsageTracker = usageTracker
                                allowAutoPlay = autoplay
                                tag = item
                            }
                        }
                        item.isImage() -> {
                            if (FlipboardManager.instance.isTablet) {
                                (inflater.inflate(R.layout.image_item_view_tablet, parent, false) as ImageItemViewTablet).apply {
                                    findViewById<View>(R.id.content_card)?.tag = item
                                }
                            } else {
                                (inflater.inflate(R.layout.image_item_view_phone, parent, false) as ImageItemViewPhone).apply {
                                    setInverted(itemViewFlags.inverted)
                                    setIsFullBleed(ImageItemViewPhone.canFillArea(item, itemViewFlags.area.getWidth(isPortrait),
                                            itemViewFlags.area.getHeight(isPortrait)) && isFullBleed)
                                }
                            }
                        }
                        item.isSponsoredStoryboard() -> {
                            // A sponsored storyboard gets its view only on phones using the
                            // sponsored storyboard template. Otherwise it ends as an error
                            // placeholder.
                            if (FlipboardManager.instance.isPhone() && group?.template == SectionPageTemplateKeys.sponsoredStoryboardTemplate) {
                                SponsoredStoryboardItemView(inflater.context).apply {
                                    getView().tag = item.refersTo ?: item
                                }
                            } else {
                                null
                            }
                        }
                        item.isStoryboardSection() -> {
                            if (FlipboardManager.instance.isPhone() && group?.template == SectionPageTemplateKeys.homeCarouselTemplate) {
                                // In the phone home carousel, the first item in the group becomes
                                // the hero and every other item becomes a storyboard cover.
                                if (itemViewFlags.positionInGroup == 0) {
                                    HomeCarouselHeroView(inflater.context).apply {
                                        homeCarouselCover = group?.pageType == Group.PageType.FAVORITE_COVER
                                        getView().tag = item
                                    }
                                } else {
                                    StoryboardCoverItemView(inflater.context).apply {
                                        getView().tag = item
                                    }
                                }
                            } else {
                                SponsoredStoryboardItemView(inflater.context).apply {
                                    getView().tag = item
                                }
                            }
                        }
                        item.isPost() || item.isVideo() || item.isPromotedAction() -> {
                            if (FlipboardManager.instance.isPhone() && group?.template == SectionPageTemplateKeys.homeCarouselTemplate) {
                                CarouselItemView2(inflater.context).apply {
                                    allowAutoPlay = autoplay
                                    homeCarouselCover = group?.pageType == Group.PageType.FAVORITE_COVER
                                    getView().tag = item
                                }
                            } else if (section.meta.numbered) {
                                (inflater.inflate(R.layout.post_item_enumerated_view, parent, false) as PostItemEnumeratedView).apply {
                                    setNumber(itemViewFlags.positionInSection)
                                    getView().tag = item
                                }
                            } else {
                                // This is true only in a cover-stories section at display position
                                // 1, and it blocks full bleed for that post.
                                val isNotTopPost = section.isCoverStories && itemViewFlags.positionInSection == 1
                                val canFill = isFullBleed && item.canShowFullBleedImage(
                                        (IntentUtil.getScreenWidth() * itemViewFlags.area.getWidth(isPortrait)).toInt(),
                                        (IntentUtil.getScreenHeight() * itemViewFlags.area.getHeight(isPortrait)).toInt()) && !isNotTopPost

                                val postItemView: ItemView = if (FlipboardManager.instance.isPhone()) {
                                    FeedItemView(inflater.context).apply {
                                        allowAutoPlay = autoplay
                                        val isGallery = item.imageCount >= 12
                                                && itemViewFlags.itemsOnPage == 1
                                        // The item can fill to the edge only when its area starts
                                        // at the top, spans the full width, and the page holds one
                                        // item or at least three. For example, a two-item page
                                        // always gets false.
                                        canFullBleed = itemViewFlags.area.getY(isPortrait) == 0.0f &&
                                                itemViewFlags.area.getWidth(isPortrait) == 1.0f && !isNotTopPost && (
                                                itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3)
                                        if (!isGallery && canFill) {
                                            mustFullBleed = true
                                        }
                                        setIsGalleryPost(isGallery)
                                        // The topic tag is shown only when the page holds at most
                                        // one item.
                                        canShowTopicTag = itemViewFlags.itemsOnPage <= 1
                                    }
                                } else {
                                    FeedItemCardView(inflater.context).apply {
                                        mustFullBleed = canFill
                                        setOneUp(itemViewFlags.itemsOnPage == 1)
                                    }
                                }
                                postItemView.apply {
                                    getView().tag = item
                                }
                            }
                        }
                        item.isAlbum() -> {
                            // An album with no child items yields null, so it ends as an error
                            // placeholder.
                            if (!item.items.isNullOrEmpty()) {
                                (inflater.inflate(R.layout.album_item_view, parent, false) as AlbumItemView).apply {
                                    findViewById<View>(R.id.content_card)?.tag = item
                                }
                            } else {
                                null
                            }
                        }
                        item.isAudio() -> {
                            val audioView = if (isWideImage) {
                                inflater.inflate(R.layout.audio_item_view_fit_center, parent, false) as AudioView
                            } else {
                                inflater.inflate(R.layout.audio_item_view, parent, false) as AudioView
                            }
                            audioView.apply {
                                configure(true, isFullBleed)
                                tag = item
                            }
                        }
                        item.isType("list") -> {
                            inflater.inflate(R.layout.list_item_view, parent, false) as ListItemView
                        }
                        item.isSection() -> {
                            val linkItemView = if (isWideImage) {
                                inflater.inflate(R.layout.section_link_item_view_fit_center, parent, false) as SectionLinkItemView
                            } else {
                                inflater.inflate(R.layout.section_link_item_view, parent, false) as SectionLinkItemView
                            }
                            linkItemView.apply {
                                setIsFullBleed(isFullBleed)
                                getView().tag = item
                            }
                        }
                        item.isSectionCover() -> {
                            val sectionCover = inflater.inflate(R.layout.section_cover_item_view, parent, false) as SectionCover
                            sectionCover.apply {
                                getView().tag = item
                            }
                        }
                        item.isActivityItem() -> {
                            val activityItemView = inflater.inflate(R.layout.activity_item_view, parent, false) as ActivityItemView
                            // The opaque-header change happens before the nested call, so the
                            // child sees it and its full-bleed check fails. refersTo must be
                            // non-null, or the !! throws.
                            itemViewFlags.hasOpaqueHeader = true
                            val actorItem = item.refersTo!!
                            val childViewHolder = createItemView(inflater, activityItemView, section, group, actorItem, isFavoriteCover, itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, usageTracker)
                            activityItemView.apply {
                                setChildView(childViewHolder)
                                getView().tag = item.refersTo
                                childViewHolder.getView().tag = item.refersTo
                            }
                        }
                        // Non-magazine native ads return early, so they get no background.
                        // Magazine native ads fall through to the later checks.
                        item.isNativeAd() && (item.flintAd?.sub_type != "magazine") -> {
                            val isUnifiedAd = item.dfpUnifiedNativeAd != null
                            return NativeAdItemView2(inflater.context, isUnifiedAd)
                        }
                        item.isMraidAd() -> {
                            // The MRAID view comes from the item's ad holder rather than a new
                            // inflation. It is detached from any earlier parent first, because a
                            // view can have only one parent. The adView must exist and be of this
                            // type, or the line throws.
                            val adMraidAd = item.adHolder?.adView!! as MraidAdItemView
                            val mraidAdParent = adMraidAd.getView().parent
                            val mraidAdParentGroup = if (mraidAdParent is ViewGroup) mraidAdParent else null
                            if (mraidAdParentGroup != null) {
                                mraidAdParentGroup.removeView(adMraidAd.getView())
                            }
                            adMraidAd
                        }
                        item.isMraidAdx() -> {
                            // The banner is reused from the ad holder in the same way as the MRAID
                            // view, with flipping turned on before it is detached from its old
                            // parent.
                            val adMraidAd = (item.adHolder?.adView!! as BannerAdItemView).apply {
                                flipping = true
                            }
                            val mraidAdParent = adMraidAd.getView().parent
                            val mraidAdParentGroup = if (mraidAdParent is ViewGroup) mraidAdParent else null
                            if (mraidAdParentGroup != null) {
                                mraidAdParentGroup.removeView(adMraidAd.getView())
                            }
                            adMraidAd
                        }
                        item.isRateMe() -> {
                            inflater.inflate(R.layout.rate_me_item_view, parent, false) as RateMeItemView
                        }
                        item.isVideoAd() -> {
                            (inflater.inflate(R.layout.video_ad_item_view, parent, false) as VideoAdItemView).apply {
                                // Blending is turned on only when the video ad shares the page
                                // with other items.
                                if (itemViewFlags.itemsOnPage > 1) {
                                    setBlend(true)
                                }
                            }
                        }
                        item.type == "follow_discovery" -> {
                            // The magazine feed type gets a recommendation card, and every other
                            // follow_discovery item gets a list view. Both are given the usage
                            // tracker.
                            if (item.feedType == "magazine") {
                                MagazineRecommendationCardView(inflater.context).apply {
                                    sectionViewUsageTracker = usageTracker
                                }
                            } else {
                                (inflater.inflate(R.layout.follow_discovery_list_view, parent, false) as FollowDiscoveryListView).apply {
                                    sectionViewUsageTracker = usageTracker
                                }
                            }
                        }
                        else -> null
                    }
                }
            }

            // The background is gray on inverted pages and white otherwise. A null view falls back
            // to an error placeholder with no background or text change.
            return itemView?.apply {
                if (itemViewFlags.inverted) {
                    getView().setBackgroundResource(R.drawable.floating_content_view_background_gray)
                } else {
                    getView().setBackgroundResource(R.drawable.floating_content_view_background_white)
                }
            } ?: ErrorItemViewHolder(inflater.context, parent, R.layout.item_error)
        }

        private fun openItemFromView(finalItemView: View, activity: FlipboardActivity, section: Section, view: View) {
            // The view tag must hold a FeedItem. The author link is preferred over the topic link,
            // and its title, when present, is passed along when the item is opened.
            val feedItem = finalItemView.tag as FeedItem
            val linkType = feedItem.authorSectionLink ?: feedItem.topicSectionLink
            ActivityUtils.openItem(activity, finalItemView, section, feedItem, "layout", linkType?.title)
        }
    }

    fun getGroups(): List<Group> {
        return groups
    }

    /**
     * The new list replaces the old one outright. notifyDataSetChanged then makes the pager use
     * getItemPosition to keep, move or drop the pages it already shows.
     */
    fun setGroups(groups: List<Group>) {
        this.groups = groups
        notifyDataSetChanged()
    }
}
