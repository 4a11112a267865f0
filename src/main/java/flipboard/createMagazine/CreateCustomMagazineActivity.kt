/*
 * Runs a bottom-sheet screen that creates a magazine, a group magazine or a board, chosen by the
 * "magazine_type" extra that launch writes and onCreate turns into the first Mode. The Mode
 * property drives the UI: setting it switches the ViewFlipper page, swaps the labels, shows or
 * hides the privacy toggle, and moves back-press listeners between modes. For boards, the create
 * button first opens a source picker and optionally a search page stacked on top of it, and only
 * then sends the board request. Both create paths run the network call on an IO thread, handle the
 * result on the main thread, and finish with RESULT_OK plus "magazine_id" and "add_to_home"
 * extras. finish() is overridden to slide the sheet away before the activity really closes.
 */
package flipboard.createMagazine

import ads.MagazineActions
import ads.MagazineUsageTracker
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.SwitchCompat
import dialogs.AlertDialogBuilder
import extensions.getColorCompat
import extensions.hideSoftKeyboard
import extensions.observeOnMain
import extensions.subscribeOnIo
import extensions.toNullIfBlank
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.OnBackPressedListener
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindActivityView
import flipboard.gui.search.SourceSearchPresenter
import flipboard.io.FavoritesManager
import flipboard.service.BoardSession
import flipboard.service.FlipboardManager
import flipboard.service.GroupMagazineCreated
import flipboard.service.IllegalSessionStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.User2
import flipboard.util.FlipboardLog
import helpers.setTitleFromResource
import reactive.EmptyObserver
import res.AnimRes
import res.ColorRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import sources.SourcePickerPresenter
import io.reactivex.rxjava3.core.Observable
import app.text.events.textChanges

/**
 * Magazine creation modal.
 * Allows creating magazines, group magazines, and boards.
 */
class CreateCustomMagazineActivity : FlipboardActivity() {

    /**
     * The sheet that onCreate slides in and that finish slides out while the flipper shows its
     * first page.
     */
    private val contentSheetView: View by bindActivityView(IdRes.create_magazine_content)
    private val spaceView: View by bindActivityView(IdRes.create_magazine_space)
    /**
     * Its non-blank state, watched in onCreate, enables or disables the create button.
     */
    val titleView: FLEditText by bindActivityView(IdRes.create_magazine_title)
    private val descriptionView: FLEditText by bindActivityView(IdRes.create_magazine_description)
    private val createButton: IconButton by bindActivityView(IdRes.create_magazine_button)
    private val privacyTextView: TextView by bindActivityView(IdRes.create_magazine_privacy_text)
    private val privacyToggle: SwitchCompat by bindActivityView(IdRes.create_magazine_privacy_toggle)
    private val modeTextView: TextView by bindActivityView(IdRes.create_magazine_mode)
    private val viewFlipper: ViewFlipper by bindActivityView(IdRes.create_magazine_view_flipper)

    /**
     * Read once from the launching intent in onCreate; when true, each create path also adds the
     * new item as a favorite and reports the flag back in the result.
     */
    private var addToHome: Boolean = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var sectionTitle: String? = null
    private var sectionId: String? = null
    /**
     * Setting this runs the whole mode switch. An old listener is removed only when the new type
     * is equal or lower, so BoardMode (1) to SearchMode (2) keeps the board listener, and
     * SearchMode back to BoardMode removes the search one.
     */
    var mode: Mode = Mode.Empty()
        set(value) {
            if (field.type >= value.type) {
                field.backPressedListener?.let {
                    removeOnBackPressedListener(it)
                }
            }
            // Empty, BoardMode and SearchMode show the board texts and hide the privacy toggle.
            // MagazineMode and GroupMagazineMode use the magazine texts.
            val isSearchOrEmpty = value is Mode.Empty || value is Mode.BoardMode || value is Mode.SearchMode
            if (isSearchOrEmpty) {
                privacyTextView.setText(StringRes.board_privacy_text)
            } else {
                privacyTextView.setText(StringRes.magazine_privacy_text)
            }
            field = value
            // type is used directly as the flipper index, so page 1 must be the picker view and
            // page 2 the search view; this holds only if the views are added in that order before
            // the mode changes.
            viewFlipper.displayedChild = value.type
            value.backPressedListener?.let {
                addOnBackPressedListener(it)
            }
            privacyToggle.visibility = if (isSearchOrEmpty) View.INVISIBLE else View.VISIBLE
            modeTextView.setText(if (isSearchOrEmpty) {
                StringRes.board_mode_title
            } else if (value is Mode.GroupMagazineMode) {
                StringRes.group_magazine_mode_title
            } else {
                StringRes.magazine_mode_title
            })
        }
    /**
     * Ids of the sources chosen in the picker, updated by the picker callback and sent with
     * createBoard; an empty list keeps the board button disabled in showMainModeView.
     */
    private var remoteIds: List<String> = emptyList()
    /**
     * The search page, kept so showMainModeView can remove exactly that view from the flipper.
     */
    private var overlayView: View? = null

    /**
     * key is the integer passed in the "magazine_type" extra; any unknown value falls back to
     * Empty in onCreate, just as Board does.
     */
    enum class MagazineType(val key: Int) {
        Board(0), Magazine(1), GroupMagazine(2)
    }

    /**
     * type is both the flipper page and the depth used by the mode setter; lastMode is the mode
     * that showMainModeView goes back to, and backPressedListener is registered while the mode is
     * active.
     */
    sealed class Mode(
        val type: Int,
        val lastMode: Mode?,
        val backPressedListener: OnBackPressedListener?
    ) {
        class Empty : Mode(0, null, null)
        class MagazineMode : Mode(0, null, null)
        class GroupMagazineMode : Mode(0, null, null)
        class BoardMode(lastMode: Mode, onBackPressedListener: OnBackPressedListener) : Mode(1, lastMode, onBackPressedListener)
        class SearchMode(lastMode: Mode, onBackPressedListener: OnBackPressedListener) : Mode(2, lastMode, onBackPressedListener)
    }

    /**
     * Sends the board request, then on success posts a BoardSession for the first result and, if
     * addToHome is set, waits for the favorite call before passing the response on unchanged.
     */
    private fun createBoard(
        title: String,
        description: String,
        remoteIds: List<String>
    ) {
        createButton.startLoading(getString(StringRes.creating))
        // A blank description is sent as null.
        val observable = FlipboardManager.instance.flapClient.client
            .createBagBoard(title, description.ifBlank { null }, remoteIds)
            .subscribeOnIo()
            .flatMap { response ->
                User2.eventBus.post(
                    BoardSession(
                        FlipboardManager.instance.currentUser,
                        response.results.first().remoteid
                    )
                )
                // The map keeps the original response flowing downstream, so doOnNext can still
                // read results[0].
                if (addToHome) {
                    FavoritesManager.addFavorite2(
                        Section(response.results.first()),
                        "board_creation"
                    ).map { response }
                } else {
                    Observable.just(response)
                }
            }
        // doAfterTerminate stops the spinner after either success or error, but not when the
        // stream is disposed early.
        observable.observeOnMain()
            .doAfterTerminate { createButton.stopLoading() }
            .doOnError {
                // Status 0 reports failure; the success branch reports 1 with the created result.
                MagazineActions.submitMagazineEvent("bag_feed", 0, navFrom)
                AlertDialogBuilder().run {
                    setTitleResource(StringRes.generic_error_title)
                    setMessageResource(
                        if (it is IllegalSessionStateException) {
                            StringRes.session_error_message
                        } else {
                            StringRes.generic_error_message
                        }
                    )
                    show(this@CreateCustomMagazineActivity, "error_creating_board")
                    it.printStackTrace()
                }
            }
            .doOnNext { response ->
                MagazineActions.submitMagazineEvent("bag_feed", 1, navFrom, response.results[0])
                val intent = Intent()
                intent.putExtra("magazine_id", response.results[0].remoteid)
                intent.putExtra("add_to_home", addToHome)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            .subscribe(EmptyObserver())
    }

    /**
     * Reads privacy from the toggle, creates the magazine, adds it to the current user, and
     * optionally favorites it, passing the magazine object along each step.
     */
    private fun createMagazine() {
        createButton.startLoading(getString(StringRes.creating))
        val magazineVisibility = if (privacyToggle.isChecked) {
            MagazineVisibility.privateMagazine
        } else {
            MagazineVisibility.publicMagazine
        }
        // A blank description is converted to null before it is sent.
        val observable = FlipboardManager.instance.flapClient.client
            .createMagazine(
                titleView.text.toString(),
                descriptionView.text?.run { toNullIfBlank()?.toString() },
                magazineVisibility.key
            )
            .subscribeOnIo()
            .map { it.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }
            .flatMap { magazine ->
                FlipboardManager.instance.currentUser.addMagazine(magazine)
                // The favorite Section is built from the new magazine and is marked private when
                // its visibility equals the private one.
                if (addToHome) {
                    FavoritesManager.addFavorite2(
                        Section(
                            magazine.remoteid, "magazine", magazine.title, "flipboard",
                            null, magazine.magazineVisibility == MagazineVisibility.privateMagazine
                        ),
                        "magazine_creation"
                    ).map { magazine }
                } else {
                    Observable.just(magazine)
                }
            }
        // doFinally also resets the button if the subscription is disposed, not only after success
        // or error.
        observable.observeOnMain()
            .doFinally { createButton.stopLoading() }
            .doOnError {
                MagazineActions.submitMagazineVisibilityEvent(
                    magazineVisibility, 0, navFrom, null
                )
                AlertDialogBuilder().run {
                    setTitleResource(StringRes.generic_error_title)
                    setMessageResource(StringRes.generic_error_message)
                    show(this@CreateCustomMagazineActivity, "error_creating_magazine")
                    it.printStackTrace()
                }
            }
            .doOnNext { magazine ->
                if (mode is Mode.GroupMagazineMode) {
                    val currentUser = FlipboardManager.instance.currentUser
                    val section = currentUser.findSectionById(magazine.remoteid)
                        ?: Section(
                            magazine.remoteid, magazine.feedType, magazine.title,
                            magazine.service, magazine.imageURL, !magazine.isMagazineVisible
                        )
                    val topicId = rootTopicId
                    // The GroupMagazineCreated event is posted only when a non-blank root topic id
                    // came in the intent; without one the magazine is still created and returned.
                    if (!topicId.isNullOrBlank()) {
                        User2.eventBus.post(
                            GroupMagazineCreated(
                                currentUser, section, topicId, sectionTitle
                            )
                        )
                    }
                }
                MagazineActions.submitMagazineVisibilityEvent(
                    magazineVisibility, 1, navFrom, magazine.description?.length,
                    FlipboardLog.extractMagazineId(magazine.remoteid),
                    magazine.title
                )
                val intent = Intent()
                intent.putExtra("magazine_id", magazine.remoteid)
                intent.putExtra("add_to_home", addToHome)
                // Lets the caller tell group magazines apart from plain ones in the result.
                if (mode is Mode.GroupMagazineMode) {
                    intent.putExtra("magazine_was_group", true)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            .subscribe(EmptyObserver())
    }

    /**
     * Color and enabled state are always changed together, so the button looks the way it behaves.
     */
    private fun setCreateEnabled(isEnabled: Boolean) {
        createButton.setTextColor(
            getColorCompat(
                if (isEnabled) ColorRes.create_button_enabled else ColorRes.create_button_disabled
            )
        )
        createButton.setEnabled(isEnabled)
    }

    /**
     * Enters board mode: the picker page is added to the flipper first, so the mode change below
     * can show it as page 1.
     */
    private fun showSourcePicker() {
        val presenter = SourcePickerPresenter(
            this,
            { sections ->
                setCreateEnabled(sections.isNotEmpty())
                remoteIds = sections.map { it.remoteId }
            },
            onOpenSearch = { presenter -> showSearchView(presenter) }
        )
        viewFlipper.addView(presenter.view)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_out)
        // Back from the picker removes its page, restores the Next label and returns to Empty; the
        // setter then drops this listener because Empty's type 0 is below 1.
        val listener = OnBackPressedListener {
            viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_in)
            viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_out)
            viewFlipper.removeView(presenter.view)
            createButton.setText(StringRes.next)
            setCreateEnabled(true)
            mode = Mode.Empty()
            true
        }
        // lastMode keeps the previous mode, which showMainModeView restores after search.
        mode = Mode.BoardMode(mode, listener)
        createButton.setText(StringRes.create_board)
        // Board creation stays disabled until the picker callback reports a source.
        setCreateEnabled(false)
        hideSoftKeyboard()
    }

    /**
     * Closes only if the user confirms; cancel just dismisses the dialog.
     */
    private fun confirmDiscard() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitleFromResource(StringRes.discard_changes_title)
            .setMessage(StringRes.discard_changes_message)
            .setPositiveButton(StringRes.discard) { _, _ ->
                finish()
            }
            .setNegativeButton(StringRes.cancel) { _, _ ->
            }
            .show()
    }

    /**
     * Closes at once only when the create button is disabled and the description is blank, e.g. an
     * empty form; any enabled button or typed description asks first.
     */
    private fun handleCloseRequest() {
        if (!createButton.isEnabled && descriptionView.getText().isNullOrBlank()) {
            finish()
        } else {
            confirmDiscard()
        }
    }

    /**
     * Stacks the search page above the picker; picking a result adds it to the picker and returns
     * to it.
     */
    private fun showSearchView(presenter: SourcePickerPresenter) {
        val searchStickyHeaders = SourceSearchPresenter(this, null,
            true,
            { section: Section ->
                presenter.addSection(section)
                showMainModeView()
            }).view
        overlayView = searchStickyHeaders
        viewFlipper.addView(searchStickyHeaders)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_out)
        // In search mode the create button acts as done, since the click handler maps SearchMode
        // to showMainModeView.
        setCreateEnabled(true)
        // Wraps the current BoardMode as lastMode, so leaving search goes back to the picker.
        mode = Mode.SearchMode(
            mode,
            OnBackPressedListener {
                showMainModeView()
                true
            }
        )
    }

    /**
     * Leaves search whether through a result, back, or the button, removing the overlay and
     * restoring the stored mode.
     */
    private fun showMainModeView() {
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_out)
        overlayView?.let {
            viewFlipper.removeView(it)
        }
        overlayView = null
        // From SearchMode this sets BoardMode again; the setter sees type 2 to 1, removes the
        // search listener and registers the board listener.
        mode.lastMode?.let { mode = it }
        setCreateEnabled(remoteIds.isNotEmpty())
    }

    /**
     * Every close path goes through here, so the activity really finishes only when the 300 ms
     * slide-out ends.
     */
    override fun finish() {
        // Page 0 is the form sheet; on the picker or search page the flipper itself is moved
        // instead.
        val contentView: View = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        contentView
            .animate()
            .translationY(contentView.height.toFloat() + createButton.height)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super@CreateCustomMagazineActivity.finish()
                        // Turns off the system transition, since the slide already played.
                        overridePendingTransition(0, 0)
                    }
                }
            )
        createButton
            .animate()
            .translationY(createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
    }

    /**
     * Back goes through the same discard check as tapping outside the sheet; mode listeners
     * registered with addOnBackPressedListener are handled by the base activity.
     */
    override fun onBackPressed() {
        handleCloseRequest()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.create_custom_magazine)
        val intent = intent
        addToHome = intent.getBooleanExtra("add_to_home", false)
        navFrom = intent.getStringExtra("extra_nav_from")
        rootTopicId = intent.getStringExtra("rootTopicId")
        sectionTitle = intent.getStringExtra("title")
        sectionId = intent.getStringExtra("extra_section_id")
        val prefillTitle = intent.getStringExtra("extra_prefill_title")
        // Gives true or false when the extra is present and null when absent, so the toggle below
        // can fall back to a default.
        val prefillMagazineVisibility = intent.getStringExtra("extra_prefill_magazine_visibility")?.run {
            this == MagazineVisibility.privateMagazine.key
        }
        // Missing extra gives 0, which is Board and leads to Empty mode.
        val magazineType = intent.getIntExtra("magazine_type", 0)
        mode = if (magazineType == MagazineType.Magazine.key) {
            Mode.MagazineMode()
        } else if (magazineType == MagazineType.GroupMagazine.key) {
            Mode.GroupMagazineMode()
        } else {
            Mode.Empty()
        }
        // Without a prefilled visibility, group magazines start private and all others start
        // public.
        privacyToggle.isChecked = prefillMagazineVisibility ?: (mode is Mode.GroupMagazineMode)
        spaceView.setOnClickListener { handleCloseRequest() }
        // distinctUntilChanged sends one event each time the title switches between blank and
        // non-blank, not one per keystroke.
        titleView.textChanges()
            .map { !it.isBlank() }
            .distinctUntilChanged()
            .doOnNext {
                setCreateEnabled(it)
            }
            .subscribe()
        // Prefilling after the text watcher is subscribed lets a non-blank title enable the button
        // right away.
        if (prefillTitle != null) {
            titleView.setText(prefillTitle)
            titleView.requestFocus()
        }

        createButton.setOnClickListener {
            // The button's action depends on the mode: Empty opens the picker, BoardMode creates
            // the board, SearchMode returns to the picker, and both magazine modes create a
            // magazine.
            when (val mode = mode) {
                is Mode.Empty -> showSourcePicker()
                is Mode.BoardMode -> createBoard(
                    titleView.getText().toString(),
                    descriptionView.getText().toString(), remoteIds
                )
                is Mode.SearchMode -> showMainModeView()
                is Mode.MagazineMode, is Mode.GroupMagazineMode -> createMagazine()
            }
        }

        // Posted so the views have been laid out and their heights are known; both start
        // off-screen and slide up over 300 ms.
        contentSheetView.post {
            contentSheetView
                .translationY = contentSheetView.height.toFloat() + createButton.height
            contentSheetView
                .animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
            createButton
                .translationY = createButton.height.toFloat()
            createButton
                .animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
        }
        MagazineUsageTracker.logMagazineCreateTap(sectionId, rootTopicId, navFrom)
    }

    companion object {
        /**
         * Every extra is written to the intent, nullable ones included, and the prefill extras
         * only when given; the result comes back to the caller through requestCode.
         */
        fun launch(
            activity: Activity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillMagazineVisibility: MagazineVisibility? = null
        ) {
            val intent = Intent(
                activity, CreateCustomMagazineActivity::class.java
            )
            intent.putExtra(
                "magazine_type",
                type.key
            )
            intent.putExtra("add_to_home", addToHome)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("rootTopicId", rootTopicId)
            intent.putExtra("title", title)
            intent.putExtra("extra_section_id", sectionId)
            prefillTitle?.let {
                intent.putExtra("extra_prefill_title", it)
            }
            prefillMagazineVisibility?.let {
                intent.putExtra("extra_prefill_magazine_visibility", it.key)
            }
            activity.startActivityForResult(intent, requestCode)
            // The default transition is turned off because the sheet animates itself in onCreate.
            activity.overridePendingTransition(0, 0)
        }
    }

    override fun getScreenName(): String {
        return "create_custom_magazine"
    }
}
