package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of items shown beside a feed, with hints on how.
 */
public class SidebarGroup {
    public String groupId;
    public String title;
    public String usageType;
    public List<FeedItem> items;
    public List<RenderHint> renderHints = new java.util.ArrayList<>();
    public List<Metric> metrics;

    public String getGroupId() { return groupId; }
    public String getTitle() { return title; }
    public String getUsageType() { return usageType; }
    public List<FeedItem> getItems() { return items; }
    public List<RenderHint> getRenderHints() { return renderHints; }
    public List<Metric> getMetrics() { return metrics; }
    /** How a group wants to be shown. */
    public static class RenderHint {
        public String type;
        public String getType() { return type; }
    }

    public boolean isMagazineUsageType() { return "magazines".equals(usageType); }

}
