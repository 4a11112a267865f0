/*
 * Holds a topic as public fields with plain getters. It is built empty or copied from a
 * table-of-contents section, and isTopic tests its feed type.
 */
package flipboard.model;

import java.util.List;

/**
 * A topic the user can follow or customize.
 */
public class TopicInfo {
    public String remoteid;
    public String title;
    public String service;
    public String feedType;
    public String customizationType;
    public boolean isQuasiTopic;
    public boolean isSelected;
    public boolean preselect;
    /**
     * Unlike TocSection.subsections, this list starts null, so check it before iterating.
     */
    public List<TopicInfo> subsections;

    public String getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
    public String getService() { return service; }
    public String getFeedType() { return feedType; }
    public String getCustomizationType() { return customizationType; }
    public boolean getIsQuasiTopic() { return isQuasiTopic; }
    public boolean getIsSelected() { return isSelected; }
    public boolean getPreselect() { return preselect; }
    public List<TopicInfo> getSubsections() { return subsections; }
    public TopicInfo() {
    }

    /** The topic a section of the table of contents stands for. */
    public TopicInfo(TocSection section) {
        // Copies only id, title, service and feed type; flags stay false and subsections null. A
        // null section throws NullPointerException.
        this.remoteid = section.remoteid;
        this.title = section.title;
        this.service = section.service;
        this.feedType = section.feedType;
    }

    /**
     * Exact, case-sensitive match; a null feedType gives false.
     */
    public boolean isTopic() { return "topic".equals(feedType); }

}
