package app.tv.home

import flipboard.model.ValidSectionLink
import flipboard.tv.TvRowTypes

/**
 * Links for SectionGridViewHolder, which shows at most the first three.
 */
class SectionGridRowItem(val sectionLinks: List<ValidSectionLink>) : TvRow(TvRowTypes.Row.Kind.SECTION_GRID_ROW)
