package flipboard.model.flapresponse;

import flipboard.model.*;
import java.util.List;

/**
 * Answer to customizing a board.
 */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
    public List<TocSection> results;

    public List<TocSection> getResults() { return results; }
}
