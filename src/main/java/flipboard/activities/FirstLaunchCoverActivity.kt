/*
 * Shows the first-launch cover screen; Continue logs an exit event and opens the topic picker.
 * Each time the app comes to the foreground on this screen, a stored view count goes up, and each
 * resume reports that count to usage events and analytics. The reminder notification is cancelled
 * on every resume and scheduled again on destroy if first launch is still unfinished. When the
 * referral extra is set, the screen waits for a lengthened URL and hands it to FlipItUtil, but
 * only if it arrives within two seconds.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import flipboard.gui.FirstLaunchCoverView
import flipboard.model.LengthenURLResponse
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import helpers.AppStateHelper
import helpers.observeOnMainThread
import helpers.subscribeOnIo
import onboarding.ExperimentSettings
import app.feed.FirstLaunchController
import utils.FlipItUtil
import utils.bindToActivity

class FirstLaunchCoverActivity : FlipboardActivity() {
    /**
     * Read from the intent in onCreate and attached to both the enter and exit events. It is null
     * when the extra is missing.
     */
    private var navFrom: String? = null
    private var partnerId: String? = null

    private fun onContinueClicked(activity: FirstLaunchCoverActivity, v: View) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.type, "cover")
        usageEvent.set(UsageEvent.CommonEventData.success, 1)
        usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, activity.navFrom)
        usageEvent.set(UsageEvent.CommonEventData.partner_id, activity.partnerId)
        usageEvent.submit()

        // This activity is not finished here, so the cover screen stays in the back stack.
        TopicPickerActivity.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cleared because the cover is itself part of first launch.
        checkFirstLaunch = false

        val view = FirstLaunchCoverView(this)
        setContentView(view)
        view.continueButton.setOnClickListener { v -> onContinueClicked(this@FirstLaunchCoverActivity, v) }

        // A view is counted only when the app comes to the foreground on this screen
        val events = AppStateHelper.events
                .filter { a -> isForegroundedHere(this, a) }
                .doOnNext { a -> incrementAppViewCount(a) }
        // subscribe() with no handlers starts the chain; the counting happens in doOnNext.
        events.bindToActivity(this).subscribe()

        val intent = intent
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onOpenedFromNotification()
            // Removed so later reads of this same intent object don't report the notification open
            // a second time.
            intent.removeExtra("extra_from_reminder_notification")
        }

        navFrom = intent.getStringExtra("flipboard_nav_from")
        partnerId = intent.getStringExtra("usage_partner_id")

        val shouldIgnoreTimeoutErrors = intent.getBooleanExtra("subscribe_to_play_store_referral", false)
        if (shouldIgnoreTimeoutErrors) {
            val startTime = SystemClock.elapsedRealtime()
            // Passing an empty error handler keeps an error from reaching RxJava's default
            // handler; doOnError also does nothing.
            ExperimentSettings.lengthenedSubject.subscribeOnIo().observeOnMainThread()
                    .doOnNext { response -> handleReferralResult(startTime, this, response) }
                    .doOnError { e -> ignoreError(e) }
                    .bindToActivity(this)
                    .subscribe({ }, { })

        }
    }

    private fun isForegroundedHere(activity: FirstLaunchCoverActivity, a: AppStateHelper.Message): Boolean {
        // The identity check counts only foregrounding of this exact instance, not of other
        // activities.
        return a is AppStateHelper.Message.FOREGROUNDED && a.activity === activity
    }

    private fun incrementAppViewCount(a: AppStateHelper.Message) {
        // The count starts at 0, so the first foreground stores 1. apply() writes it
        // asynchronously.
        val appViewCount = globalSharedPrefs.getInt("app_view_count", 0)
        globalSharedPrefs.edit().putInt("app_view_count", appViewCount + 1).apply()
    }

    private fun handleReferralResult(startTime: Long, activity: FirstLaunchCoverActivity, it: LengthenURLResponse) {
        val elapsedTime = SystemClock.elapsedRealtime() - startTime
        // For example, a response after 1500 ms is handled and the cover finishes; one after 2500
        // ms is only logged, and the user stays on the cover.
        if (elapsedTime > 2000) {
            // Give up if we waited for more than two seconds
            if (Logger.main.isEnabled) {
                Log.i(Logger.tag(), "FirstLaunchCoverActivity handle timeout")
            }
        } else {
            FlipItUtil.handleFlipItResult(activity, it.result, "firstlaunch", null)
            activity.finish()
        }
    }

    private fun ignoreError(e: Throwable?) {
        // errors are ignored
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with cancelReminder in onResume: the reminder is pending only while this screen
        // is gone and first launch is not done.
        if (FlipboardManager.instance.isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this)
        }
    }

    override fun onResume() {
        super.onResume()

        FirstLaunchController.showFirstLaunchDialogs(this)
        FirstLaunchReminderReceiver.cancelReminder(this)

        // The stored count from foreground events so far, sent with both the usage event and the
        // analytics event.
        val appViewCount = globalSharedPrefs.getInt("app_view_count", 0)

        val enterUsage = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        enterUsage.set(UsageEvent.CommonEventData.type, "cover")
        enterUsage.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        enterUsage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        enterUsage.set(UsageEvent.CommonEventData.partner_id, partnerId)
        enterUsage.set(UsageEvent.CommonEventData.view_count, appViewCount)
        enterUsage.submit()

        val params = Bundle()
        params.putString("source", navFrom)
        params.putInt("quantity", appViewCount)
        FlipboardManager.instance.analytics.logEvent("first_launch_cover", params)
    }

    override fun getScreenName(): String {
        return "firstlaunch_cover"
    }
}
