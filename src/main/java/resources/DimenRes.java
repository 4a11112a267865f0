/*
 * Gives code a named constant for each dimension id it uses, read from this package's R.dimen.
 * This is a different R class from the one res.DimenRes reads, even though the class names match.
 */
package resources;

/** Typed names for the app's dimension resources, each the same id as in R. */
public final class DimenRes {
    public static final int attribution_avatar_size = R.dimen.attribution_avatar_size;
    public static final int comment_avatar_size = R.dimen.comment_avatar_size;
    /**
     * comment_indent and comment_indent_step are separate dimension resources, each with its own
     * value.
     */
    public static final int comment_indent = R.dimen.comment_indent;
    public static final int comment_indent_step = R.dimen.comment_indent_step;
    public static final int face_pile_avatar_overlap = R.dimen.face_pile_avatar_overlap;
    public static final int face_pile_avatar_size = R.dimen.face_pile_avatar_size;
    public static final int face_pile_border_thickness = R.dimen.face_pile_border_thickness;
    public static final int follow_discovery_child_margin = R.dimen.follow_discovery_child_margin;
    public static final int follow_discovery_space = R.dimen.follow_discovery_space;
    public static final int item_space = R.dimen.item_space;
    public static final int persistent_video_ad_padding = R.dimen.persistent_video_ad_padding;

    private DimenRes() {
    }
}
