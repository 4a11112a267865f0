/*
 * Carries the content guide as a list of groups, added to the common answer fields.
 */
package flipboard.model.flapresponse;

import flipboard.model.*;
import java.util.List;

/**
 * The content guide in groups.
 */
public class ContentGuideResponse extends FlipboardBaseResponse {
    public List<ConfigFolder> groups;

    public List<ConfigFolder> getGroups() { return groups; }
}
