/*
 * Builds the attribution bar shown with a feed item: a face pile of avatars, a badge for the
 * attribution kind, a title naming who shared or posted, and a subtitle describing the action.
 * Callers bind it through bindReferredItems or bindSingleItem. Each stores item and section, picks
 * a list of display attributions, and passes that list to getTitleText, getSubtitleText,
 * buildFacePileItems and setBadge. Title and subtitle are spannables mixing medium-typeface spans,
 * colored username spans and clickable spans that open a section through SectionNavigator. Link
 * colors are read from inverted while the text is built, so inverted must be set before binding
 * for links to match.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ItemFromServer
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import resources.ColorRes
import resources.ColorRes2
import resources.DimenRes
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import toolbox.StringFormatter
import toolbox.ViewUtils
import app.feed.CustomTypefaceSpan

class ItemActionBarAttribution constructor(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    /**
     * These four views are looked up by id in the layout that init inflates into this view.
     */
    private val avatarView: OverlappingFacePileView by bindView(IdRes.facePile)
    private val badgeView: AttributionBadgeView by bindView(IdRes.attributionBadge)
    private val titleView: FLTextView by bindView(IdRes.titleText)
    private val subtitleView: FLTextView by bindView(IdRes.subtitleText)
    /**
     * Both are set at the start of each bind method. getTitleText and getSubtitleText read them,
     * so calling either before a bind throws UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section

    /**
     * The setter recolors title and subtitle right away. Spans that are already built keep the
     * colors chosen when they were created.
     */
    var inverted: Boolean = false
        set(isInverted) {
            val primaryTextColor: Int = if (isInverted) {
                ViewUtils.getColor2(context, ColorRes2.invertedText)
            } else {
                ViewUtils.getColor(context, ColorRes.textPrimary)
            }

            for (textView: FLTextView in listOf(titleView, subtitleView)) {
                textView.setTextColor(primaryTextColor)
                textView.applyInverted(isInverted)
                field = isInverted
            }
        }

    /**
     * Inflating with this as the root attaches the layout's children directly to this
     * LinearLayout, which is then forced horizontal.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.item_action_bar_attribution, this)
        orientation = HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(DimenRes.attribution_avatar_size)
    }

    /**
     * Spans the substituted text by reusing the "%s" position found in the raw template. This
     * assumes the template has a "%s" and nothing before it that changes length when formatted.
     * For a template such as "Added to %s" with replacement "Tech", the index is 9 and the end is
     * 13, so the link and medium-typeface spans cover exactly "Tech".
     */
    private fun buildLinkedText(s: String, replacement: String, coloredLinkSpan: FLTextUtil.ColoredLinkSpan): SpannableStringBuilder {
        val replacementIndex: Int = s.indexOf("%s")
        val formattedString: String = StringFormatter.format(s, replacement)
        val endIndex: Int = replacementIndex + replacement.length
        val builder = SpannableStringBuilder(formattedString)
        builder.setSpan(coloredLinkSpan, replacementIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        val mediumTypeface: Typeface = FlipboardManager.instance.mediumTypeface
        val customTypefaceSpan = CustomTypefaceSpan(mediumTypeface)
        builder.setSpan(customTypefaceSpan, replacementIndex, endIndex, 0)
        return builder
    }

    /**
     * Replaces the first "%s" by hand instead of formatting, so spans inside the sequence survive;
     * string formatting would flatten it to plain text. The literal two-character "%s" is skipped.
     * "Shared by %s" with a styled name becomes "Shared by " plus the styled name plus an empty
     * tail. The template must contain "%s".
     */
    private fun formatWithResource(formattedStringResource: Int, sequence: CharSequence): SpannableStringBuilder {
        val stringFormat = context.resources.getString(formattedStringResource)
        val replacementIndex = stringFormat.indexOf("%s")
        val builder = SpannableStringBuilder()
        builder.append(stringFormat.subSequence(0, replacementIndex))
        builder.append(sequence)
        builder.append(stringFormat.subSequence(replacementIndex + 2, stringFormat.length))
        return builder
    }

    /**
     * When any attribution is a retweet whose original has an author name, the pile shows only
     * that original author. Otherwise it shows one face per attribution, skipping those without a
     * display name. An image URL may be null.
     */
    private fun buildFacePileItems(displayAttributions: List<FeedItem>): List<OverlappingFacePileView.Face> {
        val retweet: FeedItem? = displayAttributions.firstOrNull { it.isRetweetText }

        val original: ItemFromServer?
        if (retweet == null || !retweet.isRetweetText) {
            original = null
        } else {
            original = retweet.findOriginal()
        }

        val originalAuthorName = original?.authorDisplayName
        if (original != null && originalAuthorName != null) {
            return listOf(OverlappingFacePileView.Face(originalAuthorName, original.authorImage?.smallestAvailableUrl))
        } else {
            return displayAttributions.mapNotNull { item: FeedItem ->
                val authorDisplayName = item.authorDisplayName ?: return@mapNotNull null
                OverlappingFacePileView.Face(authorDisplayName, item.authorImage?.smallestAvailableUrl)
            }
        }
    }

    /**
     * Checks the bound primary item first (retweet, then a tweet with a distinct original), then
     * the first attribution's kind (add, like, tweet). It returns null when none match. The list
     * must be non-empty because first() throws otherwise.
     */
    private fun getSubtitleText(displayAttributions: List<FeedItem>): CharSequence? {
        val firstDisplayAttribution = displayAttributions.first()

        val primaryItem = item.primaryItem
        if (primaryItem.isRetweetText) {
            val authorDisplayName = primaryItem.authorDisplayName
            // A null or empty author name falls through to the else below and is returned as is,
            // so the subtitle is left empty.
            if (!authorDisplayName.isNullOrEmpty()) {
                // When the author belongs to the current section, the name is shown in medium
                // weight without a link, followed by the colored @username.
                if (isAuthorInSection(primaryItem, section)) {
                    val builder = SpannableStringBuilder(authorDisplayName)
                    val mediumTypeface = FlipboardManager.instance.mediumTypeface
                    builder.setSpan(CustomTypefaceSpan(mediumTypeface), 0, builder.length, 0)
                    val authorUsername = primaryItem.authorUsername
                    if (authorUsername != null) {
                        builder.append(" ")
                        builder.append(getUsernameSpan(authorUsername))
                    }
                    return formatWithResource(StringRes.attr_shared_by_s, builder)
                } else {
                    // Otherwise the author text comes from getAuthorText. A null result makes the
                    // whole subtitle null.
                    return formatWithResource(StringRes.attr_shared_by_s, getAuthorText(primaryItem) ?: return null)
                }
            } else return authorDisplayName
        } else if (primaryItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
            val originalAuthorItem = primaryItem.findOriginal()
            val subtitle = SpannableStringBuilder(originalAuthorItem.authorDisplayName ?: "")
            val mediumTypeface = FlipboardManager.instance.mediumTypeface
            subtitle.setSpan(CustomTypefaceSpan(mediumTypeface), 0, subtitle.length, 0)
            val authorUsername = originalAuthorItem.authorUsername
            if (authorUsername != null) {
                subtitle.append(" ")
                subtitle.append(getUsernameSpan(authorUsername))
            }

            return formatWithResource(StringRes.attr_tweeted_by_s, subtitle)
        } else if (firstDisplayAttribution.isAttributionAdd) {
            val magazine: FeedSectionLink? = firstDisplayAttribution.magazineSectionLink
            val magazineTitle: String? = magazine?.title
            // The magazine is linked only when it has a non-blank title and is not the
            // table-of-contents section being viewed. Otherwise the generic flipped text is used.
            if (magazine != null && !magazineTitle.isNullOrBlank() && section.tocSection.remoteid != magazine.remoteid) {
                val primaryColor: Int = if (inverted) {
                    ViewUtils.getColor2(context, ColorRes2.invertedText)
                } else {
                    ViewUtils.getColor(context, ColorRes.linkText)
                }
                val coloredLinkSpan: FLTextUtil.ColoredLinkSpan = MagazineLinkSpan(magazine, this, primaryColor)
                val linkedText: String = context.resources.getString(StringRes.added_to_magazine_format)
                return buildLinkedText(linkedText, magazineTitle, coloredLinkSpan)
            } else {
                return context.resources.getString(StringRes.flipped_this_story)
            }
        } else if (firstDisplayAttribution.isAttributionLike) {
            return context.resources.getString(StringRes.attr_on_s)
        } else if (firstDisplayAttribution.isAttributionTweet) {
            val shortSummary: String? = firstDisplayAttribution.authorSectionLink?.shortSummary
            if (shortSummary.isNullOrEmpty()) {
                return context.resources.getString(StringRes.attr_posted)
            } else {
                return shortSummary
            }
        } else return null
    }

    /**
     * Fills the at_s template with the username and colors the whole result. This color does not
     * depend on inverted.
     */
    private fun getUsernameSpan(authorUsername: String): SpannableString {
        val formattedUsername = StringFormatter.format(context.getString(StringRes.at_s), authorUsername)
        val usernameSpan = SpannableString(formattedUsername)
        val linkColor: Int = ViewUtils.getColor(context, ColorRes.usernameText)
        usernameSpan.setSpan(ForegroundColorSpan(linkColor), 0, usernameSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return usernameSpan
    }

    /**
     * Returns a linked author text only when the author has a section link whose remote id does
     * not contain the current section id. Otherwise it returns the plain display name, which may
     * be null. The highlight color follows inverted at call time.
     */
    private fun getAuthorText(item: FeedItem): CharSequence? {
        val link: FeedSectionLink? = item.authorSectionLink
        if (link != null && !link.remoteid.contains(section.sectionId)) {
            val highlightColor: Int = if (inverted) {
                ViewUtils.getColor2(context, ColorRes2.invertedText)
            } else {
                ViewUtils.getColor(context, ColorRes.linkText)
            }

            return FLTextUtil.formatAuthorText(
                item.authorDisplayName,
                listOf(link),
                section,
                null,
                "layout",
                highlightColor,
                null
            )
        }
        return item.authorDisplayName
    }

    /**
     * Containment runs from section id to remote id here, which is the reverse of the test in
     * getAuthorText.
     */
    private fun isAuthorInSection(item: FeedItem, section: Section): Boolean {
        val remoteId = item.authorSectionLink?.remoteid
        return remoteId != null && section.sectionId.contains(remoteId)
    }

    /**
     * Navigates only when exactly one attribution is shown and it has an author link. A pile of
     * several authors does nothing on click.
     */
    private fun onAttributionClick(displayAttributions: List<FeedItem>, attributionsBar: ItemActionBarAttribution, view: View) {
        if (displayAttributions.size == 1) {
            val firstDisplayAttribution: FeedItem? = displayAttributions.firstOrNull()
            val authorSectionLink: FeedSectionLink? = firstDisplayAttribution?.authorSectionLink

            if (authorSectionLink != null) {
                val sectionNavigator: SectionNavigator = SectionNavigator.fromFeedLink(authorSectionLink)
                sectionNavigator.startActivity(attributionsBar.context, "layout")
            }
        }
    }

    /**
     * Priority is add, then like, then tweet. An item with none of these hides the badge entirely.
     */
    private fun setBadge(item: FeedItem) {
        val type: AttributionBadgeView.Type?
        if (item.isAttributionAdd) {
            type = AttributionBadgeView.Type.ADD
        } else if (item.isAttributionLike) {
            type = AttributionBadgeView.Type.LIKE
        } else if (item.isAttributionTweet) {
            type = AttributionBadgeView.Type.TWEET
        } else type = null

        if (type != null) {
            badgeView.setAttribution(type)
            badgeView.setVisibility(VISIBLE)
        } else {
            badgeView.setVisibility(GONE)
        }
    }

    /**
     * Public, but it needs a prior bind for item and section and a non-empty list. The branches
     * are tried in order, and a case that matches none yields an empty title.
     */
    fun getTitleText(displayAttributions: List<FeedItem>): CharSequence {
        val title = SpannableStringBuilder()
        val firstDisplayAttribution = displayAttributions.first()

        val primaryItem = item.primaryItem
        if (primaryItem.isRetweetText) {
            // For a retweet, the original is taken from the first display attribution, not from
            // the bound item.
            val original = firstDisplayAttribution.findOriginal()
            title.append(getAuthorText(original) ?: "")
            val authorUsername = original.authorUsername
            if (authorUsername != null) {
                title.append(" ")
                title.append(getUsernameSpan(authorUsername))
            }
        } else if (item.isStatus && item.isAttributionAdd && item.findOriginal() != item) {
            val original = item.findOriginal()
            if (original.authorDisplayName != null) {
                title.append(getAuthorText(original))
            }
            val authorUsername = original.authorUsername
            if (authorUsername != null) {
                title.append(" ")
                title.append(getUsernameSpan(authorUsername))
            }
        } else if (firstDisplayAttribution.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
            if (isAuthorInSection(item, section)) {
                val originalAuthorItem = item
                val subtitle = SpannableStringBuilder(originalAuthorItem.authorDisplayName ?: "")
                val mediumTypeface = FlipboardManager.instance.mediumTypeface
                subtitle.setSpan(CustomTypefaceSpan(mediumTypeface), 0, subtitle.length, 0)
                title.append(subtitle)
            } else if (item.authorDisplayName != null) {
                title.append(getAuthorText(item))
            }
            val authorUsername = item.authorUsername
            if (authorUsername != null) {
                title.append(" ")
                title.append(getUsernameSpan(authorUsername))
            }
        } else if (displayAttributions.size == 1) {
            val authorText = getAuthorText(firstDisplayAttribution)
            if (authorText != null) {
                title.append(authorText)
                // With a single attribution, the @username is appended only for tweets and only
                // when author text exists.
                if (firstDisplayAttribution.isAttributionTweet) {
                    val authorUsername = firstDisplayAttribution.authorUsername
                    if (authorUsername != null) {
                        title.append(" ")
                        title.append(getUsernameSpan(authorUsername))
                    }
                }
            }
        } else if (displayAttributions.size > 1) {
            val authorDisplayName: String? = firstDisplayAttribution.authorDisplayName
            if (authorDisplayName != null && authorDisplayName.length > 0) {
                val stringRes: Int
                if (displayAttributions.size > 2) {
                    stringRes = StringRes.link_and_address_others
                } else {
                    stringRes = StringRes.link_and_address_one_other
                }
                title.append(StringFormatter.format(resources.getString(stringRes), authorDisplayName, displayAttributions.size - 1))
                // The span is placed at the first occurrence of the name in the formatted title.
                val nameIndex: Int = title.indexOf(authorDisplayName)
                val linkColor: Int = if (inverted) {
                    ViewUtils.getColor2(context, ColorRes2.invertedText)
                } else {
                    ViewUtils.getColor(context, ColorRes.linkText)
                }
                title.setSpan(
                    AuthorLinkSpan(firstDisplayAttribution, this, linkColor),
                    nameIndex, nameIndex + authorDisplayName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                val mediumTypeface: Typeface = FlipboardManager.instance.mediumTypeface
                val customTypefaceSpan = CustomTypefaceSpan(mediumTypeface)
                title.setSpan(customTypefaceSpan, nameIndex, nameIndex + authorDisplayName.length, 0)
            }
        }
        return title
    }

    /**
     * The caption check decides between one attribution and a grouped pile. Referrers are grouped
     * only when the first has neither plain text nor an author short summary.
     */
    fun bindReferredItems(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        val referred = item.referredByItems
        val firstReferred = referred?.first()

        if (referred != null && firstReferred != null) {
            val link: FeedSectionLink? = firstReferred.authorSectionLink
            val shortSummary: CharSequence? = link?.shortSummary
            val hasVisibleText: Boolean = !firstReferred.plainText.isNullOrEmpty() || shortSummary != null && !shortSummary.isEmpty()
            val displayAttributions: List<FeedItem>

            if (hasVisibleText) {
                // We have a caption and should display a single attribution.
                displayAttributions = listOf(firstReferred)
            } else {
                // We don't have a caption and should display the unique attributions of the same type.
                displayAttributions = referred.filter { it.type == firstReferred.type }.distinctBy { it.authorUsername }
            }

            titleView.text = getTitleText(displayAttributions)
            FLTextUtil.setMaxLines(titleView, 1)

            val subtitleText: CharSequence? = getSubtitleText(displayAttributions)
            if (subtitleText is SpannedString) {
                FLTextUtil.setMaxLines(subtitleView, 1)
            }
            subtitleView.text = subtitleText

            avatarView.setFacePileList(buildFacePileItems(displayAttributions))
            // The listener captures this bind's list, so a later bind replaces it together with
            // the new list.
            avatarView.setOnClickListener { view: View -> onAttributionClick(displayAttributions, this@ItemActionBarAttribution, view) }

            setBadge(firstReferred)
        } else {
            // Items without referring items don't show attribution
            visibility = GONE
        }
    }

    /**
     * A status added with a distinct original shows the original as its sole attribution. That
     * original then drives the title, subtitle, face pile and badge.
     */
    fun bindSingleItem(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        val displayAttributions: List<FeedItem>
        if (item.isStatus && item.primaryItem.isAttributionAdd && item.findOriginal() != item) {
            displayAttributions = listOf(item.findOriginal())
        } else {
            displayAttributions = listOf(item)
        }

        titleView.text = getTitleText(displayAttributions)
        subtitleView.text = getSubtitleText(displayAttributions)

        avatarView.setFacePileList(buildFacePileItems(displayAttributions))

        setBadge(displayAttributions.first())
    }

    /**
     * Opens the attributed author's section when clicked, and does nothing if the item has no
     * author link. updateDrawState sets only the color without calling super, so the link is not
     * underlined.
     */
    private class AuthorLinkSpan(val item: FeedItem, val attribution: ItemActionBarAttribution, @ColorInt color: Int) :
        FLTextUtil.ColoredLinkSpan(color) {
        override fun onClick(widget: View) {
            val authorSectionLink: FeedSectionLink? = item.authorSectionLink
            if (authorSectionLink != null) {
                val sectionNavigator = SectionNavigator.fromFeedLink(authorSectionLink)
                sectionNavigator.startActivity(attribution.context, "layout")
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }

    /**
     * Opens the linked magazine's section when clicked. It is drawn in its color without the
     * default underline.
     */
    private class MagazineLinkSpan(val link: FeedSectionLink, val attribution: ItemActionBarAttribution, @ColorInt color: Int) :
        FLTextUtil.ColoredLinkSpan(color) {
        override fun onClick(view: View) {
            val sectionNavigator: SectionNavigator = SectionNavigator.fromFeedLink(link)
            sectionNavigator.startActivity(attribution.context, "layout")
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }
}
