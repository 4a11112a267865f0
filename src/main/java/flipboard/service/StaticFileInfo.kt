package flipboard.service

/**
 * A file served under v1/static/: its name, an optional copy bundled in the app's assets that is
 * used until one was downloaded, and extra query parameters sent with the request.
 */
data class StaticFileInfo(
    val filename: String,
    val bundledAssetPath: String? = null,
    val extraParams: Map<String, Any> = emptyMap()
) {
    companion object {
        @JvmField
        val CONTENT_GUIDE = StaticFileInfo("contentGuide.json", null, mapOf("premium" to 1))
    }
}
