/*
 * Holds one search result as public fields with plain getters; the class stores values only and
 * derives nothing.
 */
package flipboard.model;

import java.util.List;

/**
 * One search result: a section.
 */
public class SearchResultItem {
    /**
     * The feedType value of a topic result. Compare it with equals on this constant, since
     * feedType may be null.
     */
    public static final String FEED_TYPE_TOPIC = "topic";

    /**
     * Typed Object, so its runtime type depends on what was assigned; check it before casting.
     */
    public Object remoteid;
    public String title;
    public String description;
    public String service;
    /**
     * imageURL and imageUrl are separate fields with separate getters, and neither falls back to
     * the other.
     */
    public String imageURL;
    public String imageUrl;
    public String feedType;
    public String category;
    public String categoryList;
    public String categoryTitle;
    public List<ValidImage> images;
    /**
     * customizationType and isFavicon have no getters, so they are read as fields.
     */
    public String customizationType;
    public String magazineAuthor;
    public String metricsDisplay;
    public String verifiedType;
    /** The image is a site's small icon rather than a picture. */
    public boolean isFavicon;

    public Object getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getService() { return service; }
    public String getImageURL() { return imageURL; }
    public String getImageUrl() { return imageUrl; }
    public String getFeedType() { return feedType; }
    public String getCategory() { return category; }
    public String getCategoryList() { return categoryList; }
    public String getCategoryTitle() { return categoryTitle; }
    public List<ValidImage> getImages() { return images; }
    public String getMagazineAuthor() { return magazineAuthor; }
    public String getMetricsDisplay() { return metricsDisplay; }
    public String getVerifiedType() { return verifiedType; }
}
