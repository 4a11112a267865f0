/*
 * Gives code a named constant for each drawable resource id it uses, read from this package's
 * R.drawable. Several fields are camelCase while their resources are not: arrowBack,
 * placeholderAvatar, publisherPlaceholder and shareIcon map to arrow_back, placeholder_avatar,
 * publisher_placeholder and share_icon. Search for the resource by the R name on the right.
 */
package res;

/** Typed names for the app's drawable resources, each the same id as in R. */
public final class DrawableRes {
    public static final int arrowBack = R.drawable.arrow_back;
    public static final int avatar_default = R.drawable.avatar_default;
    /**
     * avatar_placeholder and placeholderAvatar below are two different resources,
     * avatar_placeholder and placeholder_avatar, so they are not aliases of one id.
     */
    public static final int avatar_placeholder = R.drawable.avatar_placeholder;
    public static final int find_friends_email = R.drawable.find_friends_email;
    public static final int find_friends_flipboard = R.drawable.find_friends_flipboard;
    public static final int find_friends_twitter = R.drawable.find_friends_twitter;
    public static final int find_friends_weibo = R.drawable.find_friends_weibo;
    public static final int follow_button_icon = R.drawable.follow_button_icon;
    public static final int ic_ad_info = R.drawable.ic_ad_info;
    public static final int ic_add_source = R.drawable.ic_add_source;
    public static final int ic_flip = R.drawable.ic_flip;
    public static final int ic_flip_selected = R.drawable.ic_flip_selected;
    public static final int ic_remove_source = R.drawable.ic_remove_source;
    public static final int ic_section_actions = R.drawable.ic_section_actions;
    public static final int ic_section_actions_customize = R.drawable.ic_section_actions_customize;
    public static final int ic_section_actions_more = R.drawable.ic_section_actions_more;
    public static final int ic_section_customize = R.drawable.ic_section_customize;
    /**
     * ic_verified, ic_verified_badge and verified_badge are three separate drawables, each with
     * its own id.
     */
    public static final int ic_verified = R.drawable.ic_verified;
    public static final int ic_verified_badge = R.drawable.ic_verified_badge;
    public static final int light_gray_box = R.drawable.light_gray_box;
    public static final int placeholderAvatar = R.drawable.placeholder_avatar;
    public static final int publisherPlaceholder = R.drawable.publisher_placeholder;
    public static final int section_actions_background = R.drawable.section_actions_background;
    public static final int section_customize_background = R.drawable.section_customize_background;
    public static final int shareIcon = R.drawable.share_icon;
    public static final int verified_badge = R.drawable.verified_badge;

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * ids.
     */
    private DrawableRes() {
    }
}
