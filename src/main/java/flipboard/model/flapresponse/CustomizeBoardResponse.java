package flipboard.model.flapresponse;

import flipboard.model.*;
import java.util.List;

/**
 * Answer to customizing a board.
 */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
    public List<TocSection> results;

    public List<TocSection> getResults() { return results; }

    /** The topics offered for the board, in titled groups. */
    public List<TopicGroup> groups;

    public List<TopicGroup> getGroups() { return groups; }
}
