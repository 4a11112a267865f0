/*
 * Sealed state holding either a plain index or a section with a selected flag.
 */
package ads

import flipboard.service.Section

sealed class SectionState {
    class IndexState(val index: Int) : SectionState()
    class SectionSelectState(val section: Section, val selected: Boolean) : SectionState()
}
