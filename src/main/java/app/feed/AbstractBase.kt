package app.feed

/**
 * Result of a keyword search: a [KeywordMatch] with the matched keyword, or an [EmptyPlaceholder]
 * when nothing matched. Every subclass must be declared in this package and module.
 */
sealed class KeywordSearchResult(val keyword: String?)

/**
 * The first keyword found in the searched text.
 */
class KeywordMatch(keyword: String) : KeywordSearchResult(keyword)
