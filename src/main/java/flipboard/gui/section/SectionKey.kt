/*
 * Pairs a section id with a start time, the event type posted on SectionViewTracker's bus.
 */
package flipboard.gui.section

class SectionKey(val sectionId: String, val startTime: Long)
