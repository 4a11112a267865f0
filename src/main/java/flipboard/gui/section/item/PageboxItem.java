package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

/**
 * An item view that can be given a pagebox.
 */
public interface PageboxItem extends ItemView {
    /**
     * Implementations receive the group through this call in addition to normal ItemView binding.
     */
    void setPagebox(SidebarGroup sidebarGroup);
}
