/*
 * Contract for paged history entities, filtered by an optional search string or unfiltered, with
 * item ids.
 */
package app.viewhistory

import androidx.paging.DataSource

interface ViewHistorySource {
    fun createFactory(search: String?): DataSource.Factory<Int, ViewHistoryEntity>
    fun createDefaultFactory(): DataSource.Factory<Int, ViewHistoryEntity>
    fun getItemId(entity: ViewHistoryEntity?): Long
}
