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

    public State state;

    public State getState() { return state; }

    /** The state payload: its data holds the user's section list. */
    public static class State {
        public Data data;

        public Data getData() { return data; }
    }

    /** An author the user acted on (muted or reported), as the server names them. */
    public static class TargetAuthor {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;
    }

    /** An author whose items the user does not want to see. */
    public static class MutedAuthor extends TargetAuthor {
    }

    public static class Data {
        public java.util.List<TocSection> tocSections;

        public java.util.List<TocSection> getTocSections() { return tocSections; }
        public void setTocSections(java.util.List<TocSection> tocSections) { this.tocSections = tocSections; }
    }
}
