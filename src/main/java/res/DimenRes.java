/*
 * Gives code a named constant for each dimension resource id it uses, each copied from R.dimen
 * when the class initialises. With no import of R, the plain name R resolves to this package's own
 * R class. A name here that R lacks therefore fails to compile rather than yielding a wrong id.
 */
package res;

/** Typed names for the app's dimension resources, each the same id as in R. */
public final class DimenRes {
    /**
     * STATUS_BAR_HEIGHT keeps the upper-case form of its resource name. In this class every field
     * has exactly its resource's name, so a resource can be found by the field's name.
     */
    public static final int STATUS_BAR_HEIGHT = R.dimen.STATUS_BAR_HEIGHT;
    public static final int action_sheet_divider_height = R.dimen.action_sheet_divider_height;
    public static final int action_sheet_divider_margin = R.dimen.action_sheet_divider_margin;
    public static final int action_sheet_trailing_icon_padding = R.dimen.action_sheet_trailing_icon_padding;
    public static final int banner_ad_vertical_margin = R.dimen.banner_ad_vertical_margin;
    public static final int carousel_item_margin = R.dimen.carousel_item_margin;
    public static final int carousel_title_text_size = R.dimen.carousel_title_text_size;
    public static final int carousel_title_text_size_full_bleed = R.dimen.carousel_title_text_size_full_bleed;
    public static final int flip_icon_padding = R.dimen.flip_icon_padding;
    public static final int gap = R.dimen.gap;
    public static final int info_icon_padding = R.dimen.info_icon_padding;
    public static final int item_padding_bottom = R.dimen.item_padding_bottom;
    public static final int item_space_overflow = R.dimen.item_space_overflow;
    public static final int item_spacing = R.dimen.item_spacing;
    public static final int notificationBadgeStrokeWidth = R.dimen.notificationBadgeStrokeWidth;
    public static final int package_header_image_bottom_margin = R.dimen.package_header_image_bottom_margin;
    public static final int padding = R.dimen.padding;
    /**
     * quaraVanSize is copied from the R name of the same spelling and is used as it stands.
     */
    public static final int quaraVanSize = R.dimen.quaraVanSize;
    public static final int sectionContentGuideHeaderPadding = R.dimen.sectionContentGuideHeaderPadding;
    public static final int section_divider_margin = R.dimen.section_divider_margin;
    public static final int share_sheet_padding = R.dimen.share_sheet_padding;
    public static final int status_text_large = R.dimen.status_text_large;
    public static final int status_text_medium = R.dimen.status_text_medium;
    public static final int status_text_small = R.dimen.status_text_small;
    public static final int title_text_size_large = R.dimen.title_text_size_large;
    public static final int title_text_size_medium = R.dimen.title_text_size_medium;
    public static final int title_text_size_small = R.dimen.title_text_size_small;
    /**
     * toc_tablet_width and toc_tile_width are two separate resources. Each is resolved to the
     * value its configuration selects only when the id is read through Resources.
     */
    public static final int toc_tablet_width = R.dimen.toc_tablet_width;
    public static final int toc_tile_width = R.dimen.toc_tile_width;
    public static final int z = R.dimen.z;

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * ids.
     */
    private DimenRes() {
    }
}
