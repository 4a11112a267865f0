/*
 * Binds one video row of the player list: thumbnail, title, duration, publisher name and avatar,
 * and relative creation time. Clicking the row passes the item stored by the last bind to the
 * onClickVideo callback.
 */
package account

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.formatRelativeTime
import extensions.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.util.ImageManager
import resources.R

class VideoViewHolder(parent: ViewGroup, onClickVideo: (ValidItem<FeedItem>) -> Unit) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_item_video, parent, false)) {
    private val mediaView = itemView.findViewById<FLMediaView>(R.id.tv_player_item_video_media)
    private val titleView = itemView.findViewById<TextView>(R.id.tv_player_item_video_title)
    private val durationView = itemView.findViewById<TextView>(R.id.tv_player_item_playback_duration)
    private val publisherNameView = itemView.findViewById<TextView>(R.id.tv_player_item_video_publisher_name)
    private val publisherAvatar = itemView.findViewById<FLMediaView>(R.id.tv_player_item_video_publisher_avatar)
    private val timestampView = itemView.findViewById<TextView>(R.id.tv_player_item_video_timestamp)
    /**
     * Set by bind. A click before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: VideoUrlItem<FeedItem>

    init {
        itemView.setOnClickListener { onItemClicked(onClickVideo, it) }
    }

    private fun onItemClicked(onClickVideo: (ValidItem<FeedItem>) -> Unit, view: View) {
        onClickVideo(videoItem)
    }

    override fun bind(item: PlayerItem) {
        // Throws ClassCastException if given any PlayerItem other than a VideoItemWrapper.
        videoItem = (item as VideoItemWrapper).videoItem
        val context = itemView.context
        ImageManager.with(context).load(videoItem.image).into(mediaView)
        titleView.text = videoItem.title
        publisherNameView.text = videoItem.authorSectionLink?.title
        // The duration is formatted as elapsed seconds. For example, 125 gives "02:05" and 3725
        // gives "1:02:05". A null duration hides the view.
        val durationText = videoItem.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
        durationView.setTextOrHide(durationText)

        // The avatar is shown only when the author link has an image. Otherwise it is set to GONE
        // so a recycled row does not keep the old avatar.
        if (videoItem.authorSectionLink?.image != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.with(itemView.context)
                    .circleCrop()
                    .load(videoItem.authorSectionLink?.image)
                    .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        // A null creation date hides the timestamp view.
        val relativeTime = videoItem.dateCreated?.formatRelativeTime(itemView.context, false)
        timestampView.setTextOrHide(relativeTime)
    }
}
