/*
 * Runs the curation intro pager during first launch and keeps the progress bar in step with the
 * pager position. On the last page, Next logs an exit event whose time excludes paused periods,
 * then starts login. A successful login completes onboarding and restarts LaunchActivity as a
 * fresh task. Completing onboarding without an existing account adds default sections, follows the
 * stored topics, handles favorites or activation, and refreshes cover stories. In every case it
 * then clears the stored topics and marks first launch done.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.experiments2.BriefingAccountCreationExperiment
import app.experiments2.FtvHomeExperiment
import flipboard.gui.FLProgressBar
import flipboard.gui.bindActivityView
import flipboard.io.FavoritesManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInManager
import onboarding.ExperimentSettings
import res.R
import rx.EmptyObserver
import app.feed.FirstLaunchController
import app.feed.OnboardingState

class CurationEduActivity : FlipboardActivity() {
    /**
     * The current page. onPageSelected keeps it updated, and it drives both the back button and
     * the Next button.
     */
    private var pageIndex: Int = 0
    private var startTime: Long = 0
    private var pauseTime: Long = 0
    /**
     * Total milliseconds spent paused. onResume adds to it and submitExitUsage subtracts it.
     */
    private var pausedDuration: Long = 0
    private val progressBarDelegate by bindActivityView<FLProgressBar>(R.id.progress)
    private val viewPagerDelegate by bindActivityView<ViewPager>(R.id.view_pager)

    private fun getProgressBar(): FLProgressBar {
        return progressBarDelegate
    }

    private fun getViewPager(): ViewPager {
        return viewPagerDelegate
    }

    private fun finishOnboarding(fromLogin: Boolean) {
        completeOnboarding(fromLogin)

        val intent = LaunchActivity.createIntent(this, "firstlaunch")
        // Clearing the task drops the onboarding screens, so LaunchActivity becomes the only
        // activity in the stack.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun submitExitUsage() {
        val exitUsage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        exitUsage.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.curation_edu)
        exitUsage.set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
        // For example, with a start at 10000, now at 70000 and 15000 paused, time_spent is 45000
        // ms.
        exitUsage.set(UsageEvent.CommonEventData.time_spent, SystemClock.elapsedRealtime() - startTime - pausedDuration)
        exitUsage.set(UsageEvent.CommonEventData.success, 1)
        exitUsage.submit()
    }

    private fun completeOnboarding(fromLogin: Boolean) {
        // After a login to an existing account, only the topic cleanup and the first-launch flag
        // below run.
        if (!fromLogin) {
            FtvHomeExperiment.isEligibleForExperiment = true
            FtvHomeExperiment.shouldShowFtvHomeTab()

            FirstLaunchController.addDefaultSections()

            val sectionsToFollow = ArrayList<Section>()
            // With no stored topics the map is empty, lastIndex is -1 and the loop never runs.
            val topics = ExperimentSettings.loadTopics() ?: emptyMap()
            val lastIndex = topics.size - 1
            val topicSections = topics.entries.map { (_, value) ->
                Section(value)
            }
            // Every topic is followed; only the first five are kept for the favorites
            for ((index, topicSection) in topicSections.withIndex()) {
                if (index < 5) {
                    sectionsToFollow.add(topicSection)
                }
                // Every topic is followed, and true is passed only for the final one. With seven
                // topics, indexes 0–4 go to favorites, all seven are followed, and only index 6
                // gets true.
                FlipboardManager.instance.user.followSection(topicSection, true, index == lastIndex, "firstlaunch", null, null)
            }
            ExperimentSettings.markTopicsFollowed(true)

            val mgr = FlipboardManager.instance
            // Guests are tracked only when an account is pending; otherwise their onboarding state
            // is reset to 0. Signed-in users are always tracked and get up to five favorites.
            if (mgr.user.isGuest) {
                if (AccountSignInManager.hasPendingAccount()) {
                    AccountSignInManager.trackActivation("firstlaunch")
                } else {
                    OnboardingState.setOnboardingState(0)
                }
            } else {
                AccountSignInManager.trackActivation("firstlaunch")
                if (!sectionsToFollow.isEmpty()) {
                    FavoritesManager.addFavorites(sectionsToFollow, "firstlaunch").subscribe(EmptyObserver())
                }
            }

            val section = mgr.user.coverStories
            // The refresh runs only when the user has a cover stories section, and receives every
            // topic section.
            section?.let { FeedUpdater.refreshSection(it, true, false, resultSectionRemoteIds = topicSections) }
        }

        // Runs whether or not the user logged into an existing account.
        ExperimentSettings.storeTopics(null)

        FlipboardManager.instance.markFirstLaunchDone()
    }

    private fun setProgress(progress: Float) {
        // Progress is (position + 1) × 100 / page count. With three pages, a scroll halfway off
        // page 0 gives 1.5 × 100 / 3 = 50, page 0 shows 33.3 and the last page shows 100.
        getProgressBar().setProgress((progress + 1) * 100f / IntroPage.values().size)
    }

    override fun onBackPressed() {
        // Back steps through the pages; only on the first page does it leave the activity.
        if (pageIndex > 0) {
            getViewPager().currentItem = pageIndex - 1
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cleared because this screen runs while first launch is still incomplete;
        // markFirstLaunchDone is called only when onboarding finishes.
        checkFirstLaunch = false

        setContentView(R.layout.activity_curation_edu)

        val viewPager = getViewPager()
        viewPager.adapter = IntroPagerAdapter()
        viewPager.currentItem = pageIndex
        setProgress(pageIndex.toFloat())
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // While dragging, the fractional offset makes the bar move smoothly between page
                // values.
                setProgress(position + positionOffset)
            }

            override fun onPageSelected(position: Int) {
                pageIndex = position

                setProgress(position.toFloat())
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        findViewById<View>(R.id.next_page_button).setOnClickListener { view ->
            if (pageIndex < IntroPage.values().size - 1) {
                getViewPager().currentItem = pageIndex + 1
            } else {
                submitExitUsage()

                AccountLoginActivity.startLoginForResultFrom(
                        this,
                        "firstlaunch",
                        inFirstLaunch = true,
                        showSkipButton = !BriefingAccountCreationExperiment.getRequireAccountCreation(),
                        requestCode = 1337) { result ->
                    if (result.isSuccessful) {
                        // A failed or cancelled login leaves the user on the last page.
                        finishOnboarding(result.loggedIntoExistingAccount)
                    }
                }
            }
        }

        val enterUsage = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        enterUsage.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.curation_edu)
        enterUsage.set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
        enterUsage.submit()

        startTime = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        super.onPause()
        pauseTime = SystemClock.elapsedRealtime()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume pauseTime is still 0, so nothing is added. A pause at 20000 followed
        // by a resume at 26000 adds 6000.
        if (pauseTime > 0) {
            pausedDuration += SystemClock.elapsedRealtime() - pauseTime
        }
    }

    override fun getScreenName(): String {
        return "curation_edu"
    }
}
