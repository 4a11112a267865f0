/*
 * Collects string ids as int copies of R.string fields, kept in alphabetical order, so text is
 * fetched with Context.getString(StringRes.cancel) and similar calls. Every field is a bare int,
 * so Java's + with a String turns it into digits: "" + StringRes.cancel gives the id number, not
 * the text. TextView.setText(StringRes.cancel) picks the int overload, which loads the resource.
 * Related fields line up only because their names share a prefix.
 */
package uh;

/** Typed names for the app's string resources, each the same id as in R. */
public final class StringRes {
    public static final int account_login_error_message = R.string.account_login_error_message;
    public static final int ad_label_custom_template = R.string.ad_label_custom_template;
    public static final int ad_label_promoted = R.string.ad_label_promoted;
    public static final int cache_cleared = R.string.cache_cleared;
    public static final int cache_location = R.string.cache_location;
    public static final int cache_size = R.string.cache_size;
    /**
     * cancel and cancel_button are two resources, so editing one's text leaves the other unchanged
     * and each caller must pick the one its screen uses.
     */
    public static final int cancel = R.string.cancel;
    public static final int cancel_button = R.string.cancel_button;
    public static final int clear_cache = R.string.clear_cache;
    public static final int clear_cache_message = R.string.clear_cache_message;
    public static final int community_group_all_members = R.string.community_group_all_members;
    public static final int community_group_experts = R.string.community_group_experts;
    public static final int community_group_join_confirm = R.string.community_group_join_confirm;
    public static final int community_group_join_message = R.string.community_group_join_message;
    public static final int confirm = R.string.confirm;
    /**
     * Six confirm_email_ ids follow, named for comment, flip, header title, plain message, sent
     * message and sent title. The require_email_ group below has its own comment, flip and plain
     * set.
     */
    public static final int confirm_email_comment_message = R.string.confirm_email_comment_message;
    public static final int confirm_email_flip_message = R.string.confirm_email_flip_message;
    public static final int confirm_email_header_title = R.string.confirm_email_header_title;
    public static final int confirm_email_message = R.string.confirm_email_message;
    public static final int confirm_email_sent_message = R.string.confirm_email_sent_message;
    public static final int confirm_email_sent_title = R.string.confirm_email_sent_title;
    public static final int contact_support = R.string.contact_support;
    public static final int external_storage = R.string.external_storage;
    public static final int fl_account_login_failed_offline_message = R.string.fl_account_login_failed_offline_message;
    public static final int ft_limited_access_message = R.string.ft_limited_access_message;
    public static final int ft_limited_access_title = R.string.ft_limited_access_title;
    public static final int ft_subscribe_message = R.string.ft_subscribe_message;
    public static final int internal_storage = R.string.internal_storage;
    /**
     * make_private_button comes before the five make_profile_public_ ids only by alphabet. The
     * profile_private_confirm and profile_public_confirm pairs further down are separate ids
     * despite the close names.
     */
    public static final int make_private_button = R.string.make_private_button;
    public static final int make_profile_public_button = R.string.make_profile_public_button;
    public static final int make_profile_public_comment_title = R.string.make_profile_public_comment_title;
    public static final int make_profile_public_flip_title = R.string.make_profile_public_flip_title;
    public static final int make_profile_public_message = R.string.make_profile_public_message;
    public static final int make_profile_public_title = R.string.make_profile_public_title;
    /**
     * maybe_later and not_now are separate resources, as are ok_button and confirm.
     */
    public static final int maybe_later = R.string.maybe_later;
    public static final int not_now = R.string.not_now;
    public static final int nytimes_limited_access_message = R.string.nytimes_limited_access_message;
    public static final int nytimes_subscribe_title = R.string.nytimes_subscribe_title;
    public static final int ok_button = R.string.ok_button;
    public static final int open_email_app = R.string.open_email_app;
    public static final int please_try_again_later = R.string.please_try_again_later;
    /**
     * Three pref_day_night_ titles: dark, light and system.
     */
    public static final int pref_day_night_dark_title = R.string.pref_day_night_dark_title;
    public static final int pref_day_night_light_title = R.string.pref_day_night_light_title;
    public static final int pref_day_night_system_title = R.string.pref_day_night_system_title;
    public static final int profile_private_confirm_message = R.string.profile_private_confirm_message;
    public static final int profile_private_confirm_title = R.string.profile_private_confirm_title;
    public static final int profile_public_confirm_message = R.string.profile_public_confirm_message;
    public static final int profile_public_confirm_title = R.string.profile_public_confirm_title;
    public static final int push_notifications = R.string.push_notifications;
    public static final int reader_mode_flip = R.string.reader_mode_flip;
    public static final int reader_mode_scroll = R.string.reader_mode_scroll;
    public static final int reduce_data_usage = R.string.reduce_data_usage;
    /**
     * If this string holds placeholders, getString(id, args) fills them, while getString(id)
     * returns them unfilled.
     */
    public static final int relogin_message_format = R.string.relogin_message_format;
    public static final int remove_from_magazine_error = R.string.remove_from_magazine_error;
    /**
     * removed_from_magazine sorts after remove_from_magazine_error because the underscore comes
     * before d in character order.
     */
    public static final int removed_from_magazine = R.string.removed_from_magazine;
    public static final int require_email_comment_message = R.string.require_email_comment_message;
    public static final int require_email_flip_message = R.string.require_email_flip_message;
    public static final int require_email_message = R.string.require_email_message;
    public static final int send_confirmation = R.string.send_confirmation;
    public static final int settings = R.string.settings;
    public static final int subscription_alert_title = R.string.subscription_alert_title;
    /**
     * Four update_ ids: available message, button, email error and privacy error.
     */
    public static final int update_available_message = R.string.update_available_message;
    public static final int update_button = R.string.update_button;
    public static final int update_email_error = R.string.update_email_error;
    public static final int update_privacy_error = R.string.update_privacy_error;
    public static final int widget = R.string.widget;

    /**
     * Private and empty, so no instance can be made; the class exists only for its static fields.
     */
    private StringRes() {
    }
}
