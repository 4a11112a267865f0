/*
 * One section entry listed by the configuration: its title, description, service, feed type, a
 * private flag, and its image held in three separate fields.
 */
package flipboard.model;

/**
 * A section as the configuration lists it.
 */
public class ConfigSection {
    /**
     * Typed Object, so its getter returns whatever value was stored, string or otherwise; callers
     * must check the type before using it.
     */
    public Object remoteid;
    public String title;
    public String description;
    public String service;
    public String imageUrl;
    /**
     * imageURL is a separate field from imageUrl and image, and no getter falls back to another.
     */
    public String imageURL;
    public Image image;
    public String feedType;
    public boolean _private;

    public Object getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getService() { return service; }
    public String getImageUrl() { return imageUrl; }
    public String getImageURL() { return imageURL; }
    public Image getImage() { return image; }
    public String getFeedType() { return feedType; }
    public boolean get_private() { return _private; }
}
