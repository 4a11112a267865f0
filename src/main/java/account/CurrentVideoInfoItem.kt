/*
 * Wraps one video item as the current-video-info entry of the player list.
 */
package account

import flipboard.activities.VideoListItemType
import flipboard.model.FeedItem
import flipboard.model.VideoItem

class CurrentVideoInfoItem(val videoItem: VideoItem<FeedItem>) : PlayerItem(VideoListItemType.CURRENT_VIDEO_INFO)
