package app.toc

import flipboard.model.TocSection

/**
 * Wraps one toc section for a row of [TocSectionGrid].
 */
internal class SectionHolder(val tocSection: TocSection)
