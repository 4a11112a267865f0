package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import app.feed.LengthenedUrlHelper
import app.feed.PlayStoreReferral
import app.usage.UsageEvents
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.json.JsonConverter
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.FirstLaunchIntents
import flipboard.util.Logger

/**
 * The launch activity that is assigned to the launcher icon.
 *
 * It redirects users to the home screen, or handles a pending Play Store referral.
 */
class LaunchActivity : Activity() {

    /**
     * This activity only routes, so every path ends in finish() with no UI of its own.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before FlipboardManager.instance is used below.
        CoreInitializer.initializeIfNeeded(this)

        val intent = intent

        // If there is already an task open, close and return
        val fromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
        // Not being the task root means the app's task is already open. Finishing here leaves that
        // task showing. Custom shortcuts skip this check so they always route.
        if (!isTaskRoot && !fromCustomShortcut) {
            finish()
            return
        }

        if (fromCustomShortcut) {
            FlipboardManager.instance.navFrom = "app_icon"
        }

        // Tablets, or devices with the tablet override, may rotate; phones are locked to portrait.
        requestedOrientation = if (FlipboardManager.instance.isTabletOrOverride) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Track widget usage in the Usage Event API
        if ("widget" == getIntent().getStringExtra("launch_from")) {
            UsageEvents.submitWidgetEvent(getIntent(), null, null, null)
        }

        // Handle a pending Play Store referral
        if (FlipboardManager.instance.isFirstLaunch()) {
            // The referral's answer comes later: kept for the next launch and sent to the cover.
            PlayStoreReferral.fetchIfNeeded(this)
            var lengthenURLResponse: LengthenURLResponse? = null
            val referrerJson = FlipboardManager.instance.prefs.getString("key_playstore_flipit_redirect", null)

            if (!referrerJson.isNullOrBlank()) {
                // Get an LengthenURLResponse from it
                if (Logger.main.isEnabled) {
                    Log.i(Logger.tag(), "LaunchActivity has a playstore referral")
                }

                lengthenURLResponse = JsonConverter.fromJson(referrerJson, LengthenURLResponse::class.java)
            }

            // Check if we have a viable response
            if (LengthenedUrlHelper.isValidResponse(lengthenURLResponse)) {
                // LAUNCH IT!
                if (Logger.main.isEnabled) {
                    Log.i(Logger.tag(), "LaunchActivity handling flipit referral")
                }

                LengthenedUrlHelper.openLengthenedUrl(this@LaunchActivity, lengthenURLResponse!!.result, "firstlaunch", null)

                // Make sure we don't handle the referral any more
                val editor = FlipboardManager.instance.prefs.edit()
                editor.remove("key_playstore_flipit_redirect")
                editor.apply()
            } else {
                if (Logger.main.isEnabled) {
                    Log.i(Logger.tag(), "LaunchActivity - either no or not a valid lengthenURLResponse")
                }

                val activityIntent = FirstLaunchIntents.create(this)
                activityIntent.putExtra("subscribe_to_play_store_referral", true)
                startActivity(activityIntent)
            }
        } else {
            startActivity(createIntent(this@LaunchActivity, "startup"))
            overridePendingTransition(0, 0)
        }

        finish()
    }

    /**
     * The screens this entry routes to (a pending referral's among them) are the app's own, as those a
     * FlipboardActivity starts, so the first launch does not send them back to its cover.
     */
    override fun startActivity(intent: Intent) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            // The home screen depends on homeType. The tablet TOC ignores navFrom.
            return  if (FlipboardManager.instance.homeType == FlipboardManager.HomeType.HOME_CAROUSEL) {
                HomeCarouselActivity.buildIntent(context, navFrom)
            } else {
                TabletTocActivity.buildIntent(context)
            }
        }
    }
}
