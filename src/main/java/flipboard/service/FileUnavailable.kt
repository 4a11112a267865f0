package flipboard.service

/**
 * Nothing fetched, no bundled, and no cache available
 */
internal class FileUnavailable : FileEvent(true)
