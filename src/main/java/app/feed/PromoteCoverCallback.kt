/*
 * Receives the outcome of a promote-to-cover request, logs it when Feed.log is enabled, and
 * submits a change_cover edit event in either case.
 */
package app.feed

import ads.MagazineActions
import android.util.Log
import flipboard.service.FlapApi
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger

class PromoteCoverCallback internal constructor(private val section: Section, private val data: UsageEvent.MethodEventData, private val s: String) : FlapApi.ResultCallback<Map<String, Any?>> {
    override fun onError(message: String) {
        val log = Feed.log
        // The log tag is the plain tag for the main logger, and otherwise the tag plus the
        // logger's name.
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "promoting to cover has failed: $message")
        }
        // Only the last argument differs from onSuccess: 0 here and 1 there.
        MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.change_cover, data, s, 0)
    }

    override fun onSuccess(result: Map<String, Any?>) {
        val log = Feed.log
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "item has been successfully promoted to cover: $result")
        }
        MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.change_cover, data, s, 1)
    }
}
