package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * One line naming the item's publisher, after a publisher icon. It is empty when the item names no
 * publisher, or when the publisher is the section being shown.
 */
class AttributionPublisher @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FLTextView(context, attrs), SectionItemBinder {

    private val iconLoader = PublisherIconLoader(this)

    init {
        maxLines = 1
        ellipsize = android.text.TextUtils.TruncateAt.END
        compoundDrawablePadding = (6 * resources.displayMetrics.density).toInt()
    }

    override fun bind(section: Section, item: FeedItem) {
        val link = item.authorSectionLink
        val name = link?.title?.takeUnless { it.isBlank() } ?: item.sourceDomain
        val isOwnSection = link != null && section.remoteId == link.remoteid
        text = if (name.isNullOrBlank() || isOwnSection) "" else name
        val icon = if (text.isEmpty()) null else iconLoader()?.apply {
            val size = lineHeight
            setBounds(0, 0, size, size)
        }
        setCompoundDrawablesRelative(icon, null, null, null)
    }

    override fun setInverted(inverted: Boolean) {
        applyInverted(inverted)
    }
}
