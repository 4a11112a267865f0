package flipboard.service

/**
 * Thrown when adding favorites would go past the home carousel's limit.
 */
class MaxFavoritesReachedException(message: String) : IllegalStateException(message)
