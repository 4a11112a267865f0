/*
 * Row model holding one section link, publicly readable but only privately settable.
 */
package app.tv.home

import flipboard.model.ValidSectionLink
import flipboard.tv.TvAdapter

class SectionRowItem protected constructor() : TvRow(TvAdapter.Row.RowKind.SECTION_ROW) {
    lateinit var sectionLink: ValidSectionLink
        private set
}
