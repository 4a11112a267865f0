/*
 * Groups search results under one category key and display title. The result list is stored
 * unchecked and may be null or empty.
 */
package flipboard.model;

import java.util.List;

/**
 * A category of search results.
 */
public class SearchResultCategory {
    public String category;
    public String categoryTitle;
    public List<SearchResultItem> searchResultItems;

    public String getCategory() { return category; }
    public String getCategoryTitle() { return categoryTitle; }
    public List<SearchResultItem> getSearchResultItems() { return searchResultItems; }
}
