package flipboard.io

import flipboard.model.FeedSection
import vi.CachedModel

/**
 * Cached favorites and opt-out sections, stored with a version number.
 */
internal class FavoritesWithVersion(val value: List<FeedSection>, val optOut: List<FeedSection>, val version: Int) : CachedModel()
