package app.comments

import flipboard.gui.comments.CommentItemType
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section

/** The header of the whole list, for the item the comments are about. */
class HeaderItem(val section: Section, val feedItem: FeedItem) : CommentListItem(CommentItemType.GLOBAL_COMMENTARY_HEADER)

/** The header of a thread from another share of the item. */
class InsertedCommentItem(val resultItem: CommentaryResult.Item) : CommentListItem(CommentItemType.LOCAL_COMMENTARY_HEADER)

/** The quoted text of the item's author, shown as a top-level comment. */
class QuoteItem(val displayComment: Commentary, val replyItem: FeedItem) : CommentListItem(CommentItemType.QUOTE) {
    val depth: Int = 0
}

/** The button that replies to the thread of [feedItem], which has [commentCount] comments. */
class ReplyItem(val feedItem: FeedItem, val commentCount: Int, val isLocal: Boolean) : CommentListItem(CommentItemType.REPLY_TO_THREAD_BUTTON)

/** Stands for the [count] threads left out while the list is collapsed. */
class ThreadOverflowItem(val count: Int) : CommentListItem(CommentItemType.THREAD_OVERFLOW)

/** Stands for the hidden [comments] of a thread until the user asks to see them. */
class HiddenCommentOverflowItem(val resultItem: CommentaryResult.Item, val comments: List<Commentary>) : CommentListItem(CommentItemType.HIDDEN_COMMENT_OVERFLOW)

/** The magazines the item was shared into. */
class MagazinesItem(val magazines: List<Magazine>) : CommentListItem(CommentItemType.RELATED_MAGAZINES)
