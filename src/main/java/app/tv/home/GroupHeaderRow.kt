/*
 * Row model for a group title plus an optional view-all link.
 */
package app.tv.home

import flipboard.model.ValidSectionLink
import flipboard.tv.TvAdapter

class GroupHeaderRow(
    val title: String,
    val link: ValidSectionLink? = null
) : TvRow(TvAdapter.Row.RowKind.GROUP_HEADER)
