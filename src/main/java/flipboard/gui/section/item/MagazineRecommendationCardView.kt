package flipboard.gui.section.item

import android.content.Context
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import state.ActiveStateSink

/**
 * A follow card recommending magazines: the card's title over one tile per magazine. Each magazine
 * is reported to the section's usage tracker when the card's page is shown.
 */
class MagazineRecommendationCardView(context: Context) : PageboxList(context), ActiveStateSink {

    var sectionViewUsageTracker: SectionViewTracker? = null

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        super.bind(parentSection, section, item)
        item ?: return
        showEntries(item.title, item.items.orEmpty())
    }

    override fun trackImpression(visible: Boolean): Boolean {
        if (visible) {
            getItem()?.items.orEmpty().forEachIndexed { index, magazine ->
                sectionViewUsageTracker?.logItemShown(section, magazine, "follow_card", "magazine", index)
            }
        }
        return visible
    }
}
