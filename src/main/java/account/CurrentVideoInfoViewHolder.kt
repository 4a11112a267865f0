/*
 * Shows the title, collapsible description, action bar and publisher line of the video now
 * playing. Each bind fills all views for a CurrentVideoInfoItem and resets the holder to
 * collapsed. After the description is laid out, updateExpandVisibility decides whether the toggle
 * appears, and tapping the toggle flips the state through setExpanded. Taps on the publisher
 * line's link go to actionHandler.onSubsectionSelected.
 */
package account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.SectionItemActions
import app.feed.SectionTextFormatter
import app.feed.linkifyText
import app.feed.packages.PackageItemActionBar
import extensions.getAttrColor
import extensions.setTextOrHide
import extensions.trimmedOrNull
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import resources.R

class CurrentVideoInfoViewHolder(parent: ViewGroup, private val actionHandler: SectionItemActions) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_current_video_info, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.tv_video_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.tv_video_description)
    private val expandCollapseContainer: View = itemView.findViewById(R.id.tv_video_description_expand_collapse_container)
    private val expandCollapseIcon: View = itemView.findViewById(R.id.tv_video_description_expand_collapse_icon)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.tv_video_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(R.id.tv_video_publisher_name)
    private val actionsBar = PackageItemActionBar(itemView, actionHandler, true, false)
    /**
     * Whether the title and description show all their lines. It is reset to false on every bind.
     */
    private var expanded = false

    init {
        expandCollapseContainer.setOnClickListener { onExpandCollapseClicked(it) }
    }

    private fun onExpandCollapseClicked(view: View) {
        setExpanded(!expanded)
    }

    // Shows the expand/collapse toggle only when the description's last line is ellipsized.
    private fun updateExpandVisibility() {
        // The layout is null until the view has been laid out. In that case the toggle keeps its
        // current visibility, which bind has set to GONE. A layout with zero lines also hides the
        // toggle.
        val descriptionLayout = descriptionView.layout
        if (descriptionLayout != null) {
            val numberOfLines: Int = descriptionLayout.getLineCount()
            if (numberOfLines > 0) {
                if (descriptionLayout.getEllipsisCount(numberOfLines - 1) > 0) {
                    expandCollapseContainer.setVisibility(View.VISIBLE)
                    return
                }
            }
            expandCollapseContainer.setVisibility(View.GONE)
        }
    }

    /**
     * Collapsed limits are 4 title lines and 2 description lines. When expanded, the icon is
     * turned 180 degrees.
     */
    private fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        if (expanded) {
            titleView.setMaxLines(Int.MAX_VALUE)
            descriptionView.setMaxLines(Int.MAX_VALUE)
            expandCollapseIcon.rotation = 180f
        } else {
            titleView.setMaxLines(4)
            descriptionView.setMaxLines(2)
            expandCollapseIcon.rotation = 0f
        }
    }

    override fun bind(item: PlayerItem) {
        // Any other PlayerItem leaves every view untouched.
        if (item !is CurrentVideoInfoItem) {
            return
        }
        val videoItem = item.videoItem
        actionsBar.bindValidItem(videoItem)
        val context = itemView.context
        titleView.text = videoItem.title
        // Hidden first so that a recycled holder does not show a stale toggle before the new text
        // is measured.
        expandCollapseContainer.visibility = View.GONE
        // A description equal to the trimmed title is dropped. For example, title " Cats " with
        // description "Cats" leaves the description hidden.
        val trimmedDescription = videoItem.description?.trimmedOrNull()?.takeIf { it != videoItem.title?.trim() }
        val text = trimmedDescription?.let {
            it.linkifyText(
                    null,
                    context.getAttrColor(R.attr.linkifiedTextColor),
                    FlipboardManager.instance.mediumTypeface)
        }
        descriptionView.setTextOrHide(text)
        // The collapsed limits are applied to the new text. The visibility check is posted because
        // ellipsis counts exist only after the next layout pass.
        setExpanded(false)
        descriptionView.post {
            updateExpandVisibility()
        }

        val authorSectionLink = videoItem.authorSectionLink
        if (authorSectionLink != null) {
            val image = authorSectionLink.image
            if (image != null) {
                publisherAvatar.visibility = View.VISIBLE
                ImageManager.with(context).load(image)
                        .placeholder(R.drawable.avatar_placeholder)
                        .circleCrop()
                        .into(publisherAvatar)
            } else {
                publisherAvatar.visibility = View.GONE
            }

            // Falls back to the item's source domain when the link title is null or blank.
            val attribution = authorSectionLink.title?.trimmedOrNull()
                    ?: videoItem.sourceDomain?.trimmedOrNull()
            publisherName.text = SectionTextFormatter.buildSourceLine(
                    context = context,
                    link = authorSectionLink,
                    sourceTitle = attribution,
                    firstName = videoItem.legacyItem.itemPrice,
                    linkColor = context.getAttrColor(R.attr.fl_yellow_100),
                    boldTypeface = FlipboardManager.instance.boldTypeface,
            ) {
                actionHandler.onSubsectionSelected(it)
            }
            // A red icon marks items whose contentQuality is "high". Passing 0 removes any icon
            // left over from a previous bind.
            publisherName.setCompoundDrawablesWithIntrinsicBounds(
                    if (videoItem.contentQuality == "high") R.drawable.ic_reclass_red else 0, 0, 0, 0)
        } else {
            // Without an author link, the avatar, name and icon are all cleared so a recycled row
            // keeps nothing from its last item.
            publisherAvatar.visibility = View.GONE
            publisherName.text = null
            publisherName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }
}
