package app.comments

import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem

/**
 * The screen that writes comments: its comment field, and replying to a comment.
 */
interface CommentaryHandler {
    /** The field a comment is typed in, when the screen has one. */
    val mentionEditText: FLMentionEditText?

    /** Makes the next comment a reply to [comment] on [item]. */
    fun replyTo(item: FeedItem, comment: Commentary)
}
