package flipboard.model;

/**
 * An account of the user on a service.
 */
public class UserService {
    public String service;
    public String name;
    public String screenname;
    public String userid;
    public String email;
    public String description;
    public Image profileImage;
    public boolean confirmedEmail;
    public boolean isSubscriber;
    /** Sent as false by the service when the subscription is no longer in force. */
    public boolean subscriptionValid = true;
    public boolean webAuthenticated;
    /** How much of the service the account may use, for instance "all". */
    public String accessLevel;
    /** The tokens the app signs this account's requests with, kept with the account. */
    public String accessToken;
    public String refreshToken;
    /** The user's pages on the service's site (account, subscription), as menu titles and urls. */
    public java.util.List<WebLink> webLinks;

    public String getService() { return service; }
    public String getName() { return name; }
    public String getScreenname() { return screenname; }
    public String getUserid() { return userid; }
    public String getEmail() { return email; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Image getProfileImage() { return profileImage; }
    public boolean getConfirmedEmail() { return confirmedEmail; }
    public boolean getIsSubscriber() { return isSubscriber; }
    public boolean getWebAuthenticated() { return webAuthenticated; }
    public String getAccessLevel() { return accessLevel; }
}
