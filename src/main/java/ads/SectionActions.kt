/*
 * Offers edit, sources and delete actions for a magazine board tied to a Section, and removes
 * boards built from a topic. Most flows show a ProgressDialog, run a flap client request on the IO
 * thread, handle the result on the main thread, and dismiss the dialog in doFinally only while the
 * activity is still running. Editing runs in order: showEditBoardDetails fetches board info,
 * showEditBoardDialog collects text, and updateBoardTitleAndDescription sends it. Deleting removes
 * the section from favorites first when it is one, then hands off to deleteBoardRequest, which
 * also takes over the progress dialog.
 */
package ads

import android.text.InputType
import androidx.fragment.app.DialogFragment
import app.feed.ActionSheet
import util.bindTo
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import dialogs.ProgressDialog
import dialogs.TextInputDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.MessageBar
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.FeedItemActions
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionSession
import flipboard.service.SectionUserRequest
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import res.R
import rx.EmptyObserver
import io.reactivex.rxjava3.core.Observable
import util.createShakeAnimator
import util.format
import util.hideSoftKeyboard
import util.observeOnMain
import util.resolveColor
import util.subscribeOnIo
import validation.InputValidator

/**
 * Construct board information from the inputs and make a request to update the Magazine.
 */
private fun updateBoardTitleAndDescription(activity: FlipboardActivity, section: Section, boardInfo: TocSection, title: String?, description: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // The cancel listener only dismisses this dialog. Nothing disposes the subscription below, so
    // the update keeps running and its success or error handlers still fire.
    val loadingDialog = ProgressDialog().apply {
        setMessageRes(R.string.edit_board_progress_message)
        setListener(object : AlertDialogListener() {
            override fun onCancel(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
        show(activity, "edit_board_progress")
    }
    // Title and description are always sent together, along with boardInfo.version. Callers pass
    // the unedited field straight from boardInfo, so editing one keeps the other.
    val updateRequest = FlipboardManager.instance.flapClient.client.updateBoardTitleAndDescription(boardInfo.boardId, title, description, boardInfo.version)
    updateRequest.subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                // The last argument is 1 on success and 0 in the error branch below. The delete
                // flow uses the same convention.
                MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
                // On success the user event bus gets a SectionSession, a success bar is shown, and
                // the section is refreshed through FeedUpdater.
                User2.eventBus.post(SectionSession(FlipboardManager.instance.user, section))
                MessageBar(activity).showSuccess(activity.getString(R.string.edit_board_success_message))
                FeedUpdater.refreshSection(section, true, false)
            }
            .doOnError {
                MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
                MessageBar(activity).showError(activity.getString(R.string.edit_board_error_message))
            }
            .doFinally {
                // dismiss is called on the progress dialog only while the activity is still running.
                if (activity.isRunning()) {
                    loadingDialog.dismiss()
                }
            }
            .subscribe(EmptyObserver())
}

/**
 * Create the edit board details dialog.
 */
private fun showEditBoardDialog(inputDialog: TextInputDialog, activity: FlipboardActivity, section: Section, boardInfo: TocSection, isEditingTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // This is reached from an async callback in showEditBoardDetails. If the activity has stopped
    // by then, no dialog is shown at all.
    if (!activity.isRunning()) {
        return
    }
    inputDialog.setTitleRes(if (isEditingTitle) R.string.edit_board_title_dialog_title else R.string.edit_board_description_dialog_title)
    // Because the dialog is not cancelable, it closes only through the button handlers below.
    inputDialog.setCancelable(false)
    inputDialog.setPositiveButton(R.string.ok_button)
    inputDialog.setNegativeButton(R.string.cancel_button)
    inputDialog.setListener(object : AlertDialogListener() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            // If getEditText returns null, the positive click does nothing and the dialog stays
            // open.
            val field = inputDialog.getEditText()
            if (field != null) {
                // Invalid input only shakes the field and starts no request. dismiss is reached only
                // after an update has been started.
                if (field.hasValidInput()) {
                    if (isEditingTitle) {
                        // For example, a title edit sends the typed text as the title and
                        // boardInfo.description unchanged. A description edit does the reverse.
                        updateBoardTitleAndDescription(activity, section, boardInfo, field.text.toString(), boardInfo.description, navMethod, navFrom)
                    } else {
                        updateBoardTitleAndDescription(activity, section, boardInfo, boardInfo.title, field.text.toString(), navMethod, navFrom)
                    }
                    // The input dialog closes as soon as the update starts, not when it finishes.
                    // The progress dialog from updateBoardTitleAndDescription covers the wait.
                    dialog.dismiss()
                } else {
                    createShakeAnimator(field).start()
                }
            }
        }

        override fun onNegativeButtonClicked(dialog: DialogFragment) {
            dialog.dismiss()
        }

        // Both button paths end in dismiss, so the keyboard is hidden however the dialog closes.
        override fun onDismiss(dialog: DialogFragment) {
            hideSoftKeyboard(activity)
        }
    })
    inputDialog.show(activity, "edit_dialog")
}

/**
 * Displays the list of board options to delete, edit title, and edit description.
 */
fun showSectionOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // The actions are added in this order: edit title, edit description, edit sources, delete. The
    // two edit actions differ only in the isEditingTitle flag.
    val sheet = ActionSheet.create(activity)
    sheet.addAction(activity.getString(R.string.magazine_editing_edit_title)) {
        showEditBoardDetails(activity, section, true, navMethod, navFrom)
    }
    sheet.addAction(activity.getString(MagazineActions.titleEditDescription)) {
        showEditBoardDetails(activity, section, false, navMethod, navFrom)
    }

    sheet.addAction(activity.getString(R.string.action_sheet_edit_sources)) {
        // Present the show sources screen
        FastSectionSwitcher(
                activity,
                section,
                navFrom = navFrom,
        ).show()
    }

    // The delete action gets a subtitle naming the section and an icon tinted with the delete
    // color.
    sheet.addAction(
            activity.getString(R.string.action_sheet_delete_section),
            format(activity.getString(R.string.delete_section_subtitle_format), section.title),
            iconColor = resolveColor(activity, R.color.delete_action)
    ) {
        // section.boardId is passed as the board to delete.
        showDeleteBoardDialog(section, activity, section.boardId, navMethod, navFrom)
    }

    sheet.show()
    // Tracking runs as soon as the sheet is shown, whether or not an action is picked.
    SectionUsageTracker.trackEditTopics(section, navFrom, section.tocSection.subsections)
}

/**
 * Find all boards created from a given topic and then remove them from Magazine and delete
 * them locally.
 */
fun removeTopicBoards(topicSection: Section, navFrom: String) {
    // Request all boards associated with the current user
    val request = FlipboardManager.instance.flapClient.client.allBoards

    // The chain runs in three steps: fetch every board, keep the ones built from this topic,
    // remove the matching local favorites, then delete the kept boards on the server.
    request.subscribeOnIo()
            // Filter out all boards that aren't associated with the topic
            .flatMap { response ->
                val toRemove = mutableListOf<TocSection>()

                // A board is kept only if its rootTopic has a non-null remoteid that
                // Section.isSameSection matches against the topic's remoteId.
                response.results.forEach { tocSection ->
                    val section = tocSection.rootTopic?.remoteid

                    if (section != null && Section.isSameSection(section, topicSection.remoteId)) {
                        toRemove.add(tocSection)
                    }
                }

                // Remove the related sections locally
                val removeLocal = FavoritesManager.findSectionsByRootTopic(topicSection.remoteId)

                // When local favorites match, their removal runs first and its result is replaced
                // by toRemove. The server delete therefore waits for the removal to emit, and runs
                // once for each item it emits.
                if (!removeLocal.isEmpty()) {
                    FavoritesManager.removeFavorites(removeLocal, navFrom).subscribeOnIo().map { toRemove }
                } else {
                    Observable.just(toRemove)
                }
            }
            .flatMap { relatedBoardsToDelete ->
                if (!relatedBoardsToDelete.isEmpty()) {
                    // Delete the boards on the server
                    val client = FlipboardManager.instance.flapClient.client
                    // Boards without a boardId are dropped from the id list. They are still
                    // iterated in the success handler below.
                    val delete = client.deleteBoards(relatedBoardsToDelete.mapNotNull { it.boardId })

                    delete.subscribeOnIo()
                            .observeOnMain()
                            .doOnNext { response ->
                                if (response.success) {
                                    // On a successful response, one SectionUserRequest is posted
                                    // per deleted board, using the user's section looked up by
                                    // that board's remoteid.
                                    for (relatedBoardToDelete in relatedBoardsToDelete) {
                                        User2.eventBus.post(SectionUserRequest(
                                                FlipboardManager.instance.user,
                                                FlipboardManager.instance.user.getSectionById(relatedBoardToDelete.remoteid)
                                        ))
                                    }
                                }
                            }
                } else {
                    // Nothing to delete
                    Observable.empty<FlipboardBaseResponse>()
                }
            }
            .subscribe(EmptyObserver())
}

// Request to delete board on the backend and handle the subsequent response.
private fun deleteBoardRequest(boardId: String?, activity: FlipboardActivity, section: Section, loadingDialog: ProgressDialog) {

    // The board id is wrapped in a one-element list and passed through unchanged.
    val deleteRequest = FlipboardManager.instance.flapClient.client.deleteBoards(listOf(boardId))
    deleteRequest.subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                // A response with success false shows the same error as a failed request. The
                // SectionUserRequest is posted only on success.
                if (it.success) {
                    User2.eventBus.post(SectionUserRequest(
                            FlipboardManager.instance.user, section
                    ))
                } else {
                    MagazineActions.showDeleteError(activity)
                }
            }
            .doOnError {
                MagazineActions.showDeleteError(activity)
            }
            .doFinally {
                // This handler owns dismissing the progress dialog passed in from
                // showDeleteBoardDialog, whatever the outcome.
                if (activity.isRunning()) {
                    loadingDialog.dismiss()
                }
            }
            .subscribe(EmptyObserver())
}

/**
 * Display dialog to delete the given section's board.
 */
fun showDeleteBoardDialog(section: Section, activity: FlipboardActivity, navMethodBoardId: String?, navMethod: UsageEvent.MethodEventData, navFrom: String, onFavoritesChanged: (List<Section>, List<Section>) -> Unit = { _, _ -> }) {
    // Nothing is removed or deleted until the positive button is pressed. Cancel just dismisses
    // the dialog.
    val deleteAlert = AlertDialogBuilder()
    deleteAlert.setTitle(activity.getString(R.string.delete_board_dialog_title))
    deleteAlert.setMessage(format(activity.getString(R.string.delete_board_dialog_message_format), section.title))
    deleteAlert.setPositiveButton(R.string.delete_button)
    deleteAlert.setNegativeButton(R.string.cancel_button)
    deleteAlert.setListener(object : AlertDialogListener() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            super.onPositiveButtonClicked(dialog)
            // The progress dialog is shown before any request starts. It is dismissed in
            // deleteBoardRequest, or below when the favorite removal starts no delete.
            val loadingDialog = ProgressDialog().apply {
                setMessageRes(R.string.loading_message)
                show(activity, "delete_board_loading")
            }

            // Favorited sections are removed from favorites first, and the server delete starts
            // only after that removal emits. Other sections go straight to the delete.
            if (FavoritesManager.containsSection(section)) {
                // This flag records the handoff to deleteBoardRequest. After the handoff that
                // function dismisses the progress dialog, so doFinally here must dismiss it only
                // when no delete was started.
                var deleteStarted = false
                FavoritesManager.removeFavorite(section, "profile")
                        .subscribeOnIo()
                        .observeOnMain()
                        .bindTo(activity)
                        .doOnError {
                            MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            MagazineActions.showDeleteError(activity)
                        }
                        .doOnNext { (userFavorites, userOptOuts) ->
                            MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                            deleteStarted = true
                            deleteBoardRequest(navMethodBoardId, activity, section, loadingDialog)
                            onFavoritesChanged(userFavorites, userOptOuts)
                        }
                        .doFinally {
                            if (!deleteStarted && activity.isRunning()) {
                                loadingDialog.dismiss()
                            }
                        }
                        .subscribe(EmptyObserver())
            } else {
                // On this path no submitEditEvent is sent. Only the favorites path reports success
                // or failure.
                deleteBoardRequest(navMethodBoardId, activity, section, loadingDialog)
            }
        }
    })
    deleteAlert.show(activity, "delete_board")
}

/**
 * Retrieve board information and display it in the edit board dialog.
 */
fun showEditBoardDetails(activity: FlipboardActivity, section: Section, isEditingTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // A progress dialog is shown while board info loads. It is dismissed in doFinally after the
    // edit dialog has been handed off or an error has been shown.
    val editBoardDialog = ProgressDialog().apply {
        setMessageRes(R.string.loading_message)
        show(activity, "edit_board")
    }

    FlipboardManager.instance.flapClient.client.getBoardInfo(section.boardId)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                // first() throws when results is empty. Because the throw happens inside doOnNext,
                // it reaches the doOnError below and shows the edit error message.
                val boardInfo = it.results.first()
                val textDialog = TextInputDialog()
                if (isEditingTitle) {
                    textDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    // 140 is also the limit checked by the validator below.
                    textDialog.setMaxLength(140) // max chars of a board title
                    textDialog.setSingleLine(true)
                    textDialog.setInitialText(boardInfo.title)
                    // This validator accepts titles of 1 to 140 characters.
                    textDialog.getValidators().add(object : InputValidator("") {
                        override fun validate(text: CharSequence, isEmpty: Boolean): Boolean {
                            return !isEmpty && text.length <= 140
                        }
                    })
                } else {
                    // The description gets no validator and is not single line. It shows up to 8
                    // lines and starts from the current description.
                    textDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                    textDialog.setMaxLines(8)
                    textDialog.setInitialText(boardInfo.description)
                }
                // The edit dialog is shown only once board info has arrived, and it carries that
                // boardInfo so the update can reuse the unedited field and the version.
                showEditBoardDialog(textDialog, activity, section, boardInfo, isEditingTitle, navMethod, navFrom)
            }
            .doOnError {
                MessageBar(activity).showError(activity.getString(R.string.edit_board_error_message))
            }
            .doFinally {
                if (activity.isRunning()) {
                    editBoardDialog.dismiss()
                }
            }
            .subscribe(EmptyObserver())
}

/**
 * Shows the option to hide a franchise from the given section's board.
 */
fun showHideFranchiseDialog(activity: FlipboardActivity, section: Section, item: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) {
    val sheet = ActionSheet.create(activity)

    // A header is added only when the item has a reason and the reason text is not blank.
    if (item.hasReason()) {
        val reason = FeedItemActions.getReasonText(activity, item, section, "franchise_opt_out")
        if (!reason.isNullOrBlank()) {
            sheet.addHeader(reason)
        }
    }

    sheet.addAction(
            format(activity.resources.getString(R.string.hide_franchise_title_format), franchiseTitle)
    ) {
        // Tapping the hide action only builds this confirmation dialog. The exclusion request runs
        // only from its primary action.
        val confirmDialog = ActionDialog.createFromText(
                activity,
                activity.resources.getString(R.string.franchise_hidden_success_title),
                format(activity.resources.getString(R.string.franchise_hidden_success_message_format), franchiseTitle, section.title)
        )

        confirmDialog.setPrimaryAction(R.string.ok_button) {
            FlipboardManager.instance
                    .flapClient
                    .client
                    .getBoardInfo(section.boardId)
                    .subscribeOnIo()
                    .flatMap { response ->
                        val version = response.results.firstOrNull()?.version ?: 0
                        FlipboardManager.instance.flapClient.client.updateBoardAddExclusion(section.boardId, featureSectionLink.remoteid, version)
                    }
                    .observeOnMain()
                    .doOnNext {
                        // The item is hidden locally only after the exclusion update emits. This
                        // flow shows no progress dialog.
                        FlipboardManager.instance.user.hideFeedItem(item)
                    }
                    .doOnError {
                        MessageBar(activity).showError(activity.getString(R.string.hide_franchise_error_message))
                    }
                    .subscribe(EmptyObserver())
        }
        confirmDialog.setSecondaryAction(R.string.franchise_hidden_dismiss_button)
        confirmDialog.show()
    }
    sheet.show()
}

/**
 * The board actions of this file, for callers that name them through the object.
 */
object SectionActions {
    fun showSectionOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) =
        ads.showSectionOptions(activity, section, navMethod, navFrom)

    fun showHideFranchiseDialog(activity: FlipboardActivity, section: Section, item: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) =
        ads.showHideFranchiseDialog(activity, section, item, featureSectionLink, franchiseTitle)
}
