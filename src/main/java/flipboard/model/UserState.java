package flipboard.model;

/**
 * The user's state kept on the server.
 */
public class UserState {
    public boolean success;
    public long userid;
    public Integer revision;

    public boolean getSuccess() { return success; }
    public long getUserid() { return userid; }
    public Integer getRevision() { return revision; }
}
