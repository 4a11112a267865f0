package ads

/**
 * The brand safety targeting sent with an ad request.
 */
data class BrandSafetyKeys2(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>
) {
    companion object {
        val WHITESPACE_REGEX = "\\s+".toRegex()
        /**
         * Matches leading or trailing non-word runs and a trailing 's or ’s.
         */
        val TRIM_REGEX = "^[^\\w]+|[^\\w]+$|['\\u2019]+s$".toRegex()
    }
}

/** The same targeting keys, as the video ad code names them. */
typealias BrandSafetyKeys = BrandSafetyKeys2
