package app.feed

import flipboard.gui.section.SectionViewTracker
import flipboard.service.Section

/**
 * Section-keyed state maps; setActive is the way to change isActive.
 */
interface SectionStateProvider {
    val sectionFlags: Map<Section, Boolean>

    val sectionNames: Map<Section, String>

    val sectionViews: Map<Section, SectionViewTracker>

    val isActive: Boolean

    val title: String

    fun setActive(value: Boolean)
}
