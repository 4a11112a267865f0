package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Commentary (comments, likes, shares) of items, one {@link Item} per item asked for.
 */
public class CommentaryResult {
    public List<Item> items = new ArrayList<>();

    /** The profile metrics of the first item (a profile asks about one item). */
    public List<Metric> getProfileMetrics() {
        return items != null && !items.isEmpty() ? items.get(0).profileMetrics : null;
    }

    /** The commentary of one item. */
    public static class Item {
        public String id;
        public List<Commentary> commentary = new ArrayList<>();
        public int commentCount;
        public List<Metric> profileMetrics;
        /** The item this commentary belongs to, once known. */
        public transient FeedItem item;
        /** When this commentary was fetched, in milliseconds; 0 when not yet. */
        private transient long dateFetched;

        public long getDateFetched() { return dateFetched; }

        public void setDateFetched(long time) { dateFetched = time; }

        public List<Metric> getProfileMetrics() { return profileMetrics; }

        /** Removes a comment; the count follows when it was there. */
        public void removeComment(Commentary comment) {
            if (commentary.remove(comment) && commentCount > 0) commentCount--;
        }

        /** How many commentaries are of the given type. */
        public int getCountForType(String type) {
            int count = 0;
            for (Commentary c : commentary) if (type.equals(c.type)) count++;
            return count;
        }
    }
}
