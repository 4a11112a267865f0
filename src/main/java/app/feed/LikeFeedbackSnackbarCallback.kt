/*
 * Submits a usage event when the like-feedback snackbar is dismissed, recording how long it was
 * shown and whether its action was taken.
 */
package app.feed

import com.google.android.material.snackbar.Snackbar
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref

/**
 * accepted is a shared mutable boolean that SnackbarActionClick sets, so its value at dismissal
 * decides whether target_id is written.
 */
class LikeFeedbackSnackbarCallback internal constructor(private val startTime: Long, private val accepted: Ref.BooleanRef) : Snackbar.Callback() {
    override fun onDismissed(snackbar: Snackbar?, event: Int) {
        super.onDismissed(snackbar, event)
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).also { usageEvent ->
            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
            usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
            usageEvent.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
            // Elapsed milliseconds since startTime; e.g. shown at 1000 and dismissed at 4500 gives
            // 3500.
            usageEvent.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
            if (accepted.element) {
                usageEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept)
            }
            usageEvent.submit()
        }
    }
}
