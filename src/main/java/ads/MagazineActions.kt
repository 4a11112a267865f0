/*
 * Magazine flows started from menus and screens. The settings sheet leads to an edit dialog or a
 * delete confirmation; each calls the server and reports the result as a usage edit event with
 * success 1 or 0. Rx work is subscribed on IO and observed on the main thread, and the delete
 * request's callbacks are posted to the UI thread, so message bars and progress dialogs are
 * touched only there. Progress dialogs are dismissed only while the activity reports it is
 * running. The top-level functions at the end either forward to the object or open, create and
 * share magazines.
 */
package ads

import android.net.Uri
import android.text.InputType
import androidx.fragment.app.DialogFragment
import app.feed.ActionSheet
import app.feed.SocialHelper
import common.Optional
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import dialogs.ProgressDialog
import dialogs.TextInputDialog
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.MessageBar
import flipboard.gui.section.SectionNavigator
import flipboard.io.FavoritesManager
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FeedUpdater
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionUserRequest
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import res.R
import rx.EmptyObserver
import util.bindTo
import util.createShakeAnimator
import util.format
import util.hideSoftKeyboard
import util.observeOnMain
import util.resolveColor
import util.subscribeOnIo

/**
 * Magazine editing, deleting and opening, and the usage events that go with them.
 */
object MagazineActions {

    /** Label of the "edit description" entry of the board and magazine option sheets. */
    val titleEditDescription: Int = R.string.edit_board_description_dialog_title

    /**
     * Reports an edit of the section; [success] is 1 when the edit went through and 0 when it
     * failed.
     */
    fun submitEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
        // The event is built from the section and then takes type, method, nav_from and success
        // before it is submitted. A null navMethod is set as given.
        app.usage.UsageEvents.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).apply {
            set(UsageEvent.CommonEventData.type, type)
            set(UsageEvent.CommonEventData.method, navMethod)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.success, success)
        }.submit()
    }

    /**
     * Reports a magazine or board creation; [value] is 1 on success and 0 on failure, and
     * [toSection] is the created board when there is one.
     */
    fun submitMagazineEvent(action: String, value: Int, referring: String?, toSection: TocSection? = null) {
        // Unlike the edit event, this one is not built from a Section. The section and target ids
        // are set only when toSection is given, and target_id takes the root topic's id, which may
        // itself be null.
        UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine).apply {
            set(UsageEvent.CommonEventData.type, action)
            set(UsageEvent.CommonEventData.success, value)
            set(UsageEvent.CommonEventData.nav_from, referring)
            if (toSection != null) {
                set(UsageEvent.CommonEventData.section_id, toSection.remoteid)
                set(UsageEvent.CommonEventData.target_id, toSection.rootTopic?.remoteid)
            }
        }.submit()
    }

    /**
     * Reports a magazine creation with its visibility; [success] is 1 on success and 0 on
     * failure.
     */
    fun submitMagazineVisibilityEvent(
        visibility: MagazineVisibility,
        success: Int,
        navFrom: String?,
        descriptionLength: Int?,
        magazineId: String? = null,
        magazineName: String? = null
    ) {
        // Only MagazineVisibility.privateMagazine reports private_mag; any other visibility
        // reports public_mag. number_items carries the description length, and the optional id and
        // name are set as given, null included.
        UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine).apply {
            set(UsageEvent.CommonEventData.type,
                if (visibility == MagazineVisibility.privateMagazine) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
            set(UsageEvent.CommonEventData.success, success)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.number_items, descriptionLength)
            set(UsageEvent.CommonEventData.magazine_id, magazineId)
            set(UsageEvent.CommonEventData.magazine_name, magazineName)
        }.submit()
    }

    /** Reports that the magazine was opened. */
    fun submitMagazineViewEvent(section: Section) {
        app.usage.UsageEvents.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.viewed, section).submit()
    }

    /** Reports a contributor invitation for the magazine. */
    fun trackInviteContributor(action: UsageEvent.EventAction, contributorName: String, coverImageURL: String?, inviteLink: String, navFrom: String) {
        // The contributor name is stored under magazine_name and the invite link under target_id;
        // the caller's action decides which event this is.
        UsageEvent.create(action, UsageEvent.EventCategory.magazine).apply {
            set(UsageEvent.CommonEventData.magazine_name, contributorName)
            set(UsageEvent.CommonEventData.url, coverImageURL)
            set(UsageEvent.CommonEventData.target_id, inviteLink)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    fun showDeleteError(activity: FlipboardActivity) {
        // Shared by both failure paths of deletion: a failed favorite removal and a failed delete
        // request.
        MessageBar(activity).showError(activity.getString(R.string.generic_error_message))
    }

    /**
     * The board of the user with this remote id, or an empty Optional when the user has none.
     */
    fun findTocSectionByRemoteId(remoteId: String): Observable<Optional<TocSection>> {
        // Fetches every board and searches the list locally. A missing results list and a list
        // with no match both give an empty Optional rather than an error. The result is subscribed
        // on IO but not observed on main, so the caller picks the thread.
        return FlipboardManager.instance.flapClient.client.getAllBoards()
            .subscribeOnIo()
            .map { response -> Optional(response.results?.find { it.remoteid == remoteId }) }
    }

    /** Opens the magazine section. */
    fun openSectionMagazine(activity: FlipboardActivity, section: Section) {
        // The nav-from is fixed to the invite prompt, whichever screen calls this.
        SectionNavigator.fromSection(section).openSection(activity, "group_magazine_invite_prompt")
    }

    /**
     * Opens the magazine just made for the topic [rootTopicId].
     */
    fun openSectionAccount(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String?, navFrom: String) {
        // Unlike the top-level openMagazine, rootTopicId is put on the intent even when it is
        // null.
        SectionNavigator.fromSection(magazineSection).startActivity(activity, navFrom) { intent ->
            intent.putExtra("rootTopicId", rootTopicId)
        }
    }

    /**
     * Runs a favorites change behind a progress dialog and reports its outcome as an edit of
     * [magazineSection].
     */
    fun <T : Any> submitWithLoading(
        reference: Observable<T>,
        activity: FlipboardActivity,
        magazineSection: Section,
        eventDataType: UsageEvent.EventDataType,
        methodEventData: UsageEvent.MethodEventData,
        referringUsageId: String,
        isUpdate: Boolean
    ) {
        // The dialog goes up before the subscription starts, so it is shown for the whole request.
        val loadingDialog = ProgressDialog().apply {
            setMessageRes(R.string.loading_message)
            show(activity, "submit_loading")
        }
        // Each emitted item reports a success, so an Observable that emits twice reports twice,
        // and one that completes without emitting reports nothing.
        reference.subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                submitEditEvent(magazineSection, eventDataType, methodEventData, referringUsageId, 1)
                // Only updates refresh the section's feed; other changes are just reported.
                if (isUpdate) {
                    FeedUpdater.refreshSection(magazineSection, true, false)
                }
            }
            .doOnError {
                submitEditEvent(magazineSection, eventDataType, methodEventData, referringUsageId, 0)
                MessageBar(activity).showError(activity.getString(R.string.generic_error_message))
            }
            .doFinally {
                // doFinally runs on completion, error or disposal, and the dialog is dismissed in
                // each case unless the activity is no longer running.
                if (activity.isRunning()) {
                    loadingDialog.dismiss()
                }
            }
            .subscribe(EmptyObserver())
    }

    /**
     * The settings of a magazine: edit its title or description, and delete it. Magazines the
     * user did not write get no menu.
     */
    fun showMagazineSettingsMenu(activity: FlipboardActivity, section: Section, magazine: Magazine?, trigger: UsageEvent.MethodEventData, navFrom: String) {
        // A null magazine gets no sheet and reports nothing.
        if (magazine == null) {
            return
        }
        // Three entries in this order: edit title, edit description and delete. Both edit entries
        // open the same dialog, switched by the Boolean.
        val sheet = ActionSheet.create(activity)
        sheet.addAction(activity.getString(R.string.magazine_editing_edit_title)) {
            showEditMagazineDialog(activity, section, magazine, true, trigger, navFrom)
        }
        sheet.addAction(activity.getString(titleEditDescription)) {
            showEditMagazineDialog(activity, section, magazine, false, trigger, navFrom)
        }
        // The delete entry shows the section title as its subtitle, colors its icon with the
        // delete color, and opens the same confirmation as the top-level showDeleteMagazineDialog.
        sheet.addAction(
            activity.getString(R.string.action_sheet_delete_section),
            format(activity.getString(R.string.delete_section_subtitle_format), section.title),
            iconColor = resolveColor(activity, R.color.delete_action)
        ) {
            showDeleteMagazineDialog(activity, section, trigger, navFrom)
        }
        sheet.show()
    }

    private fun showEditMagazineDialog(activity: FlipboardActivity, section: Section, magazine: Magazine, isEditingTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // The sheet's tap may arrive after the activity stopped running, and then no dialog is
        // shown.
        if (!activity.isRunning()) {
            return
        }
        val inputDialog = TextInputDialog()
        // The field is single-line text that capitalizes sentences, and it starts with the current
        // title or description, which may be null.
        inputDialog.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        inputDialog.setInputText(if (isEditingTitle) magazine.title else magazine.description)
        inputDialog.setTitleRes(if (isEditingTitle) R.string.magazine_editing_edit_title else titleEditDescription)
        // Back and outside taps do not close it, so only OK with valid input or Cancel dismisses
        // it.
        inputDialog.setCancelable(false)
        inputDialog.setPositiveButton(R.string.ok_button)
        inputDialog.setNegativeButton(R.string.cancel_button)
        inputDialog.setListener(object : AlertDialogListener() {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                // Without an edit text, the tap does nothing and the dialog stays open.
                val field = inputDialog.getEditText() ?: return
                // Invalid input keeps the dialog open and shakes the field. The field itself
                // decides what counts as valid.
                if (field.hasValidInput()) {
                    val text = field.text.toString()
                    // Only the edited field takes the new text, and the other is sent unchanged.
                    // Editing the title to "Travel" sends "Travel" with the current description.
                    updateMagazine(activity, section, magazine,
                        if (isEditingTitle) text else magazine.title,
                        if (isEditingTitle) magazine.description else text,
                        navMethod, navFrom)
                    // The dialog closes at once; the server's answer arrives later as a message
                    // bar.
                    dialog.dismiss()
                } else {
                    createShakeAnimator(field).start()
                }
            }

            override fun onNegativeButtonClicked(dialog: DialogFragment) {
                dialog.dismiss()
            }

            override fun onDismiss(dialog: DialogFragment) {
                // Every dismissal, by OK or by Cancel, hides the soft keyboard.
                hideSoftKeyboard(activity)
            }
        })
        inputDialog.show(activity, "edit_dialog")
    }

    private fun updateMagazine(activity: FlipboardActivity, section: Section, magazine: Magazine, title: String?, description: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // A magazine with no visibility is sent as public.
        val visibility = magazine.magazineVisibility ?: MagazineVisibility.publicMagazine
        // The request sends the visibility key and the contributors-can-invite flag along with the
        // title and description.
        FlipboardManager.instance.flapClient.client
            .updateMagazine(magazine.remoteid, visibility.key, title, description, magazine.magazineContributorsCanInviteOthers)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                // A response whose success is false counts as a failure, just like an error. The
                // local fields stay as they were.
                if (it.success) {
                    // The local magazine changes only after the server accepts, and then the
                    // section's feed is refreshed.
                    magazine.title = title
                    magazine.description = description
                    submitEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
                    MessageBar(activity).showSuccess(activity.getString(R.string.edit_board_success_message))
                    FeedUpdater.refreshSection(section, true, false)
                } else {
                    submitEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
                    MessageBar(activity).showError(activity.getString(R.string.edit_board_error_message))
                }
            }
            .doOnError {
                // A failed request is reported the same way as a refused one: an edit event with 0
                // and the edit error bar.
                submitEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
                MessageBar(activity).showError(activity.getString(R.string.edit_board_error_message))
            }
            .subscribe(EmptyObserver())
    }

    /**
     * Asks before deleting the magazine; a favorite is removed from home first.
     */
    fun showDeleteMagazineDialog(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val deleteAlert = AlertDialogBuilder()
        deleteAlert.setTitle(activity.getString(R.string.action_sheet_delete_section))
        // The message reuses the subtitle format of the delete entry in the settings sheet.
        deleteAlert.setMessage(format(activity.getString(R.string.delete_section_subtitle_format), section.title))
        deleteAlert.setPositiveButton(R.string.delete_button)
        deleteAlert.setNegativeButton(R.string.cancel_button)
        deleteAlert.setListener(object : AlertDialogListener() {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                super.onPositiveButtonClicked(dialog)
                // The progress dialog goes up as soon as Delete is tapped, and it is dismissed by
                // whichever branch ends the flow.
                val loadingDialog = ProgressDialog().apply {
                    setMessageRes(R.string.loading_message)
                    show(activity, "delete_magazine_loading")
                }
                // A magazine on Home is removed from favorites first, and the delete request
                // starts only after that removal emits.
                if (FavoritesManager.containsSection(section)) {
                    FavoritesManager.removeFavorite(section, navFrom)
                        .subscribeOnIo()
                        .observeOnMain()
                        .doOnNext { deleteMagazineRequest(activity, section, loadingDialog, navMethod, navFrom) }
                        .doOnError {
                            // If the removal fails, the magazine is not deleted. A delete event
                            // with 0 is reported, and the progress dialog closes.
                            submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            showDeleteError(activity)
                            if (activity.isRunning()) {
                                loadingDialog.dismiss()
                            }
                        }
                        .subscribe(EmptyObserver())
                } else {
                    // A section that is not a favorite is deleted right away, with the same
                    // progress dialog.
                    deleteMagazineRequest(activity, section, loadingDialog, navMethod, navFrom)
                }
            }
        })
        deleteAlert.show(activity, "delete_magazine")
    }

    private fun deleteMagazineRequest(activity: FlipboardActivity, section: Section, loadingDialog: ProgressDialog, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // The user is read once and used both for the request and for the event posted after
        // success.
        val user = FlipboardManager.instance.user
        // This request uses callbacks rather than Rx, so each callback moves to the UI thread
        // before it reports and touches the dialog.
        FlipboardManager.instance.flap.deleteMagazine(user, section.meta.magazineTarget, object : FlapApi.ResultCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                FlipboardManager.instance.runOnUiThread {
                    submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                    // After success, a SectionUserRequest for this user and section is posted on
                    // the User2 event bus, before the dialog is dismissed.
                    User2.eventBus.post(SectionUserRequest(user, section))
                    if (activity.isRunning()) {
                        loadingDialog.dismiss()
                    }
                }
            }

            override fun onError(errorMessage: String) {
                FlipboardManager.instance.runOnUiThread {
                    // Delete failures report 0 and show the generic error through showDeleteError.
                    submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                    showDeleteError(activity)
                    if (activity.isRunning()) {
                        loadingDialog.dismiss()
                    }
                }
            }
        })
    }
}

/** Top-level forms of the [MagazineActions] calls, for the callers that import them by name. */
fun <T : Any> submitWithLoading(
    reference: Observable<T>,
    activity: FlipboardActivity,
    magazineSection: Section,
    eventDataType: UsageEvent.EventDataType,
    methodEventData: UsageEvent.MethodEventData,
    referringUsageId: String,
    isUpdate: Boolean
) = MagazineActions.submitWithLoading(reference, activity, magazineSection, eventDataType, methodEventData, referringUsageId, isUpdate)

fun showDeleteMagazineDialog(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) =
    MagazineActions.showDeleteMagazineDialog(activity, section, navMethod, navFrom)

fun submitEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) =
    MagazineActions.submitEditEvent(section, type, navMethod, navFrom, success)

/**
 * Same as submitEditEvent above under another name; both forward unchanged to
 * MagazineActions.submitEditEvent.
 */
fun sendMagazineEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) =
    MagazineActions.submitEditEvent(section, type, navMethod, navFrom, success)

/**
 * Opens the magazine; [rootTopicId] is the topic it was made for, when there is one.
 */
fun openMagazine(magazine: Magazine, activity: FlipboardActivity, rootTopicId: String?, navFrom: String) {
    // The section is built from the magazine's id, feed type, title, service and image, so no
    // Section object is needed here.
    SectionNavigator.fromSectionId(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL)
        .startActivity(activity, navFrom) { intent ->
            if (rootTopicId != null) {
                // The extra is added only when a topic is given.
                intent.putExtra("rootTopicId", rootTopicId)
            }
        }
}

/**
 * Starts the screen that creates a magazine, for the topic [rootTopicId] when one is given. The
 * result comes back to the caller under request code 1338.
 */
fun showCreateOptions(activity: FlipboardActivity, addToHome: Boolean, navFrom: String, rootTopicId: String?) {
    // The tap is logged before the screen starts, with no section and the given topic.
    MagazineUsageTracker.logMagazineCreateTap(null, rootTopicId, navFrom)
    // The kind is fixed to MagazineType.Magazine; addToHome and navFrom go to the creation screen
    // as given.
    CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.Magazine, addToHome, navFrom, 1338, rootTopicId)
}

/**
 * Shares an invitation to contribute to the magazine of [section], with [imageUri] as the
 * attached picture when there is one.
 */
fun sendContributorInvitation(activity: FlipboardActivity, section: Section, imageUri: Uri?, navFrom: String) {
    // The author name comes from the user's "flipboard" account. Without it, or without a magazine
    // title, nothing is shared and the generic error shows.
    val authorName = FlipboardManager.instance.currentUser.getAccount("flipboard")?.name
    val magazineTitle = section.title
    if (authorName == null || magazineTitle == null) {
        MessageBar(activity).showError(activity.getString(R.string.generic_error_message))
        return
    }
    // A failed link request shows its own error dialog, so only a failed board lookup is
    // reported here.
    MagazineActions.findTocSectionByRemoteId(section.tocRemoteId).doOnError {
        // After this bar is shown, the error still ends the chain, so flatMap never runs and
        // nothing is shared.
        MessageBar(activity).showError(activity.getString(R.string.generic_error_message))
    }.flatMap {
        // An empty lookup still continues, with a null root topic id. The shortened links come
        // back as a pair, destructured below into the invite link and the magazine link.
        FlipboardManager.instance.flapClient.shortenSection(activity, section.tocRemoteId, section.title, section.imageUrl, true, it.value?.rootTopic?.remoteid)
    }.observeOnMain().doOnNext { (inviteLink, magazineLink) ->
        SocialHelper.shareContributorInvite(activity, authorName, magazineTitle, inviteLink, magazineLink, imageUri, section.tocRemoteId, section.partnerId, navFrom)
    }.bindTo(activity).subscribe(EmptyObserver())
}

/**
 * Forwards to MagazineActions.submitMagazineEvent; toSection defaults to null here too.
 */
fun submitMagazineEvent(action: String, value: Int, referring: String?, toSection: TocSection? = null) =
    MagazineActions.submitMagazineEvent(action, value, referring, toSection)
