package app.feed

import flipboard.gui.section.SectionViewTracker
import flipboard.service.Section

/**
 * Section-keyed state maps, which the feed views update; setActive is the way to change isActive.
 */
interface SectionStateProvider {
    val sectionFlags: MutableMap<Section, Boolean>

    val sectionNames: MutableMap<Section, String>

    val sectionViews: MutableMap<Section, SectionViewTracker>

    val isActive: Boolean

    val title: String

    fun setActive(value: Boolean)
}
