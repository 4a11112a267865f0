/*
 * Gathers dimension ids as int constants, listed alphabetically, so Java code can refer to them
 * through one class.
 */
package uh;

/** Typed names for the app's dimension resources, each the same id as in R. */
public final class DimenRes {
    /**
     * Each field is a resource id, not a size. Pixels come from a Resources call such as
     * getDimensionPixelSize.
     */
    public static final int ad_choices_icon_height = R.dimen.ad_choices_icon_height;
    public static final int ad_choices_icon_width = R.dimen.ad_choices_icon_width;
    public static final int header_top_margin = R.dimen.header_top_margin;
    public static final int icon_size = R.dimen.icon_size;
    public static final int item_space = R.dimen.item_space;
    public static final int thumbnail_size = R.dimen.thumbnail_size;
    public static final int title_font_size_large = R.dimen.title_font_size_large;
    public static final int title_font_size_medium = R.dimen.title_font_size_medium;
    public static final int title_font_size_small = R.dimen.title_font_size_small;

    private DimenRes() {
    }
}
