/*
 * Base for comment list entries; each subclass fixes its own item type.
 */
package app.comments

import flipboard.gui.comments.CommentItemType

abstract class CommentListItem internal constructor(val type: CommentItemType)
