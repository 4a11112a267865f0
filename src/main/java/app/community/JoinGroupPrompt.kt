/*
 * Asks the user whether to join a section through an alert dialog, and logs each display and
 * button tap as a usage event tagged with the section's remote id and where the user came from.
 * Confirming opens a bottom sheet holding a CommunityJoinView. When that view runs its action, the
 * sheet closes, the section is marked as joined, and a save request and a user-state request are
 * posted. Choosing "maybe later" only logs the tap.
 */
package app.community

import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.service.UserStateRequest
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import util.IntentUtil
import uh.StringRes

/**
 * Prompts user to join section
 */
object JoinGroupPrompt {
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val builder = AlertDialogBuilder()
        builder.setMessage(activity.getString(StringRes.community_group_join_message, section.title))
        builder.setPositiveButton(StringRes.community_group_join_confirm)
        builder.setNegativeButton(StringRes.maybe_later)
        // The callback keeps the builder so the confirm handler can reach the activity through the
        // builder's context later.
        builder.setListener(JoinPromptCallback(builder, section, navFrom))
        builder.show(activity, "join_group_prompt")
        // The display event is submitted right after show() is called, so it is logged whether or
        // not the user answers.
        val event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        event.set(CommonEventData.type, "join_group_prompt")
        event[CommonEventData.section_id] = section.tocRemoteId
        event.set(CommonEventData.nav_from, navFrom)
        event.submit()
    }

    class JoinPromptCallback(private val builder: AlertDialogBuilder, private val section: Section, private val navFrom: String) : AlertDialogListener() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            // The sheet is given "join_group_prompt" as its origin, while the caller's navFrom is
            // used only in this click event.
            showJoinSheet(builder.context as FlipboardActivity, section, "join_group_prompt")
            val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            event.set(CommonEventData.method, "tap_join")
            event.set(CommonEventData.type, "join_group_prompt")
            event.set(CommonEventData.section_id, section.tocRemoteId)
            event.set(CommonEventData.nav_from, navFrom)
            event.submit()
        }

        override fun onNegativeButtonClicked(dialog: DialogFragment) {
            val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            event.set(CommonEventData.method, "tap_maybe_later")
            event.set(CommonEventData.type, "join_group_prompt")
            event.set(CommonEventData.section_id, section.tocRemoteId)
            event.set(CommonEventData.nav_from, navFrom)
            event.submit()
        }
    }

    /**
     * Presents the user with a modal join view
     */
    fun showJoinSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val dialog = BottomSheetDialog(activity)
        val joinView = CommunityJoinView(activity, section, navFrom, JoinSheetAction(dialog, section))
        dialog.setContentView(joinView.contentView)
        // Setting the peek height to the screen height lets the sheet open showing its full
        // content instead of a collapsed strip.
        dialog.behavior.setPeekHeight(IntentUtil.getScreenHeight())
        dialog.show()
    }

    private class JoinSheetAction(private val sheet: BottomSheetDialog, private val section: Section): () -> Unit {
        /**
         * The membership flag is set on the same section object that is then posted for saving, so
         * the save request sees the joined state.
         */
        override fun invoke() {
            sheet.dismiss()
            section.meta.setMember(true)
            Section.FACTORY.eventBus.post(Section.SectionEvent.SaveRequested(section))
            User2.post(UserStateRequest(FlipboardManager.instance.currentUser))
        }
    }

}
