package ads

import android.os.Bundle
import android.view.View
import app.R
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * A screen showing the feed of a [Section] that can scroll back to the top and offer to undo that scroll.
 */
interface ScrollToTopHost {
    val section: Section
    val savedInstanceState: Bundle?

    /**
     * Whether in-line scrolling is enabled for this screen.
     */
    val isEnabled: Boolean
    val feedItems: List<FeedItem>
    val isAtTop: Boolean

    /**
     * Scrolls the list to the provided position.
     *
     * @param position the position to scroll to.
     */
    fun scrollTo(position: Int)

    /**
     * Scrolls the list to the top and offers the user a way to undo that scroll.
     */
    fun scrollToTop()

    /**
     * Shows or hides the loading state of the screen.
     *
     * @param loading Whether or not the screen should show a loading view
     * @param animate Whether or not to animate the presentation
     */
    fun setLoading(loading: Boolean, animate: Boolean)

    /** Marks that the screen was arrived at from the background, for event tracking. */
    fun setNavFromBackground()

    /**
     * @param savedInstanceState The saved instance state of the containing screen
     */
    fun onCreate(savedInstanceState: Bundle?)

    /**
     * Disposes of all subscriptions made in [onCreate].
     */
    fun onDestroy()

    object UndoSnackbars {
        /**
         * If the provided position is at or past the configured threshold, shows and returns a Snackbar that allows the user
         * to undo a scroll to the top; otherwise returns null.
         * @param view the view to attach the Snackbar to.
         * @param position the position that the user may want to return to.
         * @return a Snackbar whose action calls [ScrollToTopHost.scrollTo] with the provided position, or null.
         */
        fun createUndoSnackbar(host: ScrollToTopHost, view: View, position: Int): Snackbar? {
            // Positions below the configured threshold get no snackbar, and the method returns
            // null.
            if (position >= AppConfig.get().undoScrollToTopThreshold) {
                // Shared by the undo action and the dismiss callback. The action sets it before
                // dismissing, so the exit event can see it.
                var undoClicked = false
                // Start time for the time_spent value reported when the snackbar is dismissed.
                val timeStart = System.currentTimeMillis()
                // The duration is given in milliseconds, so the snackbar stays visible for 3.5
                // seconds.
                val snackbar = Snackbar.make(view, R.string.undo_scroll_to_top_toast_message, 3500)
                        .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                super.onDismissed(transientBottomBar, event)
                                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).apply {
                                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                                    set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                                    set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                                    // target_id is reported as accept only when the user tapped
                                    // undo. A timeout or swipe leaves it unset.
                                    if (undoClicked) {
                                        set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                                    }
                                    set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - timeStart)
                                }.submit()
                            }
                        })
                // The order matters: setting the flag before calling dismiss makes onDismissed log
                // the acceptance.
                snackbar.setAction(R.string.undo) {
                    undoClicked = true
                    host.scrollTo(position)
                    snackbar.dismiss()
                }
                snackbar.show()
                // The enter event is submitted only after the snackbar is shown. It is paired with
                // the exit event in onDismissed.
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm).apply {
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                    set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                    set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                }.submit()
                return snackbar
            }
            return null
        }
    }
}
