/*
 * Re-exports selected R.string ids under their own names, so code can refer to them through this
 * class. It holds only constants.
 */
package app.resources;

import app.R;

/** Typed names for the app's string resources, each the same id as in R. */
public final class StringRes {
    public static final int add_widget_to_home_screen = R.string.add_widget_to_home_screen;
    public static final int push_notification_category_content = R.string.push_notification_category_content;
    public static final int push_notification_category_social = R.string.push_notification_category_social;
    public static final int restart_app_cancel = R.string.restart_app_cancel;
    public static final int restart_app_message = R.string.restart_app_message;
    public static final int settings_entry_title = R.string.settings_entry_title;
    public static final int widget_update_interval = R.string.widget_update_interval;

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private StringRes() {
    }
}
