/*
 * Fills and arranges a tablet attribution header for a feed item: avatar, author title, an
 * optional flipped or reshared line, a service icon, a subtitle and a topic tag. bind() copies
 * data from a Section and FeedItem into the child views; for a reshare it swaps serviceItem to the
 * original post so the author details describe that post, then calls buildSubtitle. onMeasure and
 * onLayout stack a full-width flipped title above a band in which the avatar sits at the start,
 * the topic tag at the end, and the title, retweet row and service/subtitle row run beside the
 * avatar. bind must run before the view is attached, because the attach and detach hooks read the
 * lateinit item.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import app.R
import extensions.StringFormatter
import extensions.ViewUtils
import flipboard.gui.AttributionUtil
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.ItemLayout
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import flipboard.util.ImageManager
import app.feed.SocialHelper
import app.feed.TimeFormatter

class AttributionTablet(context: Context, attrs: AttributeSet) : ItemLayout(context, attrs), SectionItemBinder {

    private val retweetIconView: ImageView by bindView(this, R.id.retweet_icon_view)
    private val retweetAuthorTextView: FLStaticTextView by bindView(this, R.id.retweet_author_text_view)

    private var retweetViews: List<View> = emptyList()
    /**
     * Registered on the original post while the view is in a window and removed again on detach.
     */
    private val itemObserver = AttributionTabletCommentaryObserver(this)


    /**
     * The context is cast to Activity, so the view must be inflated from an Activity context or
     * the cast throws ClassCastException.
     */
    private fun handleClick(view: View) {
        SocialHelper.openComments(item, section, context as Activity, "layout_button", false)
    }

    init {
        setOnClickListener(::handleClick)
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        // serviceItem starts as the primary item; findOriginal gives the post it reshares, and an
        // identity mismatch below means this is a reshare.
        this.serviceItem = item.primaryItem
        val originalServicePost = serviceItem.findOriginal()
        val replyAuthorLink = item.authorSectionLink
        // Identity (===), not equality: only an item that is its own primary item and carries an
        // author link takes the reply path, which shows that link's title and avatar and hides the
        // service icon.
        if (item === serviceItem && replyAuthorLink != null) {
            titleTextView.text = replyAuthorLink.title

            if (replyAuthorLink.image != null) {
                avatarImageView.visibility = View.VISIBLE
                ImageManager.create(context).circleCrop().loadImage(replyAuthorLink.image).withPlaceholderResource(R.drawable.avatar_placeholder).into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }
            serviceIconView.visibility = View.GONE

        } else {
            val linkActiveColor = if (inverted) ViewUtils.getColorCompat(context, R.color.text_inverted_primary) else ViewUtils.getThemeColor(context, R.attr.linkColor)
            // From here on serviceItem is the original post, so the avatar, title and service icon
            // below describe the original author rather than the resharer.
            if (originalServicePost !== serviceItem) {
                val retweetedPost = serviceItem
                serviceItem = originalServicePost

                // A flip names the flipper; the magazine is added as a tappable link only when a
                // magazine link exists and is not the section already on screen, otherwise only
                // the name is formatted in.
                if (retweetedPost.service == "flipboard") {
                    flippedTitleTextView.visibility = View.VISIBLE
                    val retweetedPostAuthorName = retweetedPost.authorDisplayName

                    val retweetedPostSource = retweetedPost.magazineSectionLink
                    if (retweetedPostSource != null && !section.matchesLink(retweetedPostSource)) {
                        val format = resources.getString(R.string.follow_attribution_flipped_magazine)
                        val formattedString = StringFormatter.format(
                            format, retweetedPostAuthorName, retweetedPostSource.title
                        )
                        flippedTitleTextView.text = FLTextUtil.createLinkedText(
                            formattedString, listOf(retweetedPostSource), section,
                            item.getFlintAd(), "sectionLink", linkActiveColor, null
                        )
                    } else {
                        val text = resources.getString(R.string.follow_attribution_flipped)
                        flippedTitleTextView.text = StringFormatter.format(text, retweetedPostAuthorName)
                    }
                } else {
                    // the resharer is read from retweetedPost, since serviceItem now holds the original post
                    val itemWithTopic = if (item.isStatus) item else retweetedPost

                    // Non-flipboard reshares get the retweet row, which onLayout places under the
                    // title.
                    retweetAuthorTextView.visibility = View.VISIBLE
                    retweetAuthorTextView.text = itemWithTopic.authorDisplayName

                    retweetIconView.visibility = View.VISIBLE

                    retweetViews = listOf(retweetIconView, retweetAuthorTextView)
                }
            }
            val authorImage = serviceItem.authorImage
            val authorImageUrl = authorImage?.image
            // The URL comes from serviceItem, so for a reshare this is the original author's
            // picture.
            if (authorImageUrl != null) {
                ImageManager.create(context).circleCrop().loadUrl(authorImageUrl).withPlaceholderResource(R.drawable.avatar_placeholder).into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }

            // Set once the magazine-liked title is written, so the plain author title below does
            // not overwrite it.
            var displayedEndorsement = false

            if (serviceItem.service == "flipboard" &&
                serviceItem.magazineSectionLink != null) {
                val sourceLink = serviceItem.magazineSectionLink
                // Needs a non-blank magazine title and a magazine other than the current section.
                if (sourceLink.title.isNullOrBlank().not() && !section.matchesLink(sourceLink)) {
                    val text = resources.getString(R.string.follow_attribution_flipped_magazine_liked)
                    val formattedString = StringFormatter.format(
                        text, serviceItem.getAuthorDisplayName(), sourceLink.title
                    )
                    titleTextView.text = FLTextUtil.createLinkedText(
                        formattedString, listOf(sourceLink), section,
                        item.getFlintAd(), "sectionLink", linkActiveColor, null
                    )
                    displayedEndorsement = true
                }
            }

            if (!displayedEndorsement) {
                // Default title: the author name linked to serviceItem's section links, using the
                // theme link color and no flint ad.
                titleTextView.text = FLTextUtil.createLinkedText(
                    serviceItem.getAuthorDisplayName(), serviceItem.getSectionLinks(),
                    section, null, "layout", ViewUtils.getThemeColor(context, R.attr.linkColor), null
                )
            }

            val flipboardManager = FlipboardManager.instance
            val configService = flipboardManager.getConfigService(serviceItem.service)

            // The icon shows only when a service is set, it is not "googlereader" and its config
            // has icon32URL.
            if (serviceItem.service != null && serviceItem.service != "googlereader" && configService.icon32URL != null) {
                ImageManager.create(context).loadUrl(configService.icon32URL).intoMediaView(serviceIconView)
            } else {
                serviceIconView.visibility = View.GONE
            }
        }

        // Runs after serviceItem is settled, because the subtitle's verb text is built from
        // serviceItem.
        buildSubtitle()

        val believer = item.topicSectionLink
        // The tag is bound only for a link with a non-blank title, and stays hidden while
        // inverted.
        if (believer != null && believer.title.isNullOrBlank().not()) {
            relatedTopicTagView.bindTopic(section, item, believer)
            relatedTopicTagView.visibility = if (inverted) View.GONE else View.VISIBLE
        }

        // Checked last so it overrides any avatar visibility set above.
        if (item.hideAvatar) {
            avatarImageView.visibility = View.GONE
        }

        // Only "high" gets the start drawable; passing null for every other value clears a
        // drawable left over from an earlier bind.
        val contentQuality = if (item.contentQuality == "high") {
            ViewUtils.getDrawableCompat(context, R.drawable.content_quality_high)
        } else {
            null
        }
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(contentQuality, null, null, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Must resolve to the same original post as onDetachedFromWindow, so that the removal
        // matches this registration.
        item.primaryItem.findOriginal().addObserver(itemObserver)
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        item.primaryItem.findOriginal().removeObserver(itemObserver)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingStart = paddingLeft
        // A right-edge coordinate, not a padding size: width minus right padding, used as the end
        // bound for blocks.
        val paddingEnd = right - left - paddingRight
        val availableHeight = bottom - top - paddingBottom

        var currentTop = paddingTop
        val layout = ItemLayout

        currentTop += layout.layoutBlock(
            flippedTitleTextView, currentTop, paddingStart,
            paddingEnd, Gravity.START
        )

        val avatarHeight = layout.measuredHeight(avatarImageView)
        val topicHeight = layout.measuredHeight(relatedTopicTagView)
        // Avatar and topic tag are centred in a shared band; with avatar 48 and tag 32 the band is
        // 48 and the tag sits 8 lower.
        val bandHeight = avatarHeight.coerceAtLeast(topicHeight)

        // currentTop is not advanced here, so the title starts level with the top of the avatar
        // band.
        layout.layoutBlock(
            avatarImageView,
            currentTop + (bandHeight - avatarHeight) / 2,
            paddingStart, paddingEnd, Gravity.START
        )

        layout.layoutBlock(
            relatedTopicTagView,
            currentTop + (bandHeight - topicHeight) / 2,
            paddingStart,
            paddingEnd,
            Gravity.END
        )

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Text starts just past the avatar: in RTL that is the right edge minus the avatar width,
        // otherwise the left inset plus it.
        val textStart = if (isRtl)
            paddingEnd - layout.measuredWidth(avatarImageView)
        else
            paddingStart + layout.measuredWidth(avatarImageView)

        var currentLeft = textStart
        layout.layoutSide(
            titleTextView,
            currentLeft, currentTop, availableHeight,
            Gravity.TOP, isRtl
        )
        currentTop += layout.measuredHeight(titleTextView)

        val retweetIconHeight = layout.measuredHeight(retweetIconView)
        val retweetTextHeight = layout.measuredHeight(retweetAuthorTextView)
        val retweetBandHeight = retweetIconHeight.coerceAtLeast(retweetTextHeight)

        // layoutSide returns the width it used, which moves the retweet author text past the icon.
        val retweetIconWidth = layout.layoutSide(
            retweetIconView, textStart, currentTop + (retweetBandHeight - retweetIconHeight) / 2, availableHeight,
            Gravity.TOP, isRtl
        )
        currentLeft += retweetIconWidth

        layout.layoutSide(
            retweetAuthorTextView, currentLeft, currentTop + (retweetBandHeight - retweetTextHeight) / 2,
            availableHeight, Gravity.TOP, isRtl
        )
        currentTop += retweetBandHeight

        val serviceIconHeight = layout.measuredHeight(serviceIconView)
        // Dividing by lineCount gives one line's height, so the icon centres on the first subtitle
        // line; a 60px three-line subtitle yields 20, and coerceAtLeast(1) avoids dividing by
        // zero.
        val subtitleTextHeight = layout.measuredHeight(subtitleTextView) / subtitleTextView.lineCount.coerceAtLeast(1)
        val serviceBandHeight = serviceIconHeight.coerceAtLeast(subtitleTextHeight)

        // currentLeft is reset from textStart so the subtitle follows the service icon rather than
        // the retweet row.
        currentLeft = textStart + layout.layoutSide(
            serviceIconView, textStart, currentTop + (serviceBandHeight - serviceIconHeight) / 2,
            availableHeight, Gravity.TOP, isRtl
        )

        layout.layoutSide(
            subtitleTextView, currentLeft, currentTop,
            availableHeight, Gravity.TOP, isRtl
        )

    }

    /**
     * Width is always taken from the spec; height is the padding plus the flipped title plus the
     * tallest of the avatar, the topic tag and the text stack.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        var measuredHeight = paddingTop + paddingBottom
        measureChildView(flippedTitleTextView, widthMeasureSpec, heightMeasureSpec)
        val layout = ItemLayout
        val titleHeight = layout.measuredHeight(flippedTitleTextView)

        measuredHeight += titleHeight

        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        val avatarWidth = layout.measuredWidth(avatarImageView)
        val topicStart = avatarWidth
        // The tag is limited to half of what is left after the avatar; with width 600, padding 20
        // on each side and a 48px avatar, the margin is (600-40-48)/2 = 256, and since
        // measureChildWithMargins also subtracts padding, the tag gets 600-40-304 = 256.
        val topicMargin = (availableWidth - paddingLeft - paddingRight - avatarWidth) / 2

        measureChildWithMargins(
            relatedTopicTagView, widthMeasureSpec, topicStart + topicMargin,
            heightMeasureSpec, 0
        )
        // Text rows are measured with both the avatar and the tag widths removed, so they cannot
        // run under the end-aligned tag.
        val textStart = topicStart + layout.measuredWidth(relatedTopicTagView)

        measureChildWithMargins(
            titleTextView, widthMeasureSpec, textStart,
            heightMeasureSpec, 0
        )
        val titleTextHeight = layout.measuredHeight(titleTextView)

        measureChildWithMargins(retweetIconView, widthMeasureSpec, textStart, heightMeasureSpec, 0)
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec,
            textStart + layout.measuredWidth(retweetIconView), heightMeasureSpec, 0)
        val retweetHeight = layout.measuredHeight(retweetIconView).coerceAtLeast(
            layout.measuredHeight(retweetAuthorTextView))
        val serviceStart = textStart

        measureChildWithMargins(serviceIconView, widthMeasureSpec, serviceStart, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec,
            serviceStart + layout.measuredWidth(serviceIconView), heightMeasureSpec, 0)
        val serviceAndSubtitleHeight = layout.measuredHeight(serviceIconView).coerceAtLeast(
            layout.measuredHeight(subtitleTextView))

        // Stacked text height is title plus retweet row plus service row, matching the order
        // onLayout places them.
        val textHeight = titleTextHeight + retweetHeight + serviceAndSubtitleHeight
        measuredHeight += layout.measuredHeight(avatarImageView).coerceAtLeast(textHeight)
            .coerceAtLeast(layout.measuredHeight(relatedTopicTagView))
        setMeasuredDimension(availableWidth, measuredHeight)
    }

    /**
     * item and section are set only by bind; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section
    private var inverted: Boolean = false
    /**
     * Either item's primary item or, for a reshare, the original post it points to.
     */
    private lateinit var serviceItem: FeedItem

    private val titleTextView: FLTextView by bindView(this, R.id.item_title_text_view)
    private val avatarImageView: ImageView by bindView(this, R.id.item_author_image_view)
    private val serviceIconView: FLMediaView by bindView(this, R.id.service_icon_view)
    private val subtitleTextView: FLTextView by bindView(this, R.id.item_subtitle_text_view)
    private val flippedTitleTextView: FLTextView by bindView(this, R.id.social_item_header_flipped)
    private val relatedTopicTagView: TopicTagView by bindView(this, R.id.related_topic_badge)

    /**
     * Text colors are redone only when the flag changes, but the background is set on every call.
     */
    override fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateTextColors()
            flippedTitleTextView.applyInverted(inverted)
            titleTextView.applyInverted(inverted)

            subtitleTextView.applyInverted(inverted)
            val subtitleTextColor = if (inverted) ViewUtils.getColorCompat(context, R.color.text_inverted_secondary) else ViewUtils.getThemeColor(context, R.attr.textSecondary)
            subtitleTextView.setTextColor(subtitleTextColor)
        }
        setBackgroundResource(if (inverted) R.drawable.attribution_background_inverted else R.drawable.attribution_background)
    }

    /**
     * Also hides the topic tag when inverted; because buildSubtitle calls this, every bind
     * reapplies that rule after the tag was made visible.
     */
    private fun updateTextColors() {
        val titleColor = if (inverted) ViewUtils.getColorCompat(context, R.color.text_inverted_primary) else ViewUtils.getThemeColor(context, R.attr.textPrimary)
        titleTextView.setTextColor(titleColor)
        flippedTitleTextView.setTextColor(titleColor)

        if (inverted) {
            relatedTopicTagView.visibility = View.GONE
        }
    }

    /**
     * Joins the date, the verb text and the reason text with the dot separator, skipping nulls;
     * with only a date and a verb the result is "date", separator, "verb".
     */
    private fun buildSubtitle() {
        val shouldShowTimestamp = !item.hideTimelineDate()
        // getDateCreated is multiplied by 1000, treating it as seconds and passing milliseconds to
        // the formatter.
        val dataString = if (shouldShowTimestamp) TimeFormatter.formatDate(context, item.getDateCreated() * 1000).toString() else null

        val verbNoun = ViewUtils.toStringOrNull(AttributionUtil.getSubtitleText(context, serviceItem))

        var appearedInSectionString: String? = null
        val appearedInSectionLinks = item.getReason()?.getSectionLinks()
        val appearedInSection = appearedInSectionLinks?.let {
            it.getOrNull(0)
        }
        // The reason is shown only when its first section link is not the section on screen; its
        // own text is preferred, falling back to that link's referringText.
        if (appearedInSection != null && !section.matchesLink(appearedInSection)) {
            appearedInSectionString = item.getReason()?.getText() ?: appearedInSection.referringText
        }


        val subtitleParts = listOfNotNull(dataString, verbNoun, appearedInSectionString)
        val subtitleTextStr = subtitleParts.joinToString(resources.getString(R.string.dot_separator))
        ViewUtils.setTextOrHide(subtitleTextView, subtitleTextStr)

        updateTextColors()
    }

    companion object {

        /**
         * Exposes the private buildSubtitle outside the class; bind must have run first, since it
         * reads item, section and serviceItem.
         */
        fun updateSubtitle(view: AttributionTablet) {
            view.buildSubtitle()
        }
    }
}
