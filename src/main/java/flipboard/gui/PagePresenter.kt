package flipboard.gui

/** A page of the bottom navigation; the same as [PageContent]. */
typealias PagePresenter = PageContent
