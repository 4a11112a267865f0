/*
 * Binds one view-history entity into a compact item row and routes taps on the row and on its
 * publisher area. bind first resets the colors and visibility that bindSectionLink changes,
 * because recycled holders keep earlier state. It then dispatches on the item's type to bindPost,
 * bindSectionLink or bindVideo, each of which ends in bindCommon for the title, avatar, author
 * drawables and images. The lateinit viewHistoryEntity is set only by bind, and both click
 * handlers read it.
 */
package app.viewhistory

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import flipboard.service.SectionItemClickHelper
import flipboard.util.ImageManager
import app.R
import app.feed.SectionItemActions
import app.feed.AuthorLinks
import app.feed.packages.PackageItemActionBar
import app.feed.packages.PlaybackControls
import util.ViewUtils

/**
 * A ViewHolder for view history items.
 */
class ViewHistoryViewHolder(
    view: View, private val actionHandler: SectionItemActions, private val section: Section) :
    RecyclerView.ViewHolder(view) {
  /**
   * Set on each bind; a click before the first bind would throw because the field is still
   * uninitialized.
   */
  private lateinit var viewHistoryEntity: ViewHistoryEntity
  private val title = view.findViewById<TextView>(R.id.generic_item_tiny_title)
  private val publisherLayout = view.findViewById<View>(R.id.generic_item_tiny_publisher)
  private val publisherAvatarView: FLMediaView = view.findViewById(R.id.storyboard_item_publisher_avatar)
  private val curatedByTextView: TextView = view.findViewById(R.id.storyboard_item_curated_by)
  private val authorTextView: TextView = view.findViewById(R.id.storyboard_item_curator_name)
  private val imageContainer = view.findViewById<View>(R.id.generic_item_tiny_small_image_container)
  private val imageGroup: FLMediaViewGroup = view.findViewById(R.id.generic_item_tiny_image_group)
  private var actionBar = PackageItemActionBar(itemView, actionHandler, true, false)
  private val playbackControls = PlaybackControls(itemView, actionHandler)
  private val indicatorImageContainer = itemView.findViewById<View>(R.id.generic_item_tiny_storyboard_indicator_container)
  private val indicatorImageView: View = itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)
  private val indicatorTextView: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_type)

  init {
    itemView.setOnClickListener { view ->
      onItemClick(view)
    }

    publisherLayout.setOnClickListener { view ->
      onPublisherClick(view)
    }
  }

  private fun onItemClick(view: View) {
    // Records the click for the section before opening the item through the action handler.
    SectionItemClickHelper.onItemClick(section, viewHistoryEntity.validItem.legacyItem)
    val itemToOpen = viewHistoryEntity.validItem
    actionHandler.openItem(itemToOpen, itemView, "layout")
  }

  private fun onPublisherClick(view: View) {
    val item = viewHistoryEntity.validItem
    // The SectionLinkItem check comes first, so an item that is also an AuthorInterface opens its
    // own section link rather than its author's; any other item opens nothing.
    val link = if (item is SectionLinkItem<*>) {
      (viewHistoryEntity.validItem.legacyItem.toValidSectionLink())
    } else if (item is AuthorInterface) {
      (viewHistoryEntity.validItem as AuthorInterface).authorSectionLink
    } else {
      null
    }
    link?.let {
      actionHandler.openSectionLink(it)
    }
  }

  private fun bindPost(item: PostItem<FeedItem>) {
    bindCommon(item.title, item.authorSectionLink, item.legacyItem, item.images)
  }

  private fun bindSectionLink(item: SectionLinkItem<FeedItem>) {
    val context = itemView.context
    // listOfNotNull gives an empty list when there is no image, and bindCommon then hides the
    // image container.
    val images = listOfNotNull(item.image)
    bindCommon(item.title, item.authorSectionLink, item.legacyItem, images)

    // The indicator container is shown for every section link, but the indicator image only for
    // the magazine and bundle types.
    indicatorImageContainer.visibility = View.VISIBLE
    indicatorImageView.visibility = View.GONE
    val feedType = item.feedType
    // An unrecognized feedType gives null, which is passed to setTextOrHide.
    val indicatorText = when (feedType) {
      "topic" -> context.getText(R.string.section_type_topic)
      "magazine" -> {
        indicatorImageView.visibility = View.VISIBLE
        context.getText(R.string.section_type_magazine)
      }
      "bundle" -> {
        indicatorImageView.visibility = View.VISIBLE
        context.getText(R.string.section_type_bundle)
      }
      "profile" -> context.getText(R.string.section_type_profile)
      else -> null
    }
    ViewUtils.setTextOrHide(indicatorTextView, indicatorText)

    // Set background color if available
    val backgroundImage = item.legacyItem.getSection()?.tileImage
    // takeIf drops the hint when the render hints prefer a neutral background. Null render hints
    // count as not preferring it, because the check is != true.
    val backgroundColorHint = backgroundImage?.backgroundColorHint?.takeIf {
      item.legacyItem.getItemRenderHints()?.prefersNeutralBackgroundColor != true
    }
    val backgroundColor = backgroundColorHint ?: ViewUtils.getColor(context, R.color.feed_item_list_background_color)
    itemView.setBackgroundColor(backgroundColor)
    // White text is used only on a hinted background; otherwise the default title color pairs with
    // the default list background.
    val textColor = if (backgroundColorHint != null) Color.WHITE else ViewUtils.getColor(context, R.color.feed_item_title_color)
    indicatorTextView.setTextColor(textColor)
    title.setTextColor(textColor)
    authorTextView.setTextColor(textColor)
    curatedByTextView.setTextColor(textColor)
    // Only section links show the curated-by label; bind hides it again for every other row.
    curatedByTextView.visibility = View.VISIBLE

    actionBar.setHighlighted(backgroundColorHint != null)
  }

  private fun bindVideo(item: VideoItem<FeedItem>) {
    val images = listOfNotNull(item.image)
    bindCommon(item.title, item.authorSectionLink, item.legacyItem, images)
  }

  private fun bindCommon(
      title: CharSequence?,
      authorSectionLink: ValidSectionLink?,
      legacyItem: FeedItem,
      images: List<ValidImage>?) {
    val context = itemView.context

    this.title.text = title
    // The author link's image is preferred; the legacy authorImage is the fallback, and with
    // neither, the avatar is hidden.
    val validImage = authorSectionLink?.image ?: legacyItem.authorImage?.toValidImage()
    if (validImage != null) {
      publisherAvatarView.visibility = View.VISIBLE
      ImageManager.with(context).load(validImage).placeholder(R.drawable.image_missing_publisher).circleCrop().into(publisherAvatarView)
    } else {
      publisherAvatarView.visibility = View.GONE
    }

    // 0 leaves that drawable slot empty; "high" quality content puts an icon at the start, and a
    // verified author puts one at the end.
    val highQualityDrawableId = if ("high" == (legacyItem.contentQuality)) R.drawable.icon_like else 0
    val verifiedAuthorDrawableId = if (legacyItem.verifiedType != null) R.drawable.title_curated_indicator else 0
    authorTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(highQualityDrawableId, 0, verifiedAuthorDrawableId, 0)

    val imageLoadingItems = images?.map {
      FLMediaViewGroup.MediaItem.Image(it)
    }
    // Both a null and an empty image list hide the image container.
    if (imageLoadingItems.isNullOrEmpty()) {
      imageContainer.visibility = View.GONE
    } else {
      imageContainer.visibility = View.VISIBLE
      imageGroup.setMediaItems(imageLoadingItems, null, null)
    }
  }

  fun bind(viewHistoryEntity: ViewHistoryEntity) {
    this.viewHistoryEntity = viewHistoryEntity
    val context = itemView.context
    // These defaults undo what bindSectionLink may have set on this recycled holder for a previous
    // row.
    val textColor = ViewUtils.getColor(context, R.color.feed_item_title_color)
    itemView.setBackgroundColor(ViewUtils.getColor(context, R.color.feed_item_list_background_color))
    title.setTextColor(textColor)
    authorTextView.setTextColor(textColor)
    indicatorImageContainer.visibility = View.GONE
    curatedByTextView.visibility = View.GONE

    val validItem = viewHistoryEntity.validItem
    // Only these three types get type-specific binding; any other type gets just the resets above
    // and the calls below.
    when (validItem) {
      is PostItem -> bindPost(validItem as PostItem<FeedItem>)
      is SectionLinkItem -> bindSectionLink(validItem as SectionLinkItem<FeedItem>)
      is VideoItem -> bindVideo(validItem as VideoItem<FeedItem>)
    }
    playbackControls.bind(validItem)
    // The action bar receives the time the item was viewed, in seconds, from the entity.
    actionBar.bind(validItem.legacyItem, viewHistoryEntity.timeViewedSeconds)

    // The author line always shows the entity's publisherName, set after the type-specific
    // binding.
    authorTextView.text = viewHistoryEntity.publisherName
  }
}
