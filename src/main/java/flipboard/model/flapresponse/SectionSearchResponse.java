/*
 * Carries the items a section search matched, on top of the common answer fields.
 */
package flipboard.model.flapresponse;

import flipboard.model.*;
import java.util.List;

/**
 * Sections that match a search.
 */
public class SectionSearchResponse extends FlipboardBaseResponse {
    public List<SearchResultItem> searchResultItems;

    public List<SearchResultItem> getSearchResultItems() { return searchResultItems; }
}
