package flipboard.model;

import java.util.List;

/**
 * A list of sections the server returns.
 */
public class SectionListResult {
    public boolean success;
    public List<FeedSectionLink> items;

    public boolean getSuccess() { return success; }
    public List<FeedSectionLink> getItems() { return items; }
}
