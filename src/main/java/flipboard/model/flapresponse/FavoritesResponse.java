package flipboard.model.flapresponse;

import flipboard.model.*;
import java.util.List;

/**
 * The user's favorite sections and those opted out of.
 */
public class FavoritesResponse extends FlipboardBaseResponse {
    public int version;
    public boolean maxReached;
    public List<FeedSection> results;
    public OptOut optOut;

    public int getVersion() { return version; }
    public boolean getMaxReached() { return maxReached; }
    public List<FeedSection> getResults() { return results; }
    public OptOut getOptOut() { return optOut; }
    /** Sections the user opted out of. */
    public static class OptOut {
        public List<FeedSection> feedSections;
    }

}
