package flipboard.model.flapresponse;

import java.util.List;

/**
 * The users the user blocked.
 */
public class BlockedUsersResponse extends FlipboardBaseResponse {
    public List<String> items;

    public List<String> getItems() { return items; }
}
