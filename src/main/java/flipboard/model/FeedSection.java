/*
 * Holds the description of one section taken from a feed update as a plain data object: callers
 * read and write the public fields directly or read them through the matching getters, which add
 * no logic, checks or defaults. Reference fields start as null and primitive flags and counts
 * start as false or 0 until something assigns them, so readers must allow for null on any object
 * field.
 */
package flipboard.model;

import java.util.List;

/**
 * A section as a feed update describes it.
 */
public class FeedSection {
    public String remoteid;
    public String title;
    public String description;
    public String service;
    public String feedType;
    public String userid;
    public String image;
    /**
     * Named with a leading underscore because private is a reserved word in Java; its getter keeps
     * the same spelling as get_private.
     */
    public boolean _private;
    public boolean isBlockingAuthor;
    public String favoriteKey;
    public String boardId;
    public String todayFeed;
    public boolean dynamicFeed;
    /**
     * No default list is created, so this stays null rather than empty when no subsections were
     * assigned.
     */
    public List<TopicInfo> subsections;
    public Image tileImage;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image mastheadAvatarImageLight;
    /**
     * Boxed so an absent rank stays null and is not confused with a rank of 0.
     */
    public Integer proximityRank;
    public String authorDisplayName;
    public String authorUsername;
    public Image authorImage;
    public String verifiedType;
    public String sourceURL;
    public AdHints adhints;
    public String authorDescription;
    public Image brick;
    public String campaignTarget;
    public boolean canAddToFlipboard;
    public boolean canShare;
    public String contentService;
    public String ecommerceCheckoutURL;
    /** How many items the section holds. */
    public int itemCount;
    public boolean enumerated;
    public boolean isMember;
    public String joinTarget;
    public boolean magazineContributorsCanInviteOthers;
    public String magazineTarget;
    public flipboard.service.MagazineVisibility magazineVisibility;
    public String partnerId;
    public String reason;
    /**
     * Holds a FeedItem.Reason object alongside the plain reason string above; the two fields are
     * set independently of each other.
     */
    public FeedItem.Reason reasonSimple;
    /**
     * A FeedSectionLink with an empty remoteid gives null from toValidSectionLink, so callers
     * converting this link must handle that case.
     */
    public FeedSectionLink sponsoredAuthor;
    public boolean videoIcon;
    public String noContentDisplayStyle;

    /**
     * Each getter hands back the field itself, so a returned List or Image is the same object this
     * section holds and changing it changes the section.
     */
    public String getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getService() { return service; }
    public String getFeedType() { return feedType; }
    public String getUserid() { return userid; }
    public String getImage() { return image; }
    public boolean get_private() { return _private; }
    public boolean getIsBlockingAuthor() { return isBlockingAuthor; }
    public String getFavoriteKey() { return favoriteKey; }
    public String getBoardId() { return boardId; }
    public String getTodayFeed() { return todayFeed; }
    public boolean getDynamicFeed() { return dynamicFeed; }
    public List<TopicInfo> getSubsections() { return subsections; }
    public Image getTileImage() { return tileImage; }
    public Image getMastheadLogoLight() { return mastheadLogoLight; }
    public Image getMastheadLogoDark() { return mastheadLogoDark; }
    public Image getMastheadAvatarImageLight() { return mastheadAvatarImageLight; }
    public AdHints getAdhints() { return adhints; }
    public String getAuthorDescription() { return authorDescription; }
    public Image getBrick() { return brick; }
    public String getCampaignTarget() { return campaignTarget; }
    public boolean getCanAddToFlipboard() { return canAddToFlipboard; }
    public boolean getCanShare() { return canShare; }
    public String getContentService() { return contentService; }
    public String getEcommerceCheckoutURL() { return ecommerceCheckoutURL; }
    public int getItemCount() { return itemCount; }
    public boolean getEnumerated() { return enumerated; }
    public boolean getIsMember() { return isMember; }
    public String getJoinTarget() { return joinTarget; }
    public boolean getMagazineContributorsCanInviteOthers() { return magazineContributorsCanInviteOthers; }
    public String getMagazineTarget() { return magazineTarget; }
    public flipboard.service.MagazineVisibility getMagazineVisibility() { return magazineVisibility; }
    public String getPartnerId() { return partnerId; }
    public String getReason() { return reason; }
    public FeedItem.Reason getReasonSimple() { return reasonSimple; }
    public FeedSectionLink getSponsoredAuthor() { return sponsoredAuthor; }
    public boolean getVideoIcon() { return videoIcon; }
    public String getNoContentDisplayStyle() { return noContentDisplayStyle; }
    public String getAuthorDisplayName() { return authorDisplayName; }
    public String getAuthorUsername() { return authorUsername; }
    public Image getAuthorImage() { return authorImage; }
    public String getVerifiedType() { return verifiedType; }
    public String getSourceURL() { return sourceURL; }
    /**
     * May return null; unboxing the result straight into an int throws a NullPointerException when
     * no rank was set.
     */
    public Integer getProximityRank() { return proximityRank; }
}
