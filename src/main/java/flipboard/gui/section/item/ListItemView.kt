package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.FeedItem

/** A list item: its title over the titles of the entries in it, one a line. */
class ListItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BasicItemView(context, attrs) {

    override fun show(item: FeedItem) {
        super.show(item)
        val entries = item.items.orEmpty().mapNotNull { ItemTextFormatter.getTitle(it) }
        if (entries.isNotEmpty()) {
            subtitleView.maxLines = entries.size
            setText(subtitleView, entries.joinToString("\n") { "\u2022 $it" })
        } else {
            subtitleView.maxLines = 2
        }
    }
}
