/*
 * Handles the reply to a share request. Errors are logged and shown as an error toast whose text
 * comes from the ConfigService. Success is logged and submits a share usage event. When the
 * service has a past-tense alert title, it also runs ShareSuccessAction on the UI thread.
 */
package app.feed

import android.util.Log
import flipboard.activities.FlipboardActivity
import flipboard.gui.ServiceErrorMessages
import flipboard.gui.Toaster
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import app.usage.createItemEvent

class ShareResultCallback internal constructor(
        private val item: FeedItem,
        private val section: Section,
        private val configService: ConfigService,
        private val navFrom: String,
        private val activity: FlipboardActivity
) : FlapApi.ResultCallback<Map<String, Any?>> {
    override fun onError(message: String) {
        val log = SocialHelper.logger
        if (log.isEnabled) {
            Log.w(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "failed to share " + item.id + ": " + message)
        }
        Toaster.showError(activity, ServiceErrorMessages.shareFailed(activity, configService))
    }

    override fun onSuccess(result: Map<String, Any?>) {
        val log = SocialHelper.logger
        if (log.isEnabled) {
            Log.i(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "successfully shared ${item.id}")
        }

        // Shared sections count under the section category, with their remote id as method, and
        // everything else counts as an item event; nav_from records where the share started.
        createItemEvent(if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null).also {
            if (item.isSection) {
                it.set(UsageEvent.CommonEventData.method, item.section?.remoteid)
            }
            it.set(UsageEvent.CommonEventData.nav_from, navFrom)
            it.submit(true)
        }
        // A null title skips both the success toast and the setShared call inside
        // ShareSuccessAction.
        configService.pastTenseShareAlertTitle()?.let { title ->
            FlipboardManager.instance.runOnUiThread(ShareSuccessAction(activity, title, item))
        }
    }
}
