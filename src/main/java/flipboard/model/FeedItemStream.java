package flipboard.model;

import java.util.List;

/**
 * A stream of feed items.
 */
public class FeedItemStream {
    public List<FeedItem> stream;

    public List<FeedItem> getStream() { return stream; }
}
