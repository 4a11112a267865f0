/*
 * Sealed base for home rows, each tagged with the row kind it renders as.
 */
package app.tv.home

import flipboard.tv.TvAdapter

sealed class TvRow(
    val viewType: TvAdapter.Row.RowKind
)
