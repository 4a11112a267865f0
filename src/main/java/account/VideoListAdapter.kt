/*
 * Feeds a RecyclerView from a list of PlayerItems: setItems rebuilds the whole list and addVideo
 * appends one video. Each item's view type is the ordinal of its VideoListItemType, mapped back to
 * the enum when holders are created. Binding a position near the end of the list calls
 * followSection on the action handler.
 */
package account

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed.SectionItemActions
import flipboard.activities.VideoListItemType
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem

class VideoListAdapter(
        private val actionHandler: SectionItemActions,
        private val onClickVideo: (item: ValidItem<FeedItem>) -> Unit) : RecyclerView.Adapter<ItemViewHolder>() {

    private val items = mutableListOf<PlayerItem>()

    fun addVideo(videoUrlItem: VideoUrlItem<FeedItem>) {
        items.add(VideoItemWrapper(videoUrlItem))
        // Only the new last row is announced, so existing rows are not rebound.
        notifyItemInserted(items.lastIndex)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])
        // With 20 items, binding any position from 14 to 19 triggers the call, and it fires again
        // on every such bind.
        if (position + 5 >= items.size - 1) {
            // within 5 of last item
            actionHandler.followSection()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Reverses getItemViewType, so the view type must stay an ordinal of this enum; the when
        // has no else branch, so each constant needs its own branch here.
        val type = VideoListItemType.values()[viewType]
        return when (type) {
            VideoListItemType.CURRENT_VIDEO_INFO -> CurrentVideoInfoViewHolder(parent, actionHandler)
            VideoListItemType.HEADER -> HeaderViewHolder(parent)
            VideoListItemType.VIDEO_ITEM -> VideoViewHolder(parent, onClickVideo)
            VideoListItemType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
        }
    }

    fun setItems(currentVideo: FeedItem?, videoUrlItems: List<VideoUrlItem<FeedItem>>, headerText: String) {
        items.clear()
        // The current-video row is added only when currentVideo is non-null and its conversion
        // also gives a non-null item.
        currentVideo?.toVideoItem(false)?.let {
            items.add(CurrentVideoInfoItem(it))
        }
        // Order is current video info, then header, then either the videos or one no-more-videos
        // row when the list is empty.
        items.add(HeaderItem(headerText))
        if (videoUrlItems.isEmpty()) {
            items.add(NoMoreVideosItem())
        } else {
            items.addAll(videoUrlItems.map { VideoItemWrapper(it) })
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }
}
