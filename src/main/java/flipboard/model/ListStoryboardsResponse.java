/*
 * Holds a storyboard list answer: a success flag and the feed items, which may be null.
 */
package flipboard.model;

import java.util.List;

/**
 * The storyboards of a user.
 */
public class ListStoryboardsResponse {
    public boolean success;
    public List<FeedItem> items;

    public boolean getSuccess() { return success; }
    public List<FeedItem> getItems() { return items; }
}
