package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of items shown beside a feed, with hints on how.
 */
public class SidebarGroup {
    /** The usage type of a group of recommended magazines (the one [isMagazineUsageType] tests). */
    public static final String USAGE_TYPE_RECOMMENDED_MAGAZINES = "magazines";

    /** Render hint types. */
    public static final class RenderHints {
        public static final String PAGEBOX_CAROUSEL = "pageboxCarousel";
        public static final String PAGEBOX_LIST = "pageboxList";

        private RenderHints() {
        }
    }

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
        /** For pagebox hints, the page the group asks to be shown on. */
        public Integer pageIndex;
        public String getType() { return type; }
        public Integer getPageIndex() { return pageIndex; }
    }

    /** The first render hint that shows the group as a pagebox (type "pagebox..."), or null. */
    public RenderHint getPageboxHints() {
        if (renderHints == null) return null;
        for (RenderHint hint : renderHints) {
            if (hint != null && hint.type != null && hint.type.startsWith("pagebox")) return hint;
        }
        return null;
    }

    public boolean isMagazineUsageType() { return USAGE_TYPE_RECOMMENDED_MAGAZINES.equals(usageType); }

}
