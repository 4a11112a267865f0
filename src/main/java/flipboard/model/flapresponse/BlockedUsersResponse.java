package flipboard.model.flapresponse;

import java.util.List;
import java.util.Map;

/**
 * The users the user blocked: their ids, and each one's name by id.
 */
public class BlockedUsersResponse extends FlipboardBaseResponse {
    public List<String> items;
    public Map<String, String> names;

    public List<String> getItems() { return items; }
    public Map<String, String> getNames() { return names; }
}
