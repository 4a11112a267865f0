package app.toc

import flipboard.model.TocSection

/**
 * Wraps one toc section and is visible only within this file.
 */
private class SectionHolder(val tocSection: TocSection)
