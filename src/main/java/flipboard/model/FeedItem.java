/*
 * Holds one feed entry deserialized from the server, plus the client-side state attached to it
 * while it is shown. Items nest: items holds children, refersTo points at a wrapped item, and
 * parentGroup points back at the enclosing group. Derived getters such as getAvailableImage,
 * findOriginal, findAdditionalUsage and the inline-video finders walk these links in a fixed order
 * to find their answer. The is* predicates classify an entry by exact match on its type string, or
 * by which ad objects, links and render hints are present. Changing liked, shared or the
 * commentary notifies registered observers synchronously on the calling thread.
 */
package flipboard.model;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.google.android.gms.ads.MediaContent;
import flipboard.service.AdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An item of a feed as the server sends it. Field names are the JSON keys.
 */
public class FeedItem implements ItemFromServer {

    /** Told when the commentary (likes, comments, shares) of an item changes. */
    public interface CommentaryChangedObserver {
        /**
         * Called from setLiked, setShared and setNewCommentary (when notify is true) on the thread
         * that made the change, with the changed item itself as the argument.
         */
        void onCommentaryChanged(FeedItem item);
    }

    /** Why an item appears in a feed. */
    public static class Reason {
        /**
         * No setters exist for these fields, so they are only ever read through the getters below.
         */
        private String text;
        private List<FeedSectionLink> sectionLinks;

        public String getText() { return text; }
        public List<FeedSectionLink> getSectionLinks() { return sectionLinks; }
    }

    /** The article an item links to. */
    public static class Article {
        public String url;
    }

    /** Video details of a video ad. */
    public static class VideoInfo {
        /**
         * Kept apart from the item's own metricValues and adMetricValues; nothing in this class
         * copies between them.
         */
        public AdMetricValues metric_values;
        /** The video is taller than wide; null when the server did not say. */
        public Boolean vertical;
    }

    /**
     * Every type predicate goes through isType, which compares this string exactly and
     * case-sensitively, so a null type makes all of those predicates false.
     */
    private String type;
    private String id;
    private String title;
    private String description;
    private String sourceURL;
    private String sourceAMPURL;
    private String sourceDomain;
    private String sourceMagazineURL;
    private String service;
    private String feedType;
    private String remoteid;
    private String imageUrl;
    private String authorDisplayName;
    private String authorUsername;
    private String userid;
    private String contentService;
    private String sectionID;
    private String language;
    private String partnerID;
    private String articlePartnerID;
    private String videoUrl;
    private String h264URL;
    private String videoSiteURL;
    private String videoService;
    private String videoClipURL;
    private String verifiedType;
    private String backgroundColor;
    private String textColor;
    /**
     * Cache filled on first call to getStrippedTitle; once set, a later setTitle does not refresh
     * it.
     */
    private String strippedTitle;
    private String strippedExcerptText;
    private String excerptText;
    private String plainText;
    private String callToActionText;
    private String advertiserName;
    private String presentedBy;
    private String sponsor;
    private String sponsoredBy;
    private boolean sponsoredByBrand;
    private String sponsorUrl;
    private String sponsoredItemLogoImageUrlDarkMode;
    private String sponsoredItemLogoImageUrlLightMode;
    private String script;
    private String logoUrl;
    private String adChoicesClickUrl;
    private String clickValue;
    private String impressionValue;
    private String feedItemSocialId;
    private String itemActivityId;
    private String flipboardSocialActivityId;
    private String sectionIdToReportWhenFlagged;
    private String contentQuality;
    private String action;
    private String message;
    private String noItemsText;
    private String sidebarType;
    private String groupId;
    private String notificationType;
    private String imageAttribution;
    private String subtitle;
    private String caption;
    /**
     * Separate from reason below; hasReason looks only at reason and ignores this field.
     */
    private Reason reasonSimple;
    private String headerText;
    private String itemPrice;
    /**
     * A boxed Boolean, so it can be null when the key is absent, and unboxing it without a null
     * check would throw.
     */
    private Boolean _private;
    /**
     * Direct children of a group; null means the content is still pending (see hasPendingContent),
     * while an empty list counts as loaded.
     */
    private List<FeedItem> items;
    private List<FeedSectionLink> sectionLinks;
    private List<Metric> metrics;
    private List<SidebarGroup.RenderHint> renderHints;
    private List<FeedItem> referredByItems;
    private List<FeedItem> crossPosts;
    private List<FeedItem> similarItems;
    private List<String> urls;
    private List<String> clickTrackingUrls;
    /**
     * The brand-safety lists and related topics start empty, so their getters return a list rather
     * than null unless a setter or the payload replaces them with null.
     */
    private List<String> brandSafetyTags = new ArrayList<>();
    private List<String> brandSafetyKeywords = new ArrayList<>();
    private List<String> brandSafetyAdjacentTopics = new ArrayList<>();
    private List<String> relatedTopicTags = new ArrayList<>();
    private List<FeedSectionLink> relatedTopics = new ArrayList<>();
    private List<OverlayCustomizations> overlayCustomizations;
    private Map<String,String> kvs;
    private Map<String,Object> additionalUsage;
    private int duration;
    private int nsfw;
    private Integer followers;
    /**
     * Starts at -1, while the other int fields start at 0, so an unset status can be told apart
     * from a status set to 0.
     */
    private int noItemStatus = -1;
    private int positionInFeed;
    private int itemInsertIndex;
    private int width;
    private int height;
    private long dateCreated;
    private boolean eos;
    private boolean neverLoadMore;
    private boolean paywall;
    private boolean hideAvatar;
    private boolean canReply;
    private boolean canShare;
    private boolean canLike;
    private boolean canRead;
    private boolean canUnread;
    private boolean canMute;
    private boolean canShareLink;
    private boolean canSaveImage;
    private boolean canFetchCommentary;
    private boolean adPreRollOk;
    private boolean sponsoredUrlClickout;
    private boolean hideCaptionInAttribution;
    private boolean brandSafetyAd;
    private boolean hideCaretIcon;
    private boolean meteringEnabled;
    private boolean sponsored;
    private Image image;
    private Image authorImage;
    private Image posterImage;
    private Image coverImage;
    private Image adChoicesImage;
    /**
     * Transient, so it is kept only in memory; isPromoted, isDfpRedirect, isMraidFullBleed and
     * isCinemaLoop all depend on it being non-null.
     */
    private transient Ad flintAd;
    /**
     * The wrapped item; findOriginal, getPrimaryItem, getAvailableImage and isSponsoredStoryboard
     * all follow this link.
     */
    private FeedItem refersTo;
    /**
     * Back link to the enclosing group; findAdditionalUsage climbs it when this item has no usage
     * map of its own.
     */
    private FeedItem parentGroup;
    private FeedItem mainItem;
    private FeedSection section;
    private FeedSectionLink authorSectionLink;
    private FeedSectionLink topicSectionLink;
    private FeedSectionLink moreStoriesSectionLink;
    private FeedSectionLink moreStoriesUserSectionLink;
    private FeedSectionLink magazineSectionLink;
    private FeedSectionLink detailSectionLink;
    private FeedSectionLink optOutSectionLink;
    private Reason reason;
    /**
     * Source of getItemRenderHints and getCustomizerVideoUrl, and one of the conditions in
     * isCinemaLoop.
     */
    private FeedItemCustomizer customizer;
    /**
     * Read only by isStoryBoard, which checks its page type.
     */
    private FeedItemRenderHints groupRenderHints;
    private AdMetricValues metricValues;
    private AdMetricValues adMetricValues;
    private VideoInfo videoInfo;
    private Invite invite;
    private UserInfo user;
    private flipboard.model.ads.AdSize size;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSourceURL() { return sourceURL; }
    public void setSourceURL(String sourceURL) { this.sourceURL = sourceURL; }
    public String getSourceAMPURL() { return sourceAMPURL; }
    public void setSourceAMPURL(String sourceAMPURL) { this.sourceAMPURL = sourceAMPURL; }
    public String getSourceDomain() { return sourceDomain; }
    public void setSourceDomain(String sourceDomain) { this.sourceDomain = sourceDomain; }
    public String getSourceMagazineURL() { return sourceMagazineURL; }
    public void setSourceMagazineURL(String sourceMagazineURL) { this.sourceMagazineURL = sourceMagazineURL; }
    public String getService() { return service; }
    public void setService(String service) { this.service = service; }
    public String getFeedType() { return feedType; }
    public void setFeedType(String feedType) { this.feedType = feedType; }
    public String getRemoteid() { return remoteid; }
    public void setRemoteid(String remoteid) { this.remoteid = remoteid; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getAuthorDisplayName() { return authorDisplayName; }
    public void setAuthorDisplayName(String authorDisplayName) { this.authorDisplayName = authorDisplayName; }
    public String getAuthorUsername() { return authorUsername; }
    public void setAuthorUsername(String authorUsername) { this.authorUsername = authorUsername; }
    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }
    public String getContentService() { return contentService; }
    public void setContentService(String contentService) { this.contentService = contentService; }
    public String getSectionID() { return sectionID; }
    public void setSectionID(String sectionID) { this.sectionID = sectionID; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getPartnerID() { return partnerID; }
    public void setPartnerID(String partnerID) { this.partnerID = partnerID; }
    public String getArticlePartnerID() { return articlePartnerID; }
    public void setArticlePartnerID(String articlePartnerID) { this.articlePartnerID = articlePartnerID; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public String getH264URL() { return h264URL; }
    public void setH264URL(String h264URL) { this.h264URL = h264URL; }
    public String getVideoSiteURL() { return videoSiteURL; }
    public void setVideoSiteURL(String videoSiteURL) { this.videoSiteURL = videoSiteURL; }
    public String getVideoService() { return videoService; }
    public void setVideoService(String videoService) { this.videoService = videoService; }
    public String getVideoClipURL() { return videoClipURL; }
    public void setVideoClipURL(String videoClipURL) { this.videoClipURL = videoClipURL; }
    public String getVerifiedType() { return verifiedType; }
    public void setVerifiedType(String verifiedType) { this.verifiedType = verifiedType; }
    public String getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }
    public String getTextColor() { return textColor; }
    public void setTextColor(String textColor) { this.textColor = textColor; }
    /**
     * Returns null only while title is null. Once the decoded and trimmed value is cached, it
     * stays in place even if title changes; call setStrippedTitle(null) to make it be worked out
     * again.
     */
    public String getStrippedTitle() {
        // Worked out once from the served title, which may hold HTML.
        if (strippedTitle == null && title != null) strippedTitle = extensions.ExtensionsKt.decode(title).trim();
        return strippedTitle;
    }
    public void setStrippedTitle(String strippedTitle) { this.strippedTitle = strippedTitle; }
    /**
     * Follows the same decode-then-trim, compute-once rule as getStrippedTitle, using excerptText
     * as the source.
     */
    public String getStrippedExcerptText() {
        if (strippedExcerptText == null && excerptText != null) strippedExcerptText = extensions.ExtensionsKt.decode(excerptText).trim();
        return strippedExcerptText;
    }
    public void setStrippedExcerptText(String strippedExcerptText) { this.strippedExcerptText = strippedExcerptText; }
    public String getExcerptText() { return excerptText; }
    public void setExcerptText(String excerptText) { this.excerptText = excerptText; }
    public String getPlainText() { return plainText; }
    public void setPlainText(String plainText) { this.plainText = plainText; }
    public String getCallToActionText() { return callToActionText; }
    public void setCallToActionText(String callToActionText) { this.callToActionText = callToActionText; }
    public String getAdvertiserName() { return advertiserName; }
    public void setAdvertiserName(String advertiserName) { this.advertiserName = advertiserName; }
    public String getPresentedBy() { return presentedBy; }
    public void setPresentedBy(String presentedBy) { this.presentedBy = presentedBy; }
    public String getSponsor() { return sponsor; }
    public void setSponsor(String sponsor) { this.sponsor = sponsor; }
    public String getSponsoredBy() { return sponsoredBy; }
    public void setSponsoredBy(String sponsoredBy) { this.sponsoredBy = sponsoredBy; }
    public String getSponsorUrl() { return sponsorUrl; }
    public void setSponsorUrl(String sponsorUrl) { this.sponsorUrl = sponsorUrl; }
    public String getSponsoredItemLogoImageUrlDarkMode() { return sponsoredItemLogoImageUrlDarkMode; }
    public void setSponsoredItemLogoImageUrlDarkMode(String sponsoredItemLogoImageUrlDarkMode) { this.sponsoredItemLogoImageUrlDarkMode = sponsoredItemLogoImageUrlDarkMode; }
    public String getSponsoredItemLogoImageUrlLightMode() { return sponsoredItemLogoImageUrlLightMode; }
    public void setSponsoredItemLogoImageUrlLightMode(String sponsoredItemLogoImageUrlLightMode) { this.sponsoredItemLogoImageUrlLightMode = sponsoredItemLogoImageUrlLightMode; }
    public String getScript() { return script; }
    public void setScript(String script) { this.script = script; }
    public String getLogoUrl() { return logoUrl; }
    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }
    public String getAdChoicesClickUrl() { return adChoicesClickUrl; }
    public void setAdChoicesClickUrl(String adChoicesClickUrl) { this.adChoicesClickUrl = adChoicesClickUrl; }
    public String getClickValue() { return clickValue; }
    public void setClickValue(String clickValue) { this.clickValue = clickValue; }
    public String getImpressionValue() { return impressionValue; }
    public void setImpressionValue(String impressionValue) { this.impressionValue = impressionValue; }
    public String getFeedItemSocialId() { return feedItemSocialId; }
    public void setFeedItemSocialId(String feedItemSocialId) { this.feedItemSocialId = feedItemSocialId; }
    public String getItemActivityId() { return itemActivityId; }
    public void setItemActivityId(String itemActivityId) { this.itemActivityId = itemActivityId; }
    public String getFlipboardSocialActivityId() { return flipboardSocialActivityId; }
    public void setFlipboardSocialActivityId(String flipboardSocialActivityId) { this.flipboardSocialActivityId = flipboardSocialActivityId; }
    public String getSectionIdToReportWhenFlagged() { return sectionIdToReportWhenFlagged; }
    public void setSectionIdToReportWhenFlagged(String sectionIdToReportWhenFlagged) { this.sectionIdToReportWhenFlagged = sectionIdToReportWhenFlagged; }
    public String getContentQuality() { return contentQuality; }
    public void setContentQuality(String contentQuality) { this.contentQuality = contentQuality; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getNoItemsText() { return noItemsText; }
    public void setNoItemsText(String noItemsText) { this.noItemsText = noItemsText; }
    public String getSidebarType() { return sidebarType; }
    public void setSidebarType(String sidebarType) { this.sidebarType = sidebarType; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    /**
     * Metrics and render hints have getters only, so their values come from the payload alone.
     */
    public List<Metric> getMetrics() { return metrics; }
    public List<SidebarGroup.RenderHint> getRenderHints() { return renderHints; }
    public String getNotificationType() { return notificationType; }
    public void setNotificationType(String notificationType) { this.notificationType = notificationType; }
    public String getImageAttribution() { return imageAttribution; }
    public void setImageAttribution(String imageAttribution) { this.imageAttribution = imageAttribution; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public Reason getReasonSimple() { return reasonSimple; }
    public void setReasonSimple(Reason reasonSimple) { this.reasonSimple = reasonSimple; }
    public String getHeaderText() { return headerText; }
    public void setHeaderText(String headerText) { this.headerText = headerText; }
    public String getItemPrice() { return itemPrice; }
    public void setItemPrice(String itemPrice) { this.itemPrice = itemPrice; }
    public Boolean get_private() { return _private; }
    public void set_private(Boolean _private) { this._private = _private; }
    /**
     * Returns the live list, not a copy, so changes made by callers show up in getImageCount,
     * getAvailableImage and the other child scans.
     */
    public List<FeedItem> getItems() { return items; }
    public void setItems(List<FeedItem> items) { this.items = items; }
    public List<FeedSectionLink> getSectionLinks() { return sectionLinks; }
    public void setSectionLinks(List<FeedSectionLink> sectionLinks) { this.sectionLinks = sectionLinks; }
    public List<FeedItem> getReferredByItems() { return referredByItems; }
    public void setReferredByItems(List<FeedItem> referredByItems) { this.referredByItems = referredByItems; }
    public List<FeedItem> getCrossPosts() { return crossPosts; }
    public void setCrossPosts(List<FeedItem> crossPosts) { this.crossPosts = crossPosts; }
    public List<FeedItem> getSimilarItems() { return similarItems; }
    public void setSimilarItems(List<FeedItem> similarItems) { this.similarItems = similarItems; }
    public List<String> getUrls() { return urls; }
    public void setUrls(List<String> urls) { this.urls = urls; }
    public List<String> getClickTrackingUrls() { return clickTrackingUrls; }
    public void setClickTrackingUrls(List<String> clickTrackingUrls) { this.clickTrackingUrls = clickTrackingUrls; }
    /**
     * Returns the stored list itself, so callers adding tags change this item's brand-safety data.
     */
    public List<String> getBrandSafetyTags() { return brandSafetyTags; }
    public void setBrandSafetyTags(List<String> brandSafetyTags) { this.brandSafetyTags = brandSafetyTags; }
    public List<String> getBrandSafetyKeywords() { return brandSafetyKeywords; }
    public void setBrandSafetyKeywords(List<String> brandSafetyKeywords) { this.brandSafetyKeywords = brandSafetyKeywords; }
    public List<String> getBrandSafetyAdjacentTopics() { return brandSafetyAdjacentTopics; }
    public void setBrandSafetyAdjacentTopics(List<String> brandSafetyAdjacentTopics) { this.brandSafetyAdjacentTopics = brandSafetyAdjacentTopics; }
    public List<String> getRelatedTopicTags() { return relatedTopicTags; }
    public void setRelatedTopicTags(List<String> relatedTopicTags) { this.relatedTopicTags = relatedTopicTags; }
    public List<FeedSectionLink> getRelatedTopics() { return relatedTopics; }
    public void setRelatedTopics(List<FeedSectionLink> relatedTopics) { this.relatedTopics = relatedTopics; }
    public List<OverlayCustomizations> getOverlayCustomizations() { return overlayCustomizations; }
    public void setOverlayCustomizations(List<OverlayCustomizations> overlayCustomizations) { this.overlayCustomizations = overlayCustomizations; }
    public Map<String,String> getKvs() { return kvs; }
    public void setKvs(Map<String,String> kvs) { this.kvs = kvs; }
    public Map<String,Object> getAdditionalUsage() { return additionalUsage; }
    public void setAdditionalUsage(Map<String,Object> additionalUsage) { this.additionalUsage = additionalUsage; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getNsfw() { return nsfw; }
    public void setNsfw(int nsfw) { this.nsfw = nsfw; }
    public Integer getFollowers() { return followers; }
    public void setFollowers(Integer followers) { this.followers = followers; }
    /**
     * A value of -1 means no status has been set; see the field's initializer.
     */
    public int getNoItemStatus() { return noItemStatus; }
    public void setNoItemStatus(int noItemStatus) { this.noItemStatus = noItemStatus; }
    public int getPositionInFeed() { return positionInFeed; }
    public void setPositionInFeed(int positionInFeed) { this.positionInFeed = positionInFeed; }
    public int getItemInsertIndex() { return itemInsertIndex; }
    public void setItemInsertIndex(int itemInsertIndex) { this.itemInsertIndex = itemInsertIndex; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public long getDateCreated() { return dateCreated; }
    public void setDateCreated(long dateCreated) { this.dateCreated = dateCreated; }
    public boolean getEos() { return eos; }
    public void setEos(boolean eos) { this.eos = eos; }
    public boolean getNeverLoadMore() { return neverLoadMore; }
    public void setNeverLoadMore(boolean neverLoadMore) { this.neverLoadMore = neverLoadMore; }
    public boolean getPaywall() { return paywall; }
    public void setPaywall(boolean paywall) { this.paywall = paywall; }
    public boolean getHideAvatar() { return hideAvatar; }
    public void setHideAvatar(boolean hideAvatar) { this.hideAvatar = hideAvatar; }
    public boolean getCanReply() { return canReply; }
    public void setCanReply(boolean canReply) { this.canReply = canReply; }
    public boolean getCanShare() { return canShare; }
    public void setCanShare(boolean canShare) { this.canShare = canShare; }
    public boolean getCanLike() { return canLike; }
    public void setCanLike(boolean canLike) { this.canLike = canLike; }
    public boolean getCanRead() { return canRead; }
    public void setCanRead(boolean canRead) { this.canRead = canRead; }
    public boolean getCanUnread() { return canUnread; }
    public void setCanUnread(boolean canUnread) { this.canUnread = canUnread; }
    public boolean getCanMute() { return canMute; }
    public void setCanMute(boolean canMute) { this.canMute = canMute; }
    public boolean getCanShareLink() { return canShareLink; }
    public void setCanShareLink(boolean canShareLink) { this.canShareLink = canShareLink; }
    public boolean getCanSaveImage() { return canSaveImage; }
    public void setCanSaveImage(boolean canSaveImage) { this.canSaveImage = canSaveImage; }
    public boolean getCanFetchCommentary() { return canFetchCommentary; }
    public void setCanFetchCommentary(boolean canFetchCommentary) { this.canFetchCommentary = canFetchCommentary; }
    public boolean getAdPreRollOk() { return adPreRollOk; }
    public void setAdPreRollOk(boolean adPreRollOk) { this.adPreRollOk = adPreRollOk; }
    public boolean getSponsoredUrlClickout() { return sponsoredUrlClickout; }
    public void setSponsoredUrlClickout(boolean sponsoredUrlClickout) { this.sponsoredUrlClickout = sponsoredUrlClickout; }
    public boolean getHideCaptionInAttribution() { return hideCaptionInAttribution; }
    public void setHideCaptionInAttribution(boolean hideCaptionInAttribution) { this.hideCaptionInAttribution = hideCaptionInAttribution; }
    public boolean getBrandSafetyAd() { return brandSafetyAd; }
    public void setBrandSafetyAd(boolean brandSafetyAd) { this.brandSafetyAd = brandSafetyAd; }
    public boolean getHideCaretIcon() { return hideCaretIcon; }
    public void setHideCaretIcon(boolean hideCaretIcon) { this.hideCaretIcon = hideCaretIcon; }
    public boolean getMeteringEnabled() { return meteringEnabled; }
    public void setMeteringEnabled(boolean meteringEnabled) { this.meteringEnabled = meteringEnabled; }
    public boolean getSponsored() { return sponsored; }
    public void setSponsored(boolean sponsored) { this.sponsored = sponsored; }
    public Image getImage() { return image; }
    /**
     * getAvailableImage, getCroppableImages and getLargestUrl all read this image first.
     */
    public void setImage(Image image) { this.image = image; }
    public Image getAuthorImage() { return authorImage; }
    public void setAuthorImage(Image authorImage) { this.authorImage = authorImage; }
    public Image getPosterImage() { return posterImage; }
    public void setPosterImage(Image posterImage) { this.posterImage = posterImage; }
    public Image getCoverImage() { return coverImage; }
    public void setCoverImage(Image coverImage) { this.coverImage = coverImage; }
    public Image getAdChoicesImage() { return adChoicesImage; }
    public void setAdChoicesImage(Image adChoicesImage) { this.adChoicesImage = adChoicesImage; }
    public Ad getFlintAd() { return flintAd; }
    public void setFlintAd(Ad flintAd) { this.flintAd = flintAd; }
    /**
     * findOriginal follows this link until it reaches null or an item that refers to itself, so
     * any longer loop in the chain keeps that walk going.
     */
    public FeedItem getRefersTo() { return refersTo; }
    public void setRefersTo(FeedItem refersTo) { this.refersTo = refersTo; }
    /**
     * Sets where findAdditionalUsage looks next when this item has no additionalUsage of its own.
     */
    public FeedItem getParentGroup() { return parentGroup; }
    public void setParentGroup(FeedItem parentGroup) { this.parentGroup = parentGroup; }
    public FeedItem getMainItem() { return mainItem; }
    public void setMainItem(FeedItem mainItem) { this.mainItem = mainItem; }
    public FeedSection getSection() { return section; }
    public void setSection(FeedSection section) { this.section = section; }
    public FeedSectionLink getAuthorSectionLink() { return authorSectionLink; }
    public void setAuthorSectionLink(FeedSectionLink authorSectionLink) { this.authorSectionLink = authorSectionLink; }
    public FeedSectionLink getTopicSectionLink() { return topicSectionLink; }
    public void setTopicSectionLink(FeedSectionLink topicSectionLink) { this.topicSectionLink = topicSectionLink; }
    public FeedSectionLink getMoreStoriesSectionLink() { return moreStoriesSectionLink; }
    public void setMoreStoriesSectionLink(FeedSectionLink moreStoriesSectionLink) { this.moreStoriesSectionLink = moreStoriesSectionLink; }
    public FeedSectionLink getMoreStoriesUserSectionLink() { return moreStoriesUserSectionLink; }
    public void setMoreStoriesUserSectionLink(FeedSectionLink moreStoriesUserSectionLink) { this.moreStoriesUserSectionLink = moreStoriesUserSectionLink; }
    public FeedSectionLink getMagazineSectionLink() { return magazineSectionLink; }
    public void setMagazineSectionLink(FeedSectionLink magazineSectionLink) { this.magazineSectionLink = magazineSectionLink; }
    public FeedSectionLink getDetailSectionLink() { return detailSectionLink; }
    public void setDetailSectionLink(FeedSectionLink detailSectionLink) { this.detailSectionLink = detailSectionLink; }
    public FeedSectionLink getOptOutSectionLink() { return optOutSectionLink; }
    public void setOptOutSectionLink(FeedSectionLink optOutSectionLink) { this.optOutSectionLink = optOutSectionLink; }
    public Reason getReason() { return reason; }
    public void setReason(Reason reason) { this.reason = reason; }
    public FeedItemCustomizer getCustomizer() { return customizer; }
    public void setCustomizer(FeedItemCustomizer customizer) { this.customizer = customizer; }
    public FeedItemRenderHints getGroupRenderHints() { return groupRenderHints; }
    public void setGroupRenderHints(FeedItemRenderHints groupRenderHints) { this.groupRenderHints = groupRenderHints; }
    public AdMetricValues getMetricValues() { return metricValues; }
    public void setMetricValues(AdMetricValues metricValues) { this.metricValues = metricValues; }
    public AdMetricValues getAdMetricValues() { return adMetricValues; }
    public void setAdMetricValues(AdMetricValues adMetricValues) { this.adMetricValues = adMetricValues; }
    public VideoInfo getVideoInfo() { return videoInfo; }
    public void setVideoInfo(VideoInfo videoInfo) { this.videoInfo = videoInfo; }
    public Invite getInvite() { return invite; }
    public void setInvite(Invite invite) { this.invite = invite; }
    public UserInfo getUser() { return user; }
    public void setUser(UserInfo user) { this.user = user; }
    public flipboard.model.ads.AdSize getSize() { return size; }
    public void setSize(flipboard.model.ads.AdSize size) { this.size = size; }

    // Public because callers read the VAST document under this name.
    public Vast VAST;
    /**
     * Ad sizes, each width by height in dp, that the ad unit named by dfp_unit_id may serve.
     */
    private List<DfpAdSize> dfp_ad_sizes;
    private String dfp_unit_id;
    private AdHints adhints;
    /**
     * Created on demand by getCommentary, so that getter never returns null, even after
     * setNewCommentary(null).
     */
    private CommentaryResult.Item commentary;
    /**
     * Local interaction state; changing liked or shared notifies observers, but changing read does
     * not.
     */
    private boolean liked;
    private boolean read;
    private boolean shared;
    private boolean isBrandSafetyEligible;
    private boolean preselected;
    private String cta_text;
    private String socialId;
    private String vastCDNKey;
    private String text;
    private String contentTitle;
    private Image contentImage;
    private String pageKey;
    /**
     * Any value above 0 makes isMultiPage true.
     */
    private int multiPageSpan;
    private Article article;
    private FeedItem originalFlip;

    // Client-side state, not part of the JSON.
    private transient AdManager.PlacedAd adHolder;
    /**
     * The three SDK ad objects are transient and live only in memory; isDfpCustomTemplateAd and
     * getDfpMediaContent read them.
     */
    private transient NativeAd dfpUnifiedNativeAd;
    private transient NativeCustomFormatAd dfpNativeCustomTemplateAd;
    private transient com.facebook.ads.NativeAd facebookNativeAd;
    /**
     * Created by the first addObserver call. A copy-on-write list lets notifyCommentaryChanged
     * iterate without a lock while observers are being added or removed.
     */
    private transient List<CommentaryChangedObserver> observers;

    /**
     * Leaves every field at its initializer: type null, noItemStatus -1, brand-safety lists empty.
     */
    public FeedItem() {
    }

    /**
     * Sets only the type string; every other field keeps its initializer.
     */
    public FeedItem(String type) {
        this.type = type;
    }

    /** An item standing for the section the link points at. */
    public FeedItem(FeedSectionLink link) {
        // Delegating to this("section") makes isSection true, and the section fields are then
        // copied from the link.
        this("section");
        // The link is read directly, so passing null throws NullPointerException; the image
        // reference is shared with the link, not duplicated.
        this.remoteid = link.remoteid;
        this.title = link.title;
        this.description = link.description;
        this.service = link.service;
        this.feedType = link.feedType;
        this.image = link.image;
        this.sourceURL = link.sourceURL;
    }

    /**
     * Both getVAST and getVast return the same public field, and setVAST writes it; isVast is true
     * whenever it is non-null.
     */
    public Vast getVAST() { return VAST; }
    public Vast getVast() { return VAST; }
    public void setVAST(Vast vast) { this.VAST = vast; }

    /**
     * Returns the stored list as is, which may be null.
     */
    public List<DfpAdSize> getDfp_ad_sizes() { return dfp_ad_sizes; }
    public void setDfp_ad_sizes(List<DfpAdSize> sizes) { this.dfp_ad_sizes = sizes; }

    public String getDfp_unit_id() { return dfp_unit_id; }
    public void setDfp_unit_id(String id) { this.dfp_unit_id = id; }
    public AdHints getAdhints() { return adhints; }
    public void setAdhints(AdHints adhints) { this.adhints = adhints; }

    /**
     * Transient record of the ad placed into this slot; it is kept in memory only.
     */
    public AdManager.PlacedAd getAdHolder() { return adHolder; }
    public void setAdHolder(AdManager.PlacedAd adHolder) { this.adHolder = adHolder; }
    public NativeAd getDfpUnifiedNativeAd() { return dfpUnifiedNativeAd; }
    public void setDfpUnifiedNativeAd(NativeAd ad) { this.dfpUnifiedNativeAd = ad; }
    public NativeCustomFormatAd getDfpNativeCustomTemplateAd() { return dfpNativeCustomTemplateAd; }
    public void setDfpNativeCustomTemplateAd(NativeCustomFormatAd ad) { this.dfpNativeCustomTemplateAd = ad; }
    public com.facebook.ads.NativeAd getFacebookNativeAd() { return facebookNativeAd; }
    public void setFacebookNativeAd(com.facebook.ads.NativeAd ad) { this.facebookNativeAd = ad; }
    /**
     * Null when no unified native ad is attached; otherwise whatever the SDK's media content is.
     */
    public MediaContent getDfpMediaContent() { return dfpUnifiedNativeAd != null ? dfpUnifiedNativeAd.getMediaContent() : null; }

    public boolean getPreselected() { return preselected; }
    public void setPreselected(boolean preselected) { this.preselected = preselected; }
    public Article getArticle() { return article; }
    public String getVastCDNKey() { return vastCDNKey; }
    public String getText() { return text; }
    public String getContentTitle() { return contentTitle; }
    public Image getContentImage() { return contentImage; }
    public String getPageKey() { return pageKey; }
    public int getMultiPageSpan() { return multiPageSpan; }

    /** Both items link to the same source URL. */
    public boolean hasSameSourceUrl(FeedItem other) {
        // A null URL never matches: if either side has a null sourceURL, the result is false. For
        // example, "a" against "a" is true, and null against null is false.
        return other != null && sourceURL != null && sourceURL.equals(other.sourceURL);
    }

    public String getSocialId() { return socialId; }
    public void setSocialId(String socialId) { this.socialId = socialId; }
    public FeedItem getOriginalFlip() { return originalFlip; }
    public void setOriginalFlip(FeedItem originalFlip) { this.originalFlip = originalFlip; }
    public String getCta_text() { return cta_text; }
    public void setCta_text(String ctaText) { this.cta_text = ctaText; }

    /** MRAID ads are drawn in a web view. */
    public boolean isAdWithWebView() { return isMraidAd() || isMraidAdx(); }

    /** An ad the ad server hands over to DFP. */
    public boolean isDfpRedirect() { return flintAd != null && flintAd.isDfpRedirect(); }

    public boolean isBrandSafetyEligible() { return isBrandSafetyEligible; }
    public void setBrandSafetyEligible(boolean eligible) { this.isBrandSafetyEligible = eligible; }

    // ---- types ----

    public boolean isType(String t) { return t != null && t.equals(type); }
    /**
     * The exact, case-sensitive match means "Video" or "VIDEO" fails isVideo.
     */
    public boolean isImage() { return isType("image"); }
    public boolean isVideo() { return isType("video"); }
    public boolean isAudio() { return isType("audio"); }
    public boolean isAlbum() { return isType("album"); }
    public boolean isPost() { return isType("post"); }
    public boolean isStatus() { return isType("status"); }
    public boolean isSection() { return isType("section"); }
    public boolean isSectionCover() { return isType("sectionCover"); }
    public boolean isGroup() { return isType("group"); }
    public boolean isSidebar() { return isType("sidebar"); }
    public boolean isRateMe() { return isType("synthetic-rate-me"); }
    public boolean isPromotedAction() { return isType("promotedAction"); }
    public boolean isRoundUp() { return isType("roundup"); }
    /**
     * native-ad and native-adx are distinct types; neither is covered by isAdWithWebView, which
     * checks only the two mraid types.
     */
    public boolean isNativeAd() { return isType("native-ad"); }
    public boolean isNativeAdx() { return isType("native-adx"); }
    public boolean isMraidAd() { return isType("mraid"); }
    public boolean isMraidAdx() { return isType("mraid-adx"); }
    public boolean isVideoAd() { return isType("video-ad"); }
    public boolean isActivityItem() { return isType("activity"); }
    /**
     * Only checks for null, so an empty AMP URL still counts as AMP.
     */
    public boolean isAMP() { return sourceAMPURL != null; }
    /**
     * True as soon as any VAST document is attached, whatever the item's type.
     */
    public boolean isVast() { return VAST != null; }

    /** The status that captions this item: the first status among the items that refer to it. */
    public FeedItem getCaptionItem() {
        // Scans referredByItems in list order and returns the first whose type is status; returns
        // null when the list is null or has no status.
        if (referredByItems != null) for (FeedItem referrer : referredByItems) if (referrer.isStatus()) return referrer;
        return null;
    }
    /**
     * Depends on the transient template ad, so it reads false until that ad is set in memory.
     */
    public boolean isDfpCustomTemplateAd() { return dfpNativeCustomTemplateAd != null; }

    /** A group whose render hints ask for the storyboard layout. */
    public boolean isStoryBoard() {
        // The constant goes first in equals, so a null page type gives false instead of throwing.
        return isGroup() && groupRenderHints != null && "storyboard".equals(groupRenderHints.getPageType());
    }

    /** A link to a section that is a storyboard. */
    public boolean isStoryboardSection() {
        // Requires type section plus an attached section whose feedType equals storyboard; a
        // section link without a FeedSection gives false.
        return isSection() && section != null && "storyboard".equals(section.feedType);
    }

    /** A native ad standing for a storyboard of its sponsor. */
    public boolean isSponsoredStoryboard() {
        // Checks two levels: this item must be a native ad, and the item it wraps must pass
        // isStoryboardSection.
        return isNativeAd() && refersTo != null && refersTo.isStoryboardSection();
    }

    public boolean isSponsoredByBrand() { return sponsoredByBrand; }
    public void setSponsoredByBrand(boolean sponsoredByBrand) { this.sponsoredByBrand = sponsoredByBrand; }
    /**
     * Any attached flintAd counts as promoted, whatever the item's type.
     */
    public boolean isPromoted() { return flintAd != null; }

    /** An MRAID ad that fills the page. */
    public boolean isMraidFullBleed() {
        // The type must be mraid or mraid-adx, and a flintAd must be present and report full page.
        return (isMraidAd() || isMraidAdx()) && flintAd != null && flintAd.isFullPage();
    }

    public boolean isCinemaLoop() {
        // All four conditions must hold: video type, a customizer, a customizer URL, and an
        // attached flintAd.
        return isVideo() && customizer != null && customizer.getUrl() != null && flintAd != null;
    }

    /** An item spread over several pages of a storyboard. */
    public boolean isMultiPage() { return multiPageSpan > 0; }

    public boolean isRetweetText() { return plainText != null && plainText.startsWith("RT @"); }
    /**
     * Requires both service twitter and type status; a twitter video gives false.
     */
    public boolean isAttributionTweet() { return "twitter".equals(service) && isStatus(); }
    public boolean isAttributionYouTube() { return "youtube".equals(service); }
    public boolean isAttributionLike() { return "like".equals(action); }
    public boolean isAttributionAdd() { return "add".equals(action); }
    /**
     * Set by the presence of sourceMagazineURL alone, whatever its content.
     */
    public boolean isFlipmagItem() { return sourceMagazineURL != null; }

    /**
     * Looks only at reason; an item with just reasonSimple reports false.
     */
    public boolean hasReason() { return reason != null; }
    /**
     * A group whose items is null is pending; an empty list means it has loaded with no children.
     */
    public boolean hasPendingContent() { return items == null && isGroup(); }
    public boolean getHasPendingContent() { return hasPendingContent(); }
    /**
     * Only section covers hide the timeline date.
     */
    public boolean hideTimelineDate() { return isSectionCover(); }
    /**
     * True when at least one referring item exists; an empty list counts as none.
     */
    public boolean hasItemActionBarAttribution() { return referredByItems != null && !referredByItems.isEmpty(); }

    public String getIdString() { return id; }
    /**
     * Counts only direct children of type image; the item's own image and grandchildren are not
     * counted.
     */
    public int getImageCount() {
        int count = 0;
        if (items != null) for (FeedItem child : items) if (child.isImage()) count++;
        return count;
    }

    /** The item's own image, else the first image of its children. */
    public Image getAvailableImage() {
        // Search order is: own image, then each child depth-first (the child's own image, its
        // children, its refersTo, its poster), then this item's refersTo, then posterImage.
        if (image != null) return image;
        if (items != null) {
            for (FeedItem child : items) {
                Image childImage = child.getAvailableImage();
                if (childImage != null) return childImage;
            }
        }
        // The wrapped item is consulted only when no child gives an image.
        if (refersTo != null) return refersTo.getAvailableImage();
        // Last fallback; this may be null, and then the whole search returns null.
        return posterImage;
    }

    /** Up to max images (own and children's) that can be cropped. */
    public List<Image> getCroppableImages(int max) {
        // max is expected to be non-negative: with max -1 and any result, subList(0, -1) would
        // throw.
        List<Image> result = new ArrayList<>();
        // The own image is added before any size check, so with max 0 and a croppable image the
        // list briefly holds one entry and is trimmed at the end.
        if (image != null && !image.getNoCrop()) result.add(image);
        if (items != null) {
            for (FeedItem child : items) {
                // Checked before each child, so the loop stops once max is reached. For example,
                // with max 2, a croppable own image and three croppable children, it adds the own
                // image and the first child, then stops.
                if (result.size() >= max) break;
                Image childImage = child.getImage();
                // Only each child's own image is used here, not getAvailableImage, so images
                // nested deeper are skipped.
                if (childImage != null && !childImage.getNoCrop()) result.add(childImage);
            }
        }
        // Trims only when the own image pushed the count past max, for example max 0 giving an
        // empty view. The result is then a subList view of the new list.
        return result.size() > max ? result.subList(0, max) : result;
    }

    /**
     * Uses only the item's own image, with no fallback to children or the poster.
     */
    public String getLargestUrl() { return image != null ? image.getLargestAvailableUrl() : null; }
    public String getCaptionText() { return plainText; }
    public String getSourceUrl() { return sourceURL; }

    public FeedItemRenderHints getItemRenderHints() {
        // Null when there is no customizer or it has no customizations.
        return customizer != null && customizer.getCustomizations() != null ? customizer.getCustomizations().getItemRenderHints() : null;
    }

    public String getCustomizerVideoUrl() { return customizer != null ? customizer.getUrl() : null; }

    /** The first child that is a video playable from an H.264 URL. */
    public FeedItem getInlineH264VideoItem() {
        // Scans only direct children in list order; a video without an H.264 URL is skipped.
        if (items != null) for (FeedItem child : items) if (child.isVideo() && child.h264URL != null) return child;
        return null;
    }

    /** The first child video playable inline: H.264 or YouTube. */
    public FeedItem getInlineH264OrYoutubeVideoItem() {
        // H.264 wins over YouTube whatever their order. For children [YouTube video, H.264 video],
        // the second child is returned.
        FeedItem h264 = getInlineH264VideoItem();
        if (h264 != null) return h264;
        // The videoService match is exact and case-sensitive, and children are scanned in list
        // order.
        if (items != null) for (FeedItem child : items) if (child.isVideo() && "youtube".equals(child.videoService)) return child;
        return null;
    }

    /** What the item refers to, else the item itself. */
    public FeedItem getPrimaryItem() { return refersTo != null ? refersTo : this; }

    /** The first item of the refersTo chain that refers to nothing. */
    public FeedItem findOriginal() {
        // The walk stops at the first item with no refersTo or one that refers to itself. For
        // A→B→C it returns C, and for A→B where B refers to B it returns B.
        FeedItem original = this;
        while (original.refersTo != null && original.refersTo != original) original = original.refersTo;
        return original;
    }

    /** The item whose like counts: the original for retweets, else the primary item. */
    public FeedItem getItemForFlipboardLike() { return isRetweetText() ? findOriginal() : getPrimaryItem(); }

    /**
     * Climbs parentGroup links until a non-null usage map is found, and returns null if the top of
     * the chain has none.
     */
    public Map<String, Object> findAdditionalUsage() {
        if (additionalUsage != null) return additionalUsage;
        return parentGroup != null ? parentGroup.findAdditionalUsage() : null;
    }

    /**
     * Returns the same service string that the attribution checks compare against.
     */
    public String socialServiceName() { return service; }

    /**
     * Needs both the share-link flag and a non-null source URL.
     */
    public boolean canShareUrl() { return canShareLink && sourceURL != null; }

    /**
     * The parameter named service shadows the String field; here it means the config. Unlike
     * canShareUrl, this does not check sourceURL.
     */
    public boolean canShare(ConfigService service) { return service != null && service.getCanShare() && canShareLink; }

    /**
     * Depends only on the config; the item's liked state is not consulted.
     */
    public boolean canUnlike(ConfigService service) { return service != null && service.getCanUnlike(); }

    /** An image fills the area without being scaled up more than twice. */
    public boolean canShowFullBleedImage(int width, int height) {
        // Uses getAvailableImage, so the size may come from a child, a wrapped item or the poster.
        Image img = getAvailableImage();
        // Allows up to 2x upscaling on each axis. For an area of 1000x800, an image of 600x400
        // passes (1200>=1000, 800>=800), while 450x400 fails (900<1000).
        return img != null && img.getOriginal_width() * 2 >= width && img.getOriginal_height() * 2 >= height;
    }

    /** The activity is fetched again once its metrics are older than a day. */
    public boolean shouldFetchActivity(long now) {
        // Calls getCommentary, which creates an empty commentary if none exists, so a fresh item
        // returns true. The threshold is 86,400,000 ms, and the comparison is strict: exactly one
        // day after the fetch gives false, one ms more gives true.
        return getCommentary().getProfileMetrics() == null || now - getCommentary().getDateFetched() > 24L * 60 * 60 * 1000;
    }

    // ---- local state ----

    public boolean isLiked() { return liked; }
    /**
     * Notifies observers even when the value does not change.
     */
    public void setLiked(boolean liked) { this.liked = liked; notifyCommentaryChanged(); }
    public boolean isRead() { return read; }
    /**
     * Does not notify observers, unlike setLiked and setShared.
     */
    public void setRead(boolean read) { this.read = read; }
    public boolean isShared() { return shared; }
    /**
     * Can only set shared to true; nothing here clears it. Each call notifies observers.
     */
    public void setShared() { this.shared = true; notifyCommentaryChanged(); }

    public CommentaryResult.Item getCommentary() {
        // Lazily creates an empty commentary so callers never need a null check.
        if (commentary == null) commentary = new CommentaryResult.Item();
        return commentary;
    }

    /**
     * Always notifies; use the two-argument form to update quietly.
     */
    public void setNewCommentary(CommentaryResult.Item item) { setNewCommentary(item, true); }

    public void setNewCommentary(CommentaryResult.Item item, boolean notify) {
        // Null is allowed here; the next getCommentary call then creates a fresh empty commentary.
        this.commentary = item;
        // Writes the fetch time onto the caller's object itself, which shouldFetchActivity later
        // compares with its now argument.
        if (item != null) item.setDateFetched(System.currentTimeMillis());
        if (notify) notifyCommentaryChanged();
    }

    /**
     * Synchronized so that two first-time callers do not each create a list.
     */
    public synchronized void addObserver(CommentaryChangedObserver observer) {
        if (observers == null) observers = new CopyOnWriteArrayList<>();
        // Duplicates, judged by equals, are ignored, so each observer is called at most once per
        // change.
        if (!observers.contains(observer)) observers.add(observer);
    }

    /**
     * Does nothing if no observer was ever added.
     */
    public synchronized void removeObserver(CommentaryChangedObserver observer) {
        if (observers != null) observers.remove(observer);
    }

    private void notifyCommentaryChanged() {
        // Reads the field once, without the lock; iterating a copy-on-write list walks a snapshot,
        // so observers that add or remove others during a callback do not affect the current pass.
        List<CommentaryChangedObserver> current = observers;
        // Callbacks run in list order on the calling thread; if one throws, the exception reaches
        // the setter's caller and later observers are skipped.
        if (current != null) for (CommentaryChangedObserver observer : current) observer.onCommentaryChanged(this);
    }
}
