/*
 * Carries one section offered on first run as public fields, each with a matching getter. The
 * class only stores values: no getter derives or checks anything, so every reference field may be
 * null.
 */
package flipboard.model;

/**
 * A section offered on first run.
 */
public class FirstRunSection {
    public String remoteid;
    public String title;
    public String service;
    public String feedType;
    public String imageURL;
    public String maskImageName;
    public String selectedImageName;

    public String getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
    public String getService() { return service; }
    public String getFeedType() { return feedType; }
    public String getImageURL() { return imageURL; }
    public String getMaskImageName() { return maskImageName; }
    public String getSelectedImageName() { return selectedImageName; }
}
