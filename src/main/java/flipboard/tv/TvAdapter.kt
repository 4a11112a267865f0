/*
 * Turns the TV home content groups into a flat list of TvRow entries and shows them in a
 * RecyclerView. update() rebuilds that list from the groups, the loaded sections and the promoted
 * sections, then redraws everything. Each row's RowKind ordinal is its view type, and
 * onCreateViewHolder turns the ordinal back into a kind to pick the holder. Nothing is shown until
 * update() has been called.
 */
package flipboard.tv

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.tv.home.CarouselRow
import app.tv.home.GroupHeaderRow
import app.tv.home.GroupHeaderViewHolder
import app.tv.home.HomeScreen
import app.tv.home.PublisherGridRow
import app.tv.home.PublisherGridViewHolder
import app.tv.home.RowViewHolder
import app.tv.home.SectionGridRowItem
import app.tv.home.SectionGridViewHolder
import app.tv.home.SectionRowViewHolder
import app.tv.home.TvRow
import app.tv.home.VideoRow
import flipboard.activities.FlipboardActivity
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/**
 * Vertical list of the TV home rows. Each row's view type is the ordinal of its [Row.RowKind].
 */
class TvAdapter(
        activity: FlipboardActivity,
        private val itemListener: HomeScreen.ItemListener
) : RecyclerView.Adapter<RowViewHolder>() {

    /**
     * Both getItemViewType and onCreateViewHolder go through ordinal, so the order of these
     * constants only needs to stay the same within one running app.
     */
    object Row {
        enum class RowKind {
            GROUP_HEADER,
            ITEM_CAROUSEL_LARGE,
            ITEM_CAROUSEL_SMALL,
            PUBLISHER_GRID_ROW,
            SECTION_GRID_ROW,
            SECTION_ROW
        }
    }

    /**
     * Cleared and fully rebuilt by each update(). A row's index is its adapter position.
     */
    private val rows = mutableListOf<TvRow>()

    /**
     * Rebuilds the rows: for each content group a header, then either the videos of the group's
     * section (the first such row large, the rest small) or its sections as publisher tiles, four a
     * row. The promoted sections come last as one section grid row.
     */
    fun update(contents: List<FlipboardTvContentGroup>, sections: List<Section>, promoSections: List<ConfigSection>?) {
        rows.clear()
        var firstCarousel = true
        for (group in contents) {
            val remoteId = group.remoteId
            if (remoteId != null) {
                // A group whose remote id matches none of the given sections is skipped entirely,
                // header included.
                val section = sections.firstOrNull { it.remoteId == remoteId } ?: continue
                val videos = section.items.mapNotNull { it.toValidItem() as? VideoItem<FeedItem> }
                // A group with no videos is skipped before the flag changes, so it does not use up
                // the large carousel. For groups A (no videos), B and C, B gets the large carousel
                // and C a small one.
                if (videos.isEmpty()) continue
                // A group without a title gets no header row, but its videos are still shown.
                group.title?.let { rows.add(GroupHeaderRow(it, section.toValidSectionLink())) }
                val kind = if (firstCarousel) Row.RowKind.ITEM_CAROUSEL_LARGE else Row.RowKind.ITEM_CAROUSEL_SMALL
                firstCarousel = false
                rows.add(VideoRow(videos, section.remoteId, kind))
            } else {
                // A null sections list counts as empty, so such a group is skipped.
                val links = group.sections?.mapNotNull { it.toValidSectionLink() } ?: emptyList()
                if (links.isEmpty()) continue
                group.title?.let { rows.add(GroupHeaderRow(it)) }
                // For example, 10 links become rows of 4, 4 and 2.
                links.chunked(4).forEach { rows.add(PublisherGridRow(it)) }
            }
        }
        // A null promo list, or one where no entry converts, adds no grid row.
        val promoLinks = promoSections?.mapNotNull { it.toValidSectionLink() } ?: emptyList()
        if (promoLinks.isNotEmpty()) {
            rows.add(SectionGridRowItem(promoLinks))
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        // Since viewType is an ordinal, values()[viewType] gets back the kind; the when covers
        // every kind.
        return when (val kind = Row.RowKind.values()[viewType]) {
            Row.RowKind.GROUP_HEADER -> GroupHeaderViewHolder(parent, itemListener)
            // Both carousel sizes share one holder class, which is given the kind to choose its
            // size.
            Row.RowKind.ITEM_CAROUSEL_LARGE,
            Row.RowKind.ITEM_CAROUSEL_SMALL -> CarouselRow(parent, itemListener, kind)
            Row.RowKind.PUBLISHER_GRID_ROW -> PublisherGridViewHolder(parent, itemListener)
            Row.RowKind.SECTION_GRID_ROW -> SectionGridViewHolder(parent, itemListener)
            Row.RowKind.SECTION_ROW -> SectionRowViewHolder(parent, itemListener)
        }
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        holder.bind(rows[position])
    }

    /**
     * Returns null when remoteid is missing or turns into an empty string, and mapNotNull in
     * update() then drops the entry.
     */
    private fun ConfigSection.toValidSectionLink(): ValidSectionLink? {
        val id = remoteid?.toString()?.takeIf { it.isNotEmpty() } ?: return null
        // Uses the converted image first. Failing that, it builds one from imageURL, or from
        // imageUrl when imageURL is null.
        val validImage = image?.toValidImage() ?: flipboard.model.ValidImage.create(null, null, imageURL ?: imageUrl)
        return ValidSectionLink(id, "section", feedType, title, description, validImage, service, _private)
    }
}
