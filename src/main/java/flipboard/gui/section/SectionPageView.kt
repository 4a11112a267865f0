/*
 * Lays out one page of a section's flipping feed: a collapsible header at the top, a
 * divider/content view behind everything, and item views placed into fractional areas taken from
 * the group's page template. Callers fill the page with addItemViewHolder until the template's
 * item count is reached, then call bindToolbar to build the header and toolbar, and refreshItems
 * to bind items, apply padding and prepare an Open Measurement session. Measuring runs in two
 * passes so image-right items share one averaged image width, and layout pushes items below the
 * header unless a full-bleed top item runs under it. While attached, the page follows user and
 * section event buses to hide or restore items and refresh the follow button and title. While the
 * page is held on screen, it counts ad events, logs impressions and viewability metrics, and
 * drives the measurement session.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlipPage
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.ErrorItemViewHolder
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.ItemView
import flipboard.gui.section.item.PageboxItem
import flipboard.gui.section.item.SimilarItemsView
import flipboard.json.JsonConverter
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardLog
import flipboard.util.ImageManager
import flipboard.util.LinkOpener
import flipboard.util.Logger
import app.quaravan.QuaraVanContainer
import util.ColorFilterUtil
import extensions.getColorCompat
import extensions.getThemeColor
import util.observeOnMainThread
import util.subscribeOnIo
import state.ActiveStateSink
import views.ViewActivation
import observers.EmptyObserver
import app.feed.CrashReporter
import app.feed.HoldDurationTracker
import app.feed.SocialHelper
import app.feed.bindTo
import app.feed.findActivity
import app.feed.prependHashtag
import oh.NativeAdSession
import io.reactivex.rxjava3.core.Observable
import uh.R
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Page view for a single [Section] page in a layout. Contains multiple items.
 *
 * @param context the context
 * @param group the section page group
 * @param section the section this page view is part of
 * @param navSection the section used for the header navigation, if any
 * @param listener an optional tracker for the items shown on the page
 * @param navFrom the nav from state
 */
open class SectionPageView(
        context: Context,
        val group: Group,
        val section: Section,
        private val navSection: Section?,
        private val listener: SectionViewTracker?,
        private val navFrom: String
) : ViewGroup(context), ActiveStateSink, FlipPage, HoldDurationTracker.HoldListener {
    /**
     * Index i of the template's area list, of items and of itemViewHolders all describe the same
     * slot on the page; measuring, layout, padding and score drawing all rely on that alignment.
     */
    val template: SectionPageTemplate = group.template
    val items: List<FeedItem> = group.items
    /**
     * Item views in slot order, never more than template.numberOfItems because addItemViewHolder
     * drops extra views.
     */
    private val itemViewHolders = mutableListOf<ItemView>()
    /**
     * Links each original item view to the placeholder that replaced it, so unhideItemsFromSource
     * can put the original back into the same slot and child position.
     */
    private val hiddenViewHolders = HashMap<ItemView, ErrorItemViewHolder>()
    private var contentView: SectionPageDividerView
    var headerView: SectionHeaderView? = null
    var alwaysHideSeperator = false
    private var headerBackgroundSet = false
    private var titleHidden = false
    private var subscription: Disposable? = null
    /**
     * Built in onVisibilityChanged on activation, with list items flattened into the items they
     * refer to. onHoldEnded reads its size as the item count for the viewed metric.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    /**
     * Created by submitOpenMeasurement, started when a hold begins, finished when it ends, and
     * then replaced by a fresh session for the next hold.
     */
    private var openMeasurementSession: NativeAdSession? = null
    private var sectionCoverFirst = false

    /**
     * Set in onMeasure when the width is smaller than the height left for items, and used to pick
     * the template's narrow variant of every area's position and size.
     */
    private var isNarrowLayout = false

    private var followVisible = false
    private var sectionHeaderOnly = false
    private var magazineHeader = false
    private var followingHeader = false

    var isImagePage = false

    var videoPage = false
    var audioPage = false
    var isSectionTilePage = false
    private var headerCollapsed = false
    var fullBleed = false
    var fullMargin = false
    private var defaultHeaderBackground = true
    var scrubber: SectionScrubber? = null
    var layouts = Logger.create("layouts")
    private val debugPaint: Paint? = null
    val mgr = FlipboardManager.instance
    /**
     * Reports holds of this page back through onHoldStarted and onHoldEnded; onVisibilityChanged
     * switches it on and off.
     */
    private val pageFlipper = HoldDurationTracker(this)
    /**
     * Counts events from the ad tracker that match the page's flint ad between the start and the
     * end of a hold. It is atomic because the event subscription, not the layout code, updates it.
     */
    private val impressionCount = AtomicInteger(0)
    /**
     * One listener instance serves both toolbar menu selections and the share action view's
     * clicks, which onMenuClick forwards here, so both paths reach onOverflowItemClick.
     */
    private val menuItemListener = Toolbar.OnMenuItemClickListener { item -> onOverflowItemClick(this, item) }

    /**
     * A ViewGroup skips its own drawing by default, so drawing is switched back on here. The
     * content view is added before the header, and custom drawing order is enabled, because
     * getChildDrawingOrder relies on this child order.
     */
    init {
        setWillNotDraw(false)
        contentView = SectionPageDividerView(context)
        addView(contentView)
        if (!group.hideHeader) {
            val sectionHeaderView = View.inflate(getContext(), R.layout.section_header, null) as SectionHeaderView
            headerView = sectionHeaderView
            addView(sectionHeaderView)
        }
        setChildrenDrawingOrderEnabled(true)
    }

    /**
     * The spacing(dimen) information is determined by [template]
     * and depends on the number of items in this page.
     *
     * @param width the width or maximum width of the child.
     * @param height the height or maximum height of the child.
     * @param itemViewHolders the item views to measure
     * @param commonImageWidth if this is nonzero, we only measure FeedItemViews with image on the right
     * to have width matching this number.
     */
    private fun measureItems(width: Int, height: Int, itemViewHolders: List<ItemView>, commonImageWidth: Int) {
        // A zero commonImageWidth marks the first pass, which measures every slot. A nonzero value
        // marks the second pass, which re-measures only image-right items with the shared width.
        val forceRightImageWidth = commonImageWidth != 0
        for (i in itemViewHolders.indices) {
            val viewHolder = itemViewHolders[i]
            val area = template.getAreas(isNarrowLayout)[i]
            val item = items[i]
            if (forceRightImageWidth && !isImageRightItem(item, area, viewHolder.view)) {
                continue
            }

            // Area values are fractions of the page. For example, a width of 0.5 on a 1080px page
            // gives 540px.
            var areaWidth = (area.getWidth(isNarrowLayout) * width).toInt()
            var areaHeight = (area.getHeight(isNarrowLayout) * height).toInt()
            var maxHeight = height
            // special handling of first item if there is header showing
            val headerView = this.headerView
            // A full-bleed item at the top of the page also takes the header's height so it can
            // run under the header. For example, with a 150px header, a 1600px item height and an
            // area height of 0.5, it gets 800+150=950px, and the bottom limit becomes 1750px.
            if (fullBleed && area.getY(isNarrowLayout) == 0f && headerView != null
                    && headerView.visibility != View.GONE) {
                areaHeight += headerView.measuredHeight
                maxHeight = headerView.measuredHeight + height
            }
            val left = (area.getX(isNarrowLayout) * width).toInt()
            val top = (area.getY(isNarrowLayout) * height).toInt()
            // calculate the size that fits the bounding box
            areaWidth = Math.min(width - left, areaWidth)
            areaHeight = Math.min(maxHeight - top, areaHeight)

            // Placeholders shown for hidden items may need a smaller title to fit the height of
            // their slot.
            if (viewHolder is ErrorItemViewHolder) {
                val textView = viewHolder.view.findViewById<View>(R.id.error_text_view)
                if (textView != null) {
                    adjustTitleTextSize(textView as TextView, areaHeight)
                }
            }

            // This cast holds because the filter above lets only FeedItemView views through when a
            // common width is set.
            if (forceRightImageWidth) {
                (viewHolder as FeedItemView).commonImageWidth = commonImageWidth
            }
            // Exact specs force each item to fill its computed box, whatever size it would prefer.
            viewHolder.view.measure(
                    // exact sizes are used for both dimensions
                    View.MeasureSpec.makeMeasureSpec(areaWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(areaHeight, View.MeasureSpec.EXACTLY)
            )
        }
    }

    /**
     * Uses a smaller text size for the placeholder title when it does not fit in the area height.
     *
     * @param textView the text view for the title
     * @param areaHeight the height of the group
     */
    private fun adjustTitleTextSize(textView: TextView, areaHeight: Int) {
        // Subtracts the text view's vertical margins from the slot height. The small size is used
        // only when the text is still the placeholder title and less than two single-line heights
        // fit. For example, a 40px threshold and a 100px slot with 30px of margins leave 70px,
        // which is less than 80px, so the title shrinks.
        val params = textView.layoutParams as ViewGroup.MarginLayoutParams
        val paddingY = params.topMargin + params.bottomMargin
        val titleHeight = areaHeight - paddingY
        val singleLineTheshold = findActivity().resources.getDimensionPixelSize(R.dimen.title_text_size_single_line)
        if (textView.text == resources.getText(R.string.title_placeholder) && singleLineTheshold * 2 > titleHeight) {
            val newTitleTextSize = findActivity().resources.getDimensionPixelSize(R.dimen.title_text_size_small).toFloat()
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTitleTextSize)
        }
    }

    /**
     * An item counts as image-right only when its view is a FeedItemView using the IMAGE_RIGHT
     * layout, its area spans the full width, the page has more than one item and the section is
     * not numbered.
     */
    private fun isImageRightItem(item: FeedItem?, area: SectionPageTemplate.Area, view: View): Boolean {
        return (item != null
                && view is FeedItemView
                && area.getWidth(isNarrowLayout) == 1f
                && items.size > 1
                && !section.meta.numbered
                && view.layout === FeedItemView.ImageLayout.IMAGE_RIGHT)
    }

    private fun submitPageboxUsage() {
        val pagebox = group.pagebox ?: return
        // Nothing is submitted without both a pagebox and its hints. number_items counts only
        // items that convert to valid items.
        val hints = pagebox.pageboxHints ?: return

        // The event carries the section id, the pagebox display style, its page index and its
        // usage type.
        val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.display_style, hints.type)
                .set(UsageEvent.CommonEventData.page_num, hints.pageIndex)
                .set(UsageEvent.CommonEventData.type, pagebox.usageType)
        val items = pagebox.items
        if (items != null) {
            val target = items.mapNotNull { it.toValidItem() }
            event.set(UsageEvent.CommonEventData.number_items, target.size)
        }
        event.submit()
    }

    /**
     * Replaces every view holder showing the item with a "muted" placeholder holding the given
     * message. The placeholder goes into the same index of itemViewHolders and the same child
     * index, so template areas and drawing order still line up. The list size stays the same
     * during the loop because each removal is matched by one insertion.
     */
    private fun replaceWithMessage(item: FeedItem, messageRes: Int) {
        val numberOfItems = itemViewHolders.size
        for (i in 0 until numberOfItems) {
            val viewHolder = itemViewHolders[i]
            val viewHolderItem = viewHolder.item
            if (viewHolderItem != null && viewHolderItem == item) {
                val errorHolder = ErrorItemViewHolder(context, this, R.layout.item_muted)
                (errorHolder.view.findViewById<View>(R.id.error_text_view) as FLTextIntf).setText(resources.getString(messageRes))
                itemViewHolders.remove(viewHolder)
                itemViewHolders.add(i, errorHolder)
                // add View to layout, replacing original viewHolder's view
                val index = indexOfChild(viewHolder.view)
                removeView(viewHolder.view)
                addView(errorHolder.view, index)
                // Recording the pair here is what lets unhideItemsFromSource reverse the swap
                // later.
                hiddenViewHolders[viewHolder] = errorHolder
            }
        }
    }

    /**
     * Matches are gathered first and swapped afterwards, so hiddenViewHolders is not changed while
     * its keys are being iterated.
     */
    private fun unhideItemsFromSource(source: String) {
        val toReplace = mutableListOf<ItemView>()
        for (viewHolder in hiddenViewHolders.keys) {
            val item = viewHolder.item
            if (item.sourceDomain == source) {
                toReplace.add(viewHolder)
            }
        }
        for (viewHolder in toReplace) {
            val errorHolder = hiddenViewHolders.remove(viewHolder)
            if (errorHolder != null) {
                val index = itemViewHolders.indexOf(errorHolder)
                // Inserting at the placeholder's index and then removing the placeholder puts the
                // original into the same slot. For example, with the placeholder at index 2, the
                // original goes to 2, the placeholder shifts to 3, and then it is removed.
                itemViewHolders.add(index, viewHolder)
                itemViewHolders.remove(errorHolder)
                val childIndex = indexOfChild(errorHolder.view)
                removeView(errorHolder.view)
                addView(viewHolder.view, childIndex)
            }
        }
    }

    /**
     * @param toolbar the toolbar object
     * @param section the current section
     */
    private fun updateFollowButton(toolbar: FLToolbar?, section: Section) {
        // The follow button is shown only when following is allowed and the section is blocked, is
        // not a topic, or is not followed yet. Otherwise the follow button is hidden, and the
        // user's own copy of the section, when found, decides whether the personalize button and
        // section options appear: they do for topics and for boards that have a root topic.
        var section = section
        val user = FlipboardManager.instance.user
        if (followVisible && (section.isBlocked || !section.isTopic || !section.isFollowing)) {
            if (toolbar != null) {
                val userSection = user.findSectionById(section.remoteId)
                toolbar.setFollowSection(userSection ?: section, navFrom)
            }

            toolbar?.hidePersonalizeButton()
            toolbar?.updateItemVisibility(R.id.action_section_options, false)
        } else {
            toolbar?.setFollowButtonVisibility(View.GONE)

            val userSection = FlipboardManager.instance.user.findSectionById(section.remoteId)
            if (userSection != null) {
                section = userSection
            }

            if (section.isTopic ||
                    (section.isBoard && !section.isBoardWithNoRootTopic)) {
                toolbar?.setupPersonalizeButton(section)
                toolbar?.updateItemVisibility(R.id.action_section_options, section.isTopic)
            } else {
                toolbar?.hidePersonalizeButton()
                toolbar?.updateItemVisibility(R.id.action_section_options, false)
            }
        }
    }

    /**
     * The report-user menu item applies only to profile sections that carry a user id;
     * onMetaModified re-checks it when the section's meta changes.
     */
    private val reportUserVisibility: Boolean
        get() = section.isProfile && section.userId != null

    /**
     * Also hides the separator, which bindToolbar turns into a toolbar without a bottom divider.
     */
    fun hideTitle() {
        titleHidden = true
        headerView?.toolbar?.titleView?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    /**
     * Only sets the flags and the background that bindToolbar reads, so it takes effect only when
     * called before the toolbar is bound.
     */
    fun setMagazineHeader() {
        hideTitle()
        headerCollapsed = true
        magazineHeader = true
        alwaysHideSeperator = true
        fullBleed = false
        headerBackgroundSet = setHeaderTinted(false)
    }

    /**
     * Same preparation as the magazine header, but marks the page for the following header, which
     * also enables the open-magazine menu item.
     */
    fun setFollowingLayout() {
        hideTitle()
        headerCollapsed = true
        followingHeader = true
        alwaysHideSeperator = true
        fullBleed = false
        headerBackgroundSet = setHeaderTinted(false)
    }

    /**
     * Returns the flag it was given so callers can assign it in one line. Clearing
     * defaultHeaderBackground stops bindToolbar from applying the inverted header drawable over
     * this color.
     */
    fun setHeaderTinted(tinted: Boolean): Boolean {
        headerBackgroundSet = tinted
        defaultHeaderBackground = false

        val context = context
        setBackgroundColor(if (tinted) context.getColorCompat(R.color.header_background_tinted) else context.getThemeColor(R.attr.pageBackground))
        return tinted
    }

    /**
     * The first page of the cover stories section: its items stand as the cover, so the header
     * keeps only a collapsed toolbar without the section title, over the page background.
     */
    fun showCoverStoriesCover() {
        hideTitle()
        headerCollapsed = true
        fullBleed = false
        headerBackgroundSet = setHeaderTinted(false)
    }

    /**
     * The section header takes over the whole toolbar area, so bindToolbar skips building a
     * toolbar for this page.
     */
    fun setSectionLayout() {
        hideTitle()
        headerCollapsed = true
        sectionHeaderOnly = true
        fullBleed = false
        setHeaderTinted(false)
    }

    /**
     * Marking the background as set makes bindToolbar choose the inverted, dark-content toolbar.
     */
    fun setHeaderBackground(color: Int) {
        headerBackgroundSet = true
        defaultHeaderBackground = false
        setBackgroundColor(color)
    }

    /**
     * Orientation here comes from the device configuration, not from isNarrowLayout. Phones change
     * only the side padding of media or full-bleed items on pages with more than one item. Other
     * devices give every slot padding from the margins passed in, with special cases for
     * full-bleed and media items.
     */
    fun applyItemPadding(reader_margin: Int, reader_margin_last: Int) {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val childCount = itemViewHolders.size
        val items = items
        if (FlipboardManager.instance.isPhone()) {
            if (items.size > 1 && childCount > 0) {
                // The loop checks the index only after the body runs, so it covers slots 0 through
                // childCount-1 and is entered only when there is at least one holder.
                var i = 0
                while (true) {
                    val item = items[i]
                    if (fullBleed || item.isImage || item.isVideo) {
                        val area = template.getAreas(isPortrait)[i]
                        val viewHolder = itemViewHolders[i]
                        val itemView = viewHolder.view

                        var paddingLeft = itemView.paddingLeft
                        var paddingRight = itemView.paddingRight
                        val sideMargin = resources.getDimensionPixelSize(R.dimen.item_side_padding)
                        // The side margin goes on a side only when the area stops short of the
                        // page edge. For example, an area at x 0.5 with width 0.5 gets it on the
                        // left only, while an area at x 0 with width 0.5 gets it on the right
                        // only, since 0.5 is below the 0.99 edge threshold.
                        val isFullBleedLeft = area.getX(isPortrait) > 0
                        val isFullBleedRight = area.getX(isPortrait) + area.getWidth(isPortrait) < 0.99
                        if (isFullBleedLeft) paddingLeft = sideMargin
                        if (isFullBleedRight) paddingRight = sideMargin
                        itemView.setPadding(paddingLeft, itemView.paddingTop, paddingRight, itemView.paddingBottom)
                    }
                    i++
                    if (i >= childCount) {
                        break
                    }
                }
            }
        } else {
            if (childCount > 0) {
                var i = 0
                while (true) {
                    val viewHolder = itemViewHolders[i]
                    val itemView = viewHolder.view
                    val area = template.getAreas(isPortrait)[i]
                    val item = items[i]
                    if (FlipboardManager.instance.isPhone() && (item.type == null || item.isImage)) {
                        itemView.setPadding(0, 0, 0, 0)
                    } else if (area.fullBleedLandscape || area.fullBleedPortrait) {
                        if (item.type == null || item.isImage) {
                            itemView.setPadding(0, 0, 0, 0)
                        }
                    } else if (item.isVideo && FlipboardManager.instance.isPhone() || item.isSection || item.isAudio) {
                        itemView.setPadding(0, 0, 0, 0)
                    } else {
                        // Sides that touch the page edge get the edge margin instead of the inner
                        // margin. For example, an area at x 0 with width 0.5 gets
                        // reader_margin_last on the left and reader_margin on the right, top and
                        // bottom.
                        val isFullBleedLeft = area.getX(isPortrait) == 0f
                        val isFullBleedRight = area.getX(isPortrait) + area.getWidth(isPortrait) == 1f
                        itemView.setPadding(
                                if (isFullBleedLeft) reader_margin_last else reader_margin,
                                reader_margin,
                                if (isFullBleedRight) reader_margin_last else reader_margin,
                                reader_margin)
                    }

                    i++
                    if (i >= childCount) {
                        break
                    }
                }
            }

            // On a full-bleed page, a typed first item that is not a post drops all padding.
            // fullMargin then keeps only the first item's top padding.
            if (fullBleed && items.isNotEmpty() && items[0].type != null && !items[0].isPost) {
                val viewHolder = itemViewHolders[0]
                val itemView = viewHolder.view
                itemView.setPadding(0, 0, 0, 0)
            }
            if (fullMargin) {
                val viewHolder = itemViewHolders[0]
                val itemView = viewHolder.view
                itemView.setPadding(0, itemView.paddingTop, 0, 0)
            }
        }
    }

    /**
     * A session is created only when the group has verification data; each call replaces the
     * previous session.
     */
    fun submitOpenMeasurement() {
        val verifications = group.openMeasurementVerification ?: return

        openMeasurementSession = NativeAdSession.create(this, context, verifications)
    }

    /**
     * The flipping container draws the page into its own canvas during a flip. The parent cast
     * assumes the page sits directly in a FlippingContainer, and the scrubber is drawn on top
     * using the container's current alpha.
     */
    override fun drawFlipPage(canvas: Canvas, position: Int) {
        draw(canvas)
        val flippingContainer = parent as FlippingContainer
        scrubber?.drawScrubber(canvas, flippingContainer.scrubberAlpha)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (debugPaint != null && layouts.isEnabled) {
            drawScores(canvas, debugPaint)
        }
    }

    /**
     * Subclasses can return false to skip per-item logging and ad display metrics when the page
     * becomes active.
     */
    open fun isItemTrackingEnabled(): Boolean {
        return true
    }

    /**
     * The page acts as a single flip page, so paging queries return fixed values and setters do
     * nothing.
     */
    override fun setCurrentPage(i: Int) {}

    override fun getCurrentPage(): Int {
        return 0
    }

    override fun getPageCount(): Int {
        return 0
    }

    override fun setNextViewIndex(nextViewIndex: Int) {}

    override fun getView(): SectionPageView {
        return this
    }

    /**
     * Every activation passes the state to the hold tracker and to every item view. With tracking
     * enabled, it rebuilds itemsOnPage by replacing each list item with the items it refers to (a
     * list with none adds nothing), and logs the views on an IO thread. The zip stops at the
     * shorter of the holders and the flattened items. Each display metric URL comes from the item,
     * or else from the item it refers to. The pagebox usage event is sent on every activation of a
     * page that uses one.
     */
    override fun onVisibilityChanged(isActive: Boolean): Boolean {
        pageFlipper.setActive(isActive)
        itemViewHolders.forEach { ViewActivation.setActive(it.getView(), isActive) }
        if (isActive && isItemTrackingEnabled()) {
            itemsOnPage = ArrayList(items.size)
            for (item in items) {
                if (item.isType("list")) {
                    val referredByItems = item.referredByItems ?: continue
                    itemsOnPage.addAll(referredByItems)
                } else {
                    itemsOnPage.add(item)
                }
            }
            val pairs = itemViewHolders.zip(itemsOnPage)
            Observable
                    .just(pairs)
                    .subscribeOnIo()
                    .doOnNext { newValue -> onItemsChanged(this, newValue) }
                    .subscribe(EmptyObserver())
            val resolvedUrls = mutableListOf<String>()
            for (feedItem in itemsOnPage) {
                val url = feedItem.metricValues?.display ?: feedItem.refersTo?.metricValues?.display
                if (url != null) {
                    resolvedUrls.add(url)
                }
            }
            for (url in resolvedUrls) {
                AdManager.logAdMetricSimple(url, null, false, false)
            }
        }
        if (isActive && group.isPageboxUsed) {
            submitPageboxUsage()
        }
        return isActive
    }

    /**
     * The count is reset before subscribing, so impressions from an earlier hold are never carried
     * into this one's viewed metric.
     */
    override fun onHoldStarted() {
        // prepare for viewability by setting impression count to 0 and observing events
        impressionCount.set(0)
        subscription = AdManager.adTracker.events().doOnNext { onAdViewed(this, it) }.subscribe()
        val flintAd = group.franchiseMeta?.item?.flintAd
        // A flint ad impression is logged only when the ad wraps a DFP native custom-template ad.
        if (flintAd != null && flintAd.item.dfpNativeCustomTemplateAd != null) {
            AdManager.logImpression(flintAd.impressionValue, AdManager.AdEvent2.IMPRESSION, flintAd.impression_tracking_urls, false, flintAd, this)
        }
        // Open Measurement viewability checks begin
        openMeasurementSession?.start()
        openMeasurementSession?.trackImpression()
    }

    /**
     * Ad pages skip the viewed metric. Other pages report the hold duration, the number of items
     * on the page and the impression count gathered since the hold started.
     */
    override fun onHoldEnded(duration: Long) {
        if (group.pageType != Group.PageType.AD) {
            val adMetricValues = group.franchiseMeta?.item?.flintAd?.metricValues
            adMetricValues?.viewed?.let {
                AdManager.logAdMetricWithInteger(it, duration, itemsOnPage.size, impressionCount.get(), false)
            }
        }
        // Stops counting ad events before the next hold resubscribes.
        subscription?.dispose()
        subscription = null
        // Open Measurement viewability checks end
        openMeasurementSession?.finish()
        // The finished session and the DFP ad are released, and a new session is prepared so the
        // next hold measures from scratch.
        group.franchiseMeta?.item?.flintAd?.item?.dfpNativeCustomTemplateAd?.destroy()
        submitOpenMeasurement()
    }

    /**
     * Each subscription goes through bindTo(this) before it is subscribed. Following changes,
     * fetch completions and meta changes are switched to the main thread because they touch the
     * toolbar. Hidden-item and muted-source events call their handlers directly.
     */
    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val user = FlipboardManager.instance.user
        user.hiddenItemEvents.events().bindTo(this).subscribe { onHiddenItemsEvent(this, it) }
        user.sourceMutedEvents.events().bindTo(this).subscribe { onSourceMuted(this, it) }
        val followingChanges = User.eventBus.events()
                .filter { it is FollowingChanged }
                .map { it as FollowingChanged }
                .bindTo(this)
        followingChanges.observeOnMainThread()
                .doOnNext { onFollowingChanged(this, it) }
                .subscribe(EmptyObserver())
        val fetchEnds = section.itemEventBus.events().bindTo(this)
                .filter { isFetchEnded(it) }
        fetchEnds.observeOnMainThread()
                .subscribe { onFetchEnded(this, it) }

        val metaChanges = Section.sectionEventsBus.events()
                .bindTo(this)
                .filter({ d -> isMetaModified(this, d)})
        metaChanges.observeOnMainThread()
                .subscribe({ d -> onMetaModified(this, d)})
    }

    /**
     * Item slots share the height left after the scrubber and the header, and the header height is
     * added back as a top offset. For example, with a height of 1600 and a 150px header, an area
     * at y 0.5 starts at 0.5*1450+150=875. A full-bleed item at y 0 starts at 0, under the header.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        var height = b - t
        scrubber?.let {
            height -= it.measuredChildHeight
        }

        val headerView = this.headerView
        val headerHeight = if (headerView != null && headerView.visibility != View.GONE) headerView.measuredHeight else 0
        height -= headerHeight

        val childCount = itemViewHolders.size
        for (i in 0 until childCount) {
            val viewHolder = itemViewHolders[i]
            val child = viewHolder.view

            val area = template.getAreas(isNarrowLayout)[i]
            val x = (area.getX(isNarrowLayout) * width).toInt()
            val y = if (fullBleed && area.getY(isNarrowLayout) == 0f) 0 else (area.getY(isNarrowLayout) * height).toInt() + headerHeight
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }

        if (headerView != null && headerView.visibility != View.GONE) {
            // The header is laid out at the top across the full width. The content view covers the
            // whole page at its measured size.
            headerView.layout(0, 0, width, headerView.measuredHeight)
        }
        // layout the content view
        val contentView = this.contentView
        contentView.layout(0, 0, contentView.measuredWidth, contentView.measuredHeight)
    }

    /**
     * The scrubber is measured only while its measured height is still zero, and its child height
     * is taken from the available height. The header is measured at full width with an unspecified
     * height, and items get what remains.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        val scrubHeight = scrubber?.let {
            if (it.measuredHeight == 0) {
                it.measure(widthMeasureSpec, heightMeasureSpec)
            }
            (height - it.measuredChildHeight)
        } ?: height


        var headerHeight = 0
        val headerView = this.headerView
        if (headerView != null && headerView.visibility != View.GONE) {
            // the header view should expand to full width and height should always be the mutable one
            headerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED))
            headerHeight = headerView.measuredHeight
        }
        val itemsHeight = scrubHeight - headerHeight
        // A page narrower than its item area uses the template's narrow area variants for both
        // measure passes and for layout.
        isNarrowLayout = width < itemsHeight
        val itemViewHolders = this.itemViewHolders
        // first pass: let all the items measure with automatic common image width
        measureItems(width, itemsHeight, itemViewHolders, 0)
        // calculate the common image width for imageRight items
        var commonImageWidth = 0
        var imageRightCount = 0
        // Averages the widths that the image-right items picked for themselves in the first pass.
        // For example, 300 and 340 give 320, and both are then re-measured with 320. A single
        // image-right item keeps its own width.
        for (i in itemViewHolders.indices) {
            val viewHolder = itemViewHolders[i]
            val area = template.getAreas(isNarrowLayout)[i]
            if (isImageRightItem(items[i], area, viewHolder.view)) {
                commonImageWidth += (viewHolder.view as FeedItemView).commonImageWidth
                imageRightCount += 1
            }
        }
        // apply common image width here
        if (imageRightCount > 1) {
            commonImageWidth /= imageRightCount
            measureItems(width, itemsHeight, itemViewHolders, commonImageWidth)
        }
        val contentView = contentView
        contentView.setSubViewsOrientation(isNarrowLayout)
        // we should always fill the width and height
        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }

    /**
     * Assumes the content view is child 0 and the header was moved to the end by
     * addItemViewHolder. Items draw first, the content view next, and the header last. For
     * example, with three items (five children), the content view draws at position 3, items 1 to
     * 3 at 0 to 2, and the header at 4. Without a header, the content view draws last.
     */
    override fun getChildDrawingOrder(childCount: Int, i: Int): Int {
        val child = getChildAt(i)
        return if (child is SectionHeaderView) childCount - 1 else if (child !is SectionPageDividerView) i - 1 else if (!group.hideHeader) childCount - 2 else childCount - 1
    }

    /**
     * Views beyond the template's capacity are dropped with a log warning. Adding the last slot
     * triggers the page setup below, so isSectionTilePage and fullBleed must already be set by
     * then.
     */
    fun addItemViewHolder(viewHolder: ItemView) {
        if (itemViewHolders.size >= template.numberOfItems) {
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "Too many items added to page, max allowed: " + template.numberOfItems)
            }

            return
        }

        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)

        if (itemViewHolders.size == template.numberOfItems) {
            if (!isSectionTilePage) {
                // The content view receives the full slot list at once to build its dividers; tile
                // pages hide it instead.
                contentView.setPageData(template, items, itemViewHolders, fullBleed)
            } else {
                // tiles don't need this
                contentView.visibility = View.GONE
            }

            // move the header view to the top
            val headerView = this.headerView
            if (headerView != null) {
                // Moving the header to the last child is what getChildDrawingOrder expects for
                // drawing it on top.
                bringChildToFront(headerView)
            }
        }
    }

    /**
     * The header style is picked in priority order: section header, following header, magazine
     * header, franchise header, and finally a topic title built from the navigation section. The
     * section header and the topic title replace the toolbar. Otherwise a toolbar is taken from
     * the pool or inflated, its menu is configured, and it is attached to the header.
     */
    fun bindToolbar(mastheadClickListener: View.OnClickListener, menuListener: Toolbar.OnMenuItemClickListener?, onUpClickListener: View.OnClickListener, hasUpButton: Boolean, showPicker: Boolean, toolbarPool: ToolbarPool?, validSectionLinks: List<ValidSectionLink>?, stateHolder: QuaraVanContainer.StateHolder?, sectionPicker: ((ValidSectionLink) -> Unit)?) {
        val sectionHeaderView = headerView ?: return
        // For example, an image page that is not full bleed hides the toolbar's bottom divider, as
        // does any page whose title was hidden.
        var hideToolbarBottom = alwaysHideSeperator || !fullBleed && isImagePage
        // The toolbar is inverted (light content on a dark background) when a header background
        // was set, or when the page is full bleed and the header is not collapsed.
        var invertActionbar = headerBackgroundSet || fullBleed && !headerCollapsed
        // whether the toolbar still has to be set up after binding the header
        var setupToolbar = true

        if (sectionHeaderOnly) {
            sectionHeaderView.showSectionHeader(section, navSection, navFrom, validSectionLinks, stateHolder, sectionPicker, mastheadClickListener)
            setupToolbar = false
        } else if (followingHeader) {
            sectionHeaderView.showFollowingHeader(section)
        } else if (magazineHeader) {
            sectionHeaderView.showMagazineHeader(section)
            invertActionbar = true
        } else {
            val franchiseName = group.franchiseMeta?.title
            // A franchise title takes precedence here: the header shows the franchise, the toolbar
            // is not inverted and its divider is hidden.
            if (!franchiseName.isNullOrBlank()) {
                sectionHeaderView.showFranchiseHeader(section, group.franchiseMeta)
                invertActionbar = false
                hideToolbarBottom = true
            } else {
                if (invertActionbar && !headerCollapsed && defaultHeaderBackground) {
                    sectionHeaderView.setBackgroundResource(R.drawable.header_background_inverted)
                }
                // For example, with the navigation topic titled "Travel" and a matching link
                // titled "Japan", the text becomes "Travel:\nJapan". With no differing link title,
                // it is just "Travel". The hashtag prefix is then added for topic navigation.
                if (validSectionLinks != null && navSection?.isTopic == true) {
                    val title = navSection.title
                    val validSectionWithSameRemoteId = validSectionLinks.firstOrNull { it.remoteId == section.remoteId }
                    val validSectionTitle = validSectionWithSameRemoteId?.title
                    val finalText = if (validSectionTitle != null && validSectionTitle != title) {
                        "$title:\n$validSectionTitle"
                    } else {
                        title
                    }
                    val finalText2 = if (navSection.isTopic) finalText?.prependHashtag() else finalText

                    val colorRes = if (invertActionbar) context.getColorCompat(R.color.header_text_inverted) else context.getThemeColor(R.attr.primaryText)

                    sectionHeaderView.setHeaderText(finalText2, colorRes, onUpClickListener) { view -> onSectionPicker(this, validSectionLinks, sectionPicker, view) }
                    setupToolbar = false
                }
            }
        }

        // initialize action bar
        if (setupToolbar) {
            val user = FlipboardManager.instance.user

            // Use a toolbar from the pool if it holds one
            var newToolbar: FLToolbar? = null
            if (toolbarPool != null) {
                // Detect if we are generating an action bar for the correct background (light or dark)
                val invertIdx = toolbarPool.recycledViews.indexOfFirst { it is FLToolbar && it.isInverted == invertActionbar }
                if (invertIdx >= 0) {
                    newToolbar = toolbarPool.recycledViews.removeAt(invertIdx) as FLToolbar
                }
                if (newToolbar != null && newToolbar.parent != null) {
                    CrashReporter.report(IllegalStateException("Somehow the toolbar already had a parent"),
                            "Type of parent is : " + newToolbar.parent.javaClass.kotlin)
                }
            }

            // The full menu setup runs only for newly inflated toolbars, while pooled toolbars
            // keep the menus they were built with. Everything after this block is applied to both
            // kinds.
            if (newToolbar == null || newToolbar.parent != null) {
                val actionResId = if (invertActionbar) R.layout.flip_action_bar_transparent_dark else R.layout.flip_action_bar_transparent
                newToolbar = LayoutInflater.from(context).inflate(actionResId, this, false) as FLToolbar
                if (menuListener != null) {
                    newToolbar.addMenuItemListener(menuListener)
                }
                if (user.isLoggedIn) {
                    newToolbar.inflateMenu(R.menu.flip)
                    newToolbar.updateItemVisibility(R.id.action_invite, !section.isPrivate)
                    newToolbar.updateItemVisibility(R.id.action_manage_magazine, FlipboardManager.instance.isTablet)
                    newToolbar.updateItemVisibility(R.id.action_report_user, reportUserVisibility)
                    newToolbar.updateItemVisibility(R.id.action_create_magazine, false)
                    val profileSection = section.partnerId
                    // Web links become extra menu items keyed by the hash of their title. The
                    // listener added below opens the URL whose key matches the clicked title and
                    // consumes only those clicks.
                    val webMenuMap = ArrayMap<Int, String>()
                    for (titlePair in user.getWebLinks(profileSection)) {
                        newToolbar.addMenuItem(0, titlePair.title)
                        webMenuMap[titlePair.title.hashCode()] = titlePair.url
                    }
                    if (!webMenuMap.isEmpty()) {
                        newToolbar.addMenuItemListener(Toolbar.OnMenuItemClickListener { item ->
                            var handled = false
                            if (item.title != null && webMenuMap.containsKey(item.title.hashCode())) {
                                LinkOpener.openUrl(context as Activity, item.title.toString(), webMenuMap[item.title.hashCode()], null)
                                handled = true
                            }
                            handled
                        })
                    }
                }
                newToolbar.setCustomTitleView(R.layout.flipboard_action_bar_toolbar_title)
                newToolbar.updateDfpMenu(section)
                newToolbar.updateItemVisibility(R.id.action_block_user, section.isUserSection && !section.isOwnedBy(mgr.user))
                val blockUserString = context.getString(if (section.isBlocked) R.string.unblock_user_with_name else R.string.block_user_with_name, section.title)
                newToolbar.setMenuItemTitle(R.id.action_block_user, blockUserString)
                newToolbar.setNavigation(true, hasUpButton, null)
                // The shop item is hidden for signed-in users only when the section has no
                // checkout URL.
                if (user.isLoggedIn && section.meta.ecommerceCheckoutURL == null) {
                    newToolbar.updateItemVisibility(R.id.action_shop, false)
                }

                // Only a root page without an up button shows the density item, titled with the
                // section's current prominence setting.
                if (!hasUpButton && !FlipboardManager.instance.isBoxer) {
                    val densityTitle = SettingsDensityActivity.getDensityTitle(section.prominenceOverrideType, true)
                    val titleString = "${mgr.resources.getString(R.string.density)}: $densityTitle"
                    newToolbar.setMenuItemTitle(R.id.action_density, titleString)
                } else {
                    newToolbar.updateItemVisibility(R.id.action_density, false)
                }
            }
            if (magazineHeader && section.isCommunityGroup) {
                newToolbar.showSectionHeader(section, navFrom)
            } else {
                newToolbar.hideSectionHeader()
            }

            val featuredItem = group.items.firstOrNull()
            // A section cover as the first item enables the table-of-contents and edit items and
            // changes the share source reported in onOverflowItemClick.
            sectionCoverFirst = featuredItem?.isSectionCover ?: false

            val isBoxed = section.isBoxable && section.isBoxedFor(mgr.user)

            // Sharing is offered for public sections, magazine headers, user sections and topics.
            val showOverflowMenuItem = section.isPublic || magazineHeader || section.isUserSection || section.isTopic
            newToolbar.setItemVisibility(R.id.action_share_section, showOverflowMenuItem, if (isBoxed) 2 else 0)
            val overflowMenuItem = newToolbar.menu.findItem(R.id.action_share_section)
            // The share item uses an action view, whose clicks do not go through the toolbar's
            // menu callback, so they are forwarded to the shared listener by hand.
            overflowMenuItem.actionView.setOnClickListener { view -> onMenuClick(this, overflowMenuItem, view) }
            newToolbar.addMenuItemListener(menuItemListener)
            newToolbar.updateItemVisibility(R.id.action_toc, sectionCoverFirst && isBoxed)
            val canEditSection = !isBoxed && mgr.user.isSectionEditable(section)
            newToolbar.updateItemVisibility(R.id.action_edit_section, sectionCoverFirst && canEditSection)
            newToolbar.setItemVisibility(R.id.action_notification, section.hasNotifications(user), if (isBoxed && section.isPublic) 0 else 2)
            newToolbar.updateItemVisibility(R.id.action_open_magazine, followingHeader && section.meta.profileSectionLink != null)

            newToolbar.titleView?.let { titleView ->
                // Hide or show the title view with the logo
                titleView.visibility = if (titleHidden) View.GONE else View.VISIBLE
                if (!hasUpButton) {
                    titleView.setOnClickListener(mastheadClickListener)
                    var mastheadText = titleView.findViewById<View>(R.id.masthead_text_view) as FLTextIntf
                    val meta = section.meta
                    // An inverted toolbar gets the light logo and a normal toolbar the dark one.
                    // Without a valid logo URL, the section title is shown as text in the matching
                    // color.
                    val mastheadLogo = when (invertActionbar) {
                        true -> meta.mastheadLogoLight
                        false -> meta.mastheadLogoDark
                    }
                    if (mastheadLogo != null && mastheadLogo.hasValidUrl()) {
                        val logoImage = titleView.findViewById<FLMediaView>(R.id.header_title_image)
                        logoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        ImageManager.with(titleView.context).load(mastheadLogo).fit().into(logoImage)
                        logoImage.visibility = View.VISIBLE
                        mastheadText.setVisibility(View.GONE)
                    } else {
                        mastheadText.setText(section.title)
                        mastheadText.setTextColor(if (invertActionbar) {
                            titleView.context.getColorCompat(R.color.title_text_inverted)
                        } else {
                            titleView.context.getThemeColor(R.attr.primaryText)
                        })
                    }

                    val downArrow = titleView.findViewById<ImageView>(R.id.header_drop_arrow)
                    if (section.isDropArrowHidden) {
                        downArrow.visibility = View.GONE
                    } else {
                        val colorFilter = if (invertActionbar) {
                            Color.WHITE
                        } else {
                            titleView.context.getThemeColor(R.attr.iconTint)
                        }
                        downArrow.setColorFilter(ColorFilterUtil.create(colorFilter))
                        // Tapping the arrow acts like tapping the title, so it reaches the
                        // masthead listener set above.
                        downArrow.setOnClickListener { _ -> titleView.performClick() }
                    }
                }
            }

            newToolbar.setDividerEnabled(!hideToolbarBottom)
            val item = group.items?.firstOrNull()
            val isSectionCover = item?.isSectionCover ?: false
            // Follow can appear when there is no up button, on the following header, or when the
            // first item is a section cover, and only if the picker is shown and the user can add
            // the section.
            val canShowFollow = !hasUpButton || followingHeader || isSectionCover
            followVisible = showPicker && canShowFollow && section.canAddToFlipboard(user)
            updateFollowButton(newToolbar, section)
            // Handing the toolbar to the header comes last, after updateFollowButton has set its
            // buttons.
            sectionHeaderView.toolbar = newToolbar
        }
    }

    /**
     * Binds each item to the view holder in the same slot and passes the group's pagebox to
     * pagebox views. Items without a holder are reported rather than thrown; for example, three
     * items and two holders report once, for the third. Padding and a new measurement session
     * follow, so the method should run after the toolbar and page flags are set.
     */
    fun refreshItems() {
        // check if we still have the right number of viewHolders
        val numberOfItems = items.size
        val numberOfItemViewHolders = itemViewHolders.size
        if (numberOfItems > 0) {
            var i = 0
            while (true) {
                val item = items.get(i)
                if (i < numberOfItemViewHolders) {
                    val itemView = itemViewHolders.get(i)
                    itemView.bind(navSection, section, item)
                    val pageboxItemView = itemView as? PageboxItem
                    pageboxItemView?.setPagebox(group.pagebox)
                } else {
                    CrashReporter
                        .report(IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                            "${JsonConverter.toJson(items)}\n\n" +
                                    "number of items = $numberOfItems\n" +
                                    "number of itemViewHolders = $numberOfItemViewHolders")
                }
                i += 1
                if (i >= numberOfItems) {
                    break
                }
            }
        }

        // Media pages use the same media padding on all sides. Other pages use a separate, larger
        // padding for edges that touch the page border.
        if (isImagePage || videoPage || audioPage) {
            val resources = resources
            applyItemPadding(resources.getDimensionPixelSize(R.dimen.item_padding_media), resources.getDimensionPixelSize(R.dimen.item_padding_media))
        } else {
            val resources = resources
            applyItemPadding(resources.getDimensionPixelSize(R.dimen.item_padding), resources.getDimensionPixelSize(R.dimen.item_padding_edge))
        }
        submitOpenMeasurement()
    }

    /**
     * Debug overlay that writes each slot's layout score and its reasons at the left middle of the
     * item. It stops at whichever runs out first, areas or holders.
     */
    protected open fun drawScores(canvas: Canvas, p: Paint) {
        if (itemViewHolders.isEmpty()) {
            return
        }

        var i = 0
        val w = canvas.width
        val h = canvas.height - resources.getDimensionPixelSize(R.dimen.score_bottom_margin)

        for (a in template.getAreas(isNarrowLayout)) {
            if (i >= itemViewHolders.size) {
                break
            }
            val v = itemViewHolders[i].view
            val sb = StringBuilder()
            canvas.drawText("Score: " + Group.calculateScore(w, h, a, section, items[i], isNarrowLayout, sb) + " why: " + sb, (v.x + 50).toFloat(), (v.y + v.height / 2).toFloat(), p)
            i++
        }
    }

    companion object {
        /**
         * A single hidden item is swapped for its message placeholder. When hidden items are
         * cleared, every group item the section still hides is swapped again with the event's
         * message.
         */
        private fun onHiddenItemsEvent(view: SectionPageView, itemsEvent: User.HiddenItemsEvent) {
            when (itemsEvent) {
                is User.ItemHidden -> {
                    val hiddenItem = itemsEvent.item
                    view.replaceWithMessage(hiddenItem, itemsEvent.messageResId)
                }
                is User.HiddenItemsCleared -> {
                    val items = view.group.items
                            .filter { view.section.shouldHideItem(it) }

                    items.forEach { view.replaceWithMessage(it, itemsEvent.messageResId) }
                }
            }
        }

        /**
         * Only unmute events act, and only when the source has a domain; that domain's
         * placeholders are swapped back to their items.
         */
        private fun onSourceMuted(view: SectionPageView, event: User.SourceMutedEvent) {
            if (event.action == User.SourceMutedAction.UNMUTED_SOURCE) {
                val sourceDomain = event.source.sourceDomain
                if (sourceDomain != null) {
                    view.unhideItemsFromSource(sourceDomain)
                }
            }
        }

        /**
         * Events for other sections are ignored; matching is by remoteId, so another copy of the
         * same section also counts.
         */
        private fun onFollowingChanged(view: SectionPageView, event: FollowingChanged) {
            if (view.section.remoteId == event.section.remoteId) {
                view.updateFollowButton(view.headerView?.toolbar, view.section)
            }
        }

        private fun isFetchEnded(event: Section.SectionItemEvent): Boolean {
            return event is Section.SectionItemEvent.FetchEnded
        }

        /**
         * After a fetch the section title may have changed, so a visible masthead text is updated
         * to it and the follow state is refreshed.
         */
        private fun onFetchEnded(view: SectionPageView, event: Section.SectionItemEvent) {
            val title = view.headerView?.toolbar?.titleView?.findViewById<TextView>(R.id.masthead_text_view)
            if (title != null &&
                title.visibility == View.VISIBLE &&
                title.text != view.section.title) {
                title.text = view.section.title
            }

            view.updateFollowButton(view.headerView?.toolbar, view.section)
        }

        /**
         * Only meta changes for this page's section pass the filter.
         */
        private fun isMetaModified(view: SectionPageView, event: Section.SectionEvent): Boolean {
            return event.section == view.section && event is Section.SectionEvent.MetaModified
        }

        private fun onMetaModified(view: SectionPageView, event: Section.SectionEvent) {
            view.headerView?.toolbar?.updateItemVisibility(R.id.action_report_user, view.reportUserVisibility)
        }

        private fun onItemsChanged(view: SectionPageView, newItems: List<Pair<ItemView, FeedItem>>) {
            view.logLayoutItems(newItems)
        }

        /**
         * Only events for the first item's flint ad count, compared by identity, toward the hold's
         * impression total.
         */
        private fun onAdViewed(view: SectionPageView, ad: Ad) {
            val pageItem = view.group.items.firstOrNull()
            if (ad === pageItem?.flintAd) {
                view.impressionCount.incrementAndGet()
            }
        }

        /**
         * Returns true only for the share item so the toolbar stops there; other items return
         * false and are left to the other listeners.
         */
        private fun onOverflowItemClick(view: SectionPageView, item: MenuItem): Boolean {
            return if (item.itemId == R.id.action_share_section) {
                SocialHelper.shareSection(view.findActivity(), view.section, if (view.sectionCoverFirst) "magazine_header" else "layout_nav_bar")
                true
            } else {
                false
            }
        }

        /**
         * Opens the quick section switcher over the current activity, using the navigation section
         * and the valid links.
         */
        private fun onSectionPicker(view: SectionPageView, validSectionLinks: List<ValidSectionLink>, sectionPicker: ((ValidSectionLink) -> Unit)?, v: View) {
            FastSectionSwitcher(view.findActivity(), view.section, view.navSection, validSectionLinks, sectionPicker).show()
        }
    }

    /**
     * Sponsored storyboards are logged as the item they refer to, or as themselves when there is
     * none. Without a listener, the loop ends at the first pair, so nothing is logged.
     */
    private fun logLayoutItems(layoutItems: List<Pair<ItemView, FeedItem>>) {
        for ((itemView, item) in layoutItems) {
            val feedItem = if (item.isSponsoredStoryboard) item.refersTo ?: item else  item
            listener?.logItemView(section, feedItem, "layout", itemView is SimilarItemsView) ?: break
        }
    }

    /**
     * Sends the action view's click through the same listener used for menu selections.
     */
    private fun onMenuClick(view: SectionPageView, item: MenuItem, v: View) {
        view.menuItemListener.onMenuItemClick(item)
    }
}
