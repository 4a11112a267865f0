/*
 * Decides when to show the app's account and prompt dialogs, then builds them. These cover
 * limited-access alerts for subscription services, profile privacy and make-public prompts, email
 * confirmation, service re-login, update alerts and the rate-me check. Each public method reads
 * state from FlipboardManager.instance and AppConfig.setting, then wires the dialog's buttons to
 * callbacks, network calls or activity launches. Requests run on the IO scheduler and deliver
 * results on the main thread, where the current user is changed and saved. Shared state is the
 * isReloggingIn flag, the current user, and preference keys such as "rate_time".
 */
package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.ActionDialog
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.ThreadAsserts
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import util.StringFormatter
import util.observeOnMain
import util.subscribeOnIo
import observers.EmptyObserver
import app.feed.HappyUserTracker
import app.feed.HelpshiftHelper
import app.feed.ResultCallback
import app.feed.setTitleFromResource
import uh.StringRes
import java.io.IOException

object ServiceAlerts {

    /**
     * Get the id that should be used for the limited access alert's title.
     */
    private fun getLimitedAccessTitleRes(service: String?, isSubscribed: Boolean): Int {
        // Returns 0 for any service other than "nytimes" or "ft", and
        // tryShowLimitedAccessAlertForService treats 0 as no alert. For "nytimes" the flag is
        // ignored. For "ft" it picks between the shared subscription title and the ft
        // limited-access title.
        if ("nytimes" == service) {
            return StringRes.subscription_alert_title
        } else if ("ft" == service) {
            if (isSubscribed) {
                return StringRes.subscription_alert_title
            }
            return StringRes.ft_limited_access_title
        }
        return 0
    }

    /**
     * Recomputed on every read. FlipboardManager.parseVersion turns the installed versionName into
     * a Long so it can be compared numerically with the version strings in AppConfig.
     */
    private val currentVersion: Long
        get() {
            val fm = FlipboardManager.instance
            return fm.parseVersion(fm.versionName)
        }

    /**
     * True only when AppConfig has a minimum version and it parses to a larger number than
     * currentVersion. A null setting or an equal version gives false, so no update is forced.
     */
    private fun isBelowMinimumVersion(currentVersion: Long): Boolean {
        val minimumVersion = AppConfig.setting.appMinimumVersion
        return minimumVersion != null && FlipboardManager.instance.parseVersion(minimumVersion) > currentVersion
    }

    /**
     * Same rule as isBelowMinimumVersion, applied to the latest published version. A null setting
     * means no update is offered.
     */
    private fun isUpdateAvailable(currentVersion: Long): Boolean {
        val latestVersion = AppConfig.setting.appLatestVersion
        return latestVersion != null && FlipboardManager.instance.parseVersion(latestVersion) > currentVersion
    }

    /**
     * Message for users with no account or no subscription. Any other service gets 0, and
     * "nytimes" reuses its limited-access message here.
     */
    private fun getSubscribeMessageRes(service: String?): Int {
        if ("nytimes" == service) {
            return StringRes.nytimes_limited_access_message
        }
        if ("ft" == service) {
            return StringRes.ft_subscribe_message
        }
        return 0
    }

    /**
     * Title paired with getSubscribeMessageRes. It returns 0 for unknown services, which keeps the
     * alert from showing.
     */
    private fun getSubscribeTitleRes(service: String?): Int {
        if ("nytimes" == service) {
            return StringRes.nytimes_subscribe_title
        }
        if ("ft" == service) {
            return StringRes.subscription_alert_title
        }
        return 0
    }

    /**
     * Message paired with getLimitedAccessTitleRes. It is used when a subscriber's subscription is
     * invalid or the alert is forced.
     */
    private fun getLimitedAccessMessageRes(service: String?): Int {
        if ("nytimes" == service) {
            return StringRes.nytimes_limited_access_message
        }
        if ("ft" == service) {
            return StringRes.ft_limited_access_message
        }
        return 0
    }

    /**
     * Shows the limited access alert for a subscription service when the user's account calls for it.
     *
     * @return true if the alert was shown.
     */
    @JvmStatic
    fun tryShowLimitedAccessAlertForService(activity: FlipboardActivity, service: String, force: Boolean, response: AlertDialogListener): Boolean {
        // The calling thread is checked before any dialog work, because the method creates and
        // shows a dialog fragment.
        ThreadAsserts.assertMainThread("FlipboardManager:tryShowLimitedAccessAlertForService")
        val fm = FlipboardManager.instance
        val configService = fm.getConfigService(service)
        // Both ids stay 0 unless a case below matches. A zero in either one means no dialog, and
        // the method returns false.
        var titleRes = 0
        var messageRes = 0
        // Only services that the server config marks as subscription services qualify. A missing
        // config entry, or one not from the server, leaves both ids at 0.
        if (configService != null && configService.fromServer && configService.isSubscriptionService) {
            val account = fm.currentUser.getAccount(service)
            // A missing account or a non-subscriber gets the subscribe prompt. A subscriber gets
            // the limited-access alert only when the subscription is invalid or force is set. A
            // valid subscriber without force gets nothing. Example: "ft", subscriber, valid,
            // force=true gives subscription_alert_title with ft_limited_access_message.
            if (account == null || !account.isSubscriber) {
                titleRes = getSubscribeTitleRes(service)
                messageRes = getSubscribeMessageRes(service)
            } else if (!account.isSubscriptionValid || force) {
                // force is passed as isSubscribed. A forced "ft" alert therefore uses the
                // subscription title, while an unforced invalid subscription uses
                // ft_limited_access_title.
                titleRes = getLimitedAccessTitleRes(service, force)
                messageRes = getLimitedAccessMessageRes(service)
            }
        }
        // activity.isAlive is checked last, so no dialog is shown on an activity that is going
        // away. The caller's listener receives the dialog's button events.
        if (titleRes > 0 && messageRes > 0 && activity.isAlive) {
            val dialog = activity.createAlertDialog(titleRes, messageRes)
            dialog.setListener(response)
            dialog.show(activity.supportFragmentManager, "limited_access")
            return true
        }
        return false
    }

    /**
     * Shows a dialog asking the user to confirm changing the profile's privacy.
     *
     * @param context   Use to create the dialog and related user interface.
     * @param isPrivate true if the profile should be set to private, false if it should become public.
     */
    fun showProfilePrivacyDialog(context: Context, isPrivate: Boolean, onUpdateBegin: () -> Unit, onUpdateEnd: () -> Unit, onUpdateCancel: () -> Unit) {
        // Asking for the state the profile already has returns at once. No dialog is shown and
        // none of the three callbacks is called.
        val currentUser = FlipboardManager.instance.currentUser
        if (currentUser.privateProfile == isPrivate) {
            return
        }

        val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
        builder.setTitleFromResource(if (isPrivate) StringRes.profile_private_confirm_title else StringRes.profile_public_confirm_title)
        builder.setMessage(if (isPrivate) StringRes.profile_private_confirm_message else StringRes.profile_public_confirm_message)
        builder.setPositiveButton(if (isPrivate) StringRes.make_private_button else StringRes.ok_button) { _, _ -> onUpdateConfirmed(onUpdateBegin, isPrivate, onUpdateCancel, context, onUpdateEnd) }
        // The negative button and a cancel both report onUpdateCancel. Only the positive button
        // goes on to the server update in onUpdateConfirmed.
        builder.setNegativeButton(StringRes.cancel_button) { _, _ -> onUpdateCancel() }
        builder.setOnCancelListener { onUpdateCancel() }
        builder.show()
    }

    private fun onUpdateConfirmed(onUpdateBegin: () -> Unit, isPrivate: Boolean, onUpdateCancel: () -> Unit, context: Context, onUpdateEnd: () -> Unit) {
        // onUpdateBegin runs before the request is subscribed. It is later followed by onUpdateEnd
        // when the stream completes, or by onUpdateCancel on error.
        onUpdateBegin()
        FlipboardManager.instance.flapClient.client.updateUserProfilePrivacy(isPrivate)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { userInfo ->
                    if (!userInfo.success) {
                        // A response with success false is turned into an error. It then takes the
                        // same doOnError path as a network failure, and the local user is left
                        // unchanged.
                        throw IOException("Error occurred during updateAccountProfile")
                    }
                    val currentUser = FlipboardManager.instance.currentUser
                    // The value from the server response, not the requested one, is stored and
                    // saved. This runs on the main thread because of observeOnMain.
                    currentUser.privateProfile = userInfo.privateProfile
                    currentUser.save()
                }
                .doOnError {
                    // Cancel is reported before the toast. The toast appears only when the context
                    // is a FlipboardActivity; any other context shows no error.
                    onUpdateCancel()
                    (context as? FlipboardActivity)?.toaster?.show(context.getString(StringRes.update_privacy_error))
                }
                .doOnComplete {
                    // Reached only when the stream completes without an error.
                    onUpdateEnd()
                }
                .subscribe(EmptyObserver())
    }

    fun showMakeProfilePublicDialog(activity: FlipboardActivity, forReason: String) {
        val builder = AlertDialogBuilder()
        // forReason chooses only the title. "comment" and "flip" get their own titles and any
        // other value gets the generic one. The message and buttons are the same in all cases.
        builder.setTitle(
            if (forReason == "comment") StringRes.make_profile_public_comment_title
            else if (forReason == "flip") StringRes.make_profile_public_flip_title
            else StringRes.make_profile_public_title
        )
        builder.setMessage(StringRes.make_profile_public_message)
        builder.setPositiveButton(StringRes.make_profile_public_button)
        builder.setNegativeButton(StringRes.not_now)

        builder.setListener(object : AlertDialogListener() {
            override fun onPositive(dialog: androidx.fragment.app.DialogFragment) {
                // The intent for UpdateAccountActivity is created and started through the builder,
                // not through the activity argument.
                val context = builder.context
                val intent = Intent(context, UpdateAccountActivity::class.java)
                builder.startActivity(intent)
                dialog.dismiss()
            }

            override fun onNegative(dialog: androidx.fragment.app.DialogFragment) {
                dialog.dismiss()
            }
        })
        builder.show(activity, "make_profile_public")
    }

    fun showEmailConfirmDialog(activity: FlipboardActivity, sectionId: String?, sectionTitle: String?, emailAddress: String?, forReason: String, navFrom: String) {
        // A null or empty address cannot be confirmed. The user is offered a support chat instead,
        // and the method returns before the confirmation dialog is built.
        if (emailAddress.isNullOrEmpty()) {
            val builder = AlertDialogBuilder()
            builder.setMessage(if (forReason == "comment") StringRes.require_email_comment_message else if (forReason == "flip") StringRes.require_email_flip_message else StringRes.require_email_message)
            builder.setPositiveButton(StringRes.contact_support)
            builder.setNegativeButton(StringRes.not_now)

            builder.setListener(object : AlertDialogListener() {
                override fun onPositive(dialog: androidx.fragment.app.DialogFragment) {
                    HelpshiftHelper.openChat(activity, "detail")
                    dialog.dismiss()
                }

                override fun onNegative(dialog: androidx.fragment.app.DialogFragment) {
                    dialog.dismiss()
                }
            })
            builder.show(activity, "require_email")

            // Analytics logging
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            // This display event is submitted as soon as the dialog is shown, whichever button is
            // pressed later.
            usageEvent.set(UsageEvent.CommonEventData.type, "require_email")
            usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()

            return
        }

        // From here on emailAddress is non-null and non-empty, because that case returned above.
        val title = activity.getString(StringRes.confirm_email_header_title)
        // The chosen string is formatted with emailAddress as the first argument and sectionTitle
        // as the second.
        val message = activity.getString(
                when (forReason) {
                    "comment" -> StringRes.confirm_email_comment_message
                    "flip" -> StringRes.confirm_email_flip_message
                    else -> StringRes.confirm_email_message
                },
                emailAddress, sectionTitle
        )


        val dialog = ActionDialog.createFromText(activity, title, message)
        dialog.setPrimaryAction(StringRes.send_confirmation) {
            // Tapping send starts the updateEmail request. The click event further down is
            // submitted right away, before the request finishes, so it counts taps rather than
            // successful sends.
            FlipboardManager.instance.flapClient.client.updateEmail(emailAddress)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext {
                        // On a successful response, on the main thread, this shows the "sent"
                        // dialog and then logs an enter event for the prompt.
                        val builder = AlertDialogBuilder()
                        builder.setTitle(StringRes.confirm_email_sent_title)
                        builder.setMessage(activity.getString(StringRes.confirm_email_sent_message, emailAddress))
                        builder.setPositiveButton(StringRes.open_email_app)
                        builder.setNegativeButton(StringRes.not_now)

                        builder.setListener(object : AlertDialogListener() {
                            override fun onPositive(dialog: androidx.fragment.app.DialogFragment) {
                                val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                                usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                                usageEvent.set(UsageEvent.CommonEventData.method, "open_mail")
                                usageEvent.submit()
                                // Opens the system's chooser for email apps rather than one
                                // particular mail client.
                                val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                                builder.startActivity(intent)
                            }

                            // Logs the "not_now" method when the sent dialog is dismissed.
                            override fun onDismiss(dialog: androidx.fragment.app.DialogFragment) {
                                val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                                usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                                usageEvent.set(UsageEvent.CommonEventData.method, "not_now")
                                usageEvent.submit()
                            }
                        })
                        builder.show(activity, "confirm_success_dialog")

                        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                        usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                        usageEvent.submit()
                    }
                    .doOnError {
                        // A failed request only shows a toast. No dialog appears and no analytics
                        // event is logged.
                        activity.toaster.show(activity.getString(StringRes.update_email_error))
                    }
                    .subscribe(EmptyObserver<Any>())

            val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.method, "tap_send")
            usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email")
            usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }
        // "Not now" only logs the click; no request is made.
        dialog.setSecondaryAction(StringRes.not_now) {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.method, "tap_not_now")
            usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email")
            usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }
        dialog.show()

        // Display event for the confirmation dialog, submitted after show() is called.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email")
        usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    fun showReloginDialog(service: String?, entrySectionId: String?, message: String?, keepActivityOpen: Boolean) {
        val fm = FlipboardManager.instance
        val log = fm.log
        if (log.isEnabled) {
            // Uses the bare tag for the main logger, and the tag followed by the logger's name for
            // any other logger.
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "relogin $service, isReloggingIn=${fm.isReloggingIn}")
        }
        // isReloggingIn allows at most one re-login flow at a time. A null service, or a call
        // while a flow is active, does nothing.
        if (service != null && !fm.isReloggingIn) {
            val configService = fm.getConfigService(service)
            // The flag is set before the activity check and cleared again if there is no current
            // activity or it cannot commit. A failed start therefore never leaves the flag set.
            fm.isReloggingIn = true
            val activity = fm.currentActivity as FlipboardActivity?
            if (activity == null || !activity.isSafeToCommit) {
                fm.isReloggingIn = false
                return
            }
            val builder = AlertDialogBuilder()
            // A message from the caller wins. Otherwise relogin_message_format is filled with the
            // configured service's name.
            builder.setMessage(message ?: StringFormatter.format(fm.appContext.getString(StringRes.relogin_message_format), configService!!.name))
            builder.setNegativeButton(StringRes.cancel_button)
            builder.setPositiveButton(StringRes.ok_button)

            builder.setListener(object : AlertDialogListener() {
                override fun onPositive(dialog: androidx.fragment.app.DialogFragment) {
                    super.onPositive(dialog)
                    var user = fm.currentUser
                    val intent = Intent(activity, ServiceLoginActivity::class.java)
                    intent.putExtra("service", service)
                    intent.putExtra("viewSectionAfterSuccess", true)
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                    if (service == "thanks") {
                        intent.putExtra("extra_entry_point_for_thanks_login", "contentguide")
                    }
                    intent.putExtra("extra_entry_section_id", entrySectionId)

                    // The account is read before the login screen opens, so its userId can be
                    // compared with the account present afterwards.
                    val oldAccount = user.getAccount(service)
                    activity.launchForResult(intent, 200) { _, result, _ ->
                        fm.isReloggingIn = false

                        // The flag was cleared above for any result. Only RESULT_OK updates the
                        // accounts and closes sections.
                        if (result == Activity.RESULT_OK) {
                            val account = user.getAccount(service)
                            val successLog = fm.log
                            if (successLog.isEnabled) {
                                Log.i(if (successLog === Logger.main) Logger.tag else Logger.tag + ": " + successLog.name, "relogin succeeded: old=$oldAccount, new=$account")
                            }
                            // A different userId means the user signed in as someone else, so the
                            // old account is removed. Otherwise the account now found, if any, is
                            // added to the user.
                            if (oldAccount != null && account != null && oldAccount.userId != account.userId) {
                                // User switched accounts, throw out the old account.
                                user.removeAccount(oldAccount)
                            } else {
                                account?.let { user.addAccount(it) }
                            }

                            // Close any open Section activities.
                            FlipboardActivity.forEachActivity(SectionActivity::class.java, object : ResultCallback<SectionActivity> {
                                // Every open SectionActivity is finished after a successful
                                // re-login.
                                override fun onResult(arg: SectionActivity) {
                                    arg.finish()
                                }
                            })
                        } else {
                            val failureLog = fm.log
                            if (failureLog.isEnabled) {
                                Log.i(if (failureLog === Logger.main) Logger.tag else Logger.tag + ": " + failureLog.name, "relogin failed: $service")
                            }
                        }
                    }
                }

                override fun onNegative(dialog: androidx.fragment.app.DialogFragment) {
                    super.onNegative(dialog)
                    // Cancel clears the flag. Unless keepActivityOpen is set, it also finishes the
                    // activity that showed the dialog.
                    fm.isReloggingIn = false
                    if (!keepActivityOpen) {
                        activity.finish()
                    }
                }

                override fun onDismiss(dialog: androidx.fragment.app.DialogFragment) {
                    super.onDismiss(dialog)
                    // Dismissal also clears the flag, which covers ways of closing the dialog
                    // other than a button.
                    fm.isReloggingIn = false
                }
            })
            builder.show(activity.supportFragmentManager, "relogin")
        }
    }

    /**
     * Whether the rate-me prompt has already been shown the maximum number of times.
     *
     * @param sharedPrefs preferences holding the rate-me shown count.
     * @return true if the limit has been reached, false otherwise.
     */
    fun hasReachedRateMeLimit(sharedPrefs: SharedPreferences): Boolean {
        val maxTimesToDisplayRateMe = AppConfig.setting.maxTimesToDisplayRateMe
        // The count is 0 if it was never stored. Example: a max of 3 with a count of 3 gives true,
        // and a count of 2 gives false. A max of 0 or less always gives true, which turns the
        // prompt off.
        val timesDisplayed = sharedPrefs.getInt("rate_me_shown_count", 0)
        return timesDisplayed >= maxTimesToDisplayRateMe
    }

    /**
     * Shows the update alert when an update is due, then determines whether the user should be prompted to rate the app.
     *
     * @param activity Use to display the update dialog.
     */
    fun maybeShowRateMePrompt(activity: Activity) {
        val fm = FlipboardManager.instance
        val launchCount = fm.launchCount
        val setting = AppConfig.setting
        val nowMillis = System.currentTimeMillis()
        val prefs = fm.prefs
        // "rate_time" is shared. The update branch below writes it, and the rate-me checks read it
        // as their start time. This local copy is not re-read after that write.
        var rateTime = prefs.getLong("rate_time", 0)
        var updateAlertCount = prefs.getInt("update_alert_count", 0)
        // A maxUpdateAlerts of 0 or less means there is no cap. Example: a cap of 3 with
        // update_alert_count 3 means no more update alerts.
        var maxUpdateAlertsReached = setting.maxUpdateAlerts > 0 && updateAlertCount >= setting.maxUpdateAlerts
        val currentVersion = this.currentVersion
        // An update alert needs all of these: the cap not reached, rate_time more than one day
        // (86400 * 1000 ms) ago, more launches than minLaunchesToDisplayUpdate, and either a newer
        // latest version or a version below the minimum. A rate_time of 0 always passes the day
        // check.
        if (!maxUpdateAlertsReached && (rateTime < nowMillis - 86400 * 1000L && launchCount > setting.minLaunchesToDisplayUpdate && (isUpdateAvailable(currentVersion) || isBelowMinimumVersion(currentVersion)))) {
            // The timestamp and the incremented counter are saved before the dialog is shown.
            prefs.edit().putLong("rate_time", nowMillis).putInt("update_alert_count", updateAlertCount + 1).apply()
            showUpdateAppDialog(activity)
        }

        var showPrompt = false
        val isHappyUser = HappyUserTracker.isHappyUser()
        // Without an appRatingURL, every rate-me check is skipped and showPrompt stays false.
        if (setting.appRatingURL != null) {
            val rateState = prefs.getString("rate_state", null)
            val rateLaunch = prefs.getInt("rate_launch", 0)
            // The user is eligible only when rate_state is neither "no" nor "yes", currentUser has
            // no primary account, and the shown-count limit has not been reached.
            if (!(rateState != null && ("no" == rateState || "yes" == rateState) || fm.currentUser.primaryAccount != null) && !hasReachedRateMeLimit(prefs)) {
                if (rateTime == 0L) {
                    // No rate time recorded yet: remember this launch as the starting point.
                    prefs.edit().putInt("rate_launch", launchCount).putLong("rate_time", nowMillis).apply()
                } else if ((rateState == null || rateState != "later" || !(nowMillis < rateTime + setting.minTimeToDisplayRateMeAfterRateLater * 1000L))
                        && !(nowMillis < rateTime + setting.minTimeToDisplayRateMe * 1000L)
                        && launchCount >= rateLaunch + setting.minLaunchesToDisplayRateMe
                        && isHappyUser) {
                    // All four checks must hold. A "later" answer waits
                    // minTimeToDisplayRateMeAfterRateLater seconds past rate_time. Every case
                    // waits minTimeToDisplayRateMe seconds. Launches must reach rate_launch plus
                    // minLaunchesToDisplayRateMe. The user must be happy. Example: rate_launch 10
                    // with a minimum of 5 means launch 15 qualifies.
                    showPrompt = true
                }
            }
        }
        if (showPrompt) {
            // This only sets the flag for HappyUserTracker. It never shows the prompt; the section
            // that adds the rate-me page takes the flag (RateMeHelper.shouldShow).
            HappyUserTracker.shouldShowRateMe = true
        }
    }

    fun showUpdateAppDialog(activity: Activity) {
        val builder = AlertDialogBuilder()
        val currentVersion = this.currentVersion
        // One event per dialog. It starts with success 0, is switched to 1 by the positive button,
        // and is submitted once in onClosed.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        usageEvent.set(UsageEvent.CommonEventData.type, "update_app")
        usageEvent.set(UsageEvent.CommonEventData.success, 0)
        builder.setListener(object : AlertDialogListener() {
            override fun onPositive(dialog: androidx.fragment.app.DialogFragment) {
                super.onPositive(dialog)
                // With no appDownloadURL nothing is opened, yet success is still set to 1.
                val appDownloadURL = AppConfig.setting.appDownloadURL
                if (appDownloadURL != null) {
                    // When isBarnesNoble is true, a store details screen opens through a custom
                    // intent action instead of the download URL.
                    if (FlipboardManager.isBarnesNoble) {
                        val intent = Intent().apply {
                            action = "com.bn.sdk.shop.details"
                            putExtra("product_details_ean", "2940043906816")

                        }
                        activity.startActivity(intent)
                    } else {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appDownloadURL)))
                    }
                }
                usageEvent.set(UsageEvent.CommonEventData.success, 1)
            }

            override fun onDismiss(dialog: androidx.fragment.app.DialogFragment) {
                super.onDismiss(dialog)
                // In forced mode any dismissal finishes the activity, so a version below the
                // minimum cannot stay on it by closing the dialog.
                if (isBelowMinimumVersion(currentVersion)) {
                    activity.finish()
                }
            }

            override fun onClosed(dialog: androidx.fragment.app.DialogFragment) {
                super.onClosed(dialog)
                usageEvent.submit()
            }
        })
        builder.setPositiveButton(StringRes.update_button)
        // Below the minimum version the dialog has no cancel button, and the event is tagged with
        // display_style "forced". Otherwise the update stays optional.
        if (isBelowMinimumVersion(currentVersion)) {
            usageEvent.set(UsageEvent.CommonEventData.display_style, "forced")
        } else {
            builder.setNegativeButton(StringRes.cancel_button)
        }
        builder.setMessage(StringRes.update_available_message)
        // The activity must be a FlipboardActivity, because the cast supplies the fragment manager
        // that shows the dialog.
        builder.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }
}
