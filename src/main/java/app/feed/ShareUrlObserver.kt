/*
 * Answers the magazine removal request by writing the outcome to the feed log, only while that log
 * is enabled, and then reporting it as a delete edit event.
 */
package app.feed

import ads.MagazineActions
import android.util.Log
import flipboard.service.FlapApi
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger

/**
 * Result of removing an item from the magazine [section]: either outcome submits the magazine's
 * delete edit event, with success 1 or 0.
 */
class ShareUrlObserver internal constructor(private val section: Section, private val navMethod: UsageEvent.MethodEventData, private val navFrom: String) : FlapApi.ResultCallback<Map<String, Any>> {
    override fun onError(message: String) {
        val log = Feed.log
        if (log.isEnabled) {
            // The main logger writes under the plain tag; any other logger adds its own name after
            // a colon.
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "removing item from magazine has failed: $message")
        }
        // Success flag 0 marks the failed removal; onSuccess sends 1 with the same arguments.
        MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
    }

    override fun onSuccess(result: Map<String, Any>) {
        val log = Feed.log
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "item has been removed from magazine: $result")
        }
        MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
    }
}
