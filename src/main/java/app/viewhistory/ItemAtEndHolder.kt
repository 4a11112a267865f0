/*
 * Remembers the last entity a paged list reports loaded at its end; only that callback sets it.
 */
package app.viewhistory

import androidx.paging.PagedList

class ItemAtEndHolder : PagedList.BoundaryCallback<ViewHistoryEntity>() {
    var item: ViewHistoryEntity? = null
        private set

    override fun onItemAtEndLoaded(itemAtEnd: ViewHistoryEntity) {
        item = itemAtEnd
    }
}
