/*
 * Adapts a fixed list of section-link items to a RecyclerView, using FranchiseCarouselViewHolder
 * for every row. Each holder is created for the given section whatever the viewType. Each bind
 * passes the item at that position, the shared action handler, false and "pagebox". The item count
 * follows the list size, and the adapter only reads the list.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed.SectionItemActions
import app.feed.packages.FranchiseCarouselViewHolder
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.Section

class MagazineAdapter(
        private val section: Section,
        private val actionHandler: SectionItemActions,
        private val magazineList: List<ValidItem<FeedItem>>
) : RecyclerView.Adapter<FranchiseCarouselViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FranchiseCarouselViewHolder {
        return FranchiseCarouselViewHolder.create(section, parent)
    }

    override fun onBindViewHolder(holder: FranchiseCarouselViewHolder, position: Int) {
        holder.bindSectionLinkItem(magazineList[position], actionHandler, false, "pagebox")
    }

    override fun getItemCount(): Int = magazineList.size
}
