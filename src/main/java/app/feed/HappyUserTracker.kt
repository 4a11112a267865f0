/*
 * Decides from stored preference values whether the user qualifies for the rate-me prompt.
 * recordAppLaunch, incrementDetailViews and resetCrashTracking write the launch timestamps, the
 * detail-view count and the last crash time. isHappyUser reads those values against thresholds
 * from the AppConfig settings. The suppress flag is a one-shot switch guarded by the object's
 * lock.
 */
package app.feed

import android.annotation.SuppressLint
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import app.support.LocaleOverride
import utils.ViewUtils

object HappyUserTracker {
    private var suppressNextCheck: Boolean = false

    /** Set once the happy-user check asks for the rate-me card; taken when a section adds the card (RateMeHelper.shouldShow). */
    var shouldShowRateMe: Boolean = false

    // Returns the flag and clears it.
    @Synchronized
    fun getSuppressNextCheck(): Boolean {
        return suppressNextCheck.also {
            suppressNextCheck = false
        }
    }

    @Synchronized
    fun setSuppressNextCheck(suppressNextCheck: Boolean) {
        this.suppressNextCheck = suppressNextCheck
    }

    private fun getActiveUserAppLaunchCount(): Int {
        // Counts the stored launch timestamps. Entries are pruned only in recordAppLaunch, so old
        // ones still count until the next launch.
        return ViewUtils.getStringSet(globalSharedPrefs, "active_user_key_app_launches")?.size ?: 0
    }

    fun incrementDetailViews() {
        FlipboardManager.instance.prefs.edit().putInt(
            "happy_user_key_detail_views_since_last_crash",
            FlipboardManager.instance.prefs.getInt(
                "happy_user_key_detail_views_since_last_crash", 0
            ) + 1
        ).apply()
    }

    fun recordAppLaunch() {
        // Timestamps are kept as strings in a set. Each is dropped once it is older than
        // activeUserMinimumAppUsesPeriod days, and then the current time is added.
        val launches = ViewUtils.getStringSet(globalSharedPrefs, "active_user_key_app_launches") ?: setOf()
        val settings = AppConfig.getSettings()
        var launchesMap = launches
            .map { it.toLong() }
            .filter { (System.currentTimeMillis() - it) < (settings.activeUserMinimumAppUsesPeriod * 1000L * 60L * 60L * 24L) }
        launchesMap = launchesMap.toMutableList().apply {
            add(System.currentTimeMillis())
        }
        FlipboardManager.instance.prefs.edit().putStringSet("active_user_key_app_launches", launchesMap.map { it.toString() }.toMutableSet()).apply()
    }
    @SuppressLint("CommitPrefEdits")
    fun resetCrashTracking() {
        // commit writes synchronously, unlike the apply calls elsewhere in this object.
        FlipboardManager.instance.prefs.edit()
                .putLong("happy_user_key_last_crash", System.currentTimeMillis())
                .remove("happy_user_key_detail_views_since_last_crash")
                .commit()
    }
    fun isHappyUser(): Boolean {
        val settings = AppConfig.getSettings()
        var lastCrash = FlipboardManager.instance.prefs.getLong("happy_user_key_last_crash", 0)
        // With no crash recorded, the check starts counting from now, so a new install waits the
        // full period.
        if (lastCrash == 0L) {
            lastCrash = System.currentTimeMillis()
            FlipboardManager.instance.prefs.edit().putLong("happy_user_key_last_crash", lastCrash).apply()
        }

        // Days are converted to milliseconds, for example 7 days = 604,800,000 ms.
        if (System.currentTimeMillis() - lastCrash < settings.happyUserMinimumDaysSinceLastCrash * 1000L * 60L * 60L * 24L) {
            return false
        }

        if (FlipboardManager.instance.prefs.getInt(
                "happy_user_key_detail_views_since_last_crash",
                0
            ) < settings.happyUserMinimumDetailViewsSinceLastCrash
        ) {
            return false
        }

        if (settings.happyUserHasOwnLocale && !LocaleOverride.isSupported()) {
            return false
        }

        // Each earlier check must pass before the recent launch count decides the result.
        return getActiveUserAppLaunchCount() >= settings.activeUserMinimumAppUsesLastPeriod
    }
}
