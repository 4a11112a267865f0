/*
 * Row model holding the section links shown by the section-grid view holder.
 */
package app.tv.home

import flipboard.model.ValidSectionLink
import flipboard.tv.TvAdapter

class SectionGridRowItem(val sectionLinks: List<ValidSectionLink>) : TvRow(TvAdapter.Row.RowKind.SECTION_GRID_ROW)
