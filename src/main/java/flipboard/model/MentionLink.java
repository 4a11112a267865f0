package flipboard.model;

/**
 * A user that can be mentioned in a text.
 */
public class MentionLink {
    public String userid;
    public String username;
    public String displayName;
    public Image image;

    public String getUserid() { return userid; }
    public String getUsername() { return username; }
    public String getDisplayName() { return displayName; }
    public Image getImage() { return image; }
}
