/*
 * Builds the header row of a package from a SectionCoverPackageItem: an optional cover image with
 * attribution, the title, the author's avatar and name line, a follow button for the author's
 * section, a linkified description and two corner bracket views. The holder inflates its layout
 * and finds every child view once. Each bind then sets those views from the item and keeps the
 * item in a field. The author-row click reads that field, so bind must run before any click.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import app.feed.SectionItemActions
import app.feed.buildAuthorLine
import app.feed.linkifyText
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import res.ColorRes
import res.ColorRes2
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import util.ViewUtils

class PackageHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionItemActions,
) : SectionItemViewHolder(LayoutInflater.from(parent.context)
    .inflate(LayoutRes.package_header, parent, false)), ActivePageRecyclerViewWrapper.ActivePageListener {
    /**
     * Set by each bind. It is lateinit, so reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var packageHeaderItem: SectionCoverPackageItem
    private val imageContainer = itemView.findViewById<View>(IdRes.package_header_image_container)
    private val headerImageView = itemView.findViewById<FLMediaView>(IdRes.package_header_image)
    private val imageAttributionView = itemView.findViewById<TextView>(IdRes.package_header_image_attribution)
    private val titleView = itemView.findViewById<TextView>(IdRes.package_header_title)
    private val authorContainer = itemView.findViewById<View>(IdRes.package_header_author_container)
    private val authorAvatarView = itemView.findViewById<FLMediaView>(IdRes.package_header_avatar)
    private val authorNameView = itemView.findViewById<TextView>(IdRes.package_header_author)
    private val timestampView = itemView.findViewById<TextView>(IdRes.package_header_timestamp)
    private val authorFollowButton = itemView.findViewById<FollowButton>(IdRes.package_header_author_follow_button)
    private val subtitleView = itemView.findViewById<TextView>(IdRes.package_header_subtitle)
    private val cornerBracketTopLeft = itemView.findViewById<View>(IdRes.package_header_corner_bracket_top_left)
    private val cornerBracketBottomRight = itemView.findViewById<View>(IdRes.package_header_corner_bracket_bottom_right)
    init {
        authorContainer.setOnClickListener { onAuthorClicked(it) }
        authorFollowButton.setInverted(true)
    }
    /**
     * Opens the author section link of the item from the latest bind, with nav source
     * package_author. If the item has no link, the click does nothing.
     */
    private fun onAuthorClicked(view: View?) {
        val authorLink = packageHeaderItem.authorSectionLink
        if (authorLink != null) {
            actionHandler.openSectionLink(authorLink, navFrom = "package_author")
        }
    }
    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException for any other PackageItem subtype, so this holder
        // only accepts cover package items.
        packageHeaderItem = packageItem as SectionCoverPackageItem
        val context = itemView.context
        val image = packageHeaderItem.image
        // Without an image, both the container and the attribution are hidden, and the container's
        // bottom margin is not touched on this path.
        if (image == null) {
            imageContainer.isVisible = false
            imageAttributionView.isVisible = false
        } else {
            imageContainer.isVisible = true
            ImageManager.with(context).load(image)
                .into(headerImageView)
            // The view is made visible first so that setTextOrHide below decides its final state
            // from the attribution text.
            imageAttributionView.isVisible = true
            val attribution = packageHeaderItem.attribution
            val attributionText =
                if (attribution == null) null else context.getString(StringRes.image_attribution_format, attribution)
            ViewUtils.setTextOrHide(imageAttributionView, attributionText)
            // Example: when the attribution view stays visible, the margin is 0. When it ends up
            // hidden, the image keeps the package_header_image_bottom_margin dimension below it.
            val newBottomMargin =
                if (imageAttributionView.isVisible) 0 else context.resources.getDimensionPixelSize(
                    DimenRes.package_header_image_bottom_margin
                )
            imageContainer.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = newBottomMargin
            }
        }
        titleView.text = packageHeaderItem.title
        val authorImage = packageHeaderItem.authorImage
        if (authorImage == null) {
            authorAvatarView.isVisible = false
        } else {
            authorAvatarView.isVisible = true
            ImageManager.with(context)
                .circleCrop()
                .placeholder(DrawableRes.avatar_placeholder)
                .load(authorImage)
                .into(authorAvatarView)
        }
        val feedItem = packageHeaderItem.coverItem.legacyItem
        // Resource id 0 leaves the end drawable empty, so the badge shows only when verifiedType
        // is set. Setting all four drawables on each bind also clears a badge left from an earlier
        // item.
        val verifiedIcon =
            if (feedItem.verifiedType != null) DrawableRes.verified_badge else 0
        authorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
        val brandColor = ViewUtils.getColor(context, ColorRes.accentColor)
        ViewUtils.setTextOrHide(
            authorNameView,
            feedItem.buildAuthorLine(
                context = context,
                color = brandColor,
                typefaceResId = FlipboardManager.instance.mediumTypeface,
            )
        )
        // The header never shows a timestamp in this binding.
        timestampView.isVisible = false
        val authorSectionLink = feedItem.authorSectionLink
        // Looks up the author's section among the current user's sections by remote id. The result
        // is null when there is no link or no match.
        val authorSection =
            authorSectionLink?.let { FlipboardManager.instance.currentUser.findSection(it.remoteid) }
        // Example: a followable item whose author section is found and not yet followed shows the
        // button. If any one of the three checks fails, the button is hidden.
        if (!packageHeaderItem.isAuthorFollowable || authorSection == null || authorSection.isFollowing) {
            authorFollowButton.isVisible = false
        } else {
            authorFollowButton.isVisible = true
            authorFollowButton.from = "package_author"
            authorFollowButton.section = authorSection
            // The feed id comes from the section being shown, not from the author's section.
            authorFollowButton.feedId = section.tocRemoteId
        }
        val description = packageHeaderItem.description
        // No explicit links are passed. Tapped links open through the same section-link action as
        // the author row, without a nav source.
        val descriptionText = description?.let {
            it.linkifyText(
                links = null,
                color = ViewUtils.getResourceColor(
                    context,
                    ColorRes2.link
                ),
                onLinkClick = { link ->
                    actionHandler.openSectionLink(link)
                },
            )
        }
        ViewUtils.setTextOrHide(subtitleView, descriptionText)
        val showCornerBrackets = !packageHeaderItem.isCornerBracketsVisible
        cornerBracketTopLeft.isVisible = showCornerBrackets
        cornerBracketBottomRight.isVisible = showCornerBrackets
    }
}
