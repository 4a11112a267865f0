package flipboard.model;

import java.util.List;

/**
 * The boards (topic feeds a user customizes) the server returns.
 */
public class BoardsResponse {
    public boolean success;
    public List<TocSection> results;

    public boolean getSuccess() { return success; }
    public List<TocSection> getResults() { return results; }
}
