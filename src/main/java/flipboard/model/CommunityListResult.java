package flipboard.model;

import java.util.List;

/**
 * The community groups of a user.
 */
public class CommunityListResult {
    public boolean success;
    public List<Magazine> communities;

    public boolean getSuccess() { return success; }
    public List<Magazine> getCommunities() { return communities; }
}
