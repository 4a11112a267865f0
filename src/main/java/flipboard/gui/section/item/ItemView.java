package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one feed item on a section page. The page keeps these as holders: it adds
 * their view, binds the item to them and hands them the click listeners for their parts.
 */
public interface ItemView {

    /** The view that goes on the page. */
    View getView();

    /** The item last bound, or null before the first bind. */
    FeedItem getItem();

    /**
     * Shows the item. parentSection is the section the page was opened from, section the one the
     * item belongs to.
     */
    void bind(Section parentSection, Section section, FeedItem item);

    /**
     * Sets the listener for the clickable part with this index (0 is the item as a whole). Views
     * with no such part ignore it.
     */
    default void setClickListener(int index, View.OnClickListener listener) {
    }

    /**
     * Whether the view keeps its header in place when scrolled by y pixels. Views without a sticky
     * header answer false.
     */
    default boolean isSticky(int y) {
        return false;
    }
}
