/*
 * RecyclerView adapter that shows a fixed list of feed items as carousel cards. Each position
 * binds its item, tagged "magazine", into a FranchiseCarouselViewHolder created for the given
 * section. The count is the list size, so changes to the list need adapter notifications.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.service.Section
import app.feed.packages.FranchiseCarouselViewHolder

class MagazineItemAdapter(
    private val section: Section,
    private val magazineItems: List<FeedItem>
) : RecyclerView.Adapter<FranchiseCarouselViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FranchiseCarouselViewHolder.create(section, parent, true)

    override fun onBindViewHolder(holder: FranchiseCarouselViewHolder, position: Int) {
        val feedItem = magazineItems[position]
        holder.bindFeedItem(feedItem, "magazine", false)
    }

    override fun getItemCount() = magazineItems.size
}
