package flipboard.gui.section.item

import android.content.Context
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A follow card recommending magazines: the card's title over one tile per magazine. Each magazine
 * shown is reported to the section's usage tracker.
 */
class MagazineRecommendationCardView(context: Context) : PageboxList(context) {

    var sectionViewUsageTracker: SectionViewTracker? = null

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        super.bind(parentSection, section, item)
        item ?: return
        val magazines = item.items.orEmpty()
        showEntries(item.title, magazines)
        magazines.forEachIndexed { index, magazine ->
            sectionViewUsageTracker?.logItemShown(section, magazine, "follow_card", "magazine", index)
        }
    }
}
