/*
 * A titled folder of ConfigSection entries, identified by groupid.
 */
package flipboard.model;

import java.util.List;

/**
 * A folder of sections in the content guide.
 */
public class ConfigFolder {
    public String title;
    public String groupid;
    public List<ConfigSection> sections;

    public String getTitle() { return title; }
    public String getGroupid() { return groupid; }
    public List<ConfigSection> getSections() { return sections; }
    /**
     * A null id returns false even when groupid is also null; otherwise this is a plain equals.
     */
    public boolean isGroup(String id) { return id != null && id.equals(groupid); }

}
