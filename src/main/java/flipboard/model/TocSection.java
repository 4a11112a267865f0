/*
 * Holds one table-of-contents entry as public fields with plain getters; only feedType also has a
 * setter. An entry is built empty or from an id and feed type alone. TopicInfo can copy its id,
 * title, service and feed type.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the user's table of contents.
 */
public class TocSection {
    public String remoteid;
    public String title;
    public String description;
    public String service;
    public String imageUrl;
    public String image;
    public String feedType;
    public String userid;
    /**
     * The leading underscore is there because private is a reserved Java word; the getter is
     * get_private.
     */
    public boolean _private;
    public boolean isBlockingAuthor;
    public String favoriteKey;
    public String boardId;
    public int version;
    public TopicInfo rootTopic;
    /**
     * Starts as an empty list rather than null, so a section built by either constructor can be
     * iterated at once.
     */
    public List<TopicInfo> subsections = new java.util.ArrayList<>();
    public boolean isTodayFeed;

    public String getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getService() { return service; }
    public String getImageUrl() { return imageUrl; }
    public String getImage() { return image; }
    public String getFeedType() { return feedType; }
    public void setFeedType(String feedType) { this.feedType = feedType; }
    public String getUserid() { return userid; }
    public boolean get_private() { return _private; }
    public boolean getIsBlockingAuthor() { return isBlockingAuthor; }
    public String getFavoriteKey() { return favoriteKey; }
    public String getBoardId() { return boardId; }
    public int getVersion() { return version; }
    public TopicInfo getRootTopic() { return rootTopic; }
    public List<TopicInfo> getSubsections() { return subsections; }
    public TocSection() {
    }

    /**
     * All other fields keep their defaults: null strings, false flags, version 0 and empty
     * subsections.
     */
    public TocSection(String remoteid, String feedType) {
        this.remoteid = remoteid;
        this.feedType = feedType;
    }

}
