/*
 * Gives code a named constant for each layout id it inflates, read from this package's R.layout.
 * This is a different R class from the one res.LayoutRes reads. native_video_ad_item and
 * native_video_ad_item_briefing are separate layouts with separate ids, as are the
 * persistent_video_ad pairs.
 */
package resources;

/** Typed names for the app's layout resources, each the same id as in R. */
public final class LayoutRes {
    public static final int feed_header_community = R.layout.feed_header_community;
    public static final int item_action_bar_attribution = R.layout.item_action_bar_attribution;
    public static final int magazine_rec_card_carousel_list_item = R.layout.magazine_rec_card_carousel_list_item;
    public static final int native_video_ad_item = R.layout.native_video_ad_item;
    public static final int native_video_ad_item_briefing = R.layout.native_video_ad_item_briefing;
    public static final int package_hidden_item = R.layout.package_hidden_item;
    public static final int package_item_section = R.layout.package_item_section;
    public static final int persistent_video_ad_item = R.layout.persistent_video_ad_item;
    public static final int persistent_video_ad_item_briefing = R.layout.persistent_video_ad_item_briefing;
    public static final int persistent_video_ad_view = R.layout.persistent_video_ad_view;
    public static final int section_item_video = R.layout.section_item_video;

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * ids.
     */
    private LayoutRes() {
    }
}
