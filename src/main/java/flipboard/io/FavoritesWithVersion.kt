/*
 * JSON model with nullable favorite and opt-out feed section lists plus a version number.
 */
package flipboard.io

import flipboard.model.FeedSection
import json.BaseJsonModel

internal class FavoritesWithVersion(val value: List<FeedSection>?, val optOut: List<FeedSection>?, val version: Int) : BaseJsonModel()
