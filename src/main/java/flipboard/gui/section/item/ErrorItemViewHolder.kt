package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Stands in on a page for an item that can't be shown (unknown, hidden or muted): the view is the
 * given placeholder layout, inflated for [parent].
 */
class ErrorItemViewHolder(context: Context, parent: ViewGroup?, layoutId: Int) : ItemView {
    private val view: View = LayoutInflater.from(context).inflate(layoutId, parent, false)
    private var item: FeedItem? = null

    override fun getView(): View = view

    override fun getItem(): FeedItem? = item

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        this.item = item
    }
}
