package flipboard.model;

import java.util.List;

/**
 * A group of sections shown on the TV home screen.
 */
public class FlipboardTvContentGroup {
    public String title;
    public String groupid;
    public String remoteId;
    public List<ConfigSection> sections;

    public String getTitle() { return title; }
    public String getGroupid() { return groupid; }
    public String getRemoteId() { return remoteId; }
    public List<ConfigSection> getSections() { return sections; }
}
