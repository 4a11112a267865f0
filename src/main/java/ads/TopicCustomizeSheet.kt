/*
 * Builds a bottom-sheet editor where the user chooses which topics belong to a section's board,
 * or, for cover stories, which topics they follow, and then saves only the difference. On
 * construction it sets the title and picker, loads the current topics from the server, stores them
 * as both the initial and the selected set, and for boards then loads suggested topic groups.
 * Picker callbacks replace selectedTopics, and debounced search text feeds a topic search whose
 * results the picker shows. Saving compares selected with initial topics, may first confirm
 * unfollowing, and then updates followed sections, updates an existing board or creates a new one.
 * The dismiss listener reports whether a board was created, unregisters the back handler and logs
 * an edit event when nothing was saved.
 */
package ads

import android.content.DialogInterface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import dialog.setTitleFromResource
import experiments.FirstLaunchTest
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.MessageBar
import flipboard.gui.board.TopicPickerCloud
import flipboard.gui.lazyViewDimen
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.BoardSession
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import observers.EmptyObserver
import resources.R
import io.reactivex.rxjava3.core.Observable
import app.usage.UsageEvents
import util.IntentUtil
import util.StringFormatter
import util.getColorCompat
import util.observeOnMain
import util.subscribeOnIo
import util.subscribeOnIoAndObserveOnMain
import java.util.concurrent.TimeUnit
import app.text.events.textChanges

/**
 * Each instance inflates its own view and starts its network loads in init, so it is meant to be
 * built once per showing, through Launcher.show.
 */
class TopicCustomizeSheet(
        private val section: Section,
        val flipboardActivity: FlipboardActivity,
        parentBottomSheet: BottomSheetLayout,
        private val navMethod: UsageEvent.MethodEventData?,
        private val navFrom: String,
        doneTextRes: Int,
        cancelTextRes: Int,
        notifyDismissed: (Boolean) -> Unit
) {
  /**
   * Stays null until applyBoardResponse finds a matching board. While it is null, saving creates a
   * new board instead of updating one.
   */
  private var boardId: String? = null
  /**
   * The board's root topic. It is filtered out of the picker, suggestions and search results, and
   * is sent to customizeBoard and createBoard. When no board matches, it falls back to
   * section.tocRemoteId.
   */
  private var rootTopicRemoteId: String? = null

  /**
   * Only onBoardSaved sets this, and only when the server returns at least one board. It drives
   * the success flag of the usage event and whether dismissal logs one.
   */
  private var saved: Boolean = false
  /**
   * Passed to the dismissal callback so the caller can tell that a new board exists.
   */
  private var boardCreated: Boolean = false
  /**
   * The board version from the server. It stays -1 until a board is found and is sent along with
   * board updates.
   */
  private var version: Int = -1
  /**
   * Unlike initialTopics, this can include the root topic. Its ids become the usage event's
   * target_id, and a successful board save replaces it.
   */
  private var boardSubsections: List<TopicInfo> = emptyList()

  /**
   * The baseline for computeTopicDiff, without the root topic. It is only ever replaced, never
   * mutated, so selectedTopics can start out as the same set.
   */
  private var initialTopics: Set<TopicInfo> = emptySet()
  /**
   * Inflated against the sheet for layout params but not attached. showWithSheetView attaches it
   * later.
   */
  val contentView: View = LayoutInflater.from(flipboardActivity).inflate(R.layout.board_topic_customize_view, parentBottomSheet, false)
  private val topicPicker: TopicPickerCloud = contentView.findViewById(R.id.topic_customize_picker)
  private val titleView: TextView = contentView.findViewById(R.id.topic_customize_title)
  private val subtitleView: TextView = contentView.findViewById(R.id.topic_customize_subtitle)
  private val searchBar: FLSearchEditText = contentView.findViewById(R.id.topic_customize_search_bar)
  private val searchIcon: View = contentView.findViewById(R.id.topic_customize_search_icon)
  private val navBackButton: View = contentView.findViewById(R.id.topic_customize_nav_back_button)
  private val buttonsContainer: View = contentView.findViewById(R.id.topic_customize_buttons_container)
  private val cancelButton: TextView = contentView.findViewById(R.id.topic_customize_cancel)
  private val doneButton: IconButton = contentView.findViewById(R.id.topic_customize_done)
  private val pickerSpacing by lazyViewDimen(contentView, R.dimen.topic_picker_spacing)
  /**
   * Lazy so that the same instance is added and later removed. Returning true consumes the back
   * press and routes it to navBackButton, which leaves search.
   */
  private val backHandler by lazy {
    FlipboardActivity.OnBackPressedListener {
      navBackButton.performClick()

      true
    }
  }

  // The currently-selected topics, possibly unsaved.
  var selectedTopics: Set<TopicInfo> = emptySet()

  init {
    val sectionTitle = section.title ?: flipboardActivity.getString(R.string.placeholder_title)
    val titleFormat = flipboardActivity.getString(R.string.fine_tune_board_title_format)
    // Cover stories show the plain title, and every other section gets a leading "#".
    val fieldTitle = if (section.isCoverStories) sectionTitle else "#$sectionTitle"
    val title: Spannable = SpannableString.valueOf(StringFormatter.format(titleFormat, fieldTitle))

    // Color the field name.
    val fieldStart = titleFormat.indexOf("%s")
    // The span starts at the index of "%s" in the raw pattern. That index matches the field's
    // place in the result only when nothing before "%s" changes length. For example, with the
    // pattern "Edit %s" and the field "#Travel", the span covers 5 to 12.
    val fieldEnd = fieldStart + fieldTitle.length
    title.setSpan(ForegroundColorSpan(flipboardActivity.getColorCompat(R.color.title_highlight)), fieldStart, fieldEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    titleView.text = title
    subtitleView.text = if (section.isCoverStories) {
      flipboardActivity.getString(R.string.fine_tune_cover_stories_subtitle)
    } else {
      flipboardActivity.getString(R.string.fine_tune_board_subtitle_format, sectionTitle)
    }

    // Width left for topic chips: screen width minus the picker's horizontal padding minus three
    // spacings. For example, 1080 - 24 - 24 - 3*8 = 1008. Only cover stories get a hint string.
    topicPicker.configure(IntentUtil.getScreenWidth(flipboardActivity) - topicPicker.paddingLeft - topicPicker.paddingRight -
        3 * pickerSpacing, R.layout.topic_picker_item, R.layout.topic_picker_group_header,
        if (section.isCoverStories) R.string.fine_tune_cover_stories_hint else null)

    // Cover stories only supports customizing with followed topics, so just handle things here.
    if (section.isCoverStories) {
      // Every followed topic section becomes a pre-selected TopicInfo, so the cover-stories
      // baseline is exactly what the user already follows.
      val followedTopics = FlipboardManager.instance.user.sections.filter { it.isTopic }.map {
        val info = TopicInfo(it.tocSection)
        info.isSelected = true
        info
      }
      topicPicker.showSelectedTopics(followedTopics)

      boardSubsections = followedTopics
      initialTopics = followedTopics.toMutableSet()
      selectedTopics = initialTopics

      // Recommended boards are requested for the client's test group, and their editorial topics
      // are appended as an extra picker group.
      val clientTestGroupId = FirstLaunchTest.clientTestGroup

      FlipboardManager.instance.flapClient.client.getRecommendedBoards(clientTestGroupId)
              .subscribeOnIo()
              .observeOnMain()
              .doOnNext { applyEditorialResults(it) }
              .subscribe(EmptyObserver())

    } else if (section.isBoard) {
      // doFinally runs loadCustomizeBoard after either completion or error, so suggestions are
      // requested even if board info fails. On failure, rootTopicRemoteId is still null at that
      // point.
      FlipboardManager.instance.flapClient.fetchBoardInfo(section)
          .subscribeOnIo()
          .observeOnMain()
          .doOnNext { applyBoardResponse(it) }
          .doFinally { loadCustomizeBoard() }
          .subscribe(EmptyObserver())

    } else {
      // The section is not a board itself, so all of the user's boards are fetched and
      // applyBoardResponse looks for one rooted at this section.
      FlipboardManager.instance.flapClient.fetchAllBoards()
          .subscribeOnIo()
          .observeOnMain()
          .doOnNext { applyBoardResponse(it) }
          .doFinally { loadCustomizeBoard() }
          .subscribe(EmptyObserver())
    }

    // Choosing a quasi-topic opens search instead of toggling a selection. Any other change
    // replaces selectedTopics with a copy of the picker's current selection.
    topicPicker.setOnSelectedTopicsChangedListener(object: TopicPickerCloud.OnSelectedTopicsChangedListener {
      override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo,
          isSelected: Boolean) {

        if (topicInfo.isQuasiTopic) {
          // Move to search screen.
          setSearchActive(true)
          topicPicker.enterSearchMode()

        } else {
          // Simple update.
          selectedTopics = currentSelectedTopics.values.toMutableSet()
        }
      }
    })
    // Only gaining focus matters here. Losing focus is handled by clearSearch and the empty-query
    // branch of searchForTopics.
    searchBar.setOnFocusChangeListener { v, hasFocus -> onSearchFocusChanged(parentBottomSheet, v, hasFocus) }

    // debounce emits a query only after the text has stayed unchanged for 250 ms, so typing does
    // not fire a request per keystroke.
    val searchBarChanges = searchBar.textChanges()
        .debounce(250L, TimeUnit.MILLISECONDS)
    // switchMap drops the previous search when a new query arrives, so stale results cannot
    // overwrite newer ones.
    searchBarChanges
        .observeOnMain()
        .switchMap { searchForTopics(it) }
        .subscribe(EmptyObserver())

    // Exit search mode.
    navBackButton.setOnClickListener { clearSearch(it) }
    cancelButton.setText(cancelTextRes)
    // Cancel goes through onDonePressed, which dismisses right away when nothing changed and
    // otherwise asks before discarding.
    cancelButton.setOnClickListener { onDonePressed(parentBottomSheet, it) }
    doneButton.setText(doneTextRes)
    doneButton.setOnClickListener { onSaveClicked(parentBottomSheet, it) }
    // The listener removes itself on dismissal, so it fires once per sheet.
    parentBottomSheet.addOnSheetDismissedListener(BottomSheetDismissListener(notifyDismissed, this))
  }

  private fun onSearchFocusChanged(sheet: BottomSheetLayout, v: View, hasFocus: Boolean) {
    if (hasFocus) {
      setSearchActive(true)
      // peekSheet is called together with search mode so the search field and keyboard have room.
      sheet.peekSheet()
      topicPicker.enterSearchMode()
    }
  }

  private fun searchForTopics(query: CharSequence): Observable<SectionSearchResponse> {
    // A blank or whitespace-only query makes no request. It only re-syncs the picker's mode with
    // the search bar's focus.
    return if (query.toString().trim().length > 0) {
      // Errors turn into an empty stream, so a failed search does not end the outer switchMap
      // subscription and later queries still run.
      FlipboardManager.instance.flapClient.sectionSearchByType(query.toString().trim(), "topic")
          .observeOnMain()
          .doOnNext { handleSearchResults(it) }
          .onErrorResumeNext { Observable.empty() }
    } else {
      // Clean up state so that topic adapter is in expected visibility.
      if (searchBar.isFocused) {
        topicPicker.enterSearchMode()
      } else {
        topicPicker.exitSearchMode()
      }
      Observable.empty()
    }
  }

  private fun clearSearch(v: View) {
    // Clearing the text also produces a debounced empty query later. By then focus has moved to
    // contentView, so that query calls exitSearchMode.
    searchBar.setText("")
    setSearchActive(false)
    topicPicker.exitSearchMode()
    contentView.requestFocus()
    IntentUtil.hideSoftKeyboard(flipboardActivity)
  }

  private fun onDonePressed(sheet: BottomSheetLayout, v: View) {
    // first holds the added topics and second the removed ones.
    val diffs = computeTopicDiff()
    val adds = diffs.first
    val removes = diffs.second

    if (adds.isEmpty() && removes.isEmpty()) {
      // No changes, just dismiss
      sheet.dismissSheet()
    } else {
      // Show a confirmation dialog.
      com.google.android.material.dialog.MaterialAlertDialogBuilder(contentView.context)
          .setTitleFromResource(R.string.discard_changes_title)
          .setMessage(R.string.discard_changes_message)
          .setPositiveButton(R.string.discard) { dialog, which -> sheet.dismissSheet() }
          .setNegativeButton(R.string.keep_editing, null)
          .setOnDismissListener { restoreSheetOnDismiss(sheet, it) }
          .show()
      // Hide sheet content for the duration of the dialog.
      sheet.sheetView.visibility = View.GONE
    }
  }

  /**
   * Runs on every dialog dismissal, including after Discard, and makes the sheet content visible
   * again.
   */
  private fun restoreSheetOnDismiss(sheet: BottomSheetLayout,
      dialog: DialogInterface) {

    sheet.sheetView.visibility = View.VISIBLE
  }

  /**
   * Same restore as restoreSheetOnDismiss, used by the unfollow warning dialog.
   */
  private fun restoreSheetOnCancel(sheet: BottomSheetLayout,
      dialog: DialogInterface) {

    sheet.sheetView.visibility = View.VISIBLE
  }

  private fun onSaveClicked(sheet: BottomSheetLayout, v: View) {
    // A board without a root topic would be left empty, so saving with no topics is refused.
    if (section.isBoardWithNoRootTopic && selectedTopics.isEmpty()) {
      MessageBar.showError(flipboardActivity, flipboardActivity.getString(R.string.fine_tune_no_topics_selected))
      return
    }

    val diffs = computeTopicDiff()
    val adds = diffs.first
    val removes = diffs.second

    // Check if any removed topics are currently being followed.
    val followedRemoved = removes
        .filter { FavoritesManager.containsRemoteId(it.remoteid) }

    if (!followedRemoved.isEmpty()) {
      // Show warning dialog if there are any followed topics being removed.
      val removedTitles = followedRemoved
          .joinToString(separator = "\n", prefix = "\n\n", postfix = "\n",
              transform = TopicTitleFormatter)
      // The plural warning is used when more than one followed topic is removed.
      val message = if (followedRemoved.size > 1) {
        R.string.unfollow_topics_warning
      } else {
        R.string.unfollow_topic_warning
      }

      com.google.android.material.dialog.MaterialAlertDialogBuilder(contentView.context)
          .setTitleFromResource(R.string.unfollow_topics_title)
          .setMessage(contentView.context.getString(message) +
              removedTitles)
          .setPositiveButton(R.string.unfollow_and_save) { dialog, which ->  applyChangesAfterConfirm(removes,
              adds, sheet, dialog, which)
          }
          .setNegativeButton(R.string.go_back, null)
          .setOnDismissListener { restoreSheetOnCancel(sheet, it) }
          .show()
      // Hide sheet content for the duration of the dialog.
      sheet.sheetView.visibility = View.GONE
    } else if (adds.isEmpty() && removes.isEmpty()) {
      // No actual changes. Just dismiss sheet.
      sheet.dismissSheet()
    } else {
      // Reached only when there are changes and none of the removed topics is followed.
      saveTopicChanges(removes, adds, version, sheet)
    }
  }

  private fun applyEditorialResults(recommendedBoards: RecommendedBoards) {
    val editorialTitle = flipboardActivity.getString(R.string.recommended_topics_title)
    // Exclude topics being followed.
    val editorialTopics = recommendedBoards.editorialResults
        .orEmpty()
        .filter { !FavoritesManager.containsRemoteId(it.remoteid) }
        .toList()
    topicPicker.addTopicGroup(TopicGroup2(editorialTitle, editorialTopics))
  }

  private fun applyBoardResponse(boardResponse: BoardsResponse) {
    val existingBoards =  boardResponse.results
    var existingSection: TocSection? = null

    // Look for a section whose root topic matches the field we are editing (or if there is no
    // root it will match the section's field).
    for (candidate in existingBoards.asReversed()) {
      val fieldId = candidate.rootTopic?.remoteid
      if (fieldId != null && Section.FACTORY.isSameSection(fieldId, section.meta.rootTopic ?: section.tocRemoteId)) {
        existingSection = candidate
        break
      }
    }

    if (existingSection != null) {
      boardId = existingSection.boardId
      // Every subsection is marked selected, including the root. The root stays in
      // boardSubsections but is removed from what the picker shows and from the baseline.
      for (subsection in existingSection.subsections) {
        subsection.isSelected = true
      }
      boardSubsections = existingSection.subsections
      rootTopicRemoteId = existingSection.rootTopic?.remoteid
      // Don't show the root topic in the list.
      topicPicker.showSelectedTopics(existingSection.subsections.filter { it.remoteid != rootTopicRemoteId })
      initialTopics = existingSection.subsections.filter { it.remoteid != rootTopicRemoteId }.toMutableSet()
      selectedTopics = initialTopics
      version = existingSection.version
    } else {
      // No matching board: boardId stays null and version stays -1, so the next save creates a
      // board rooted at this section.
      rootTopicRemoteId = section.tocRemoteId
    }
  }

  private fun handleSearchResults(searchResponse: SectionSearchResponse) {
    // Convert to TopicInfo and exclude root topic.
    val topics = searchResponse.searchResultItems
       .filter { it.remoteid != rootTopicRemoteId }
       .map { TopicInfo().apply {
          feedType = "topic"
          remoteid = it.remoteid as String
          title = it.title
        }

       }

    // Show the results on the UI thread.
    contentView.post { showSearchResults(topics) }
  }

  private fun showSearchResults(topicList: List<TopicInfo>) {
    topicPicker.showSearchResults(topicList)
  }

  /**
   * The back arrow and the search icon swap places. The back handler is registered only while
   * search is active, so Back leaves search before it closes the sheet.
   */
  private fun setSearchActive(active: Boolean) {
    navBackButton.visibility = if (active) View.VISIBLE else View.GONE
    searchIcon.visibility = if (active) View.GONE else View.VISIBLE

    if (active) {
      flipboardActivity.addOnBackPressedListener(backHandler)

      // Activate soft keyboard with search field pre-selected.
      searchBar.requestFocus()
      IntentUtil.showSoftKeyboard(searchBar.context, searchBar, 0)
    } else {
      flipboardActivity.removeOnBackPressedListener(backHandler)
    }
  }

  private fun submitEditUsage() {
    val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
    // success is 1 only after onBoardSaved. target_id lists boardSubsections ids joined by commas,
    // for example "a,b,c".
    event.set(UsageEvent.CommonEventData.success, if (saved) 1 else 0)
    event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
    event.set(UsageEvent.CommonEventData.method, navMethod)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
    event.set(UsageEvent.CommonEventData.target_id, boardSubsections.joinToString(",", transform = TopicIdExtractor))
    event.set(UsageEvent.CommonEventData.section_id, this.section.tocRemoteId)
    event.submit()
  }

  /**
   * Every path ends in the same chain: the button is restored when the save ends, and the sheet
   * closes on success or an error bar appears on failure.
   */
  private fun saveTopicChanges(removes: Set<TopicInfo>, adds: Set<TopicInfo>, version: Int,
      sheet: BottomSheetLayout) {
    // Disable the button until the operation finishes.
    doneButton.showLoading(null)
    doneButton.setEnabled(false)

    val save: Observable<*>

    // Cover stories have no board. Removed topics are unfollowed, then followed sections are
    // removed and added on the user object.
    if (section.isCoverStories) {
      // Cover stories are saved by updating the user's followed topics.
      val followedRemoved = removes
          .filter { FavoritesManager.containsRemoteId(it.remoteid) }

      val sections: List<Section> = followedRemoved
          .map { FlipboardManager.instance.user.getSectionById(it.remoteid) }
          .filter { it.isTopic }

      // fromCallable defers the user updates until subscription, so they run on the IO thread and,
      // when favorites are removed first, only after removeFavorites emits.
      val applyTopicChanges = Observable.fromCallable { applyTopicChangesLazy(removes, adds) }

      val changes = if (sections.isNotEmpty()) {
        FavoritesManager.removeFavorites(sections, "personalize_sheet")
            .flatMap { applyTopicChanges }
      } else {
        applyTopicChanges
      }

      save = changes.subscribeOnIoAndObserveOnMain()
    } else {
      // Empty add or remove lists are sent as null rather than as empty lists.
      val request = if (boardId != null) {
        FlipboardManager.instance.flapClient.client.updateBoardAddAndRemoveSections(
            boardId, if (adds.isEmpty()) {
              null
            } else {
              adds.map { it.remoteid }
            }, if (removes.isEmpty()) {
              null
            } else {
              removes.map { it.remoteid }
            }, version
        )
      } else {
        // A new board gets the added ids plus the root. For example, adds {a, b} with root r sends
        // [a, b, r].
        val proposedTopics = adds
            .map { it.remoteid }
            .plus(rootTopicRemoteId)

        FlipboardManager.instance.flapClient.client
            .createBoard(section.title, rootTopicRemoteId, proposedTopics)
      }

      // onBoardSaved runs on the main thread for each response before completion triggers success.
      save = request
          .subscribeOnIo()
          .observeOnMain()
          .doOnNext { onBoardSaved(it) }
    }

    save
        .doFinally { onSaveFinished() }
        .doOnComplete { onSaveSuccess(sheet) }
        .doOnError { onSaveError(it) }
        .subscribe(EmptyObserver<Any>())
  }

  /**
   * The dialog and button index are not used. The save uses the version held when the button is
   * pressed.
   */
  private fun applyChangesAfterConfirm(removes: Set<TopicInfo>, adds: Set<TopicInfo>,
      sheet: BottomSheetLayout, dialog: DialogInterface, which: Int) {

    saveTopicChanges(removes, adds, version, sheet)
  }

  /**
   * Runs off the main thread inside fromCallable, so any exception here reaches onSaveError.
   */
  private fun applyTopicChangesLazy(removes: Set<TopicInfo>, adds: Set<TopicInfo>) {
    for (topicToRemove in removes) {
      val user = FlipboardManager.instance.user
      val groupSection = user.getSectionById(topicToRemove.remoteid)
      user.removeSection(
          groupSection,
          true,
          "personalize_sheet"
      )
    }

    // Each topic is added at position -1. The fourth argument is true only for the last one, so
    // three adds pass false, false, true.
    for ((i, topicToAdd) in adds.withIndex()) {
      val user = FlipboardManager.instance.user
      val groupSection = user.getSectionById(topicToAdd.remoteid)
      user.addSectionAtPosition(
          groupSection,
          -1,
          true,
          i == adds.size - 1,
          "personalize_sheet",
          null,
          null
      )
    }
  }

  private fun onBoardSaved(boardsResponse: BoardsResponse) {
    // An empty result list changes nothing, so saved stays false and no usage event is sent here.
    boardsResponse.results.firstOrNull()?.let {
      saved = true
      boardSubsections = it.subsections

      // boardId is still null only on the create path, since onBoardSaved does not set it.
      if (boardId == null) {
        // A new board was created.
        boardCreated = true
        User2.events.post(BoardSession(FlipboardManager.instance.user, it.remoteid))
        MagazineActions.submitMagazineEvent("topical_board", 1, navFrom, it)
      }

      submitEditUsage()
    }
  }

  private fun onSaveFinished() {
    doneButton.hideLoading()
    doneButton.setEnabled(true)
  }

  private fun onSaveSuccess(sheet: BottomSheetLayout) {
    MessageBar.showSuccess(flipboardActivity, flipboardActivity.getString(R.string.fine_tune_saved))
    // The sheet is dismissed before the section refresh is requested. Dismissal triggers
    // BottomSheetDismissListener, which sees saved as already set.
    sheet.dismissSheet()

    FeedUpdater.refreshSection(section, false, false)
  }

  private fun onSaveError(error: Throwable) {
    MessageBar.showError(flipboardActivity, flipboardActivity.getString(R.string.fine_tune_save_failed))
  }

  /**
   * Set differences rely on TopicInfo equality. For example, initial {A, B} and selected {B, C}
   * give adds {C} and removes {A}.
   */
  private fun computeTopicDiff(): Pair<Set<TopicInfo>, Set<TopicInfo>> {
    return Pair(
      selectedTopics.subtract(initialTopics),
      initialTopics.subtract(selectedTopics)
    )
  }

  /**
   * Each returned group is emitted separately and added on the main thread. Completion clears the
   * section's profileLoaded flag.
   */
  private fun loadCustomizeBoard() {
    FlipboardManager.instance.flapClient.client.customizeBoard(rootTopicRemoteId)
          .subscribeOnIo()
          // Flatten out groups.
          .flatMap { Observable.fromIterable(it.groups) }
          .observeOnMain()
          .doOnNext { addGroupTopics(it) }
          .doOnComplete { releaseSectionLoading() }
          .subscribe(EmptyObserver<TopicGroup>())
  }

  private fun addGroupTopics(group: TopicGroup) {
    val groupTitle = group.title
    // Don't include root topic.
    val groupTopics = group.subsections
        .filter { it.remoteid != rootTopicRemoteId }
        .toList()
    topicPicker.addTopicGroup(TopicGroup2(groupTitle, groupTopics))

    // While profileLoaded is set, topics flagged preselect are selected automatically. They are
    // not in initialTopics, so they count as adds when saving.
    if (section.profileLoaded) {
      val preselectedTopics = group.subsections
          .filter { it.preselect }
      preselectedTopics.forEach { it.isSelected = true }
      selectedTopics = selectedTopics + preselectedTopics

      topicPicker.refreshSelection()
    }
  }

  /**
   * Runs after all groups are added, so automatic preselection happens only during this first load
   * after a profile load.
   */
  private fun releaseSectionLoading() {
    section.profileLoaded = false
  }

  private object TopicTitleFormatter: (TopicInfo) -> CharSequence {
    /**
     * The title gets a "#" prefix, and trimMargin strips leading whitespace up to a "|" margin on
     * each line.
     */
    override fun invoke(topicInfo: TopicInfo): CharSequence = ("#" + topicInfo.title).trimMargin()
  }

  private object TopicIdExtractor: (TopicInfo) -> CharSequence {
    /**
     * Supplies each topic's remote id for the comma-joined target_id.
     */
    override fun invoke(topicInfo: TopicInfo) = topicInfo.remoteid
  }

  class BottomSheetDismissListener(
      private val notifyDismissed: (Boolean) -> Unit,
      private val owner: TopicCustomizeSheet
  ): OnSheetDismissedListener {

    /**
     * Reports board creation first, then removes the back handler and hides the keyboard. An edit
     * event is logged only when no save succeeded.
     */
    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
      notifyDismissed(owner.boardCreated)
      owner.flipboardActivity.removeOnBackPressedListener(owner.backHandler)
      IntentUtil.hideSoftKeyboard(owner.flipboardActivity)

      if (!owner.saved) {
        owner.submitEditUsage()
      }
      bottomSheetLayout.removeOnSheetDismissedListener(this)
    }
  }

  class SheetOffsetListener(private val view: View): BaseViewTransformer() {
    override fun transformView(position: Float, startOffset: Float, endOffset: Float,
        parent: BottomSheetLayout, sheetView: View) {

      // Places the view so its bottom edge sits at position, keeping it just above the sheet's
      // top. For example, position 1200 with height 150 gives y = 1050.
      view.y = position - view.height
    }
  }

  companion object Launcher {
    fun show(activity: FlipboardActivity, section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        doneTextRes: Int = R.string.done_button,
        cancelTextRes: Int = if (section.isCoverStories) R.string.close_button else R.string.cancel_button,
        onSheetDismissedCallback: (Boolean) -> Unit = {}) {
      // Any sheet already showing is dismissed before a new one is built.
      activity.bottomSheetLayout.dismissSheet()
      val bottomSheet = activity.bottomSheetLayout
      val sheet = TopicCustomizeSheet(section, activity, bottomSheet, navMethod,
          navFrom, doneTextRes, cancelTextRes, onSheetDismissedCallback)
      val pinnedView = sheet.buttonsContainer
      // The peek height is two thirds of the layout height, so a layout 1800 px tall peeks at 1200
      // px.
      bottomSheet.setPeekSheetTranslation(bottomSheet.height * 2f / 3f)
      // The buttons container is pinned through SheetOffsetListener so it moves along with the
      // sheet.
      activity.bottomSheetLayout.showWithSheetView(sheet.contentView, SheetOffsetListener(pinnedView))

      SectionUsageTracker.logShown(section, navFrom, section.tocSection.subsections)
    }
  }
}
