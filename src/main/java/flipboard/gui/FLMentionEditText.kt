package flipboard.gui

import android.app.Activity
import android.content.Context
import android.text.Spannable
import android.text.style.StyleSpan
import android.util.AttributeSet
import flipboard.model.MentionLink
import flipboard.service.Section

/**
 * A comment field in which users can be mentioned: [addMention] puts "@name " at the cursor and
 * remembers who it stands for. A mention stays one as long as its text is left whole.
 */
class FLMentionEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.editTextStyle
) : FLEditText(context, attrs, defStyle) {

    /** The mention's span marks where its text is; the span is gone once the text is edited away. */
    private class Mention(val link: MentionLink, val text: String, val span: StyleSpan)

    private val mentions = mutableListOf<Mention>()

    /** The service the mentioned users belong to. */
    var service: String? = null
        private set

    /** The section the comment is written in, if any. */
    var section: Section? = null
        private set

    /**
     * Prepares the field for a new comment (in section, if any) that mentions users of service;
     * earlier text and mentions are dropped.
     */
    fun init(@Suppress("UNUSED_PARAMETER") activity: Activity, service: String, section: Section?) {
        this.service = service
        this.section = section
        mentions.clear()
        setText("")
    }

    /** Inserts a mention of the user (userId, shown as displayName) at the cursor. */
    fun addMention(userId: String?, displayName: String?) {
        if (displayName.isNullOrEmpty()) return
        val editable = text ?: return
        val mentionText = "@$displayName"
        val start = selectionStart.coerceAtLeast(0)
        editable.insert(start, "$mentionText ")
        val span = StyleSpan(android.graphics.Typeface.BOLD)
        editable.setSpan(span, start, start + mentionText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val link = MentionLink().apply {
            userid = userId
            this.displayName = displayName
            username = displayName
        }
        mentions.add(Mention(link, mentionText, span))
    }

    /** The users still mentioned in the text, in the order they were added. */
    fun getMentions(): List<MentionLink> {
        val editable = text ?: return emptyList()
        return mentions.filter { mention ->
            val start = editable.getSpanStart(mention.span)
            val end = editable.getSpanEnd(mention.span)
            start >= 0 && end > start && editable.subSequence(start, end).toString() == mention.text
        }.map { it.link }
    }

    /** The comment as plain text, without styling and surrounding blanks. */
    fun getStrippedText(): String = text?.toString()?.trim() ?: ""
}
