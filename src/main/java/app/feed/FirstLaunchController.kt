/*
 * Shows the dialogs that may follow first launch and builds the first-launch usage events.
 * showFirstLaunchDialogs shows at most one of two one-time welcome dialogs, from an intent extra
 * or a preference that is cleared before showing. After the dialog, or straight away, it calls
 * scheduleIncompatibilityCheck, which posts a delayed compatibility notice on phones only, limited
 * by the timestamps that checkWarningCooldown keeps in preferences. The enter, exit and tap-action
 * event helpers share getMethodEventData's rule for the method field, and a continue flow reports
 * "continue" and unknown instead.
 */
package app.feed

import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import com.adjust.sdk.Adjust
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.AccountSignInManager
import resources.R
import settings.ExperimentSettings

object FirstLaunchController {
    /**
     * Set when a check is scheduled and cleared only if the activity is gone when the delayed
     * block runs, so once a check has run on a live activity, later calls in this process return
     * at once.
     */
    private var dialogShowing = false

    // Warns at most once a week per key and at most once a day overall.
    private fun checkWarningCooldown(warningKey: String): Boolean {
        val now = System.currentTimeMillis()
        val key1 = "warned_$warningKey"
        val last1 = FlipboardManager.instance.prefs.getLong(key1, 0)
        // A stored 0 means never warned; otherwise the per-key wait is 7*24*60*60*1000 =
        // 604,800,000 ms, which still fits in Int before it is added to the Long, so a warning at
        // time t blocks this key until t + 604,800,000.
        if (last1 > 0 && now < last1 + 7 * 24 * 60 * 60 * 1000) return false
        val last2 = FlipboardManager.instance.prefs.getLong("warned_last", 0)
        // The shared "warned_last" stamp adds a one-day gap of 86,400,000 ms across all keys, so a
        // different key warned three hours ago also blocks this one.
        if (last2 > 0 && now < last2 + 24 * 60 * 60 * 1000) return false
        // Both stamps are written only when the check passes, so returning true uses up the
        // cooldown whether or not the caller then shows anything.
        FlipboardManager.instance.prefs.edit {
            putLong("warned_last", now)
            putLong(key1, now)
        }
        return true
    }

    private fun scheduleIncompatibilityCheck(activity: FlipboardActivity, delay: Long) {
        if (dialogShowing) return
        dialogShowing = true
        FlipboardManager.instance.postDelayedFunction(delay) {
            // The delay can outlive the activity, so a dead activity only clears the flag and
            // shows nothing.
            if (!activity.isAlive()) { dialogShowing = false; return@postDelayedFunction }
            // isTablet is tested first, so on tablets the cooldown is never read or consumed.
            if (!FlipboardManager.instance.isTablet && checkWarningCooldown("compat")) {
                AlertDialogBuilder().apply {
                    setPositiveButtonRes(R.string.ok)
                    setMessageRes(R.string.home_screen_compatibility_message)
                }.show(activity.supportFragmentManager, "incompatible")
            }
        }
    }

    @JvmStatic
    fun showFirstLaunchDialogs(activity: FlipboardActivity) {
        val intent = activity.getIntent()
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // The extra is removed before showing, so calling this again with the same intent does
            // not show the dialog a second time.
            intent.removeExtra("extra_show_invite_dialog")
            AlertDialogBuilder().apply {
                setTitleRes(R.string.invite_account_required_title)
                setMessageRes(R.string.invite_account_required_message)
                setPositiveButtonRes(R.string.ok)
                setCancelable(false)
                setListener(object : AlertDialogListener() {
                    // The compatibility check waits until OK is tapped and then runs 300 ms later;
                    // with setCancelable(false) the dialog cannot be dismissed in any other way.
                    override fun onClick(dialog: DialogFragment) { scheduleIncompatibilityCheck(activity, 300) }
                })
            }.show(activity.supportFragmentManager, "account_required")
        } else {
            val prefs = FlipboardManager.instance.prefs
            if (prefs.getBoolean("show_firstlaunch_smartlink_message", false)) {
                // Removing the flag first makes this welcome a one-time message.
                FlipboardManager.instance.prefs.edit { remove("show_firstlaunch_smartlink_message") }
                AlertDialogBuilder().apply {
                    setTitleRes(R.string.welcome_with_smartlink_title)
                    setMessageRes(R.string.welcome_with_smartlink_message)
                    setPositiveButtonRes(R.string.ok)
                    setCancelable(false)
                    setListener(object : AlertDialogListener() {
                        override fun onClick(dialog: DialogFragment) { scheduleIncompatibilityCheck(activity, 300) }
                    })
                }.show(activity.supportFragmentManager, "smartlink_message")
            } else {
                // With no welcome dialog, the check is posted after 1500 ms instead of 300.
                scheduleIncompatibilityCheck(activity, 1500)
            }
        }
    }

    fun addDefaultSections() {
        // Returns without changes when there is no first-launch config or no topic-picker list.
        val defaultSections = ExperimentSettings.getFirstLaunchConfig()?.TopicPickerDefaultSections ?: return
        val user = FlipboardManager.instance.user
        val lastIndex = defaultSections.size - 1
        defaultSections.forEachIndexed { index, defaultSection ->
            val s = Section(defaultSection, defaultSection.title)
            // Each section goes to position -2, and the flag is true only for the final one, so
            // with three sections only the third call passes true.
            user.addSectionAtPosition(s, -2, true, index == lastIndex, "firstlaunch", null, null)
        }
    }

    /** Records that the topics picked at first launch have been followed. */
    fun markTopicsSelected() {
        ExperimentSettings.markTopicsFollowed(true)
    }

    /**
     * Returns true only when offline, after showing the dialog; otherwise it shows nothing and
     * returns false.
     */
    fun showNoNetworkIfOffline(flipboardActivity: FlipboardActivity): Boolean {
        if (!FlipboardManager.instance.networkManager.isConnected) {
            AlertDialogBuilder().apply {
                setTitleRes(R.string.cant_connect)
                setMessageRes(R.string.no_network_status_title)
                setPositiveButtonRes(R.string.ok)
            }.show(flipboardActivity.supportFragmentManager, "no_network")
            return true
        }
        return false
    }

    fun createCategoryEvent(action: EventAction): UsageEvent {
        val state = OnboardingState.onboardingState
        val event = UsageEvent.create(action, EventCategory.firstlaunch)
        event.set(CommonEventData.type, EventDataType.category_selector)
        // State 2 always reports new_user; any other state falls back to the user's loaded or
        // anonymous status.
        event.set(CommonEventData.method, if (state == 2) MethodEventData.new_user else getMethodEventData())
        // nav_from is "home_carousel" only for state 3; states 1, 2 or any other give
        // "firstlaunch".
        event.set(CommonEventData.nav_from, if (state != 3) "firstlaunch" else "home_carousel")
        return event
    }

    fun getMethodEventData(): MethodEventData {
        val user = FlipboardManager.instance.user
        // An unloaded user gives unknown even when anonymous, because isLoaded is checked first.
        return if (!user.isLoaded()) MethodEventData.unknown else if (user.isAnonymous()) MethodEventData.anonymous_user else MethodEventData.existing_user
    }

    fun submitEnterEvent(isContinue: Boolean, page: String, navFrom: String) {
        val event = UsageEvent.create(EventAction.enter, EventCategory.firstlaunch)
        event.set(CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
        // A continue flow reports unknown without looking at the user.
        event.set(CommonEventData.method, if (isContinue) MethodEventData.unknown else getMethodEventData())
        event.set(CommonEventData.type, EventDataType.connect)
        event.set(CommonEventData.url, page)
        event.submit(true)
    }

    fun submitExitEvent(isContinue: Boolean, page: String, navFrom: String, button: AccountSignInManager.SignInMethod?, isExisting: Boolean, smartCredential: AccountSignInManager.UserCredential?, status: Int) {
        val event = UsageEvent.create(EventAction.exit, EventCategory.firstlaunch)
        event.set(CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
        // Status 0 uses the same rule as the enter event; any other status reports only whether
        // the account already existed.
        val method = if (status == 0) {
            if (isContinue) MethodEventData.unknown else getMethodEventData()
        } else {
            if (isExisting) MethodEventData.existing_user else MethodEventData.new_user
        }
        event.set(CommonEventData.method, method)
        event.set(CommonEventData.target_id, button)
        event.set(CommonEventData.type, EventDataType.connect)
        event.set(CommonEventData.success, status)
        // Smart Lock fields are added only on success with a Smart Lock credential; item_type
        // separates a saved credential from a sign-in hint.
        if (status == 1 && smartCredential != null && smartCredential.isSmartLock) {
            event.set(CommonEventData.partner_id, "smartlock")
            event.set(CommonEventData.item_type, if (smartCredential.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        event.set(CommonEventData.url, page)
        // For an existing user who signs in successfully, the stored section id, landing URL and
        // refer URL replace or add fields, and the landing URL overwrites the page set above; all
        // of them, plus the referrer, are then cleared so they are reported only once.
        if (status == 1 && isExisting) {
            val settings = ExperimentSettings
            settings.getSectionId()?.let { event.set(CommonEventData.section_id, it) }
            settings.getLandingUrl()?.let { event.set(CommonEventData.url, it) }
            settings.getReferUrl()?.let { event.set(CommonEventData.refer_url, it) }
            settings.setSectionId(null)
            settings.setLandingUrl(null)
            settings.setReferUrl(null)
            settings.setReferrer(null)
        }
        event.submit()
        // The Adjust event is tracked only for a successful new account, after the usage event has
        // been submitted.
        if (!isExisting && status == 1) {
            Adjust.trackEvent(AdjustHelper.createEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    fun submitTapActionEvent(isContinue: Boolean, navFrom: String, signInMethod: AccountSignInManager.SignInMethod) {
        val event = UsageEvent.create(EventAction.tap_action, EventCategory.firstlaunch)
        event.set(CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
        // The method follows the same continue rule as the enter event.
        event.set(CommonEventData.method, if (isContinue) MethodEventData.unknown else getMethodEventData())
        event.set(CommonEventData.target_id, signInMethod)
        event.set(CommonEventData.type, EventDataType.connect)
        event.submit()
    }
}
