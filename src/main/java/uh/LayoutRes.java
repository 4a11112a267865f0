/*
 * Layout ids as int copies of R.layout fields, listed alphabetically, for inflating through
 * LayoutInflater.inflate or setContentView.
 */
package uh;

/** Typed names for the app's layout resources, each the same id as in R. */
public final class LayoutRes {
    public static final int activity_preferences = R.layout.activity_preferences;
    public static final int checkbox_preference_with_faq = R.layout.checkbox_preference_with_faq;
    public static final int commentary_item = R.layout.commentary_item;
    public static final int feed_item_view = R.layout.feed_item_view;
    public static final int native_ad_item = R.layout.native_ad_item;
    public static final int preference_with_faq = R.layout.preference_with_faq;
    public static final int radio_button_preference = R.layout.radio_button_preference;
    /**
     * Pairs by name with the reorder_item_ ids in IdRes; that match is not checked here.
     */
    public static final int reorder_item_view = R.layout.reorder_item_view;
    public static final int section_header = R.layout.section_header;

    /**
     * Private, so no instance of this holder of static ids can be made.
     */
    private LayoutRes() {
    }
}
