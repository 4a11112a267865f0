package flipboard.gui.section

import flipboard.util.Logger

/**
 * Logger named "section_view_fragment", created once when this file's class loads.
 */
val sectionViewFragmentKey = Logger.createLogger("section_view_fragment")
