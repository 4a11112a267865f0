/*
 * Holds a list answer of users as section links, with a success flag and a pageKey string, all
 * stored unchecked.
 */
package flipboard.model;

import java.util.List;

/**
 * A list of users.
 */
public class UserListResult {
    public boolean success;
    public List<FeedSectionLink> items;
    public String pageKey;

    public boolean getSuccess() { return success; }
    public List<FeedSectionLink> getItems() { return items; }
    public String getPageKey() { return pageKey; }
}
