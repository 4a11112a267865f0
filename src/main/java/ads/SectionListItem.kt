package ads

import flipboard.service.Section

/**
 * A closed set of section list entries: a section entry holding a Section and an optional
 * ScrollToTopHost, and a creator entry. Both carry a mutable position.
 */
sealed class SectionListItem private  constructor(
        var position: Int
) {
    class SectionItem(position: Int, val section: Section) : SectionListItem(position) {
        override fun toString(): String {
            // The text form joins the section title and tocRemoteId with " : ".
            return section.title + " : " + section.tocRemoteId
        }

        var target: ScrollToTopHost? = null
    }

    class CreatorListItem(position: Int) : SectionListItem(position) {

        override fun toString(): String {
            return "CREATOR"
        }
    }
}
