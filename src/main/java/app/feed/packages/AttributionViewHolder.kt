/*
 * Binds the attribution row of a feed item, which is an avatar, an actor name and a reason label,
 * all chosen from the item and the section it is shown in. bind is the entry point. Status items
 * go through bindStatus with the container forced visible and not clickable. Other items go
 * through bindAttribution, with a click that opens the item layout. Both paths set hasAuthor
 * before they pick the reason, because that choice reads it, and on every call both set the
 * avatar, name and reason views so a reused holder shows nothing from its previous item.
 */
package app.feed.packages

import android.content.Context
import android.view.View
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import util.ColorFilterUtil
import helpers.Format
import extensions.getColorCompat
import extensions.getDrawableCompat
import extensions.getThemeColor
import util.setTextOrGone
import app.feed.SectionItemActions
import app.feed.insertHashBefore
import app.feed.isPersonFollow
import app.feed.isPersonFollowLike
import app.feed.isPersonFollowOrLike
import uh.R

/**
 * Item attribution: "actor" name, optional avatar and reason text.
 */
class AttributionViewHolder(
        private val section: Section,
        itemView: View,
        private val actionHandler: SectionItemActions,
        useAccentColor: Boolean,
        private val hideContainerWhenEmpty: Boolean = false,
) {
    private val attributionContainer: View = itemView.findViewById(R.id.package_item_attribution_container)
    private val actorAvatar: FLMediaView = itemView.findViewById(R.id.package_item_attribution_actor_avatar)
    private val actorName: TextView = itemView.findViewById(R.id.package_item_attribution_actor_name)
    private val reasonText: TextView = itemView.findViewById(R.id.package_item_attribution_reason)

    private val context = itemView.context

    private val accentColor: Int = context.getColorCompat(R.color.article_list_accent)
    /**
     * Kept as a field because bindStatus also tints the branding icon with this color, so the icon
     * matches the reason text.
     */
    private val reasonTextColor: Int = if (useAccentColor) accentColor else context.getThemeColor(R.attr.article_list_tertiary)

    /**
     * True only when the most recent bind showed an author name and avatar; it can be read from
     * outside but only the bind paths write it.
     */
    var hasAuthor: Boolean = false
        private set

    init {
        // "Actor" name color is accent or author_name_color depending on context.
        // Reason text color is accent or "tertiary" depending on context.
        actorName.setTextColor(if (useAccentColor) accentColor else context.getThemeColor(R.attr.author_name_color))
        reasonText.setTextColor(reasonTextColor)
    }

    /**
     * isContinuation only matters for non-status items, where true means no attribution is shown;
     * status items ignore it.
     */
    fun bind(item: FeedItem, isContinuation: Boolean) {
        if (item.isStatus) {
            // Clears a listener left by an earlier non-status bind, since the same holder is
            // rebound to different items.
            attributionContainer.setOnClickListener(null)
            attributionContainer.isClickable = false
            attributionContainer.visibility = View.VISIBLE
            bindStatus(item)
        } else {
            // Visibility is not set here; bindAttribution decides it.
            attributionContainer.setOnClickListener { actionHandler.openItemLayout(item) }
            bindAttribution(item, isContinuation)
        }
    }

    private fun bindAttribution(item: FeedItem, isContinuation: Boolean) {
        // Continuation items, bundles and sections with an nglConfig get an empty attribution; the
        // container is hidden only when hideContainerWhenEmpty is set, otherwise it keeps whatever
        // visibility it already had.
        if (isContinuation || section.isBundle || section.nglConfig != null) {
            hasAuthor = false
            if (hideContainerWhenEmpty) attributionContainer.visibility = View.GONE
            actorAvatar.visibility = View.GONE
            actorName.setTextOrGone(null)
            reasonText.setTextOrGone(null)
            // Removes any branding icon a previous status bind put on the reason text.
            reasonText.setCompoundDrawables(null, null, null, null)
            return
        }

        attributionContainer.visibility = View.VISIBLE
        // Author link: never on profiles; on magazines, communities and likes feeds, or for person follow/like items
        val sectionLink = when {
            // Profile is tested first, so even a person follow or like item shown in a profile
            // gets no author link.
            section.isProfile -> null
            section.isMagazine || section.isCommunity || section.isLikesFeed -> item.primaryItem.authorSectionLink
            isPersonFollowOrLike(item) -> item.primaryItem.authorSectionLink
            else -> null
        }

        // Avatar image & author name
        val authorName = sectionLink?.authorDisplayName ?: sectionLink?.authorUsername
        // The display name wins over the username, but ?: falls back only on null, so an empty
        // display name is not replaced by the username and counts as no author.
        if (sectionLink != null && !authorName.isNullOrBlank()) {
            hasAuthor = true
            actorAvatar.visibility = View.VISIBLE
            ImageManager.with(context).circleCrop().placeholder(R.drawable.avatar2).load(sectionLink.authorImage).into(actorAvatar)
            actorName.setTextOrGone(authorName)
        } else {
            hasAuthor = false
            actorAvatar.visibility = View.GONE
            actorName.setTextOrGone(null)
        }

        // Attribution label
        val reasonSimple = item.reasonSimple ?: section.meta.reasonSimple
        // Branch order matters: magazines and communities never show a reason, author or profile
        // cases come next, and only then is reasonSimple used.
        val reason = when {
            section.isMagazine || section.isCommunity -> null
            // With an author or on a profile, a follow-like item gets the engagement label, and a
            // follow item, profile or likes feed gets the "from magazine" label.
            hasAuthor || section.isProfile -> when {
                isPersonFollowLike(item) -> context.getString(R.string.section_item_engagement_label)
                isPersonFollow(item) || section.isProfile || section.isLikesFeed -> buildMagazineLabel(item, context, section.isProfile)
                else -> null
            }
            // Dropped when section.matchesLink accepts the reason's first section link, or when
            // there is no reason at all.
            reasonSimple == null || (section.matchesLink(reasonSimple.sectionLinks?.firstOrNull())) -> null
            else -> {
                val sectionLink = reasonSimple.sectionLinks?.firstOrNull()
                // For a topic link with a title, insertHashBefore marks the title inside the text.
                // A null title falls back to the raw text, and a null text stays null.
                if (sectionLink != null && sectionLink.type == "topic") {
                    sectionLink.title?.let { title -> reasonSimple.text?.insertHashBefore(title) } ?: reasonSimple.text
                } else {
                    reasonSimple.text
                }
            }
        }
        reasonText.setTextOrGone(reason)
        // Status binds may have added an icon; non-status reasons never carry one.
        reasonText.setCompoundDrawables(null, null, null, null)
    }

    private fun bindStatus(item: FeedItem) {
        // Author link only for Flipboard status items
        val authorLink = item.takeIf { it.service == "flipboard" }?.primaryItem?.authorSectionLink

        // Avatar image & author name
        val authorName = authorLink?.authorDisplayName ?: authorLink?.authorUsername
        // The same null-only fallback applies here: an empty display name means no author.
        if (authorLink != null && !authorName.isNullOrBlank()) {
            hasAuthor = true
            actorAvatar.visibility = View.VISIBLE
            ImageManager.with(context).circleCrop().placeholder(R.drawable.avatar2).load(authorLink.authorImage).into(actorAvatar)
            actorName.setTextOrGone(authorName)
        } else {
            hasAuthor = false
            actorAvatar.visibility = View.GONE
            actorName.setTextOrGone(null)
        }

        // Attribution label
        val reason = when {
            // Tweets show the author in the tweet string. Retweets also need the original author's
            // name, and without it the reason is null. A blank author name gives no reason.
            item.primaryItem.isAttributionTweet -> item.primaryItem.authorDisplayName?.takeIf { it.isNotBlank() }?.let {
                if (!item.primaryItem.isRetweetText) {
                    Format.format(context.getString(R.string.section_item_attribution_tweet), it)
                } else {
                    item.primaryItem.findOriginal().authorDisplayName?.let { originalAuthor ->
                        Format.format(context.getString(R.string.section_item_attribution_retweet), it, originalAuthor)
                    }
                }
            }
            item.primaryItem.isAttributionYouTube -> context.getString(R.string.section_item_attribution_youtube)
            // Reads the hasAuthor value just set above, so this block must stay after the author
            // binding.
            hasAuthor && !section.isMagazine && !section.isCommunity -> buildMagazineLabel(item, context, section.isProfile)
            else -> null
        }
        reasonText.setTextOrGone(reason)

        // "Branding" icon only appears on tweet and YouTube attribution items.
        // Tint it same as reason text color.
        val iconRes = when {
            // No reason means no icon; for example, a tweet with a blank author name gets neither.
            reason.isNullOrBlank() -> null
            item.primaryItem.isAttributionTweet -> R.drawable.actionbar_twitter_icon
            item.primaryItem.isAttributionYouTube -> R.drawable.package_attribution_youtube
            else -> null
        }
        // setCompoundDrawables uses the drawable's existing bounds, which is why the tinted icon
        // gets a square size from the header title height before it is placed in the start slot.
        reasonText.setCompoundDrawables(
                iconRes?.let { iconRes ->
                    ColorFilterUtil.tint(context.getDrawableCompat(iconRes), reasonTextColor).apply {
                        val size = context.resources.getDimensionPixelSize(R.dimen.author_header_title_height)
                        setBounds(0, 0, size, size)
                    }
                },
                null, null, null
        )
    }

    companion object {
        /**
         * A blank or missing magazine title yields null on profiles and the stock magazine name
         * elsewhere; a real title is formatted into the "from" string.
         */
        private fun buildMagazineLabel(item: FeedItem, context: Context, isProfile: Boolean): String? {
            val magazineLabel = item.primaryItem.magazineSectionLink?.title?.takeIf { it.isNotBlank() } ?: return if (isProfile) null else context.getString(R.string.stock_magazine_name)
            return Format.format(context.getString(R.string.section_item_attribution_from), magazineLabel)
        }
    }
}
