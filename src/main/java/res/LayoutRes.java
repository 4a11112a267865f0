/*
 * Gives code a named constant for each layout resource id it uses, read from this package's
 * R.layout. Inflating one of these ids builds that layout's view tree. noContentView,
 * sectionActivity and sectionContentGuideHeader are camelCase forms of no_content_view,
 * section_activity and section_content_guide_header.
 */
package res;

/** Typed names for the app's layout resources, each the same id as in R. */
public final class LayoutRes {
    public static final int action_sheet_bottom_sheet = R.layout.action_sheet_bottom_sheet;
    public static final int action_sheet_header = R.layout.action_sheet_header;
    public static final int carousel_item_view = R.layout.carousel_item_view;
    public static final int create_custom_magazine = R.layout.create_custom_magazine;
    public static final int d = R.layout.d;
    public static final int find_friends = R.layout.find_friends;
    public static final int flipboard_tv_home_publisher_grid_row = R.layout.flipboard_tv_home_publisher_grid_row;
    public static final int flipboard_tv_home_section_grid_row = R.layout.flipboard_tv_home_section_grid_row;
    public static final int flipboard_tv_home_section_row = R.layout.flipboard_tv_home_section_row;
    public static final int item_card = R.layout.item_card;
    public static final int mraid_ad_item_view = R.layout.mraid_ad_item_view;
    public static final int noContentView = R.layout.no_content_view;
    public static final int package_header = R.layout.package_header;
    public static final int package_storyboard_item = R.layout.package_storyboard_item;
    public static final int sectionActivity = R.layout.section_activity;
    /**
     * sectionContentGuideHeader and section_content_guide name two different layouts with
     * different ids.
     */
    public static final int sectionContentGuideHeader = R.layout.section_content_guide_header;
    public static final int section_content_guide = R.layout.section_content_guide;
    public static final int similar_items_view = R.layout.similar_items_view;
    public static final int storyboard_gateway_home_cover_item = R.layout.storyboard_gateway_home_cover_item;
    public static final int storyboard_hero_item_view = R.layout.storyboard_hero_item_view;
    public static final int storyboard_item = R.layout.storyboard_item;
    public static final int topic_picker = R.layout.topic_picker;
    public static final int topic_picker_placeholder = R.layout.topic_picker_placeholder;

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * ids.
     */
    private LayoutRes() {
    }
}
