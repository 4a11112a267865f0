/*
 * A paged RecyclerView adapter that inflates a tiny item layout for each history entity. Each
 * ViewHistoryViewHolder gets the shared action handler and section. Using the shared layout
 * manager, it can report which entities are currently on screen.
 */
package app.viewhistory

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import app.R
import app.feed.SectionItemActions
import flipboard.service.Section

class ViewHistoryAdapter(
    private val actionHandler: SectionItemActions,
    private val layoutManager: LinearLayoutManager,
    section: Section
) :
    PagedListAdapter<ViewHistoryEntity, ViewHistoryViewHolder>(ViewHistoryEntity.diffCallback) {
    private val section: Section

    init {
        this.section = section
    }

    /**
     * Widens the visible range by extra on each side and clamps it to the list. With 10 items,
     * first visible 1, last visible 4 and extra 2, it returns indices 0 to 6. It returns an empty
     * list when there are no items and null when there is no current list. Entries may be null
     * placeholders.
     */
    fun getVisibleItems(extra: Int = 0): List<ViewHistoryEntity?>? {
        val itemCount = this.itemCount

        if (itemCount == 0) {
            return emptyList()
        }

        val firstVisibleIndex = (layoutManager.findFirstVisibleItemPosition() - extra).coerceIn(
            0,
            itemCount - 1
        )
        val lastVisibleIndex = (layoutManager.findLastVisibleItemPosition() + extra).coerceIn(
            0, itemCount - 1
        )

        val currentList = getCurrentList()
        if (currentList != null) {
            return currentList.subList(firstVisibleIndex, lastVisibleIndex + 1)
        }

        return null
    }

    override fun onBindViewHolder(holder: ViewHistoryViewHolder, pos: Int) {
        val model = getItem(pos)
        // Placeholders for items not yet loaded are null and are left unbound.
        if (model != null) {
            holder.bind(model)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHistoryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHistoryViewHolder(inflater.inflate(R.layout.generic_item_tiny, parent, false), actionHandler, this.section)
    }
}
