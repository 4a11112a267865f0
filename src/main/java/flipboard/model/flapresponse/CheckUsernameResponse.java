package flipboard.model.flapresponse;

/**
 * Whether a username is free to use.
 */
public class CheckUsernameResponse extends FlipboardBaseResponse {
    public String username;
    public boolean available;

    public String getUsername() { return username; }
    public boolean getAvailable() { return available; }
}
