/*
 * Holds view ids as int copies of their R.id fields, in alphabetical order, for lookups such as
 * findViewById(IdRes.toolbar). Nothing here binds an id to a layout. A lookup on a view tree that
 * has no view with the id returns null, and when two views share an id only one of them is
 * returned.
 */
package uh;

/** Typed names for the app's view ids, each the same id as in R. */
public final class IdRes {
    /**
     * Fourteen ids share the constructed_native_ad_ prefix and sit together only because of the
     * alphabetical order, so a new id with that prefix belongs among them.
     */
    public static final int constructed_native_ad_advertiser = R.id.constructed_native_ad_advertiser;
    public static final int constructed_native_ad_background = R.id.constructed_native_ad_background;
    public static final int constructed_native_ad_call_to_action = R.id.constructed_native_ad_call_to_action;
    public static final int constructed_native_ad_choices_container = R.id.constructed_native_ad_choices_container;
    public static final int constructed_native_ad_dfp_mediaview = R.id.constructed_native_ad_dfp_mediaview;
    public static final int constructed_native_ad_dfp_wrapper = R.id.constructed_native_ad_dfp_wrapper;
    public static final int constructed_native_ad_excerpt = R.id.constructed_native_ad_excerpt;
    public static final int constructed_native_ad_facebook_mediaview = R.id.constructed_native_ad_facebook_mediaview;
    public static final int constructed_native_ad_image = R.id.constructed_native_ad_image;
    public static final int constructed_native_ad_overflow_button = R.id.constructed_native_ad_overflow_button;
    public static final int constructed_native_ad_promoted_text = R.id.constructed_native_ad_promoted_text;
    public static final int constructed_native_ad_publisher_logo = R.id.constructed_native_ad_publisher_logo;
    public static final int constructed_native_ad_publisher_logo_container = R.id.constructed_native_ad_publisher_logo_container;
    public static final int constructed_native_ad_title = R.id.constructed_native_ad_title;
    public static final int contributor_avatar = R.id.contributor_avatar;
    public static final int contributor_follow_button = R.id.contributor_follow_button;
    public static final int contributor_subtitle = R.id.contributor_subtitle;
    public static final int contributor_title = R.id.contributor_title;
    public static final int dfp_mediaview_mute_button = R.id.dfp_mediaview_mute_button;
    public static final int dfp_mediaview_play_button = R.id.dfp_mediaview_play_button;
    public static final int excerpt_view = R.id.excerpt_view;
    public static final int faq_button = R.id.faq_button;
    public static final int fragment_container = R.id.fragment_container;
    /**
     * Every field is a plain int, so the compiler accepts DimenRes.header_top_margin where a view
     * id such as header_title is wanted. Such a call compiles but does not look up the intended
     * view.
     */
    public static final int header_background_image = R.id.header_background_image;
    public static final int header_metric_bar = R.id.header_metric_bar;
    public static final int header_subtitle = R.id.header_subtitle;
    public static final int header_title = R.id.header_title;
    public static final int image_attribution_textview = R.id.image_attribution_textview;
    public static final int image_view = R.id.image_view;
    public static final int item_action_bar = R.id.item_action_bar;
    public static final int paywall_indicator_view = R.id.paywall_indicator_view;
    public static final int persistent_video_ad_dismiss = R.id.persistent_video_ad_dismiss;
    public static final int playback_duration_textview = R.id.playback_duration_textview;
    public static final int publisher_attribution_view = R.id.publisher_attribution_view;
    /**
     * These six reorder_item_ ids match reorder_item_view in LayoutRes by name only; nothing here
     * checks that the layout holds them.
     */
    public static final int reorder_item_handle = R.id.reorder_item_handle;
    public static final int reorder_item_image = R.id.reorder_item_image;
    public static final int reorder_item_personalize = R.id.reorder_item_personalize;
    public static final int reorder_item_remove = R.id.reorder_item_remove;
    public static final int reorder_item_title = R.id.reorder_item_title;
    public static final int reorder_item_title_icon = R.id.reorder_item_title_icon;
    public static final int small_attribution_view = R.id.small_attribution_view;
    public static final int title_view = R.id.title_view;
    public static final int toolbar = R.id.toolbar;
    public static final int topic_tag = R.id.topic_tag;
    public static final int video_icon = R.id.video_icon;
    public static final int video_view = R.id.video_view;

    /**
     * Private and empty, so Java callers cannot create an instance; the class only holds static
     * fields.
     */
    private IdRes() {
    }
}
