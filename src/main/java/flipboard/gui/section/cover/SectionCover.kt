/*
 * Shows a section's cover: a background image, a title that shrinks to fit, a subtitle,
 * contributor names and avatars, metrics, info text and a privacy icon. bind() stores the section
 * and picks the cover item, then fills the image, info text, title, subtitle and metrics from that
 * item. Once the view is attached, it listens for contributor-ready events for the same section
 * and passes the filtered list to setContributors. That method sets the author line, the avatars
 * and whether the invite button shows. bind must run before attach, because onAttachedToWindow
 * does nothing while section or boundItem is null. onMeasure and onLayout place the children by
 * hand: the title rows stack down from the top and the info row stacks up from the bottom.
 */
package flipboard.gui.section.cover

import ads.MagazineActions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import contributors.Contributor
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.ItemLayout
import flipboard.gui.MessageBar
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.ItemTextFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.PlayerConfig
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.SectionUtil
import helpers.IntentUtil
import helpers.ViewUtils
import reactive.EmptyObserver
import reactive.RxLifecycle
import resources.R
import app.feed.SocialHelper
import threading.ThreadSchedulers
import kotlin.math.min

class SectionCover(context: Context, attrs: AttributeSet) : ItemLayout(context, attrs), ItemView {
    /**
     * Always false, so the cover never reports itself as swipeable.
     */
    val isSwipeable: Boolean
        get() = false
    /**
     * Set by bind to the cover item or the section's toc item; read by getItem and by the
     * contributor filter in onAttachedToWindow.
     */
    private var boundItem: FeedItem? = null
    override fun getItem(): FeedItem? = boundItem

    /**
     * Null until bind gets a non-null section; the invite flow and the contributor subscription
     * check it first.
     */
    private var section: Section? = null
    private val backgroundImageView by bindView<FLMediaView>(R.id.section_cover_background_image)
    private val bottomGradient by bindView<View>(R.id.section_cover_bottom_gradient)
    private val titleTextView by bindView<TextView>(R.id.section_cover_title)
    private val subtitleTextView by bindView<TextView>(R.id.section_cover_subtitle)
    private val contributorInfo by bindView<View>(R.id.section_cover_contributor_info)
    private val authorTextView by bindView<TextView>(R.id.section_cover_author_text)
    private val contributorAvatars by bindView<OverlappingFacePileView>(R.id.section_cover_contributor_avatars)
    private val inviteButton by bindView<View>(R.id.section_cover_invite_button)
    private val infoTextView by bindView<TextView>(R.id.section_cover_info_text)
    private val metricBar by bindView<MetricBar>(R.id.section_cover_metric_bar)
    private val privacyIcon by bindView<View>(R.id.section_cover_privacy_icon)
    /**
     * Stored by setContributors and read when the contributor row is clicked: more than one opens
     * the contributors dialog, otherwise the profile link is followed.
     */
    private var contributorCount = 0

    /**
     * @param titleText
     * find the largest possible text size, down to 85% of the default, at which the title fits the screen width
     */
    private fun fitTitleText(titleText: String?) {
        // A null or blank title hides the view and skips all measuring.
        if (titleText == null || titleText.isBlank()) {
            titleTextView.visibility = View.GONE
            return
        }
        // Lower bound as a fraction of the default size; for example, a 30px default gives 30 *
        // 0.85 = 25.5, truncated to a minimum of 25, so sizes 30 down to 25 are tried.
        val minText = 0.85f
        val maxTextSizeDef = resources.getDimensionPixelSize(R.dimen.item_part_title_size)
        val maxTextSize = IntentUtil.scaledPixels(maxTextSizeDef, context).toInt()
        val maxTextWidth = maxTextSize * minText
        val minTextSize = maxTextWidth.toInt()
        // 32dp of margin on each side is added to the measured width before comparing it with the
        // screen width.
        val margins = IntentUtil.dpToPx(32f, context) * 2
        val goodWidth = IntentUtil.screenWidth()
        // Kept invisible while trial sizes are applied, and made visible once a size is chosen.
        titleTextView.visibility = View.INVISIBLE
        titleTextView.text = titleText
        // Tries sizes from largest to smallest and stops at the first one whose width plus margins
        // is less than the screen width.
        for (textSize in maxTextSize downTo minTextSize) {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
            // An UNSPECIFIED spec lets the text report its natural width instead of one clipped to
            // the parent.
            titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            if (titleTextView.measuredWidth + margins < goodWidth) break
            // Resets to the largest size after each failed try, so if no size in range fits, the
            // title ends at maxTextSize rather than the minimum.
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxTextSize.toFloat())
        }
        titleTextView.visibility = View.VISIBLE
    }

    /**
     * Needs the context to be a FlipboardActivity, or the cast throws. A missing section,
     * "flipboard" account or title shows the generic error bar instead.
     */
    private fun openInviteDialog() {
        val section = this.section
        val contributorActivity = context as FlipboardActivity
        val flipboardAccount = FlipboardManager.instance.currentUser.getAccount("flipboard")
        val magazineTitle = section?.title
        if (section == null || flipboardAccount == null || magazineTitle == null) {
            MessageBar.show(contributorActivity, contributorActivity.getString(R.string.error_message))
            return
        }
        // A failed link request shows its own error dialog, so only a failed board lookup is
        // reported here.
        MagazineActions.findTocSectionByRemoteId(section.tocRemoteId).doOnError {
            MessageBar.show(contributorActivity, contributorActivity.getString(R.string.error_message))
        }.flatMap {
            // A null toc section passes a null root topic id to the link request.
            val tocSection: TocSection? = it.value
            FlipboardManager.instance.flapClient.shortenSection(contributorActivity, section.tocRemoteId, section.title, section.imageUrl, true, tocSection?.rootTopic?.remoteid)
        }.doOnNext { (first, second) ->
            inviteButton.visibility = View.INVISIBLE
            // The button is hidden while the share image is captured so it does not appear in it,
            // then shown again.
            val imageFile = SocialHelper.captureShareImage(contributorActivity)
            inviteButton.visibility = View.VISIBLE
            // first and second are the two values destructured from the shortenSection result.
            SocialHelper.shareContributorInvite(contributorActivity, flipboardAccount.name, magazineTitle, first, second, imageFile, section.tocRemoteId, section.partnerId, "magazine_cover")
        }.compose(RxLifecycle.bindToView(this)).subscribe(EmptyObserver())
    }

    /**
     * For more than one contributor, tries to name 3, then 2, then 1 of them and keeps the first
     * text that fits. One name is always accepted, so the loop ends with the view visible.
     */
    private fun setContributors(contributors: List<Contributor>) {
        when {
            contributors.size > 1 -> {
                // Twice the edge padding is the horizontal space reserved beside the author text,
                // not a target width.
                val goodWidth = resources.getDimensionPixelSize(R.dimen.default_edge_padding) * 2
                authorTextView.visibility = View.INVISIBLE
                for (i in 3 downTo 1) {
                    authorTextView.text = ItemTextFormatter.formatAuthors(contributors, i)
                    authorTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                    if (authorTextView.measuredWidth + goodWidth < IntentUtil.screenWidth() || i == 1) {
                        authorTextView.visibility = View.VISIBLE
                        break
                    }
                }
            }
            else -> {
                // Zero or one contributor skips measuring and formats a single name.
                IntentUtil.setTextOrGone(authorTextView, ItemTextFormatter.formatAuthors(contributors, 1))
            }
        }
        val section = this.section
        val currentUser = FlipboardManager.instance.currentUser
        // A non-owner may invite only on a magazine that has a target, when the current user is a
        // member of that target and the magazine lets contributors invite others.
        val isEligibleMember = if (section != null && section.isMagazine) {
            val magazineTarget = section.meta.magazineTarget
            magazineTarget != null && currentUser.isMemberOf(magazineTarget) && (section.meta.magazineContributorsCanInviteOthers)
        } else {
            false
        }
        // The invite button shows for the owner or an eligible member of a magazine, and is GONE
        // in every other case.
        inviteButton.visibility = if (section != null && section.isMagazine && (section.isOwnedBy(currentUser) || isEligibleMember)) View.VISIBLE else View.GONE
        contributorCount = contributors.size
        contributorAvatars.visibility = View.VISIBLE
        // The avatar pile shows at most the first 5 contributors.
        contributorAvatars.setFacePileList(contributors.map { OverlappingFacePileView.Face(it.name, it.image?.smallestAvailableUrl) }.take(5))
    }

    private fun setMetrics(metrics: List<Metric>) {
        // Caps the metric bar at 4 entries; for example, 6 metrics show the first 4, and 2 show
        // both.
        val metricCount = min(4, metrics.size)
        metricBar.setMetrics(metrics.subList(0, metricCount), shouldHideMetricFunc = { false })
    }

    /**
     * A null section returns early and leaves whatever was bound before.
     */
    override fun bind(parentSection: Section?, section: Section?, coverItem: FeedItem?) {
        if (section == null) {
            return
        }
        this.section = section
        // Falls back to the section's own toc item when no cover item is given.
        boundItem = coverItem ?: section.tocItem
        privacyIcon.visibility = if (section.isPublicMagazine) View.GONE else View.VISIBLE
        if (boundItem != null) {
            boundItem?.let { item ->
                setBackgroundImageView(item)
                // Cached profile metrics are used only when present and not due for refresh.
                // Otherwise they are fetched by activity id and applied on the UI thread, and
                // nothing is set when the item has no activity id.
                if (item.commentary.profileMetrics != null && !item.shouldFetchActivity(System.currentTimeMillis())) {
                    item.commentary.profileMetrics?.let(::setMetrics)
                } else {
                    item.itemActivityId?.let {
                        FlipboardManager.instance.fetchCommentaryResults(listOf(it)) { result ->
                            result.profileMetrics?.let { metrics -> FlipboardManager.instance.runOnUi { setMetrics(metrics) } }
                        }
                    }
                }
                fitTitleText(item.title)
                IntentUtil.setTextOrGone(subtitleTextView, item.description)
            }
        }
        // contributorCount is read when the row is clicked, so it reflects the latest
        // setContributors call, not the count at bind time.
        contributorInfo.setOnClickListener {
            if (contributorCount > 1) {
                if (!section.contributors.isNullOrEmpty()) {
                    SectionUtil.showContributorsDialog(context, section.tocRemoteId, "magazine_cover")
                }
            } else {
                section.meta.profileSectionLink?.let {
                    SectionNavigator.fromFeedLink(it).startActivity(context, "magazine_cover")
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = this.section
        if (section != null && boundItem != null) {
            // Keeps only ContributorsReady events for this section's remote id and ties the
            // subscription to the view's lifecycle. distinctUntilChanged skips repeated identical
            // lists, and observeOn moves the work to the main thread before views are touched.
            Section.FACTORY.observe()
                    .filter { it is Section.SectionEvent.ContributorsReady && it.section.isSameRemoteId(section) }
                    .compose(RxLifecycle.bindToView(this))
                    .map { ItemTextFormatter.filterContributors(it.section, boundItem) }
                    .distinctUntilChanged()
                    .observeOn(ThreadSchedulers.main())
                    .doOnNext { this.setContributors(it) }
                    .subscribe(EmptyObserver())
            // Called after the subscription is in place, so the ready event that loading produces
            // can be received.
            section.loadContributors()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The invite button only starts the share flow; its visibility is decided later in
        // setContributors.
        inviteButton.setOnClickListener { openInviteDialog() }
        metricBar.unselectedTextColor = ViewUtils.getColor(context, R.color.white_in_both)
        bottomGradient.background = ItemTextFormatter.roundedGradient(ViewUtils.getColor(context, R.color.black), 8, 80)
        contributorAvatars.avatarSize = resources.getDimensionPixelSize(R.dimen.block_subtitle_avatar_size)
    }

    /**
     * The background fills the view and the gradient is pinned to the bottom edge at its measured
     * height.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        backgroundImageView.layout(l, t, r, b)
        bottomGradient.layout(l, b - bottomGradient.measuredHeight, r, b)
        val fromX = paddingLeft
        val toX = r - l - paddingRight
        // Each layoutRow result is added to y, so title, subtitle and contributor row stack down
        // from the top.
        var y = 0
        y += ItemLayout.layoutRow(titleTextView, y, fromX, toX, Gravity.START)
        y += ItemLayout.layoutRow(subtitleTextView, y, fromX, toX, Gravity.START)
        y += ItemLayout.layoutRow(contributorInfo, y, fromX, toX, Gravity.START)
        // Starts above the bottom padding and subtracts the info text's height, leaving y as the
        // bottom of the row above it.
        val fromY = b - t - paddingBottom
        y = fromY
        y -= ItemLayout.layoutColumn(infoTextView, y, fromX, toX, Gravity.CENTER_HORIZONTAL)
        // metric bar and privacy icon share the same row above the info text
        ItemLayout.layoutColumn(metricBar, y, fromX, toX, Gravity.START)
        // Uses the same y as the metric bar, so both sit on one row with the icon at the end.
        ItemLayout.layoutColumn(privacyIcon, y, fromX, toX, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the full size from the specs; children do not affect this view's size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0)
        val w = ItemLayout.widthWithMargins(privacyIcon)
        // The icon's width with margins is passed as used width, so the metric bar is measured to
        // fit beside the privacy icon.
        measureChildWithMargins(metricBar, widthMeasureSpec, w, heightMeasureSpec, 0)
    }

    /**
     * Intentionally empty: the cover does not use per-item click listeners.
     */
    override fun setClickListener(itemIndex: Int, onClickListener: View.OnClickListener) {}
    fun isEnabledAt(index: Int) = false

    override fun getView(): View {
        return this
    }

    /**
     * Chooses the background in order: the main item's available image, the item's cover image, an
     * item picked from the section by ItemTextFormatter.firstItem, and finally the default
     * magazine image URL. Info text comes from whichever item supplied the image; the default
     * image sets none.
     */
    private fun setBackgroundImageView(item: FeedItem) {
        val mainItem = item.mainItem
        val backgroundImage = mainItem?.availableImage
        val imageRequestBuilder: ImageManager.RequestBuilder
        when {
            backgroundImage != null -> {
                imageRequestBuilder = ImageManager.from(context).load(backgroundImage)
                setInfoText(mainItem)
            }
            item.coverImage != null -> {
                imageRequestBuilder = ImageManager.from(context).load(item.coverImage)
                setInfoText(item)
            }
            else -> {
                val sectionCoverItem = ItemTextFormatter.firstItem(section?.items, 10)
                when {
                    sectionCoverItem != null -> {
                        imageRequestBuilder = ImageManager.from(context).load(sectionCoverItem.availableImage)
                        setInfoText(sectionCoverItem)
                    }
                    else -> {
                        imageRequestBuilder = ImageManager.from(context).loadUrl(PlayerConfig.getInstance().defaultMagazineImageURLString)
                    }
                }
            }
        }
        imageRequestBuilder.into(backgroundImageView)
    }

    /**
     * A tap on the info text opens the item's source URL with ACTION_VIEW; with no source URL, no
     * new listener is set.
     */
    private fun setInfoText(item: FeedItem) {
        val infoText = ItemTextFormatter.infoText(item)
        IntentUtil.setTextOrGone(infoTextView, infoText)
        item.sourceURL?.let { link ->
            infoTextView.setOnClickListener {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(link))
                )
            }
        }
    }
}
