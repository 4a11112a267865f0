/*
 * Gives code a named constant for each string resource id it uses, read from this package's
 * R.string. An id is read through a Context or Resources to get the text for the current locale.
 * The constant stays the same across languages while the text it yields changes.
 */
package resources;

/** Typed names for the app's string resources, each the same id as in R. */
public final class StringRes {
    public static final int actions_separator = R.string.actions_separator;
    public static final int add_button = R.string.add_button;
    /**
     * Strings read with getString(id, args) may take format arguments. Which ones take them, and
     * how many, is set in the string resource, not by this constant.
     */
    public static final int added_to_magazine_format = R.string.added_to_magazine_format;
    public static final int at_s = R.string.at_s;
    public static final int attr_on_s = R.string.attr_on_s;
    public static final int attr_posted = R.string.attr_posted;
    public static final int attr_shared_by_s = R.string.attr_shared_by_s;
    public static final int attr_tweeted_by_s = R.string.attr_tweeted_by_s;
    public static final int cancel_button = R.string.cancel_button;
    public static final int downvoted = R.string.downvoted;
    public static final int favorites_full_alert_message = R.string.favorites_full_alert_message;
    public static final int favorites_full_alert_title = R.string.favorites_full_alert_title;
    public static final int flipped_this_story = R.string.flipped_this_story;
    public static final int follow_an_interest_body = R.string.follow_an_interest_body;
    public static final int follow_an_interest_title = R.string.follow_an_interest_title;
    public static final int follow_button = R.string.follow_button;
    public static final int follow_discovery_title = R.string.follow_discovery_title;
    /**
     * The follow_local_prompt_ names are each their own string id, so a change to one string
     * leaves the others untouched.
     */
    public static final int follow_local_prompt_add_to_home_description = R.string.follow_local_prompt_add_to_home_description;
    public static final int follow_local_prompt_add_to_home_title = R.string.follow_local_prompt_add_to_home_title;
    public static final int follow_local_prompt_already_following_message = R.string.follow_local_prompt_already_following_message;
    public static final int follow_local_prompt_continue_button = R.string.follow_local_prompt_continue_button;
    public static final int follow_local_prompt_fallback_message = R.string.follow_local_prompt_fallback_message;
    public static final int follow_local_prompt_fallback_title = R.string.follow_local_prompt_fallback_title;
    public static final int follow_local_prompt_message = R.string.follow_local_prompt_message;
    public static final int follow_local_prompt_no_results_message = R.string.follow_local_prompt_no_results_message;
    public static final int follow_local_prompt_no_results_title = R.string.follow_local_prompt_no_results_title;
    public static final int follow_local_prompt_success_button = R.string.follow_local_prompt_success_button;
    public static final int follow_local_prompt_success_message = R.string.follow_local_prompt_success_message;
    public static final int follow_local_prompt_title = R.string.follow_local_prompt_title;
    public static final int follow_local_prompt_up_to_date_message = R.string.follow_local_prompt_up_to_date_message;
    public static final int follow_local_prompt_up_to_date_title = R.string.follow_local_prompt_up_to_date_title;
    /**
     * link_and_address_one_other and link_and_address_others are plain string resources, not a
     * plurals resource. The caller must choose between them by count.
     */
    public static final int link_and_address_one_other = R.string.link_and_address_one_other;
    public static final int link_and_address_others = R.string.link_and_address_others;
    public static final int local_add_to_home_confirmation_title = R.string.local_add_to_home_confirmation_title;
    /**
     * The _plural title is a separate R.string entry rather than a quantity form of one plurals
     * resource. Choosing it over the singular title is up to the caller.
     */
    public static final int local_add_to_home_confirmation_title_plural = R.string.local_add_to_home_confirmation_title_plural;
    public static final int local_gps_reprompt_message = R.string.local_gps_reprompt_message;
    public static final int local_gps_reprompt_title = R.string.local_gps_reprompt_title;
    public static final int local_location_prompt_message = R.string.local_location_prompt_message;
    public static final int local_location_prompt_title = R.string.local_location_prompt_title;
    public static final int location_error_button = R.string.location_error_button;
    public static final int location_error_message = R.string.location_error_message;
    public static final int location_error_title = R.string.location_error_title;
    public static final int magazine_by_line_format = R.string.magazine_by_line_format;
    /**
     * This is an R.string id. IdRes.magazine_content_from is an R.id value with the same name, and
     * the two are not interchangeable.
     */
    public static final int magazine_content_from = R.string.magazine_content_from;
    public static final int more = R.string.more;
    public static final int reply = R.string.reply;
    public static final int skip_button = R.string.skip_button;
    public static final int try_again_button = R.string.try_again_button;
    public static final int upvoted = R.string.upvoted;

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * ids.
     */
    private StringRes() {
    }
}
