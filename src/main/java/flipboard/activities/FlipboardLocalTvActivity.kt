/*
 * Shows the feed of one local location that the user picks from a spinner. onCreate loads the
 * location list on a background thread. On the main thread it then fills the spinner, picks the
 * saved or default position and embeds a SectionFeedView for that section next to a follow button.
 * Picking another location saves it and relaunches this screen, and the new instance's onStart
 * finishes the older ones. Because the feed view is built only after loading, resumePending and
 * sectionView work together so that onResume/onPause start or stop the feed's loading whether or
 * not the view exists yet.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import extensions.getColorCompat
import extensions.observeOnMain
import extensions.subscribeOnBackground
import app.feed.packages.SectionFeedView
import flipboard.gui.FollowButton
import flipboard.gui.SimpleOnItemSelectedListener
import flipboard.gui.bindView
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.LocalLocationStore
import observers.EmptyObserver

class FlipboardLocalTvActivity : FlipboardActivity() {

    private val backButton: View by bindView(R.id.local_tv_back_button)
    private val locationSelectorContainer: View by bindView(R.id.local_tv_location_selector_container)
    private val loadingView: ProgressBar by bindView(R.id.local_tv_loading)
    private val spinner: Spinner by bindView(R.id.local_tv_location_selector)
    private val contentView: ViewGroup by bindView(R.id.local_tv_content)
    private val followButton: FollowButton by bindView(R.id.local_tv_follow_button)

    private val sectionViewModel: SectionActivity.SectionViewModel by lazy { ViewModelProvider(this).get(SectionActivity.SectionViewModel::class.java) }
    private var sectionView: SectionFeedView? = null
    private var currentSection: Section? = null
    /**
     * Set when onResume runs before the feed view exists. onSectionsLoaded uses it to start
     * loading once the view is built, and onPause clears it so a paused screen does not start
     * loading.
     */
    private var resumePending = false
    /**
     * Set in onStop so that the following onStart tells the feed view it returned from the
     * background; it stays false on the very first start.
     */
    private var wasStopped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableDeepDrawer(true)
        setContentView(R.layout.activity_local_tv)
        loadingView.indeterminateDrawable.setColorFilter(getColorCompat(R.color.inverse_background), PorterDuff.Mode.SRC_IN)
        backButton.setOnClickListener { finishOnBackClick(it) }
        sectionViewModel.setNavFrom("flipboard_tv_home")
        // The sections load off the main thread, but both handlers run on the main thread through
        // observeOnMain because they touch views. On error only the progress bar is hidden and no
        // feed view is created.
        LocalLocationStore.loadSections()
                .subscribeOnBackground()
                .observeOnMain()
                .doOnNext { sections -> onSectionsLoaded(savedInstanceState, sections) }
                .doOnError { onSectionsLoadFailed(it) }
                .subscribe(EmptyObserver())
    }

    /**
     * Selection order: the saved position if it is above -1, else the default position if it is
     * above -1, else 0. For example, saved -1 and default 3 select 3. If the list has no entry at
     * that index (for instance an empty list), getOrNull gives null, no feed is built, and
     * sectionView and currentSection stay null.
     */
    private fun onSectionsLoaded(savedInstanceState: Bundle?, sections: List<ValidSectionLink>) {
        loadingView.visibility = View.GONE
        val index = LocalLocationStore.findSavedLocationPosition()
        var selectedIndex = 0
        if (index > -1) {
            selectedIndex = LocalLocationStore.findSavedLocationPosition()
        } else {
            if (LocalLocationStore.defaultLocationPosition > -1) {
                selectedIndex = LocalLocationStore.defaultLocationPosition
            }
        }
        spinner.adapter = ArrayAdapter(this, R.layout.local_location_item, sections.map { it.title })
                .also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        spinner.setSelection(selectedIndex)
        // The spinner can report the position that is already selected. Comparing against this
        // captured value makes that callback a no-op instead of saving and relaunching.
        val initialSelectedIndex = selectedIndex
        spinner.onItemSelectedListener = object : SimpleOnItemSelectedListener() {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Reopen the screen for the newly chosen location
                if (position != initialSelectedIndex) {
                    LocalLocationStore.saveLocation(position)
                    // The new instance carries the finish-others extra, so it closes this one from
                    // its onStart. finishCurrentActivity only suppresses the transition animation.
                    start(this@FlipboardLocalTvActivity, finishCurrentActivity = true)
                }
            }
        }
        locationSelectorContainer.visibility = View.VISIBLE
        val link = sections.getOrNull(selectedIndex)
        if (link != null) {
            val section = FlipboardManager.instance.user.getSectionById(link.remoteId, null, link.title, link.service, null, false)
            followButton.section = section
            followButton.setFollowingAlignment(true)
            followButton.from = "flipboard_tv_home"
            // The embedded feed view receives the activity's saved state, and its content view is
            // added into the local_tv_content container.
            SectionFeedView(this, sectionViewModel, section, "flipboard_tv_home", collection = false, showProfile = false, embedded = true).apply {
                this.onCreate(savedInstanceState)
                this@FlipboardLocalTvActivity.contentView.addView(this.contentView)
                // onResume already ran while the view was missing, so loading starts here instead.
                if (resumePending) {
                    resumePending = false
                    this.setLoading(true, true)
                }
                sectionView = this
                currentSection = section
            }
        }
    }

    private fun onSectionsLoadFailed(throwable: Throwable) {
        loadingView.visibility = View.GONE
    }

    override fun onDestroy() {
        // sectionView is null if the sections never loaded or had no entry at the selected index.
        sectionView?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Passes whichever section was built; this is null when no feed was created.
        FlipboardManager.instance.markItemRead(currentSection, null)
    }

    override fun onPause() {
        super.onPause()
        resumePending = false
        // Stops the feed from loading while the screen is not in the foreground.
        sectionView?.setLoading(false, true)
    }

    override fun onResume() {
        super.onResume()
        // With a feed view, loading resumes directly; without one, it is deferred through
        // resumePending.
        sectionView?.let {
            it.setLoading(true, true)
        } ?: let {
            resumePending = true
        }
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            // Close any other open instances of this screen
            FlipboardManager.instance.postDelayedFunction(300) {
                FlipboardActivity.forEachActivityOfType(FlipboardLocalTvActivity::class.java) {
                    if (it !== this) {
                        it.finish()
                    }
                }
                intent.removeExtra("should_finish_other_section_activities")
            }
        }
        // Skipped on the first start; it runs only after an onStop.
        if (wasStopped) {
            sectionView?.setNavFromBackground()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    /**
     * Null until the feed view has been created.
     */
    override fun getFeedItems() = sectionView?.feedItems

    private fun finishOnBackClick(v: View) {
        finish()
    }

    companion object {
        /**
         * Every launch through here sets the extra that makes the new instance close the other
         * instances.
         */
        fun start(activity: Activity, finishCurrentActivity: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java)
            intent.putExtra("should_finish_other_section_activities", true)
            activity.startActivity(intent)
            if (finishCurrentActivity) {
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    override fun getPageName(): String {
        return "section"
    }
}
