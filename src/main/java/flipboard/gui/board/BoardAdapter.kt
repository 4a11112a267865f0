package flipboard.gui.board

import android.content.Context
import flipboard.model.TopicInfo

/**
 * The rows of a topic picker: the topics split into rows of [topicsPerRow], a loading
 * placeholder, or nothing, depending on [State]. Each item's view type tells the list which
 * holder it needs.
 */
class BoardAdapter(private val context: Context, private val topicsPerRow: Int) {

    enum class State { HIDE_ALL, LOADING, TOPICS_LIST }

    sealed class Item(val viewType: Int) {
        /** Stands in for the topics while they load. */
        object Placeholder : Item(VIEW_TYPE_PLACEHOLDER)

        /** One row of topics, at most topicsPerRow long. */
        class TopicRow(val topics: List<TopicInfo>) : Item(VIEW_TYPE_TOPIC_ROW)
    }

    private var state = State.HIDE_ALL
    private var mainListTopics: List<TopicInfo> = emptyList()

    /** The rows for the current state. */
    var items: List<Item> = emptyList()
        private set

    fun setMainListTopics(topics: List<TopicInfo>) {
        mainListTopics = topics
        rebuild()
    }

    fun setState(state: State) {
        this.state = state
        rebuild()
    }

    private fun rebuild() {
        items = when (state) {
            State.HIDE_ALL -> emptyList()
            State.LOADING -> listOf(Item.Placeholder)
            State.TOPICS_LIST -> mainListTopics.chunked(maxOf(topicsPerRow, 1)).map { Item.TopicRow(it) }
        }
    }

    companion object {
        const val VIEW_TYPE_TOPIC_ROW = 0
        const val VIEW_TYPE_PLACEHOLDER = 1
    }
}
