/*
 * Declares a shared logger named "section_view_fragment" for section view code.
 */
package flipboard.gui.section

import flipboard.util.Logger

val sectionViewFragmentKey = Logger.create("section_view_fragment")
