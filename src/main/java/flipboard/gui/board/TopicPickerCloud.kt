package flipboard.gui.board

import ads.TopicGroup2
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TopicInfo
import res.R

/**
 * Topics laid out as a cloud: rows of tappable topic tags, filled up to the width given to
 * [configure]. It shows the selected topics first and then groups of suggested topics under
 * their titles, or, in search mode, the search results. Tapping a topic selects or unselects it
 * (a quasi-topic stays as it is) and tells the [OnSelectedTopicsChangedListener].
 */
class TopicPickerCloud @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    interface OnSelectedTopicsChangedListener {
        /** currentSelectedTopics holds every selected topic by remote id. */
        fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, isSelected: Boolean)
    }

    private sealed class Entry {
        class Hint(val textRes: Int) : Entry()
        class Header(val title: String?) : Entry()
        class Row(val topics: List<TopicInfo>) : Entry()
    }

    private val spacing = resources.getDimensionPixelSize(R.dimen.topic_picker_spacing)
    private var availableWidth = 0
    private var itemLayoutRes = 0
    private var headerLayoutRes = 0
    private var hintRes: Int? = null
    private var measuringView: TextView? = null

    private var selectedShown: List<TopicInfo> = emptyList()
    private val groups = mutableListOf<TopicGroup2>()
    private var searchResults: List<TopicInfo> = emptyList()
    private var searchMode = false
    private val selectedTopics = LinkedHashMap<String, TopicInfo>()
    private var listener: OnSelectedTopicsChangedListener? = null

    private val entries = mutableListOf<Entry>()
    private val entryAdapter = EntryAdapter()

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = entryAdapter
    }

    /**
     * Sets the width rows are filled to, the layouts of a topic tag (a TextView) and of a group
     * title (a TextView), and the hint shown above the topics, if any.
     */
    fun configure(availableWidth: Int, itemLayoutRes: Int, headerLayoutRes: Int, hintRes: Int?) {
        this.availableWidth = availableWidth
        this.itemLayoutRes = itemLayoutRes
        this.headerLayoutRes = headerLayoutRes
        this.hintRes = hintRes
        measuringView = LayoutInflater.from(context).inflate(itemLayoutRes, this, false) as TextView
        rebuild()
    }

    fun setOnSelectedTopicsChangedListener(listener: OnSelectedTopicsChangedListener?) {
        this.listener = listener
    }

    /** Shows the topics first, each of them selected or not as its isSelected says. */
    fun showSelectedTopics(topics: List<TopicInfo>) {
        selectedShown = topics
        refreshSelection()
    }

    /** Adds a group of suggested topics below the ones there are. */
    fun addTopicGroup(group: TopicGroup2) {
        groups.add(group)
        refreshSelection()
    }

    fun showSearchResults(topics: List<TopicInfo>) {
        searchResults = topics
        if (searchMode) rebuild()
    }

    fun enterSearchMode() {
        if (searchMode) return
        searchMode = true
        searchResults = emptyList()
        rebuild()
    }

    fun exitSearchMode() {
        if (!searchMode) return
        searchMode = false
        rebuild()
    }

    /**
     * Takes the selection again from the isSelected flags of the topics shown; a topic shown
     * selected in one place (a group may hold an unselected copy of it) stays selected.
     */
    fun refreshSelection() {
        for (topic in (selectedShown + groups.flatMap { it.topics }).sortedBy { it.isSelected }) {
            val id = topic.remoteid ?: continue
            if (topic.isSelected) selectedTopics[id] = topic else selectedTopics.remove(id)
        }
        rebuild()
    }

    private fun onTopicClicked(topic: TopicInfo) {
        if (!topic.isQuasiTopic) {
            topic.isSelected = !topic.isSelected
            val id = topic.remoteid
            if (id != null) {
                if (topic.isSelected) selectedTopics[id] = topic else selectedTopics.remove(id)
            }
            // The same topic may be shown in several places (selected, a group, the results).
            entryAdapter.notifyDataSetChanged()
        }
        listener?.onSelectedTopicsChanged(LinkedHashMap(selectedTopics), topic, topic.isSelected)
    }

    private fun rebuild() {
        entries.clear()
        if (searchMode) {
            addRows(searchResults)
        } else {
            hintRes?.let { entries.add(Entry.Hint(it)) }
            addRows(selectedShown)
            for (group in groups) {
                if (group.topics.isEmpty()) continue
                entries.add(Entry.Header(group.title))
                addRows(group.topics)
            }
        }
        entryAdapter.notifyDataSetChanged()
    }

    /** Packs the topics into rows no wider than the available width (at least one per row). */
    private fun addRows(topics: List<TopicInfo>) {
        var row = mutableListOf<TopicInfo>()
        var rowWidth = 0
        for (topic in topics) {
            val width = measureTag(topic) + spacing
            if (row.isNotEmpty() && availableWidth > 0 && rowWidth + width > availableWidth) {
                entries.add(Entry.Row(row))
                row = mutableListOf()
                rowWidth = 0
            }
            row.add(topic)
            rowWidth += width
        }
        if (row.isNotEmpty()) entries.add(Entry.Row(row))
    }

    private fun measureTag(topic: TopicInfo): Int {
        val view = measuringView ?: return 0
        view.text = topic.title
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        view.measure(unspecified, unspecified)
        return view.measuredWidth
    }

    private class EntryHolder(view: View) : ViewHolder(view)

    private inner class EntryAdapter : Adapter<EntryHolder>() {

        override fun getItemCount(): Int = entries.size

        override fun getItemViewType(position: Int): Int = when (entries[position]) {
            is Entry.Hint -> 0
            is Entry.Header -> 1
            is Entry.Row -> 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = when (viewType) {
                2 -> LinearLayout(parent.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                }
                else -> inflater.inflate(headerLayoutRes, parent, false)
            }
            return EntryHolder(view)
        }

        override fun onBindViewHolder(holder: EntryHolder, position: Int) {
            when (val entry = entries[position]) {
                is Entry.Hint -> (holder.itemView as TextView).setText(entry.textRes)
                is Entry.Header -> (holder.itemView as TextView).text = entry.title
                is Entry.Row -> bindRow(holder.itemView as LinearLayout, entry.topics)
            }
        }

        private fun bindRow(row: LinearLayout, topics: List<TopicInfo>) {
            row.removeAllViews()
            val inflater = LayoutInflater.from(row.context)
            for (topic in topics) {
                val tag = inflater.inflate(itemLayoutRes, row, false) as TextView
                tag.text = topic.title
                tag.isSelected = topic.isSelected
                tag.setOnClickListener { onTopicClicked(topic) }
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.marginEnd = spacing
                params.bottomMargin = spacing
                row.addView(tag, params)
            }
        }
    }
}
