package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.SectionItemActions
import feed.prependHashtag
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.ItemTextFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import java.util.Locale
import toolbox.StringFormatter
import toolbox.ViewUtils

class FranchiseCarouselViewHolder(itemView: View, private var section: Section, private val wide: Boolean) : RecyclerView.ViewHolder(itemView) {
    private val tileImage: FLMediaView = itemView.findViewById(R.id.package_franchise_carousel_item_tile_image)
    private val typeIcon: ImageView = itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)
    private val typeText: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_type)
    private val titleText: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_title)
    private val authorAvatar: FLMediaView = itemView.findViewById(R.id.package_franchise_carousel_item_author_avatar)
    private val authorByline: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_author_byline)
    private val metricText: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_metric_text)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_franchise_carousel_item_follow_button)
    private val viewButton: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_view_button)

    private var contentType: String? = null

    // Keep hold of FeedItem so that we can update things when the commentary changes
    private lateinit var feedItem: FeedItem
    /**
     * Commentary updates refresh only the follower metric; the other views keep what the last bind
     * set.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(updatedItem: FeedItem) {
            updateFollowerMetric(updatedItem)
        }
    }

    init {
        // The observer is registered only while the view is attached. feedItem is lateinit, so the
        // holder must be bound before it attaches or reading it throws.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
                feedItem.addObserver(commentaryObserver)
            }

            override fun onViewDetachedFromWindow(v: View?) {
                feedItem.removeObserver(commentaryObserver)
            }
        })
    }

    private fun bindItem(
            item: FeedItem, // FeedItem modeling the franchise.
            section: Section, // Section for the originating package.
            title: String, // Title of the franchise (i.e. magazine, profile, topic, etc...).
            followSection: Section?, // Section modeling the franchise. This is what gets followed.
            contentType: String?, // Switches on the type of component (magazine, profile, topic, etc...).
            viewButtonAction: (() -> Unit)? = null, // Action for the view button in case of a bundle.
            metricLabel: String?, // Label for the metric (followerCount, postCount, etc...)
            image: Image? = null, // Image for the tile (prefer ValidImage, fallback to Image).
            image2: ValidImage? = null, // Image for the tile (prefer ValidImage, fallback to Image).
            square: Boolean, // Whether the tile uses the square aspect ratio.
            navFrom: String?, // Navigation information.
            imageClickAction: () -> Unit) // Action for the main image.
    {
        // Commit the feed item and content type.
        this.feedItem = item
        // This must be set before updateFollowerMetric runs, because that method reads contentType
        // to decide whether the metric applies.
        this.contentType = contentType

        // Apply the correct aspect ratio.
        applyAspectRatio(square)

        // Register our image click action.
        tileImage.setOnClickListener { imageClickAction() }

        // If the view button action exists then register it.
        if (viewButtonAction != null) {
            viewButton.setOnClickListener { viewButtonAction() }
        } else {
            // Holders are recycled, so any listener left from an earlier bind is cleared.
            viewButton.setOnClickListener(null)
        }

        // Setup the metric text.
        ViewUtils.setText(metricText, metricLabel)

        // Bind the image to the tile.
        if (image2 != null) {
            ImageManager.with(itemView.context)
                    .load(image2)
                    .into(tileImage)
        } else if (image != null) {
            ImageManager.with(itemView.context)
                    .load(image)
                    .into(tileImage)
        }

        // Populate the type pill.
        contentType?.let {
            // An unknown type clears the pill text and hides the icon. A null contentType leaves
            // both untouched.
            val text = when (it) {
                "bundle" -> itemView.context.getText(R.string.package_view_bundle)
                "profile" -> itemView.context.getText(R.string.package_view_profile)
                "magazine" -> itemView.context.getText(R.string.package_view_magazine)
                "topic" -> itemView.context.getText(R.string.package_view_topic)
                else -> null
            }
            ViewUtils.setText(typeText, text)
            typeIcon.visibility = if (it == "bundle" || it == "magazine") View.VISIBLE else View.GONE
        }

        // Assign the title.
        ViewUtils.setText(titleText, if (contentType == "topic") title.prependHashtag() else title)

        // Assign the follower count.
        updateFollowerMetric(item)

        // Process the author image.
        val authorImage = item.authorImage
        if (authorImage != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageManager.with(itemView.context)
                    .circleCrop()
                    .load(authorImage)
                    .into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }

        // Decide how to populate the author byline.
        val authorDisplayName = item.authorDisplayName
        val bullet = if (authorDisplayName != null) {
            StringFormatter.format(itemView.context.getString(R.string.package_view_author_by_prefix), authorDisplayName)
        } else {
            null
        }
        // Profiles show their description in place of the author line.
        val byline = if (contentType == "profile") item.description else bullet
        ViewUtils.setText(authorByline, byline)

        // Show either the follow button or the view button.
        if (contentType != "bundle") {
            viewButton.visibility = View.GONE
            if (followSection != null) {
                followButton.visibility = View.VISIBLE
                navFrom?.let { followButton.from = it }
                // The feed id comes from the originating package's section, not from the followed
                // one.
                followButton.feedId = section.tocRemoteId
                followButton.section = followSection
                followButton.setFollowingAlignment(true)
            } else {
                followButton.visibility = View.GONE
            }
        } else {
            followButton.visibility = View.GONE
            viewButton.visibility = View.VISIBLE
        }
    }

    /**
     * Square tiles get the square width at 1:1, and tall tiles that are not wide get the tall
     * width at 4:5. Wide tall tiles keep the sizes set in the layout XML.
     */
    private fun applyAspectRatio(square: Boolean) {
        val layoutParams = itemView.layoutParams
        if (square) {
            layoutParams.width = itemView.context.resources.getDimensionPixelSize(R.dimen.package_square_tile_width)
            (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
        } else if (!wide) {
            layoutParams.width = itemView.context.resources.getDimensionPixelSize(R.dimen.package_tall_tile_width)
            (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
        }
    }

    private fun updateFollowerMetric(item: FeedItem) {
        // The follower metric is only shown for a known content type that is not a bundle;
        // otherwise the metric text is left as it is.
        val commentary = item.commentary
        if (contentType != null && contentType != "bundle") {
            val metrics = commentary.profileMetrics
            if (metrics != null) {
                // Only the first "follower" metric is used; if there is none, the text is cleared.
                // If profileMetrics is null, the metricLabel set during bind stays.
                val tile = metrics.firstOrNull { it.type == "follower" }
                val label = if (tile != null) {
                    ItemTextFormatter.formatMetric(itemView.context, tile)
                } else {
                    null
                }
                ViewUtils.setText(metricText, label)
            }
        }
    }

    fun bindSectionLinkItem(item: ValidItem<FeedItem>, actionHandler: SectionItemActions, square: Boolean, navFrom: String) {
        // Only section link items are bound here.
        if (item !is SectionLinkItem<*>) {
            // Returning here leaves the views exactly as the previous bind set them.
            return
        }

        val un = FlipboardManager.instance.user
        val track: Section = un.getSectionById(item.sectionLink.remoteId, item.feedType, item.title, item.service, item.image?.originalURL, false)
        // Bundles show their article count as the metric label.
        val subtitle = when (item.feedType) {
            "bundle" -> item.legacyItem.section?.let {
                // For example, an itemCount of 12 gives "12 articles", lowercased with the default
                // locale.
                StringFormatter.format("%s %s", it.itemCount, itemView.context.getString(R.string.articles).lowercase(Locale.getDefault()))
            }
            else -> null
        }

        bindItem(item.legacyItem,
                section, item.title ?: "", track, item.feedType, {
            actionHandler.openSectionLink((item as SectionLinkItem<FeedItem>).sectionLink)
        }, subtitle, null, item.image, square, navFrom) {
            actionHandler.openItem(item, itemView, navFrom)
        }
    }

    fun bindFeedItem(item: FeedItem, author: String?, square: Boolean) {
        // Create the magazine section if the item relates to a section.
        item.remoteid?.let {
            val service = FlipboardManager.instance.user.getSectionById(it, item.feedType, item.title, item.service, item.imageUrl, false)
            service?.let {
                // This passes no view-button action and no metric label. Tapping the tile opens
                // the looked-up section with "pagebox" as the source.
                this.bindItem(item, section, item.title ?: "", it, author, null, null, item.image, null, square, "pagebox") {
                    SectionNavigator.fromSection(it).startActivity(itemView.context, "pagebox")
                }
            }
        }
    }

    companion object {
        // Inflates the square or tall tile layout and wraps it in a holder.
        fun create(section: Section, parent: ViewGroup, square: Boolean = false): FranchiseCarouselViewHolder {
            val context = parent.context
            // The square flag chooses the layout and is also passed as wide, so tall tiles created
            // here use the 4:5 ratio.
            val layout = if (square) R.layout.item_franchise_square else R.layout.item_franchise_tall
            return FranchiseCarouselViewHolder(LayoutInflater.from(context).inflate(layout, parent, false), section, square)
        }
    }
}
