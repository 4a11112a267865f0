package app.feed

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage

/** Author section key building and ValidSectionLink construction. */
object AuthorLinks {
    /** Section key for the item's author. */
    private fun authorKey(item: FeedItem): String =
        if (item.authorUsername != null) {
            "flipboard/username%2F${item.authorUsername}"
        } else {
            "flipboard/user%2F${item.userid}"
        }
    
    /** Section key for a user. */
    fun userSectionKey(userId: String): String = "flipboard/user%2F$userId"

    /** Build a ValidSectionLink for the item's author. */
    fun toAuthorLink(item: FeedItem): ValidSectionLink =
        ValidSectionLink(
            authorKey(item),
            "author",
            item.feedType,
            item.title,
            item.description,
            item.authorImage?.toValidImage(),
            item.service,
            item._private,
            item.authorDisplayName,
        )
}
