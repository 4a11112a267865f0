/*
 * Holds resource ids only, not colour values, so a caller still turns each id into a colour
 * through the resources or the theme. Each field is copied from R, so a renamed or removed
 * resource shows up as a build error in this class. The two attribute fields need a theme lookup
 * before they give a colour, while every other field names a colour resource directly.
 */
package res;

/** Typed names for the app's colours, each the same id as in R. Names read through the theme are attributes; the rest are colour resources. */
public final class ColorRes {
    public static final int accentColor = R.color.accentColor;
    public static final int action_sheet_divider = R.color.action_sheet_divider;
    public static final int action_sheet_item = R.color.action_sheet_item;
    public static final int b = R.color.b;
    public static final int background = R.color.background;
    public static final int backgroundDefault = R.color.backgroundDefault;
    public static final int backgroundLight = R.color.backgroundLight;
    public static final int carousel_background = R.color.carousel_background;
    public static final int carousel_image_foreground = R.color.carousel_image_foreground;
    public static final int carousel_title_full_bleed = R.color.carousel_title_full_bleed;
    public static final int carousel_video_foreground = R.color.carousel_video_foreground;
    public static final int create_button_disabled = R.color.create_button_disabled;
    public static final int create_button_enabled = R.color.create_button_enabled;
    public static final int disabled_button = R.color.disabled_button;
    public static final int enabled_button = R.color.enabled_button;
    public static final int iconTint = R.color.iconTint;
    public static final int image_background_blend = R.color.image_background_blend;
    /**
     * An attribute id, not a colour resource: passing it straight to a colour lookup does not give
     * its colour, so resolve it through the current theme first.
     */
    public static final int item_background = R.attr.item_background;
    public static final int light_background = R.color.light_background;
    public static final int like_feedback_link = R.color.like_feedback_link;
    /**
     * Also an attribute id, so it likewise has to be resolved through the theme.
     */
    public static final int link_color = R.attr.link_color;
    public static final int loadingIndicatorColor = R.color.loadingIndicatorColor;
    public static final int notificationBadge = R.color.notificationBadge;
    public static final int overlay_text = R.color.overlay_text;
    public static final int primary_text = R.color.primary_text;
    public static final int remove_button_tint = R.color.remove_button_tint;
    public static final int section_divider = R.color.section_divider;
    public static final int share_item_background = R.color.share_item_background;
    public static final int share_sheet_background = R.color.share_sheet_background;
    public static final int sponsor_button_tint = R.color.sponsor_button_tint;
    /**
     * Unlike AttrRes.textPrimary, this is the colour resource of that name, not the theme
     * attribute.
     */
    public static final int textPrimary = R.color.textPrimary;
    public static final int title_color = R.color.title_color;
    public static final int trueBlack = R.color.trueBlack;

    /**
     * The private constructor keeps other code from creating instances of this class of constants.
     */
    private ColorRes() {
    }
}
