/*
 * Sealed base of player list rows, each tagged with a VideoListItemType.
 */
package account

import flipboard.activities.VideoListItemType

sealed class PlayerItem(val type: VideoListItemType)
