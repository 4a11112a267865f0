/*
 * Holds one comment row for the comments list: the shown comment, the item and comment it replies
 * to, and its depth.
 */
package app.comments

import flipboard.gui.comments.CommentItemType
import flipboard.model.Commentary
import flipboard.model.FeedItem

class CommentItem(
        val displayComment: Commentary,
        val replyItem: FeedItem,
        val depth: Int,
        val replyComment: Commentary) : CommentListItem(CommentItemType.COMMENT)
