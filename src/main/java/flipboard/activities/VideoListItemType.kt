package flipboard.activities

/**
 * Types of the items of the video list.
 */
enum class VideoListItemType {
    CURRENT_VIDEO_INFO,
    HEADER,
    VIDEO_ITEM,
    NO_MORE_VIDEOS
}
