package flipboard.model

/**
 * A video with a URL the app can play itself.
 */
class VideoUrlItem<out T : FeedItem>(
        core: ItemCore<T>,
        title: String?,
        description: String?,
        image: ValidImage?,
        duration: Int?,
        author: AuthorCore,
        val videoUrl: String,
) : VideoItem<T>(core, title, description, image, duration, author)
