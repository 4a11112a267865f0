package flipboard.model;

import java.util.List;

/**
 * Search results as a stream of categories.
 */
public class SearchResultStream {
    public List<SearchResultCategory> stream;

    public List<SearchResultCategory> getStream() { return stream; }
}
