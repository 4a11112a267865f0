package flipboard.model;

import java.util.List;

/**
 * Lists of sections of the user.
 */
public class MyListResult {
    public boolean success;
    public List<FeedSection> items;

    public boolean getSuccess() { return success; }
    public List<FeedSection> getItems() { return items; }
}
