/*
 * Plain data holder for one section entry in the content drawer, read back through its getters.
 */
package flipboard.model;

/**
 * A section listed in the content drawer.
 */
public class ContentDrawerListItemSection {
    /**
     * Typed as Object, not String, so callers must check its runtime type before treating it as
     * text.
     */
    public Object remoteid;
    public String title;
    public String service;
    public String imageURL;
    public String feedType;

    public Object getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
    public String getService() { return service; }
    public String getImageURL() { return imageURL; }
    public String getFeedType() { return feedType; }
}
