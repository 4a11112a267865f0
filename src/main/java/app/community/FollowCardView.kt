/*
 * A card that shows a title, a subtitle, an optional avatar and a follow button for a followable
 * section. onMeasure and onLayout place the avatar at the start and the button at the end. The
 * title and subtitle get the width left between them, stacked vertically. There are two binding
 * paths. bindFeedItem looks up or creates the section from a feed item, hides the avatar and shows
 * a follower count. setItem and bindContent show the avatar and can join a follower count to the
 * description. Whichever path has a section wires the follow button to report through onFollow and
 * makes the card open that section.
 */
package app.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.R
import app.feed.prependHashSymbol
import util.StringFormatter
import util.setTextOrGone
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.ItemLayout
import flipboard.gui.bindView
import flipboard.gui.lazyViewDimen
import flipboard.gui.section.ItemTextFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale

class FollowCardView(context: Context) : ItemLayout(context) {
    private val titleView: TextView by bindView(R.id.title)
    private val subtitleView: TextView by bindView(R.id.subtitle)
    private val avatarView: FLMediaView by bindView(R.id.imageView)
    private val followButton: FollowButton by bindView(R.id.followButton)
    private val avatarSize: Int by lazyViewDimen(R.dimen.avatar_size_small)
    private val borderThicknessPx: Int by lazyViewDimen(R.dimen.avatar_border_width_small)

    var item: FeedItem? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)
        // The text views are measured with the avatar and button widths marked as used, so their
        // text does not run under either.
        val spaceUsed = ItemLayout.measuredWidth(avatarView) + ItemLayout.measuredWidth(followButton)
        measureChildWithMargins(titleView, widthMeasureSpec, spaceUsed, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, spaceUsed, heightMeasureSpec, 0)

        // The height is the tallest of the avatar, the stacked title plus subtitle, and the
        // button, plus vertical padding; for example, avatar 40, title 20 + subtitle 16 = 36, and
        // button 32 give 40 + padding.
        var desiredHeight = Math.max(ItemLayout.measuredHeight(avatarView),
            Math.max(ItemLayout.measuredHeight(titleView) + ItemLayout.measuredHeight(subtitleView), ItemLayout.measuredHeight(followButton)))
        desiredHeight += paddingTop + paddingBottom
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), desiredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftSide = paddingLeft
        // The bounds are converted to local coordinates, so the right and bottom edges are
        // relative to this view's own width and height.
        val rightSide = right - left - paddingRight
        val topSide = paddingTop
        val bottomSide = bottom - top - paddingBottom

        // The text column starts at the left padding plus the value that layoutStart returns for
        // the avatar, and the subtitle's top is the title's top plus the value that layoutText
        // returns for the title.
        val x = leftSide + ItemLayout.layoutStart(avatarView, leftSide, topSide, bottomSide, Gravity.TOP)
        val y = topSide + ItemLayout.layoutText(titleView, topSide, x, rightSide, Gravity.LEFT)
        ItemLayout.layoutText(subtitleView, y, x, rightSide, Gravity.LEFT)
        ItemLayout.layoutEnd(followButton, rightSide, topSide, bottomSide, Gravity.TOP)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.feed_follow_card_view, this)
    }

    /**
     * Called with this card when the follow button is clicked; while null, the click does nothing.
     */
    var onFollow: ((FollowCardView) -> Unit)? = null

    fun bindFeedItem(feedItem: FeedItem, section: Section?) {
        item = feedItem
        // A null remoteid leaves followedSection null, so neither the follow button nor the card
        // click is wired.
        val followedSection = feedItem.remoteid?.let {
            FlipboardManager.instance.currentUser.findOrCreateSection(it, feedItem.feedType, feedItem.title, feedItem.service, feedItem.imageUrl, false)
        }
        titleView.text = feedItem.title?.uppercase(Locale.getDefault())?.prependHashSymbol()
        // Null or 0 followers passes a null subtitle to setTextOrGone; 1 uses the singular string;
        // any other count is formatted through ItemTextFormatter.formatCount.
        val subtitle = when (val count = feedItem.followers ?: 0) {
            0 -> null
            1 -> context.getString(R.string.followers_1_language)
            else -> StringFormatter.format(context.getString(R.string.followers_many, ItemTextFormatter.formatCount(count)))
        }
        subtitleView.setTextOrGone(subtitle)

        // This path always hides the avatar, even though imageUrl is passed to
        // findOrCreateSection.
        avatarView.visibility = View.GONE

        if (followedSection != null) {
            followButton.from = "follow_discovery"
            followButton.section = followedSection
            section?.tocRemoteId?.let {
                followButton.feedId = it
            }
            followButton.setOnClickListener {
                onFollow?.invoke(this@FollowCardView)
            }
            setOnClickListener {
                SectionNavigator.fromSection(followedSection).startActivity(context, "follow_discovery")
            }
        }
    }

    fun setItem(configSection: ConfigSection) {
        val feedId = configSection.remoteid?.toString()
        // The current user's existing section is preferred, and otherwise a new Section is built
        // from the config; a null remoteid gives no section and so no click handling.
        val configuredSection: Section? = feedId?.let { FlipboardManager.instance.currentUser.getSection(it) ?: Section(configSection) }
        bindContent(configSection.title, configSection.description, configSection.imageURL, configuredSection, null)
    }

    fun bindContent(title: String?, subtitle: String?, imageUrl: String?, section: Section?, followSection: Section?, followers: Int = 0) {
        titleView.text = title
        // With followers, the subtitle is prefixed by the follower count
        val text = if (followers > 0) {
            // For example, 1 follower gives the singular text and 5 gives the formatted plural; a
            // blank subtitle leaves just that text, and otherwise the in_language string and the
            // subtitle are appended.
            val followersText = if (followers == 1) {
                context.getString(R.string.followers_1_language)
            } else {
                StringFormatter.format(context.getString(R.string.followers_many_language), followers)
            }
            if (subtitle.isNullOrBlank()) followersText else followersText + context.getString(R.string.in_language) + subtitle
        } else {
            subtitle
        }
        subtitleView.setTextOrGone(text)
        // The avatar is bound at the small avatar size and border width resolved from dimens.
        ItemTextFormatter.bindAvatar(context, title, imageUrl, avatarView, avatarSize, borderThicknessPx)

        // The button's section is the one followed and opened, while followSection only supplies
        // the feed id.
        if (section != null) {
            followButton.from = "follow_discovery"
            followButton.section = section
            followSection?.tocRemoteId?.let {
                followButton.feedId = it
            }
            followButton.setOnClickListener {
                onFollow?.invoke(this@FollowCardView)
            }
            setOnClickListener {
                SectionNavigator.fromSection(section).startActivity(context, "follow_discovery")
            }
        }
    }
}
