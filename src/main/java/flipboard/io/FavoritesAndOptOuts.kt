/*
 * Holds two section lists, userFavorites and userOptOuts, as one immutable value.
 */
package flipboard.io

import flipboard.service.Section

data class FavoritesAndOptOuts(val userFavorites: List<Section>, val userOptOuts: List<Section>)
