package app.feed

/**
 * Holds no state of its own and passes null as the keyword.
 */
class EmptyPlaceholder : KeywordSearchResult(null)
