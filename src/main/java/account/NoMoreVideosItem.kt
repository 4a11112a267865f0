/*
 * Row of type NO_MORE_VIDEOS that carries no data of its own.
 */
package account

import flipboard.activities.VideoListItemType

class NoMoreVideosItem : PlayerItem(VideoListItemType.NO_MORE_VIDEOS)
