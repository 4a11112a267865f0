/*
 * Sealed root of section list item view data; type holds each subclass's numeric kind code.
 */
package flipboard.gui.section

sealed class SectionItemBase(val type: Int)
