package ads

data class BrandSafetyTargetingKeys(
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
