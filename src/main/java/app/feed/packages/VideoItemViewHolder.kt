/*
 * Renders a video package item. The factory inflates a small or medium layout based on the view
 * type. The holder finds its child views and builds the action bar, attribution and playback
 * controls once, and bind fills them for each item. Bind also stores the model, so the click
 * handlers set at construction open the video or the publisher of whichever item is currently
 * bound.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.SectionItemActions
import app.feed.SectionTextFormatter
import app.feed.formatRelativeTime
import app.feed.packages.PackageAdapter.Companion.ViewType
import app.util.getThemeColor
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The section given at construction is passed only to AttributionViewHolder.
 */
class VideoItemViewHolder private constructor(section: Section, view: View, private val actionHandler: SectionItemActions) : SectionItemViewHolder(view) {
    private val mediaView: FLMediaViewGroup = view.findViewById(R.id.package_item_video_media)
    private val titleView: TextView = view.findViewById(R.id.package_item_video_title)
    private val avatarView: FLMediaView = view.findViewById(R.id.package_item_video_publisher_avatar)
    private val publisherView: TextView = view.findViewById(R.id.package_item_video_publisher_name)
    private val timestampView: TextView = view.findViewById(R.id.package_item_video_timestamp)
    private val actionBar: PackageItemActionBar

    private val attribution: AttributionViewHolder
    /**
     * Assigned in bind; both click handlers read it.
     */
    private lateinit var videoItem: VideoItemModel
    private val playbackControls: PlaybackControls

    init {
        actionBar = PackageItemActionBar(view, actionHandler, false, false)
        attribution = AttributionViewHolder(section, view, actionHandler, false, true)
        playbackControls = PlaybackControls(view, actionHandler)
        view.setOnClickListener { openVideo(view) }
        avatarView.setOnClickListener { openPublisher(it) }
    }

    private fun openVideo(itemView: View) {
        actionHandler.openItem(videoItem.item, itemView, "layout")
    }

    /**
     * Does nothing when the video has no author section link.
     */
    private fun openPublisher(view: View) {
        val sectionLink = videoItem.sectionLink
        if (sectionLink != null) {
            actionHandler.openSectionLink(sectionLink)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Only a VideoItemModel is accepted here; any other PackageItem makes the cast throw.
        val videoItem = packageItem as VideoItemModel
        this.videoItem = videoItem
        actionBar.bindPackageItem(videoItem)

        val item = videoItem.item.legacyItem

        // Attribution must be bound before the avatar check below, which reads
        // attribution.hasAuthor.
        attribution.bind(item, videoItem.isInGroup())
        playbackControls.bind(videoItem.item)

        val context = itemView.context
        val images = videoItem.images?.map { FLMediaViewGroup.MediaItem.ImageItem(it) }

        // Null and empty image lists both hide the media view and the playback controls. For
        // example, an image flagged noCrop yields null here.
        if (images.isNullOrEmpty()) {
            mediaView.visibility = View.GONE
            playbackControls.hide()
        } else {
            mediaView.visibility = View.VISIBLE
            mediaView.setMedia(images, null, null)
        }

        titleView.text = videoItem.title
        val sectionLink: ValidSectionLink? = videoItem.sectionLink
        val userImage = sectionLink?.image

        // The avatar shows only when the section link has an image and the attribution has no
        // author of its own.
        if (userImage == null || attribution.hasAuthor) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            // Loads the avatar circle-cropped, showing a loading placeholder until the image
            // arrives.
            ImageManager.from(context).load(userImage).placeholder(R.drawable.logo_avatar_loading).circleCrop().into(avatarView)
        }

        // Builds the source line from the section link, the display name and the item price in the
        // theme's secondary color; links in it open through the action handler.
        publisherView.text = SectionTextFormatter.buildSourceLine(context, videoItem.sectionLink, videoItem.sourceName, item.itemPrice,
                getThemeColor(context, R.attr.article_card_secondary), FlipboardManager.instance.normalTypeface) { link -> actionHandler.openSectionLink(link) }
        // High-quality videos get a leading video icon. Passing 0 sets no drawable, so a reused
        // view loses an icon from an earlier bind.
        publisherView.setCompoundDrawablesWithIntrinsicBounds(if (videoItem.isHighQuality) R.drawable.icon_video else 0, 0, 0, 0)

        // A null creation date leaves the timestamp text empty.
        timestampView.text = videoItem.item.dateCreated?.formatRelativeTime(itemView.context, false)
    }

    companion object Factory {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionItemActions): VideoItemViewHolder {
            // Only the two video view types are accepted; any other type throws
            // IllegalArgumentException naming that type.
            val view = when (viewType) {
                ViewType.ITEM_VIDEO_SMALL -> LayoutInflater.from(parent.context).inflate(R.layout.section_item_video_small, parent, false)
                ViewType.ITEM_VIDEO_MEDIUM -> LayoutInflater.from(parent.context).inflate(R.layout.section_item_video_medium, parent, false)
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${VideoItemViewHolder::class.java.simpleName}!")
            }
            return VideoItemViewHolder(section, view, actionHandler)
        }
    }
}
