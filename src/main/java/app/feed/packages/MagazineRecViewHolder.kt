/*
 * Shows a horizontal, page-snapping carousel of recommended magazines under a fixed header and
 * subheader. The factory wraps the inflated layout in a ConstraintLayout. The constructor sets up
 * the static text and the list's layout manager, snapping and spacing once. Each bind then builds
 * a fresh adapter for the item's section links. It also asks the commentary fetcher for commentary
 * on the items that have a social id, and logs that the carousel was shown.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import app.R
import app.feed.SectionItemActions
import flipboard.gui.SpacingItemDecoration2
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.item.MagazineAdapter
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class MagazineRecViewHolder private constructor(
    view: View,
    private val sectionViewUsageTracker: SectionViewTracker,
    private val actionHandler: SectionItemActions
) : SectionItemViewHolder(view) {
    private val headerView: TextView = view.findViewById(R.id.magazine_rec_framing_header)
    private val subheaderView: TextView = view.findViewById(R.id.magazine_rec_framing_subheader)
    private val recyclerView: RecyclerView = view.findViewById(R.id.magazine_carousel_list)

    /**
     * Assigned at the start of every bind and read only within it.
     */
    private lateinit var followDiscoveryItem: FollowDiscoveryItem2

    init {
        val context = view.context
        headerView.text = context.getString(R.string.follow_carousel_featured_title)
        subheaderView.text = context.getString(R.string.flipmag_recommendation_hyphenated)

        // Snapping makes a fling stop on one magazine card rather than coasting between cards.
        PagerSnapHelper().attachToRecyclerView(recyclerView)
        recyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val largeSpacing = context.resources.getDimensionPixelSize(R.dimen.spacing_large)
        recyclerView.addItemDecoration(SpacingItemDecoration2(largeSpacing))
        // Layout params already exist here, because the list was inflated into its parent; the
        // height is forced to wrap content whatever the layout declared.
        recyclerView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * Items without a social id are dropped. associateBy keeps the last item for a repeated id, so
     * two items sharing id "a" give one map entry holding the second. An empty list sends an empty
     * map.
     */
    private fun reportFollowDiscovery(items: List<SectionLinkItem<FeedItem>>) {
        val socialChildItems: Map<String, FeedItem> = items.map { it.legacyItem as FeedItem }
            .filter { it.socialId != null }
            .associateBy { it.socialId!! }
        FlipboardManager.instance.commentaryFetcher.fetchCommentary(socialChildItems)
    }


    override fun bind(packageItem: PackageItem, section: Section) {
        followDiscoveryItem = (packageItem as FollowDiscoveryItem2)
        // A null item list becomes empty, so the carousel shows nothing and no commentary is
        // requested.
        val items = followDiscoveryItem.items ?: emptyList()
        // A new adapter is built on every bind rather than the old one being refilled.
        recyclerView.adapter = MagazineAdapter(section, actionHandler, items)
        reportFollowDiscovery(items)
        // run makes legacyItem refer to the wrapped item's own legacy item, which supplies both
        // the logged item and its insert index.
        followDiscoveryItem.item.run {
            sectionViewUsageTracker.logItemShown(
                section,
                legacyItem,
                "pageboxCarousel",
                "recommended_topic_magazines",
                legacyItem.itemInsertIndex
            )
        }
    }

    companion object MagazineRecFactory {
        fun create(
            parent: ViewGroup,
            sectionViewUsageTracker: SectionViewTracker,
            actionHandler: SectionItemActions
        ): MagazineRecViewHolder {
            // The wrapper gets match-parent width and wrap-content height; inflating with
            // attachToRoot true makes the wrapper, not the inflated root, the holder's view.
            val viewGroup = ConstraintLayout(parent.context)
            viewGroup.layoutParams =
                ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            LayoutInflater.from(parent.context).inflate(R.layout.magazine_rec_carousel, viewGroup, true)
            return MagazineRecViewHolder(viewGroup, sectionViewUsageTracker, actionHandler)
        }
    }
}
