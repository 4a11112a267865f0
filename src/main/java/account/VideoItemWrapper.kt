/*
 * Carries one VideoUrlItem as a VIDEO_ITEM row, which VideoViewHolder unwraps.
 */
package account

import flipboard.activities.VideoListItemType
import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem

class VideoItemWrapper(val videoItem: VideoUrlItem<FeedItem>) : PlayerItem(VideoListItemType.VIDEO_ITEM)
