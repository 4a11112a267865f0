package app.feed

import com.adjust.sdk.AdjustEvent

/**
 * Builds the events sent to the Adjust attribution service.
 */
object AdjustHelper {
    fun createEvent(eventToken: String): AdjustEvent = AdjustEvent(eventToken)
}
