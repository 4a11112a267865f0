package flipboard.service

/**
 * Events dealing with StaticFileCache
 */
sealed class FileEvent(fallback: Boolean)
