package flipboard.util

/**
 * Lets go of memory the app can rebuild, the decoded images held in memory, when memory runs out.
 */
fun freeMemory() {
    ImageManager.clearMemoryCache()
}
