/*
 * Carries local sections as topic results, together with the defaultLocations flag, on top of the
 * common answer fields.
 */
package flipboard.model.flapresponse;

import flipboard.model.*;
import java.util.List;

/**
 * Local sections near the user.
 */
public class NearbyLocationResponse extends FlipboardBaseResponse {
    public List<TopicInfo> results;
    public boolean defaultLocations;

    public List<TopicInfo> getResults() { return results; }
    public boolean getDefaultLocations() { return defaultLocations; }
}
