/*
 * Gives code a named constant for each view id it looks up, read from this package's R.id. A view
 * id is not tied to one layout, since the same id can appear in several layouts. A lookup by id
 * searches only the view tree it is called on, so the constant alone does not say which layout's
 * view is found.
 */
package resources;

/** Typed names for the app's view ids, each the same id as in R. */
public final class IdRes {
    public static final int attributionBadge = R.id.attributionBadge;
    /**
     * The comment_ ids are each a distinct id. Pairs such as comment_upvote and comment_downvote,
     * or comment_removing_progress and comment_removing_status, are separate ids, so a lookup must
     * use the one it means.
     */
    public static final int comment_actions = R.id.comment_actions;
    public static final int comment_avatar = R.id.comment_avatar;
    public static final int comment_body = R.id.comment_body;
    public static final int comment_downvote = R.id.comment_downvote;
    public static final int comment_name = R.id.comment_name;
    public static final int comment_removing_progress = R.id.comment_removing_progress;
    public static final int comment_removing_status = R.id.comment_removing_status;
    public static final int comment_response_header = R.id.comment_response_header;
    public static final int comment_service_icon = R.id.comment_service_icon;
    public static final int comment_text_actions = R.id.comment_text_actions;
    public static final int comment_timestamp = R.id.comment_timestamp;
    public static final int comment_upvote = R.id.comment_upvote;
    /**
     * facePile, like subtitleText and titleText, keeps its camelCase R name unchanged. Every field
     * in this class has exactly its R.id name.
     */
    public static final int facePile = R.id.facePile;
    public static final int feed_header_community_background_image = R.id.feed_header_community_background_image;
    public static final int feed_header_community_metric_bar = R.id.feed_header_community_metric_bar;
    public static final int feed_header_community_subtitle = R.id.feed_header_community_subtitle;
    public static final int feed_header_community_title = R.id.feed_header_community_title;
    public static final int follow_discovery_header = R.id.follow_discovery_header;
    public static final int follow_discovery_header_text = R.id.follow_discovery_header_text;
    public static final int follow_discovery_sub_header_text = R.id.follow_discovery_sub_header_text;
    public static final int follow_magazine_button = R.id.follow_magazine_button;
    public static final int magazine_by_line = R.id.magazine_by_line;
    /**
     * magazine_content_from here is an R.id value. StringRes has a field of the same name read
     * from R.string, and the two ints are unrelated.
     */
    public static final int magazine_content_from = R.id.magazine_content_from;
    public static final int magazine_name = R.id.magazine_name;
    public static final int magazine_tile_image = R.id.magazine_tile_image;
    public static final int magazine_topics_text = R.id.magazine_topics_text;
    /**
     * The package_ ids below are separate ids even where their names share a prefix. A lookup for
     * one never finds a view tagged with another.
     */
    public static final int package_hidden_item_manage_muted_sources = R.id.package_hidden_item_manage_muted_sources;
    public static final int package_hidden_item_message = R.id.package_hidden_item_message;
    public static final int package_item_playback_duration = R.id.package_item_playback_duration;
    public static final int package_item_playback_play_pause_icon = R.id.package_item_playback_play_pause_icon;
    public static final int package_item_section_author = R.id.package_item_section_author;
    public static final int package_item_section_avatar = R.id.package_item_section_avatar;
    public static final int package_item_section_image = R.id.package_item_section_image;
    public static final int package_item_section_title = R.id.package_item_section_title;
    public static final int subtitleText = R.id.subtitleText;
    public static final int titleText = R.id.titleText;
    public static final int video_item_action_bar = R.id.video_item_action_bar;
    public static final int video_item_play_button = R.id.video_item_play_button;
    public static final int video_item_preview = R.id.video_item_preview;
    public static final int video_item_progress = R.id.video_item_progress;
    public static final int video_item_publisher = R.id.video_item_publisher;
    public static final int video_item_title = R.id.video_item_title;
    public static final int video_item_video = R.id.video_item_video;

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * ids.
     */
    private IdRes() {
    }
}
