package app.tv.home

import flipboard.model.ValidSectionLink

/**
 * sectionLink can only be set inside this class, and reading it unset throws.
 */
class SectionRowItem protected constructor() : TvRow(null) {
    lateinit var sectionLink: ValidSectionLink
        private set
}
