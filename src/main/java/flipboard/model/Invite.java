/*
 * Holds one magazine invitation as public fields read through plain getters. Nothing is validated,
 * so a missing token or target stays null.
 */
package flipboard.model;

/**
 * An invitation to contribute to a magazine.
 */
public class Invite {
    public String title;
    public String authorDisplayName;
    public Image authorImage;
    public String magazineTarget;
    public String inviteToken;

    public String getTitle() { return title; }
    public String getAuthorDisplayName() { return authorDisplayName; }
    public Image getAuthorImage() { return authorImage; }
    public String getMagazineTarget() { return magazineTarget; }
    public String getInviteToken() { return inviteToken; }
}
