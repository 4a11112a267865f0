package flipboard.gui.comments

/**
 * The kinds of rows in a comment list. The ordinal is the adapter's view type, so the order here
 * is the one view types are decoded with.
 */
enum class CommentType {
    GLOBAL_COMMENTARY_HEADER,
    LOCAL_COMMENTARY_HEADER,
    COMMENT,
    COMMENT_OVERFLOW,
    QUOTE,
    REPLY_TO_THREAD_BUTTON,
    THREAD_OVERFLOW,
    HIDDEN_COMMENT_OVERFLOW,
    RELATED_MAGAZINES
}

/** The row kind a comment list item carries; the same values as [CommentType]. */
typealias CommentItemType = CommentType
