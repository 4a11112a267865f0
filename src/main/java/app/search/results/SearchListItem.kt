package app.search.results

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section

/**
 * One row of the search results list; [viewType] picks the view holder SearchResultsAdapter makes
 * for it.
 */
abstract class SearchListItem(val viewType: Int)

class TopicTagItem(val searchResultItem: SearchResultItem) : SearchListItem(0)

class MagazineItem(val searchResultItem: SearchResultItem) : SearchListItem(1)

class GeneralItem(val searchResultItem: SearchResultItem) : SearchListItem(2)

/**
 * Asks for more results of [searchType] for [query]. A social row has its own [label] and, when
 * known, the [socialId] to open.
 */
class SeeMoreSearchItem(
    val label: String,
    val searchType: String,
    val query: String,
    val isSocial: Boolean = false,
    val socialId: String? = null
) : SearchListItem(3)

/** Opens [url] to show more results. */
class SeeMoreNavigateItem(val label: String, val url: String) : SearchListItem(4)

class HeaderItem(val title: String, val showSeparator: Boolean) : SearchListItem(5)

object SpacerItem : SearchListItem(6)

object LoadingItem : SearchListItem(8)

class StoryItem(val section: Section, val postItem: PostItem<FeedItem>) : SearchListItem(9)

object PlaceholderItem : SearchListItem(10)
