/*
 * Runs a first-launch screen where the user picks topics from editorial boards fetched from the
 * recommended-boards endpoint, shown as rows of four tag views by a RecyclerView adapter that
 * takes its item list and state from BoardAdapter. The picks and the ids of every topic bound on
 * screen live in a ViewModel, and each tap updates both the selection and the continue button,
 * which unlocks at three picks. Continue logs an exit event and starts account login with an
 * optional skip, while the login button starts login only. On a successful result,
 * finishOnboarding saves the picks as sections and favorites unless an existing account was used,
 * then restarts the task at LaunchActivity. A failed load shows a message, reports to
 * CrashReporter and shows a retry button that runs the load again.
 */
package flipboard.activities

import ads.TopicTagRow
import account.TabStateViewModel
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.experiments2.BriefingAccountCreationExperiment
import experiments.FirstLaunchTest
import app.experiments2.FtvHomeExperiment
import app.feed.CrashReporter
import app.feed.FirstLaunchController
import app.feed.OnboardingState
import flipboard.gui.IconButton
import flipboard.gui.MessageBar
import flipboard.gui.TopicTagView
import flipboard.gui.bindActivityView
import flipboard.gui.board.BoardAdapter
import flipboard.gui.board.BoardAdapter.Item.TopicRow
import flipboard.gui.lazyColor
import flipboard.gui.section.bindLegalInfo
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInManager
import extensions.observeOnMainThread
import extensions.subscribeOnIo
import observers.EmptyObserver
import reactive.EventStream
import res.ColorRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import settings.ExperimentSettings

/**
 * Open so a subclass can change navFrom, the topic source, the login flow and how onboarding
 * finishes.
 */
open class TopicPickerActivity : FlipboardActivity() {
    private val disabledColor by lazyColor(ColorRes.disabled_button)
    private val enabledColor by lazyColor(ColorRes.enabled_button)

    /**
     * Scoped to this activity through ViewModelProvider, so selections and shown ids outlive view
     * recycling; getTabStateViewModel also returns it.
     */
    protected val viewModel by lazy { ViewModelProvider(this).get(TopicPickerViewModel::class.java) }
    private val loginButton: View by bindActivityView(IdRes.topic_picker_login_button)
    private val continueButton: IconButton by bindActivityView(IdRes.topic_picker_continue_button)
    private val legalInfoTextView: TextView by bindActivityView(IdRes.topic_picker_legal_info)
    private val retryButton: View by bindActivityView(IdRes.topic_picker_retry_button)

    /**
     * One listener is shared by every tag view in every row; the topic clicked is read from the
     * view's tag, which bindRow sets.
     */
    private val topicClickListener = View.OnClickListener { v -> onTopicTagClicked(this, v) }

    /**
     * Each show method changes BoardAdapter's state and then calls notifyDataSetChanged, so the
     * RecyclerView reads the item list again.
     */
    private inner class TopicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The 4 is the number of topics per row and matches the TopicRowHolder(4) built in
         * onCreateViewHolder.
         */
        private val boardAdapter = BoardAdapter(this@TopicPickerActivity, 4)
        /**
         * Does not notify by itself; onTopicsLoaded calls showTopicsList straight after, and that
         * call refreshes the list.
         */
        fun setTopics(mainListTopics: List<TopicInfo>) {
            boardAdapter.setMainListTopics(mainListTopics)
        }

        fun showEmpty() {
            boardAdapter.setState(BoardAdapter.State.HIDE_ALL)
            notifyDataSetChanged()
        }

        fun showLoading() {
            boardAdapter.setState(BoardAdapter.State.LOADING)
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            boardAdapter.setState(BoardAdapter.State.TOPICS_LIST)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return boardAdapter.items.size
        }

        override fun getItemViewType(position: Int): Int {
            return boardAdapter.items[position].viewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TopicRowHolder) {
                holder.bindRow(boardAdapter.items[position] as TopicRow)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 gets the placeholder layout and any other type becomes a four-tag row;
            // onBindViewHolder binds only row holders, so placeholders show their layout
            // unchanged.
            return if (viewType == 1) PlaceholderViewHolder(parent) else TopicRowHolder(4)
        }
    }

    private inner class TopicRowHolder(topicsPerRow: Int) : RecyclerView.ViewHolder(TopicTagRow(this@TopicPickerActivity, topicsPerRow)) {
        private val topicTagViews: List<TopicTagView> = (itemView as TopicTagRow).topicTagViews

        /**
         * Fills the tag views from left to right; with 2 topics and 4 views, indexes 0 and 1 show
         * topics and indexes 2 and 3 are cleared and hidden, so a recycled holder keeps no old
         * text.
         */
        fun bindRow(row: TopicRow) {
            val topics = row.topics
            topicTagViews.forEachIndexed { index, topicTagView ->
                if (index < topics.size) {
                    val topicInfo = topics[index]
                    // A set, so a topic bound again while scrolling is counted once in the
                    // number_items that logExitEvent reports.
                    viewModel.shownTopicIds.add(topicInfo.remoteid)
                    topicTagView.tag = topicInfo
                    topicTagView.setTopicText(topicInfo.title)
                    // Selection is read back from the ViewModel because recycled views do not keep
                    // their own state.
                    topicTagView.isSelected = viewModel.selectedTopics.containsKey(topicInfo.remoteid)
                    topicTagView.visibility = View.VISIBLE
                } else {
                    topicTagView.text = null
                    topicTagView.visibility = View.GONE
                }
            }
        }

        /**
         * Runs once for each holder, so listeners are attached when the holder is created and not
         * on every bind.
         */
        init {
            for (topicTagView in topicTagViews) {
                topicTagView.setOnClickListener(topicClickListener)
                topicTagView.setTouchScalingEnabled(true)
            }
        }
    }

    private class PlaceholderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.topic_picker_placeholder, parent, false))

    protected class TopicPickerViewModel : TabStateViewModel() {
        /**
         * Keyed by remoteid, so a topic is held at most once; as a HashMap, its iteration order,
         * which saveSelectedTopics uses, is not the order of taps.
         */
        val selectedTopics = hashMapOf<String, TopicInfo>()
        val shownTopicIds = hashSetOf<String>()
    }

    /**
     * Hides retry and shows the loading state before subscribing; the results are handled only in
     * the doOnNext and doOnError steps, while EmptyObserver just starts the stream.
     */
    private fun loadTopics(adapter: TopicAdapter, retryLoad: Boolean) {
        retryButton.visibility = View.GONE
        adapter.showLoading()
        loadEditorialBoards()
                .observeOnMainThread()
                .doOnNext { topics -> onTopicsLoaded(adapter, topics) }
                .doOnError { throwable -> onTopicsLoadFailed(adapter, this@TopicPickerActivity, retryLoad, throwable) }
                .subscribe(EmptyObserver())
    }

    private fun onTopicsLoaded(adapter: TopicAdapter, topics: List<TopicInfo>?) {
        // ifEmpty turns an empty list into null, so both a null and an empty result reach the
        // throw; for example emptyList() gives null and then IllegalArgumentException.
        topics?.ifEmpty { null }?.let {
            adapter.setTopics(it)
            adapter.showTopicsList()
        } ?: throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
    }

    /**
     * Hides every item, tells the user, and reports an exception whose message shows whether this
     * load was a retry.
     */
    private fun onTopicsLoadFailed(adapter: TopicAdapter, activity: TopicPickerActivity, retryLoad: Boolean, throwable: Throwable) {
        adapter.showEmpty()
        MessageBar.showMessage(activity, activity.getString(StringRes.topic_picker_load_error))
        val retryMessage = if (retryLoad) "No topics to display in multi-topic picker after retry" else "No topics to display in multi-topic picker"
        CrashReporter.reportException(IllegalStateException(retryMessage, throwable))

        activity.retryButton.visibility = View.VISIBLE
        // Setting the listener again on each failure replaces the earlier one, so a click starts
        // one reload.
        activity.retryButton.setOnClickListener { retryOnClick(activity, adapter, it) }
    }

    private fun retryOnClick(activity: TopicPickerActivity, adapter: TopicAdapter, v: View) {
        // Passes retryLoad true, so a second failure is reported with the after-retry message.
        activity.loadTopics(adapter, true)
    }

    override fun getPageName() = "topic_picker"
    /**
     * Sent with the usage events, the legal info, both login starts and every section added in
     * saveSelectedTopics.
     */
    protected open val navFrom = "firstlaunch"

    /**
     * Fetches on the IO scheduler for the client's test group and maps the response to its
     * editorial results on the main thread.
     */
    protected open fun loadEditorialBoards(): EventStream<List<TopicInfo>> {
        return FlipboardManager.instance.flapClient.client
                .getRecommendedBoards(FirstLaunchTest.clientTestGroup)
                .subscribeOnIo()
                .observeOnMainThread()
                .map { extractEditorialBoards(it) }
    }

    /**
     * Extract the editorial boards from the result of the recommended boards endpoint.
     */
    private fun extractEditorialBoards(boards: RecommendedBoards): List<TopicInfo> = boards.editorialResults

    private fun updateContinueButton() {
        // Three picks are needed; with one selected, remainingTopics is 2, the text is formatted
        // with 2, and the button is disabled and tinted gray.
        if (viewModel.selectedTopics.size < 3) {
            val remainingTopics = 3 - viewModel.selectedTopics.size
            continueButton.text = getString(StringRes.topic_picker_choose_more_format, remainingTopics)
            continueButton.isEnabled = false
            continueButton.setBackgroundTintColor(disabledColor)
        } else {
            continueButton.setText(StringRes.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(enabledColor)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        allowNightMode = false
        setContentView(LayoutRes.topic_picker)

        val adapter = TopicAdapter()
        val recyclerView: RecyclerView = findViewById<RecyclerView>(IdRes.topic_picker_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        // Called before any tap, so the button starts disabled and asks for three topics.
        updateContinueButton()
        continueButton.setOnClickListener { v -> onContinueClicked(this, v) }
        loginButton.setOnClickListener { v -> onLoginClicked(this, v) }

        legalInfoTextView.bindLegalInfo(navFrom)
        loadTopics(adapter, retryLoad = false)

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    private fun onTopicTagClicked(activity: TopicPickerActivity, v: View) {
        // The tag is the TopicInfo that bindRow set; the view's own isSelected decides whether the
        // tap adds or removes the topic, and the map follows it.
        val topicInfo = v.tag as TopicInfo
        if (v.isSelected) {
            v.isSelected = false
            activity.viewModel.selectedTopics.remove(topicInfo.remoteid)
        } else {
            v.isSelected = true
            activity.viewModel.selectedTopics[topicInfo.remoteid] = topicInfo
        }
        activity.updateContinueButton()
    }

    private fun onContinueClicked(activity: TopicPickerActivity, v: View) {
        // Reachable only with at least three picks, because the button stays disabled below that;
        // the exit method is logged as unknown.
        activity.logExitEvent(userLoggedIn = false)
        activity.startLoginFlow()
    }

    private fun onLoginClicked(activity: TopicPickerActivity, v: View) {
        // Logs the method as existing_user, then asks for login without a skip button.
        activity.logExitEvent(userLoggedIn = true)

        AccountLoginActivity.startLoginForResultFrom(
            activity = activity,
            navFrom = activity.navFrom,
            isLoginOnly = true,
            inFirstLaunch = true,
            showSkipButton = false,
            requestCode = 24242,
            callback = {
                if (it.isSuccessful && !it.isSkipped) {
                    // finishTopics true means saveSelectedTopics only marks the first launch done
                    // and keeps the picks out of the account.
                    activity.finishOnboarding(finishTopics = true)
                }
            })
    }

    /**
     * Broadcast the exit event
     */
    private fun logExitEvent(userLoggedIn: Boolean) {
        // tap_count is the number of topics selected at exit, not the number of taps, and success
        // is always 1.
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
                .set(UsageEvent.CommonEventData.method, if (userLoggedIn) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
                .set(UsageEvent.CommonEventData.number_items, viewModel.shownTopicIds.size)
                .set(UsageEvent.CommonEventData.tap_count, viewModel.selectedTopics.size)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()
    }

    override fun getTabStateViewModel(): TabStateViewModel = viewModel

    protected open fun finishOnboarding(finishTopics: Boolean) {
        // The flags clear the back stack, so Back cannot return to the picker after onboarding.
        saveSelectedTopics(latestAccount = finishTopics)
        val next = LaunchActivity.createIntent(this, navFrom)
        next.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(next)
    }

    protected fun saveSelectedTopics(latestAccount: Boolean) {
        // When true, only markFirstLaunchDone below runs; no sections, favorites or activation
        // tracking are added.
        if (!latestAccount) {
            FtvHomeExperiment.isEligibleForExperiment = true
            FtvHomeExperiment.shouldShowFtvHomeTab()
            FirstLaunchController.markTopicsSelected()
            val newFavorites = arrayListOf<Section>()
            val selectedTopics = viewModel.selectedTopics
            // With 4 picks lastIndex is 3, so only the fourth addSectionAtPosition call passes
            // true for index == lastIndex; an empty selection gives -1 and no call matches.
            val lastIndex = selectedTopics.size - 1
            val selectedSections = selectedTopics.entries
                    .map { Section(it.value) }
            selectedSections.forEachIndexed { index, section ->
                // Only the first few sections become favorites
                if (index < 5) {
                    newFavorites.add(section)
                }
                FlipboardManager.instance.user.addSectionAtPosition(section, -1, true, index == lastIndex, navFrom, null, null)
            }

            ExperimentSettings.setFirstLaunchFlag(true)
            // A signed-in user is tracked as activated only with existing non-dynamic favorites or
            // new ones, otherwise the onboarding state is set to 0; a signed-out user is always
            // tracked.
            if (FlipboardManager.instance.user.isLoggedIn) {
                if (FavoritesManager.countNonDynamicFavorites() > 0 || newFavorites.isNotEmpty()) {
                    AccountSignInManager.trackActivation(navFrom)
                } else {
                    OnboardingState.setOnboardingState(0)
                }
            } else {
                AccountSignInManager.trackActivation(navFrom)
            }
            // The first five picks become favorites, for a new account as for a signed-out user.
            if (!newFavorites.isEmpty()) {
                // Subscribing starts the add; its result is ignored.
                FavoritesManager.addFavorites(newFavorites, navFrom).subscribe(EmptyObserver())
            }

            val coverStoriesSection = FlipboardManager.instance.user.coverStories
            // Refreshes cover stories, when the user has that section, with the new sections
            // passed as the expected result ids.
            coverStoriesSection?.let { FeedUpdater.refreshSection(it, true, false, resultSectionRemoteIds = selectedSections) }
        }
        // Runs on both branches, so first launch is marked done whether or not topics were saved.
        FlipboardManager.instance.markFirstLaunchDone()
    }

    protected open fun startLoginFlow() {
        BriefingAccountCreationExperiment.isEligibleForExperiment = true
        BriefingAccountCreationExperiment.getRequireAccountCreation()
        // Skipping sign-in, which keeps the anonymous account, is offered only when account
        // creation is not required.
        val optionalSignInMode = !BriefingAccountCreationExperiment.getRequireAccountCreation()
        // Both login starts use request code 24242.
        AccountLoginActivity.startLoginForResultFrom(
            activity = this, navFrom = navFrom,
            inFirstLaunch = true,
            showSkipButton = optionalSignInMode, requestCode = 24242, callback = { loginResultResponse ->
                if (loginResultResponse.isSuccessful()) {
                    // A new account, or any successful result that was not an existing-account
                    // login, saves the picks; an existing account skips them as with the login
                    // button.
                    finishOnboarding(loginResultResponse.loggedIntoExistingAccount)
                }
            })
    }

    companion object {
        /**
         * Starts the picker with a plain intent and no task flags.
         */
        fun start(context: Context) {
            val intent = Intent(context, TopicPickerActivity::class.java)
            context.startActivity(intent)
        }
    }
}
