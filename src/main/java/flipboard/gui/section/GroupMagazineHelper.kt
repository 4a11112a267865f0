/*
 * Handles group-magazine invites and topical boards from the UI. An invite is accepted through a
 * dialog for public magazines or an invite card in the bottom sheet for other magazines, with a
 * login prompt first when an account is pending. On success, the section id is appended to a JSON
 * string list in shared preferences; showPromptUndo later reads that list, shows a one-time action
 * message and drops the id. openTopicalBoard reuses or creates a board, adds the magazine to it
 * and opens the magazine in doFinally. Network calls are Rx streams subscribed with an
 * EmptyObserver, and their results are acted on in doOnNext, doOnError and doFinally.
 */
package flipboard.gui.section

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.ActionDialog
import flipboard.gui.InviteCardView
import flipboard.gui.MessageBar
import flipboard.io.FavoritesManager
import flipboard.json.JsonConverter
import flipboard.model.Invite
import flipboard.service.BoardSession
import flipboard.service.FeedUpdater
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.service.getGlobalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInManager
import flipboard.util.FirstLaunchIntents
import flipboard.util.FlipboardLog
import ads.MagazineActions
import ads.NoOpSheetListener
import observers.EmptyObserver
import res.StringRes
import types.TypeDescriptor
import utils.IntentUtil
import toolbox.Observer
import utils.StringFormatter
import utils.ViewUtils

/**
 * Find the topical board for the given root topic, or create it, and add the magazine to that
 * board. The magazine is opened once the request chain ends.
 */
fun openTopicalBoard(
    activity: FlipboardActivity,
    magazineSection: Section,
    rootTopicId: String,
    boardTitle: String?
) {

    // Adds the magazine to the board on an io scheduler, using the board's TOC section version.
    // Success maps to 1 and an update error to 0 via onErrorReturn, so a failed association does
    // not end the outer chain with an error. The usage event's success field records which of the
    // two happened.
    fun associateBoardWithMagazine(smartMagazine: Section) =
        ViewUtils.subscribeOnIo(
            FlipboardManager.instance.flapClient.client.updateBoardAddMagazines(
                smartMagazine.boardId,
                listOf(magazineSection.remoteId),
                smartMagazine.tocSection.version
            )
        ).map { 1 }.onErrorReturn { 0 }.doOnNext {
            val event = UsageEvent.create(
                UsageEvent.EventAction.associate_board,
                UsageEvent.EventCategory.magazine
            )
            // The type field tells private magazines from public ones. target_id is the root
            // topic, and section_id is the board the magazine was added to.
            event.set(
                UsageEvent.CommonEventData.type,
                if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag
            )
                .set(
                    UsageEvent.CommonEventData.magazine_id,
                    magazineSection.remoteId
                )
                .set(UsageEvent.CommonEventData.target_id, rootTopicId)
                .set(UsageEvent.CommonEventData.section_id, smartMagazine.remoteId)
                .set(UsageEvent.CommonEventData.success, it)
                .submit()
        }

    /*
     * Create the topical board.
     */
    fun createBoard() = FlipboardManager.instance.flapClient.client.createBoard(
        boardTitle,
        rootTopicId,
        listOf(rootTopicId)
    ).map {
        // Only the first result of the create response is used. If results is empty, first()
        // throws inside map, and Rx turns that into an error that reaches doOnError below.
        Section(it.results.first())
    }.let { event ->
        ViewUtils.applySchedulers(event).flatMap {
            // Set the current session
            val boardSection = it
            // The new board becomes the user's current board session before it is favorited and
            // the magazine is associated with it.
            User2.instance.boardSession = BoardSession(
                FlipboardManager.instance.currentUser,
                boardSection.remoteId
            )

            // Post creation to group magazine analytics.
            MagazineActions.submitMagazineEvent(
                action = "topical_board",
                value = 1,
                referring = "home_carousel",
                toSection = boardSection.tocSection
            )

            // Favorite the board we created.
            FavoritesManager.addFavorite2(boardSection, "board_creation")
                .subscribe(EmptyObserver())

            // Associate the magazine with the board we created.
            associateBoardWithMagazine(boardSection)
        }.doOnError {
            // Reports a failed board creation with value 0. Association errors never arrive here,
            // because associateBoardWithMagazine already maps them to 0.
            MagazineActions.submitMagazineEvent(action = "topical_board", value = 0, referring = "home_carousel")
        }
    }

    // Use the board matching the root topic, or create one.
    ViewUtils.subscribeOnIo(FlipboardManager.instance.flapClient.fetchAllBoards()).flatMap {
        // Boards are matched by their root topic's remote id, and the first match is reused. For
        // example, with boards whose root topics are A and B and a rootTopicId of B, the magazine
        // is added to board B and nothing is created. createBoard runs only when no board matches.
        it.results.find { board ->
            board.rootTopic?.remoteid == rootTopicId
        }?.let { board ->
            associateBoardWithMagazine(Section(board))
        } ?: createBoard()
    }.doFinally {
        // Open the magazine.
        MagazineActions.openSectionAccount(
            activity,
            magazineSection,
            rootTopicId,
            "magazine_create"
        )

    }.subscribe(EmptyObserver())
}

/**
 * All accepted invites are added to a list. When the TOC opens again, a prompt is shown
 * and this entry is removed.
 */
private fun getPromptList(): MutableList<String> {
    val location = "group_magazine_prompt_list"
    // An absent, empty or blank stored value yields a new empty list, so callers can add to or
    // remove from the result without a null check.
    val promptJson = ViewUtils.getString(getGlobalSharedPrefs(), location)
    return if (promptJson?.isNotBlank() == true) {
        JsonConverter.listFromJson(promptJson, TypeDescriptor<List<String>>())
    } else ArrayList()
}

/**
 * Save the list of recently accepted invites.
 */
private fun savePromptList(promptList: MutableList<String>) {
    val location = "group_magazine_prompt_list"
    // The whole list is rewritten as JSON under the same key that getPromptList reads. apply()
    // writes the value asynchronously.
    val serializedList = JsonConverter.toJson(promptList)
    FlipboardManager.instance.prefs.edit().putString(location, serializedList).apply()
}

/**
 * Append the given section to the save prompt list.
 */
private fun appendToPromptList(sectionRemoteId: String) {
    // Ids are not checked for duplicates, so a section accepted twice is stored twice.
    savePromptList(getPromptList().also { it.add(sectionRemoteId) })
}

/**
 * Remove the given section from the save prompt list.
 */
fun removeFromPromptList(remoteId: String) {
    // MutableList.remove drops only the first matching entry. An id that is not in the list leaves
    // it unchanged, and the unchanged list is saved again.
    savePromptList(getPromptList().also { it.remove(remoteId) })
}

/**
 * Show a message in the bottom sheet after a short delay.
 */
private fun showRemovedOrAddedToast(activity: FlipboardActivity) {
    val delay: Long = 1000
    // The message is posted after the delay and not right away. It uses the tablet or phone string
    // and is shown in the activity's bottom sheet layout.
    FlipboardManager.instance.postDelayedFunction(delay) {
        val resId = if (FlipboardManager.instance.isTablet) {
            StringRes.invite_accepted_message_tablet
        } else {
            StringRes.invite_accepted_message
        }
        FlipboardLog.showMessage(activity.bottomSheetLayout, activity, resId, Toast.LENGTH_SHORT)
    }
}

/**
 * Display the preview for an invite to contribute.
 *
 * Public magazines get a dialog, other magazines an invite card in the bottom sheet.
 */
private fun showInviteDialog(activity: FlipboardActivity, section: Section, invite: Invite) {
    // Public magazines get an ActionDialog with accept and not-now actions. Any other section gets
    // an InviteCardView shown in the bottom sheet.
    if (section.isPublicMagazine) {
        val title = activity.getString(StringRes.group_magazine_accept_invite_dialog_title)
        val message = StringFormatter.format(
            activity.getString(StringRes.group_magazine_accept_invite_dialog_message_format),
            invite.authorDisplayName,
            invite.title
        )
        val actionDialog = ActionDialog.FACTORY.createFromText(activity, title, message)
        actionDialog.setPrimaryAction(StringRes.accept_button) {
            // With a pending account, the user must log in first. Acceptance then runs from the
            // login callback, which requireLoginForInvite calls only after a successful login.
            if (AccountSignInManager.hasPendingAccount()) {
                GroupMagazineHelper.requireLoginForInvite(activity, section, invite) {
                    // Accept the pending invite for the given section.
                    acceptInviteAfterLogin(activity, section, invite, actionDialog)
                }
            } else {
                acceptInviteAfterLogin(activity, section, invite, actionDialog)
            }
        }
        actionDialog.setSecondaryAction(StringRes.not_now_button)
        actionDialog.show()
    } else {
        // Set from the card's dismiss callback, so the sheet-dismiss listener below can tell an
        // acceptance from a plain dismissal.
        var accepted = false
        val actionDialog: InviteCardView = InviteCardView(activity).apply {
            // accepted is assigned before dismissSheet is called, so the dismiss listener reads
            // the final value. When the callback gets true, the id is queued for the later prompt
            // and the toast is scheduled; when it gets false, the sheet still closes.
            this.bind(section, invite, onDismissed = {
                accepted = it
                activity.bottomSheetLayout.dismissSheet()
                if (it) {
                    appendToPromptList(section.remoteId)
                    showRemovedOrAddedToast(activity)
                }
            })
        }

        activity.bottomSheetLayout.apply {
            setPeekSheetTranslation(IntentUtil.peekSheetTranslation())
            showWithSheetView(actionDialog, NoOpSheetListener())
            addOnSheetDismissedListener(object : OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    if (!accepted) {
                        // If the card closed without an acceptance, the launch activity starts
                        // with the not-now reason in a new task that clears the current one.
                        val intent = LaunchActivity.createIntent(context, "group_magazine_not_now")
                        intent.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        activity.startActivity(intent)
                    }
                    // The listener removes itself, so later sheets shown in this same layout do
                    // not trigger the restart.
                    bottomSheetLayout.removeOnSheetDismissedListener(this)
                }
            })
        }
    }
}

/**
 * Remove the current user as a contributor from the given magazine.
 */
fun confirmRemoveSelfAsContributor(activity: FlipboardActivity, section: Section) {
    // The current user's magazines are looked up by an "auth/" prefixed remote id.
    val remoteId = section.remoteId
    // For example, remote id 123 becomes auth/123, while auth/123 is kept as it is.
    val magazineRemoteId = if (!remoteId.startsWith("auth/")) "auth/$remoteId" else remoteId

    val flipboardManager = FlipboardManager.instance
    // Returns without showing a dialog if the magazine, its target, or the current user among the
    // section's contributors cannot be found.
    val magazine = flipboardManager.currentUser.findMagazine(magazineRemoteId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return
    val userId = flipboardManager.currentUser.userId
    val contributor = section.contributors?.find { it.userid == userId } ?: return

    AlertDialogBuilder().apply {
        setTitle(StringRes.remove_self_from_contributors_alert_title)
        // The confirmation text is filled with the section title, and the removal request is sent
        // only from the positive button.
        setMessage(java.lang.String.format(activity.getString(StringRes.remove_self_from_contributors_alert_message_format), section.title))
        setPositiveButton(StringRes.remove_button)
        setNegativeButton(StringRes.cancel_button)
        setListener(object : AlertDialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                section.removeContributorFromMagazine(
                    magazineTarget,
                    contributor,
                    object : FlapApi.ResultCallback<Map<String, Any>> {
                        override fun onSuccess(result: Map<String, Any>) {
                            flipboardManager.currentUser.refreshUser()
                            // If the magazine is still visible to the user, the section feed is
                            // refreshed. Otherwise the activity is finished on the UI thread, but
                            // only while it is alive.
                            if (magazine.isMagazineVisible) {
                                FeedUpdater.refreshSection(section, false, false)
                            } else if (activity.isAlive) {
                                flipboardManager.runOnUiThread {
                                    activity.finish()
                                }
                            }
                        }

                        override fun onError(errorMessage: String?) {
                            // On failure, a message bar is shown while the activity is alive, and
                            // the request is not retried.
                            if (activity.isAlive) {
                                MessageBar.show(
                                    activity,
                                    activity.getString(StringRes.remove_self_from_contributors_error_message)
                                )
                            }
                        }
                    })
            }
        })
    }.show(activity, "remove_self_from_contributors")
}

/**
 * Show the invite dialog, or start the first launch flow if the user is not logged in.
 */
fun tryShowAcceptInviteToContributeDialog(activity: FlipboardActivity, section: Section, invite: Invite) {
    // An activity that is no longer alive gets no dialog and no redirect.
    if (!activity.isAlive) {
        return
    }
    val flipboardManager = FlipboardManager.instance
    if (!flipboardManager.currentUser.isLoggedIn) {
        // A logged-out user is sent to the first-launch flow with a flag asking it to show the
        // invite dialog, and this activity finishes. The first-launch smartlink message flag is
        // stored as false before the flow starts.
        flipboardManager.prefs.edit()
            .putBoolean("show_firstlaunch_smartlink_message", false).apply()
        val intent = FirstLaunchIntents.create(activity)
        intent.putExtra("extra_show_invite_dialog", true)
        activity.startActivity(intent)
        activity.finish()
    } else {
        showInviteDialog(activity, section, invite)
    }
}

/**
 * Show a prompt which opens the given section if its invite was accepted, then remove it from the
 * prompt list.
 */
fun showPromptUndo(activity: FlipboardActivity, section: Section) {
    val promptList = getPromptList()
    // The message appears at most once for each stored entry, because it is shown and the id is
    // removed in the same call.
    if (promptList.any { it == section.remoteId }) {
        activity.bottomSheetLayout.let {
            FlipboardLog.showActionMessage(
                it,
                activity,
                StringRes.group_magazine_invite_prompt_message,
                StringRes.group_magazine_invite_prompt_action
            ) { onPromptActionClicked(activity, section, it) }
        }
        // The id is removed right after the message is shown, whether or not its action is tapped.
        // The list already read is edited and saved, rather than calling removeFromPromptList,
        // which would read it again.
        promptList.remove(section.remoteId)
        savePromptList(promptList)
    }
}

/**
 * Open the given section with contributions menu.
 */
private fun onPromptActionClicked(activity: FlipboardActivity, section: Section, view: View) {
    // Opens the magazine first, then logs its view event.
    MagazineActions.openSectionMagazine(activity, section)
    MagazineActions.submitMagazineViewEvent(section)
}

/**
 * Shared acceptance step for the public-magazine dialog, called directly or after login. It
 * relabels the primary action while the request runs. The dialog action is dismissed whether the
 * acceptance succeeds or fails, and only success queues the id for the later prompt and schedules
 * the toast.
 */
private fun acceptInviteAfterLogin(
    activity: FlipboardActivity,
    section: Section,
    invite: Invite,
    actionDialog: ActionDialog
) {
    // Show a progress label while the invite is being accepted.
    actionDialog.setPrimaryLabel(activity.resources.getString(StringRes.accepting_invite_label))

    // Accept the invite in the dialog.
    GroupMagazineHelper.acceptContributorInvite(activity, section, invite) { success ->
        actionDialog.dismissAction()
        if (success) {
            appendToPromptList(section.remoteId)
            showRemovedOrAddedToast(activity)
        }
    }
}

/**
 * Invite steps that the invite card also uses.
 */
object GroupMagazineHelper {
    /**
     * Prompt the user to log in and run [performActionAfterLogin] once the login succeeds.
     */
    fun requireLoginForInvite(
        activity: FlipboardActivity,
        section: Section,
        invite: Invite,
        performActionAfterLogin: () -> Unit
    ) {
        // Shows a login-required dialog naming the invite title. Positive starts the login
        // activity and runs performActionAfterLogin only when loginResult reports success.
        // Negative finishes the activity only when the section has no items.
        AlertDialogBuilder().apply {
            setTitle(StringRes.login_required_title)
            setMessage(StringFormatter.format(activity.getString(StringRes.login_to_accept_invite_message_format), invite.title))
            setPositiveButton(StringRes.login_button)
            setNegativeButton(StringRes.cancel_button)
            setListener(object : AlertDialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    AccountLoginActivity.LoginIntents.startLoginForResultFrom(
                        activity,
                        "invite",
                        requestCode = 10026
                    ) { loginResult -> if (loginResult.isSuccess) performActionAfterLogin() }
                }

                override fun onNegative(dialog: DialogFragment) {
                    if (!section.hasItems()) {
                        activity.finish()
                    }
                }
            })
        }.show(activity.supportFragmentManager, "create_for_invite")
    }

    /**
     * Accept the invite for the given section.
     */
    fun acceptContributorInvite(
        activity: FlipboardActivity,
        section: Section,
        invite: Invite,
        onResult: ((success: Boolean) -> Unit)?
    ) {
        // The usage event is submitted before the request, so it is logged for every attempt,
        // whether or not the acceptance succeeds.
        UsageEvent.create(
            UsageEvent.EventAction.accept_contributor_invite,
            UsageEvent.EventCategory.general
        ).set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
            .submit()
        val flipboardManager = FlipboardManager.instance
        // The request runs on the io scheduler and is observed on the main thread, so the doOnNext
        // and doOnError handlers below run there.
        flipboardManager.flapClient.client.acceptInviteToContribute(
            invite.magazineTarget,
            invite.inviteToken
        ).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext {
                // On first launch, accepting an invite marks the first launch as done and resets
                // sync state before the user is refreshed.
                if (flipboardManager.isFirstLaunch()) {
                    flipboardManager.markFirstLaunchDone()
                    flipboardManager.currentUser.resetSyncState()
                }
                flipboardManager.currentUser.refreshUser()

                // Refresh the section if it has no content yet and report success once loading ends.
                if (section.hasContentItems) {
                    onResult?.invoke(true)
                } else {
                    // The observer removes itself on the first end message and then reports
                    // success on the UI thread. It is added before refreshSection starts, so an
                    // end message sent by that refresh is not missed.
                    section.addObserver(object :
                        Observer<Section, Section.SectionMessage, Any?> {
                        override fun update(
                            observable: Section,
                            msg: Section.SectionMessage,
                            o: Any?
                        ) {
                            if (msg.isEndMessage) {
                                observable.deleteObserver(this)
                                flipboardManager.runOnUiThread { onResult?.invoke(true) }
                            }
                        }
                    })
                    FeedUpdater.refreshSection(section, true, false)
                }
            }
            .doOnNext {
                // Favorite the magazine section if it was newly created.
                val result = it.results?.firstOrNull()
                // Only a newly created result is favorited, through submitWithLoading. A null or
                // empty results list, or created being false, skips this step. The local section
                // here shadows the method's section parameter.
                if (result != null && it.created) {
                    val section = Section(result)
                    MagazineActions.submitWithLoading(
                        reference = FavoritesManager.addFavorite2(section, "toc"),
                        activity = activity,
                        magazineSection = section,
                        eventDataType = UsageEvent.EventDataType.group_magazine_invite_accept,
                        methodEventData = UsageEvent.MethodEventData.group_magazine_invite_accept,
                        referringUsageId = "group_magazine_invite_accept",
                        isUpdate = false
                    )
                }
            }.doOnError {
                // If anything goes wrong we show the default error.
                AlertDialogBuilder().apply {
                    // This error dialog is the only failure signal. onResult, if it is given,
                    // receives false only once the user confirms or cancels the dialog, not when
                    // the error arrives. A null onResult means nothing is reported.
                    setTitle(StringRes.accept_invite_error_title)
                    setMessageResId(StringRes.accept_invite_error_message)
                    setPositiveButton(StringRes.ok_button)
                    setListener(object : AlertDialogListener() {
                        // false is reported when the error dialog is confirmed or cancelled.
                        override fun onPositive(dialog: DialogFragment) {
                            onResult?.invoke(false)
                        }

                        override fun onCancel(dialog: DialogFragment) {
                            onResult?.invoke(false)
                        }
                    })
                }.show(activity.supportFragmentManager, "accept_invite")
            }.subscribe(EmptyObserver())
    }
}
