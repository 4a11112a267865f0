/*
 * Shows an album as a basic item and, when the album has no title of its own, uses the title of
 * whichever entry ItemTextFormatter.pickLeadItem returns from its items.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.FeedItem

/** An album: the lead picture of its images, with the album's title. */
class AlbumItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BasicItemView(context, attrs) {

    override fun show(item: FeedItem) {
        super.show(item)
        // A null items list is passed along with a count of zero.
        val lead = ItemTextFormatter.pickLeadItem(item.items, item.items?.size ?: 0)
        if (ItemTextFormatter.getTitle(item) == null && lead != null) {
            setText(titleView, ItemTextFormatter.getTitle(lead))
        }
    }
}
