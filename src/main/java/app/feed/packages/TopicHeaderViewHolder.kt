/*
 * Binds a topic space header: packageItem must be a TopicHeaderItem, or the cast throws. The
 * subsections bar appears only when the item has links, and selections go to
 * actionHandler.onSubsectionSelected. The title and follower count come from the item's own
 * section when it has one, else from the bound section. The count loads asynchronously, on the
 * main thread, tied to itemView.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.quaravan.QuaraVanContainer
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.ItemTextFormatter
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import util.observeOnMainThread
import util.setTextOrGone
import observers.EmptyObserver
import app.feed.SectionItemActions
import app.feed.bindToView
import app.feed.prependHashtag
import uh.R

/**
 *  Topic Space header: title, follower count and subsections bar.
 */
class TopicHeaderViewHolder(
        parent: ViewGroup,
        private val subsectionsListener: QuaraVanContainer.StateHolder?,
        private val actionHandler: SectionItemActions
) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_topic, parent, false)), ActivePageRecyclerViewWrapper.HeaderViewHolder {
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_topic_title)
    private val followersCountView: TextView = itemView.findViewById(R.id.feed_header_topic_followers_count)
    private val subsectionsBar: TopicSpaceSubsectionsBar = itemView.findViewById(R.id.feed_header_topic_subsections_bar)

    override fun bind(packageItem: PackageItem, section: Section) {
        val topicHeaderItem = packageItem as TopicHeaderItem

        // Subsections bar only shown when there are subsections.
        val subBarLinks = topicHeaderItem.links
        if (subBarLinks.isNullOrEmpty()) {
            subsectionsBar.visibility = View.GONE
        } else {
            subsectionsBar.visibility = View.VISIBLE
            // Uses the bound section's tocRemoteId, since the section shadowing below is not yet
            // in effect.
            subsectionsBar.setSubsections(subBarLinks, section.tocRemoteId, subsectionsListener, actionHandler::onSubsectionSelected)
        }

        // Title label & follower count.
        val section = topicHeaderItem.section ?: section
        titleView.text = section.title?.prependHashtag()
        // A follower metric with a null value maps to an empty string rather than a count.
        section.getMetric("follower").map {
            it.value?.let { ItemTextFormatter.getFollowersCountString(itemView.context, it) }.orEmpty()
        }.observeOnMainThread().doOnNext {
            followersCountView.setTextOrGone(it)
        }.bindToView(itemView).subscribe(EmptyObserver())
    }
}
