/*
 * Describes one service entry from the configuration's services list. It holds the service's id,
 * name and icons, its sign-in endpoint, what the user may do with its items, the UI strings shown
 * for likes and shares, and the content domains and device names tied to it. Fields are public and
 * none has an initializer, so strings are null and flags false until set. Most fields have a
 * get-prefixed getter; a few have only a bare accessor or none at all.
 */
package flipboard.model;

import java.util.List;

/**
 * A service (social network, publisher) as the configuration describes it.
 */
public class ConfigService {
    public String id;
    public String name;
    public String icon;
    public String subscribeWebLink;
    public String authenticationEndPoint;
    public String authenticationUserNameKey;
    public String subsectionMethodName;
    public String pastTenseLikeAlertTitle;
    public String pastTenseShareAlertTitle;
    public String primaryShareButtonTitle;
    public String singularShareItemString;
    public boolean canShare;
    public boolean canUnlike;
    public boolean meteringShowRoadblockViewsEverywhere;
    public boolean canRead;
    /**
     * isSubscriptionService and whitelistedDeviceNames have no accessor, so callers read the
     * fields directly.
     */
    public boolean isSubscriptionService;
    public String icon32URL;
    public String tocServiceTileColor;
    public String tocSignInText;
    public List<String> contentDomainURLs;
    public List<String> whitelistedDeviceNames;
    /** Whether the service came from the server's configuration rather than the app's own. */
    public transient boolean fromServer;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getIcon() { return icon; }
    public String getSubscribeWebLink() { return subscribeWebLink; }
    public String getAuthenticationEndPoint() { return authenticationEndPoint; }
    public String getAuthenticationUserNameKey() { return authenticationUserNameKey; }
    public String getSubsectionMethodName() { return subsectionMethodName; }
    public String getPastTenseLikeAlertTitle() { return pastTenseLikeAlertTitle; }
    public String getPastTenseShareAlertTitle() { return pastTenseShareAlertTitle; }
    public String getPrimaryShareButtonTitle() { return primaryShareButtonTitle; }
    public String getSingularShareItemString() { return singularShareItemString; }
    public boolean getCanShare() { return canShare; }
    public boolean getCanUnlike() { return canUnlike; }
    public boolean getCanRead() { return canRead; }
    public String getIcon32URL() { return icon32URL; }
    public List<String> getContentDomainURLs() { return contentDomainURLs; }
    public boolean getMeteringShowRoadblockViewsEverywhere() { return meteringShowRoadblockViewsEverywhere; }
    /**
     * tocSignInText has only this bare-named accessor.
     */
    public String tocSignInText() { return tocSignInText; }
    public String getTocServiceTileColor() { return tocServiceTileColor; }
    /**
     * These four bare-named accessors return the same fields as the get-prefixed getters above, so
     * either form gives the same value.
     */
    public String pastTenseLikeAlertTitle() { return pastTenseLikeAlertTitle; }
    public String pastTenseShareAlertTitle() { return pastTenseShareAlertTitle; }
    public String primaryShareButtonTitle() { return primaryShareButtonTitle; }
    public String singularShareItemString() { return singularShareItemString; }

}
