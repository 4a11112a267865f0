/*
 * Header row of type HEADER carrying the title that HeaderViewHolder displays.
 */
package account

import flipboard.activities.VideoListItemType

class HeaderItem(val title: String) : PlayerItem(VideoListItemType.HEADER)
