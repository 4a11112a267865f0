package flipboard.model

import java.util.regex.Pattern

/**
 * What makes content unsafe next to an ad: tags, keywords, adjacent topics and content URLs for
 * targeting, and per-language keywords and domains to check items against.
 */
data class BrandSafetyKeys @JvmOverloads constructor(
        @get:JvmName("getTags") val tags: Set<String> = emptySet(),
        @get:JvmName("getKeywords") val keywords: Set<String> = emptySet(),
        @get:JvmName("getAdjacentTopics") val adjacentTopics: Set<String> = emptySet(),
        val contentUrls: Set<String> = emptySet(),
        val domains: List<String> = emptyList(),
        val keywordsByLanguage: Map<String, List<String>> = emptyMap(),
) {
    /**
     * A pattern matching any of the language's keywords as whole words, case-insensitively; null
     * when the language has none.
     */
    fun getRegexForLanguage(language: String): Pattern? {
        val words = keywordsByLanguage[language]?.filter { it.isNotBlank() }
        if (words.isNullOrEmpty()) return null
        return Pattern.compile(words.joinToString("|", "\\b(", ")\\b") { Pattern.quote(it) }, Pattern.CASE_INSENSITIVE)
    }
}
