package flipboard.gui

/** A floating view that provides itself as the floater's view; the same as [Floater]. */
typealias ViewProvider<T> = Floater<T>
