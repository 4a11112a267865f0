/*
 * Overflow entry in the comment list, holding a result item and its index.
 */
package app.comments

import flipboard.gui.comments.CommentItemType
import flipboard.model.CommentaryResult

class CommentOverflowItem(
        val resultItem: CommentaryResult.Item,
        val index: Int) : CommentListItem(CommentItemType.COMMENT_OVERFLOW)
