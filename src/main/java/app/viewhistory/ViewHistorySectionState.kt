/*
 * Tab state for the history section that holds only an active flag, written through setActive and
 * read back as isActive. Its title stays home_carousel and its section maps start empty.
 */
package app.viewhistory

import account.TabStateViewModel
import app.feed.SectionStateProvider
import flipboard.gui.section.SectionViewTracker
import flipboard.service.Section

class ViewHistorySectionState : TabStateViewModel(), SectionStateProvider {
    private var expanded = false
    override val isActive: Boolean
        get() = expanded

    override val sectionViews: MutableMap<Section, SectionViewTracker> = mutableMapOf()
    override var title: String = "home_carousel"
        private set
    override var sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
        private set
    override var sectionNames: MutableMap<Section, String> = mutableMapOf()
        private set

    override fun setActive(active: Boolean) {
        expanded = active
    }
}
