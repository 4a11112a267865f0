package notifications

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.feed.SocialHelper
import app.feed.TimeFormatter
import extensions.getThemeColor
import extensions.longPref
import extensions.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.getGlobalSharedPrefs
import flipboard.util.FLTextUtil
import flipboard.util.ImageManager
import resources.R

class NotificationsAdapter(val context: Context) : BaseAdapter() {

    private val items = mutableListOf<NotificationListItem>()
    private var newestReadNotificationTimestamp by getGlobalSharedPrefs().longPref()

    enum class NotificationType(var typeName: String) {
        TYPE_ACCEPTED_YOUR_INVITE("acceptedYourInvite"),
        TYPE_ADD("addedPost"),
        TYPE_COMMENT("comment"),
        TYPE_FOLLOW("follow"),
        TYPE_FOLLOW_YOU("followYou"),
        TYPE_LIKE("like"),
        TYPE_RETWEET("retweet")
    }

    private fun openReferredItems(referredItems: List<FeedItem>, clickedItem: FeedItem, view: View) {
        SocialHelper.openComments(referredItems[0], FlipboardManager.instance.user.notificationsSection, context as Activity, "notification_list", true)
    }


    override fun getItem(i: Int): NotificationListItem = items[i]

    fun setItems(newItems: List<NotificationListItem>){
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount() = items.count()

    override fun getViewTypeCount() = 5

    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    // Only notification rows (type 0) are clickable
    override fun isEnabled(position: Int): Boolean {
        return getItemViewType(position) == 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView

        val item = getItem(position)
        when (item.type) {
            // header row
            1 -> {
                val holder: ViewHolderHeader
                if (view != null) {
                    holder = view.tag as ViewHolderHeader
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_header, parent, false) as FLTextView
                    holder = ViewHolderHeader(view)
                    view.tag = holder
                }
                holder.titleView.text = item.text
            }

            // network error row
            4 -> {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.notifications_network_error, parent, false)
                }
            }

            // loading row
            2 -> {
                val notificationSection = FlipboardManager.instance.user.notificationsSection
                if (notificationSection.hasItems()) {
                    FeedUpdater.refreshSection(notificationSection, false, false)
                }

                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_loading, parent, false)
                }
            }

            // every other type is shown as a notification row
            else -> {
                val holder: ViewHolderNotification
                val feedItem = item.feedItem
                if (view != null) {
                    holder = view.tag as ViewHolderNotification
                    holder.itemImage.reset()
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_notification, parent, false)
                    holder = ViewHolderNotification(view)
                    view.tag = holder
                }

                if (feedItem.notificationType == NotificationType.TYPE_COMMENT.typeName) {
                    holder.itemImage.visibility = View.GONE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.Type.COMMENT)
                    holder.followButton.visibility = View.GONE
                    val referredByItems = feedItem.referredByItems
                    if (referredByItems != null && referredByItems.isNotEmpty()) {
                        holder.replyButton.visibility = View.VISIBLE
                        holder.replyButton.setOnClickListener { v -> openReferredItems(referredByItems, feedItem, v) }
                    } else {
                        holder.replyButton.visibility = View.GONE
                    }
                } else if (feedItem.notificationType == NotificationType.TYPE_FOLLOW_YOU.typeName) {
                    holder.itemImage.visibility = View.GONE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    val sectionLinks = feedItem.sectionLinks
                    if (sectionLinks != null && sectionLinks.isNotEmpty()) {
                        holder.followButton.visibility = View.VISIBLE
                        val section = FlipboardManager.instance.user.getSectionByLink(sectionLinks[0])
                        holder.followButton.setSection(section)
                    } else {
                        holder.followButton.visibility = View.GONE
                    }
                } else if (feedItem.notificationType == NotificationType.TYPE_ADD.typeName || feedItem.notificationType == NotificationType.TYPE_RETWEET.typeName) {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.Type.ADD)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else if (feedItem.notificationType == NotificationType.TYPE_LIKE.typeName) {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.Type.LIKE)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                }

                var imageUrl: String? = null
                val referredByItems = feedItem.referredByItems
                if (referredByItems != null && referredByItems.isNotEmpty()) {
                    imageUrl = referredByItems[0].imageUrl
                }
                val avatarSize = context.resources.getDimensionPixelSize(R.dimen.notification_image_size)
                val itemImageUrl = imageUrl
                    ?: feedItem.contentImage?.getBestFitUrl(avatarSize, avatarSize)
                if (holder.itemImage.visibility == View.VISIBLE && itemImageUrl != null) {
                    ImageManager.with(context)
                        .load(itemImageUrl)
                        .into(holder.itemImage)
                } else {
                    holder.itemImage.visibility = View.GONE
                }

                ImageManager.with(context)
                    .circleCrop()
                    .placeholder(R.drawable.default_avatar)
                    .load(feedItem.authorImage)
                    .into(holder.avatarView)

                val text = feedItem.text ?: ""
                var bodyTextBuilder = SpannableStringBuilder(text)
                bodyTextBuilder = FLTextUtil.applyTypefaceSpan(bodyTextBuilder, feedItem.authorDisplayName, FlipboardManager.instance.getTypefaceByName("bold"))
                bodyTextBuilder = FLTextUtil.appendColorSpan(bodyTextBuilder, " " + TimeFormatter.formatRelativeTime(context, feedItem.dateCreated * 1000L, true).toString(), context.getThemeColor(R.attr.textTertiary))
                holder.bodyTextView.text = bodyTextBuilder

                setTextOrHide(holder.titleTextView, feedItem.contentTitle)
                holder.indicatorView.visibility = if (feedItem.dateCreated > newestReadNotificationTimestamp) View.VISIBLE else View.INVISIBLE
            }
        }

        return view
    }

    fun updateNewestReadTimestamp(timesamp: Long){
        if(timesamp > newestReadNotificationTimestamp){
            newestReadNotificationTimestamp = timesamp
            notifyDataSetChanged()
        }
    }

    class ViewHolderHeader(view: View) {
        val titleView: TextView = view.findViewById(R.id.title)
    }

    class ViewHolderNotification(view: View) {
        val avatarView: ImageView = view.findViewById(R.id.row_notification_author_avatar)
        val indicatorView: View = view.findViewById(R.id.row_notification_indicator_view)
        val attributionBadge: AttributionBadgeView = view.findViewById(R.id.row_notification_attribution_badge)
        val titleTextView: TextView = view.findViewById(R.id.row_notification_title_text)
        val bodyTextView: TextView = view.findViewById(R.id.row_notification_text)
        val itemImage: FLMediaView = view.findViewById(R.id.row_notification_item_image)
        val replyButton: View = view.findViewById(R.id.row_notification_reply_button)
        val followButton: FollowButton = view.findViewById<FollowButton>(R.id.row_notification_follow_button).apply {
            from = "notification_list"
        }
    }

}
