/*
 * Row model holding the section links for a publisher grid row.
 */
package app.tv.home

import flipboard.model.ValidSectionLink
import flipboard.tv.TvAdapter

class PublisherGridRow(
        val sectionLinks: List<ValidSectionLink>
) : TvRow(TvAdapter.Row.RowKind.PUBLISHER_GRID_ROW)
