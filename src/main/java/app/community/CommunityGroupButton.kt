/*
 * Builds a toggle for one community section whose look depends on whether the section's metadata
 * marks the user as a member: a checked style with the group title, or a join prompt. A tap
 * branches three ways: a pending account goes through login and then re-reads membership from the
 * server, a member gets a leave confirmation dialog, and anyone else is sent to the join sheet.
 * Leaving runs through the inner listener, which calls the server, clears the membership flag and
 * redraws the button. While the button is attached, save-request events for this section refresh
 * the label from the section's metadata.
 */
package app.community

import common.LoginResult
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.R
import dialog.AlertDialogBuilder
import dialog.AlertDialogListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.UserStateRequest
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInManager
import lifecycle.bindTo
import observer.EmptyObserver
import toolbox.StringFormatter
import toolbox.ViewUtils

/**
 * Button used to join or leave community groups
 */
class CommunityGroupButton(private val flipboardActivity: FlipboardActivity, section: Section, private val navFrom: String) {
    /**
     * Inflated with a null parent, so whoever shows it must add it to a layout; the cast requires
     * the layout's root to be a TextView.
     */
    val joinButton: TextView = LayoutInflater.from(flipboardActivity).inflate(R.layout.community_group_button, null) as TextView

    init {
        // The first state comes from cached section metadata, before any server check.
        updateButton(section.meta.isMember)
        joinButton.setOnClickListener { v: View? ->
            if (AccountSignInManager.hasPendingAccount()) {
                // Login is started for a result; only a successful result triggers a fresh
                // membership lookup, and an unsuccessful one leaves the button unchanged.
                AccountLoginActivity.LoginIntents.startLoginForResultFrom(flipboardActivity, "group", null, false, false, false, false, false, 1337) { loginResult: LoginResult ->
                    if (loginResult.isSuccessful) {
                        ViewUtils.observeOnMain(FlipboardManager.instance.flapClient.getUserCommunityGroups())
                                .doOnNext { communities: List<Magazine> ->
                                    // a group is matched by its magazine target, falling back to its join target
                                    val target = section.meta.magazineTarget ?: section.meta.joinTarget
                                    // Example: with no magazine target but a join target "x", any
                                    // returned group whose magazineTarget is "x" makes isMember
                                    // true. The result only redraws the button; section.meta is
                                    // not changed here.
                                    val isMember = communities.any { group -> group.magazineTarget == target }
                                    updateButton(isMember) }
                                .subscribe(EmptyObserver())
                    }
                }
            } else if (section.meta.isMember) {
                // section.meta.isMember is read at click time, so this branch follows the flag
                // that onLeaveSuccess clears.
                showLeaveDialog(section)
            } else {
                joinGroup(section)
            }
        }
        joinButton.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on every attach and bound to the button. Only
                // SaveRequested events for a section with the same remote id pass the filter, and
                // each one re-reads this section's membership flag.
                ViewUtils.observeOnMain(Section.sectionEventsBus.events().bindTo(joinButton))
                        .filter { event ->
                            event is Section.SectionEvent.SaveRequested && event.section.isSameRemoteId(section)
                        }
                        .doOnNext { updateButton(section.meta.isMember) }
                        .subscribe(EmptyObserver())
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    private fun joinGroup(section: Section) {
        JoinGroupPrompt.showJoinSheet(flipboardActivity, section, navFrom)
    }

    private fun showLeaveDialog(section: Section) {
        // The section title is inserted into the localized dialog body.
        val dialogMessage = StringFormatter.format(flipboardActivity.resources.getString(R.string.leave_group_dialog_body), section.title)

        val dialogFragment = AlertDialogBuilder()
        dialogFragment.title = R.string.leave_group_dialog_title
        dialogFragment.message = dialogMessage
        dialogFragment.negativeButton = R.string.cancel
        dialogFragment.positiveButton = R.string.leave

        // The listener holds this button so that a successful leave can redraw it.
        dialogFragment.setListener(LeaveGroupListener(section, this, dialogFragment))
        dialogFragment.show(flipboardActivity, "leave_community_group")

        // A display event is logged each time the dialog is shown, apart from the click events the
        // listener logs.
        val usage = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
        usage.set(UsageEvent.CommonEventData.section_id, section.tocRemoteId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    /**
     * Background and label are always set together, so the two can't disagree.
     */
    private fun updateButton(isMember: Boolean) {
        val backgroundId = if (isMember) R.drawable.community_group_button_check else R.drawable.community_group_button
        joinButton.setBackgroundResource(backgroundId)
        val textStringId = if (isMember) R.string.community_group_title else R.string.join_group
        joinButton.text = flipboardActivity.resources.getString(textStringId)
    }

    private inner class LeaveGroupListener(
        private val section: Section,
        private val owner: CommunityGroupButton,
        private val dialog: AlertDialogBuilder
    ) : AlertDialogListener() {
        /**
         * Reported as the success value of the leave event; it starts at 0 and onLeaveSuccess sets
         * it to 1.
         */
        private var success = 0

        override fun onPositiveClick(dialog: DialogFragment) {
            val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usage.set(UsageEvent.CommonEventData.method, "tap_leave")
            usage.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            usage.set(UsageEvent.CommonEventData.section_id, section.tocRemoteId)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.submit()

            // The request runs on the IO scheduler, delivers on the main thread and is bound to
            // the activity. doFinally runs after success or error, so the leave_group event reads
            // success only after onLeaveSuccess has had its chance to set it.
            ViewUtils.observeOnMain(FlipboardManager.instance.flapClient.client.leaveCommunityGroup(section.meta.joinTarget).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .bindTo(flipboardActivity))
                    .doOnNext { this.onLeaveSuccess(it) }
                    .doOnError { this.onLeaveError(it) }
                    .doFinally { submitLeaveEvent() }
                    .subscribe(EmptyObserver())
        }

        private fun onLeaveSuccess(notUsed: CommunityListResult) {
            success = 1
            // Clearing the local flag makes the next tap take the join branch; the button is then
            // redrawn and a user-state refresh is posted.
            section.meta.setMember(false)
            owner.updateButton(false)
            User.post(UserStateRequest(FlipboardManager.instance.user))
        }

        private fun onLeaveError(throwable: Throwable?) {
            flipboardActivity.toaster.showError(flipboardActivity.resources.getString(R.string.network_error))
        }

        private fun submitLeaveEvent() {
            val usage = UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social)
            usage.set(UsageEvent.CommonEventData.type, section.feedType)
            usage.set(UsageEvent.CommonEventData.section_id, section.tocRemoteId)
            usage.set(UsageEvent.CommonEventData.success, success)
            usage.set(UsageEvent.CommonEventData.nav_from, owner.navFrom)
            usage.submit()
        }

        /**
         * Cancel only logs a click and leaves membership state as it was.
         */
        override fun onNegativeClick(dialog: DialogFragment) {
            val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usage.set(UsageEvent.CommonEventData.method, "tap_cancel")
            usage.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            usage.set(UsageEvent.CommonEventData.section_id, section.tocRemoteId)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.submit()
        }
    }
}
