/*
 * Builds usage events from a small shared pool, fills them and hands them to the running
 * UsageManager. [create] takes a cleared instance from the pool, or makes a new one, and sets the
 * action and category. [set] adds values to event_data, and submit() stamps the common fields
 * before passing the event on. [recycle] clears events and puts them back in the pool. The pool is
 * shared across threads and only touched inside synchronized(pool), and an event that has been
 * recycled can be handed out again by [create].
 */
package flipboard.toolbox.usage

/**
 * One usage event: a category and an action, plus named data values. Events are built with
 * [create], filled with [set] and handed to the running [UsageManager] with [submit]. The fields
 * are serialized as they are named, so the names are part of the upload format.
 */
class UsageEvent private constructor() {

    /**
     * Set by [create] along with event_action. It is null only on an instance that has been
     * cleared and is waiting in the pool.
     */
    @JvmField
    var event_category: EventCategory? = null

    @JvmField
    var event_action: EventAction? = null

    /**
     * Stays null until the first non-null [set]. Because it is a LinkedHashMap, iteration follows
     * the order the keys were first set. Removing the last key leaves an empty map, not null.
     */
    @JvmField
    var event_data: MutableMap<String, Any>? = null

    // Common values, stamped from the manager when the event is submitted.
    @JvmField
    var time: Long = 0

    @JvmField
    var prod_type: ProductType? = null

    @JvmField
    var ver: String? = null

    @JvmField
    var variant: String? = null

    @JvmField
    var udid: String? = null

    /**
     * Stays 0 until submit(), like time and utc_offset. Those three plus dark_mode are not
     * nullable, so clear() resets them to 0 or false instead of null.
     */
    @JvmField
    var userid: Long = 0

    @JvmField
    var network: String? = null

    @JvmField
    var network_operator: String? = null

    @JvmField
    var content_guide_edition: String? = null

    @JvmField
    var app_mode: String? = null

    @JvmField
    var activated_version: String? = null

    @JvmField
    var referring_campaign: String? = null

    @JvmField
    var experiments: String? = null

    @JvmField
    var session_id: String? = null

    /**
     * Nullable, unlike dark_mode, so it keeps whatever the manager returns, null included.
     */
    @JvmField
    var from_briefing: Boolean? = null

    @JvmField
    var dark_mode: Boolean = false

    @JvmField
    var utc_offset: Int = 0

    /**
     * Sets one data value. A null value removes the key, so it is left out of the upload.
     */
    operator fun set(key: String, value: Any?): UsageEvent {
        // A null value with no map yet does nothing, so no empty map is created. For example,
        // set("a", 1) and then set("a", null) leaves an empty map behind.
        if (value == null) {
            event_data?.remove(key)
        } else {
            val data = event_data ?: LinkedHashMap<String, Any>().also { event_data = it }
            data[key] = value
        }
        return this
    }

    /**
     * Uses the constant's name as the key, so CommonEventData.item_id stores under "item_id".
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent = set(key.name, value)

    fun submit() = submit(false)

    /**
     * Stamps the common values from the running [UsageManager] and queues the event for upload.
     */
    fun submit(forwardToFirebase: Boolean) {
        // Every common value is read at submit time, not at create time, so time records when the
        // event was sent.
        val manager = UsageManager.instance
        time = System.currentTimeMillis()
        prod_type = manager.getProductType()
        ver = manager.getVersion()
        variant = manager.getVariant()
        udid = manager.getUdid()
        userid = manager.getUserId()
        network = manager.getNetwork()
        network_operator = manager.getNetworkOperatorName()
        content_guide_edition = manager.getContentGuideEdition()
        app_mode = manager.getAppMode()
        activated_version = manager.getActivatedVersion()
        referring_campaign = manager.getReferringCampaign()
        experiments = manager.getRunningExperiments()
        session_id = manager.getSessionId()
        from_briefing = manager.getFromBriefing()
        dark_mode = manager.isInDarkTheme()
        utc_offset = manager.utcOffsetMinutes
        // After this call the manager holds the event. Once recycled it is cleared and may come
        // back from [create], so the caller should not touch it again.
        manager.submit(this, forwardToFirebase)
    }

    /**
     * Puts every field back to its starting value so a pooled instance carries nothing into the
     * next event. A new field that is left out here would leak from one event into the next.
     */
    private fun clear() {
        event_category = null
        event_action = null
        event_data = null
        time = 0
        prod_type = null
        ver = null
        variant = null
        udid = null
        userid = 0
        network = null
        network_operator = null
        content_guide_edition = null
        app_mode = null
        activated_version = null
        referring_campaign = null
        experiments = null
        session_id = null
        from_briefing = null
        dark_mode = false
        utc_offset = 0
    }

    enum class EventCategory {
        /**
         * Constant names are written out as they stand, so renaming one changes the uploaded
         * value.
         */
        ad, alert, app, firstlaunch, general, item, magazine, push_message, section, social, user_comm, widget
    }

    enum class EventAction {
        accept_contributor_invite, activated, ad_placement, associate_board, click, crash_report, display,
        display_error, display_item, edit, edit_home, end_of_feed, enter, exit, favorite, flip, hint, hint_tap,
        inventory, join_group, leave_group, like, link_webenter, link_webview, open_flipboard, pagebox_display,
        playback, quartile, receive_contributor_invite, reload, save_image, share, show_find_friends,
        show_hidden_comment, social_card_view, subscribe, swipe, tap, tap_action, tap_create, tap_edit,
        tap_fast_section_switcher, tap_flip, tap_invite_contributor, tap_share, tap_view_on_web, toggle_off,
        toggle_on, unfavorite, unlike, unsubscribe, viewed, vote_comment
    }

    /** Keys of [event_data]. */
    enum class CommonEventData {
        accept, ad_campaign, ad_group, ad_id, ad_type, display_style, event_url, filter, flip_count, franchise_id,
        franchise_type, imp_event, imp_type, item_density_override, item_id, item_partner_id, item_type,
        layout_time_spent, line_item_id, magazine_category, magazine_id, magazine_list, magazine_name,
        magazine_type, method, nav_from, number_items, order_id, page_num, partner_id, partner_paywall_access_level,
        partner_paywall_status, paywall, phantom_follow, preroll_ad, promoted, refer_url, referring_section_id,
        section_id, server_properties, source, success, tap_count, target_id, time_spent, tracker_token, type, url,
        view_count
    }

    enum class EventDataType {
        add_another_magazine, add_to_home, category_selector, change_cover, clear_view_history,
        clear_view_history_confirmed, connect, create_account, curation_edu, delete, direct_response,
        dynamic_home_feed_hidden_section_viewed, dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm, dynamic_home_feed_sheet, dynamic_home_feed_unhide, edit_sources,
        edit_title_description, edu, empty_token, flint, gam, gps_prompt_location_services, gps_prompt_soft,
        gps_prompt_system, gps_reprompt, group_magazine_invite_accept, home_tab, local_add_to_home_selector,
        local_category_selector, ngl_opt_in_settings, no_network, notification_settings, personalize,
        pin_widget_to_home, private_mag, public_mag, reader_mode, remove_from_home, report_ad,
        reset_data_and_settings, settings, tooltip, user_cancelled, user_cancelled_smartlock
    }

    enum class MethodEventData {
        anonymous_user, cover, displayed_favorites_full_alert, existing_user, favorites_full, fetch_topics,
        group_magazine_invite_accept, home_carousel, new_user, overflow_menu, personalize, unknown
    }

    enum class EventDataMethod {
        with_caption, without_caption
    }

    enum class DisplayStyle {
        slide_up_sheet, snackbar, story_roundup
    }

    enum class ItemType {
        history_profile_tab_tooltip, history_tooltip, like_feedback_snackbar, ngl_opt_in_prompt,
        ngl_opt_in_welcome_prompt
    }

    enum class TargetId {
        accept, briefing, flipboard, play_store, pull_down
    }

    /** Keys of the maps that describe an item's referring sources. */
    enum class SourceData {
        id, original_id, original_service_id, service_id
    }

    enum class PlaybackStartMethodData {
        auto_next_countdown, auto_next_manual, item, manual_next, manual_previous
    }

    enum class PrerollReason {
        ad_load_error, dont_show_ad, duration_threshold, failed_to_create_tag, first_video, frequency_cap,
        incompatible_app_version, invalid_feed_item, pre_roll_fetch_in_progress, show_ad
    }

    /** Video progress marks, one per quarter of the play time: index = percent played / 25. */
    enum class QuartileEventData {
        start, first_quartile, midpoint, third_quartile, complete
    }

    enum class ProductType {
        android, briefing_plus
    }

    /** The filter a list was shown with when the user acted on it. */
    enum class Filter {
        search_history
    }

    companion object {
        /**
         * Values for the nav_from key.
         */
        const val NAV_FROM_DETAIL = "detail"
        const val NAV_FROM_BACKGROUND = "background"

        /**
         * Caps how many idle instances are kept. [recycle] stops adding once the pool holds this
         * many.
         */
        private const val MAX_POOL_SIZE = 32
        private val pool = ArrayDeque<UsageEvent>()

        /**
         * Takes the most recently recycled instance, since removal is from the end, or allocates a
         * new one when the pool is empty. The lock is held only while removing.
         */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent {
            val event = synchronized(pool) { pool.removeLastOrNull() } ?: UsageEvent()
            event.event_action = action
            event.event_category = category
            return event
        }

        /** Same as create(action, category), with the screen the user came from. */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory, navFrom: String?): UsageEvent =
            create(action, category).set(CommonEventData.nav_from, navFrom)

        /**
         * Returns events that are done with (uploaded or cached) to the pool [create] draws from.
         */
        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            synchronized(pool) {
                for (event in events) {
                    // Events beyond the cap are neither cleared nor kept. For example, with 30
                    // pooled and 5 passed in, 2 are added and 3 are dropped.
                    if (pool.size >= MAX_POOL_SIZE) break
                    event.clear()
                    pool.addLast(event)
                }
            }
        }
    }
}
