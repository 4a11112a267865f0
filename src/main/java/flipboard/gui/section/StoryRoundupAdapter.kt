/*
 * Shows feed items in a RecyclerView, with one header row above one row per item. getItemViewType
 * marks position 0 as type 0, which onCreateViewHolder turns into a HeaderViewHolder; every other
 * row becomes a StoryViewHolder. onBindViewHolder fills only story rows, mapping each adapter
 * position back to an index into items. Tapping a story row opens that item within the section and
 * records a usage event.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.bindViewHolderView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import resources.R
import app.usage.UsageEvents
import app.feed.ActivityUtils

class StoryRoundupAdapter(context: Context, private val section: Section, private val items: List<FeedItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        // With three items the list has four rows: the header at 0 and stories at 1 to 3.
        return items.size + 1 // add one for the header
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is StoryViewHolder -> {
                // we shift index down by one to account for the header position 0
                val realPosition = position - 1
                // For example, position 3 gives realPosition 2, the third item. The header never
                // reaches here because its holder is a HeaderViewHolder.
                val item = items[realPosition]
                holder.storyTitle.text = item.strippedTitle
                // The author link title is used unless it is null or matched below; otherwise the
                // publisher comes from ItemTextFormatter.
                val publisherName = item.authorSectionLink?.title?.takeUnless {
                    it.contains("cdn.media.example") // for auto-uploaded toc images, ignore these
                } ?: ItemTextFormatter.getPublisher(item)
                holder.storyPublisher.text = publisherName
                holder.similarStoryView.setOnClickListener {
                    // If toValidItem yields null nothing opens, but the usage event below is still
                    // submitted.
                    item.toValidItem()?.let { item ->
                        val activity = ActivityUtils.getFlipboardActivity(holder.similarStoryView)
                        SectionItemNavigator.openItem(
                            item,
                            section,
                            0,
                            realPosition + 1,
                            activity,
                            false,
                            holder.similarStoryView,
                            "story_roundup"
                        )
                    }
                    // This passes the adapter position, which counts the header row.
                    UsageEvents.submitStoryRoundupEnter(section, item, position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> HeaderViewHolder(parent)
            else -> StoryViewHolder(parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the header; every other position is a story row.
        return if (position == 0) 0 else 1
    }

    class StoryViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.story_roundup_item, parent, false)) {
        val storyTitle by bindViewHolderView<TextView>(R.id.story_roundup_row_title)
        val storyPublisher by bindViewHolderView<TextView>(R.id.story_roundup_row_publisher)
        val similarStoryView by bindViewHolderView<View>(R.id.story_roundup_row_view)
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.story_roundup_header, parent, false)
    )
}
