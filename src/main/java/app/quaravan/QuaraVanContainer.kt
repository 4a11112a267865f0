/*
 * Shows one feed section inside a container view and keeps the hosted view in step with the rest
 * of the screen. The section can be shown as a scrolling feed view or as a flip view, chosen by
 * the NGL experiment flag. onCreate asks FeedUpdater to refresh the root section. When the
 * refreshed sections arrive, onFeedSectionsUpdated decides between the root section and its first
 * tab subsection. loadSection then tears down the old child and builds the new one, and every
 * ScrollToTopHost call is forwarded to whichever child is current.
 */
package app.quaravan

import ads.ScrollToTopHost
import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.experiments2.NglExperiment
import app.feed.CrashReporter
import app.feed.SectionStateProvider
import util.bindTo
import app.feed.packages.SectionFeedView
import rx.EmptyObserver
import app.usage.UsageEvents
import util.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.PullToRefreshLayout
import flipboard.gui.section.SectionView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardLog
import io.reactivex.rxjava3.subjects.PublishSubject

class QuaraVanContainer(
    private val activity: FlipboardActivity,
    private val model: SectionStateProvider,
    private val rootSection: Section,
    private val navFrom: String,
    private val selectedSection: Section? = null,
    private val feedItem: FeedItem? = null,
    private val usageFilter: UsageEvent.Filter? = null,
    private val showUnderline: Boolean,
    private val subsectionsEnabled: Boolean,
    private val refreshOffset: Int,
    private val showFlipView: Boolean,
    private val onVisibilityChanged: ((visible: Boolean) -> Unit)? = null,
): ScrollToTopHost {

    /**
     * Last value passed to setLoading, kept so that each child created later by loadSection starts
     * in the same loading state.
     */
    private var visible = false
    /**
     * The view currently hosted; null until the first loadSection, and replaced (after onDestroy)
     * each time a different section loads.
     */
    private var child: ScrollToTopHost? = null
    /**
     * Lets loadSection skip rebuilding when the same section is requested again.
     */
    private var currentSection: Section? = null
    /**
     * Accumulated slide of the subsections bar, always kept between minus the bar height and 0.
     */
    private var subsectionsOffset = 0f

    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.quaravan_container_view, null) as ViewGroup
    private val sectionContainer = contentView.findViewById<ViewGroup>(R.id.topic_space_section_container)
    private val subsectionsBar = contentView.findViewById<TopicSpaceSubsectionsBar>(R.id.quaravan_subtopics_bar).apply {
        // The underline is shown only when the subsections feature is off.
        setShowUnderline(!subsectionsEnabled)
    }
    private val loadingView = contentView.findViewById<ProgressBar>(R.id.topic_space_loading)
    /**
     * One holder is handed to every child and to the subsections bar, so a Parcelable stored by
     * one child is still there for the next.
     */
    private val stateHolder = StateHolder()

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // With a bar 120 px tall, scrolling down by 50 moves the offset from 0 to -50, and
            // another 100 gives -150, clamped to -120. Scrolling back up by 30 brings it to -90.
            subsectionsOffset = (subsectionsOffset - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
            subsectionsBar.translationY = subsectionsOffset
        }
    }

    val contentContainer get() = contentView

    init {
        // With subsections enabled, the bar is pushed down by the full-bleed space size.
        if (subsectionsEnabled) {
            val params = subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = activity.resources.getDimensionPixelSize(R.dimen.full_bleed_space_size)
            subsectionsBar.layoutParams = params
        }
        // Tints the indeterminate spinner with the brand red colour.
        loadingView.indeterminateDrawable.setColorFilter(ViewUtils.getColor(activity, R.color.brand_red), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Read once at construction; isEnabled returns it, and it picks the feed view over the flip
     * view.
     */
    private val nglEnabled = NglExperiment.isNglEnabled

    /**
     * Registered as a page listener on the flip view. Moving away from page 0 hands the child's
     * flip view to the activity, and returning to page 0 clears it. A return to page 0 that did
     * not come from the user reports the container as not visible.
     */
    private fun onPageSelected(position: Int, fromUser: Boolean) {
        if (!fromUser && position == 0) {
            onVisibilityChanged?.invoke(false)
        }
        if (position > 0) {
            activity.setFlipView((child as? SectionView)?.pageFlipView)
        } else {
            activity.setFlipView(null)
        }
    }

    private fun loadSection(section: Section, animateSubsections: Boolean, isSubtab: Boolean, useFeedView: Boolean, bundle: Bundle? = null, subsections: List<ValidSectionLink>? = null) {
        // Loading the section already shown does not rebuild anything; it only scrolls the current
        // child back to the top.
        if (currentSection != section) {
            currentSection = section
            // The old child is stopped and destroyed before the new one is built, so two children
            // are never alive at once.
            sectionContainer.removeAllViews()
            child?.setLoading(false, false)
            child?.onDestroy()
            val view: View
            val child: ScrollToTopHost
            if (useFeedView) {
                // Detaches the scroll listener from the outgoing feed view and slides the bar back
                // fully into view over 200 ms.
                if (animateSubsections && subsectionsBar.visibility == View.VISIBLE) {
                    (this.child as? SectionFeedView)?.removeOnScrollListener(scrollListener)
                    subsectionsOffset = 0f
                    subsectionsBar.animate().translationY(0f).setDuration(200).start()
                }

                // Loads started from a subsection tap are reported with the "subtab" source.
                val navFrom = if (!isSubtab) navFrom else "subtab"
                val subsectionsVisible = animateSubsections && subsectionsBar.visibility == View.VISIBLE
                // Read from the bar's current layout, so it is 0 if the bar has not been measured
                // yet.
                val underlineMargin = subsectionsBar.height
                // Tapping a subsection drops the current section from the model's name list and
                // loads the tapped one as a feed view, keeping the same subsection list.
                val onSubsectionSelected = { subsection: ValidSectionLink ->
                    model.sectionNames.remove(section)
                    val newSection = FlipboardManager.instance.user.getSectionByLink(subsection)
                    loadSection(newSection, true, true, true, subsections = subsections)
                }
                val parentSection = if (animateSubsections) rootSection else null
                val sectionView = SectionFeedView(activity, model, section, navFrom, showUnderline, subsectionsEnabled, subsectionsVisible, underlineMargin, onSubsectionSelected, parentSection, subsections, stateHolder, selectedSection, feedItem, usageFilter = usageFilter)
                sectionView.onCreate(null)
                // The bar only follows the feed's scrolling while it is visible.
                if (animateSubsections && subsectionsBar.visibility == View.VISIBLE) {
                    sectionView.addOnScrollListener(scrollListener)
                }
                view = sectionView.contentView
                child = sectionView
            } else {
                // Function references compare equal, so the listeners added to the previous flip view are removed here.
                (this.child as? SectionView)?.pageFlipView?.let {
                    it.removeFlipProgressListener(::onFlipProgressChanged)
                    it.removePageSelectedListener(::onPageSelected)
                }

                val navFrom = if (!isSubtab) navFrom else "subtab"
                // The flip-view child gets the selected subsection callback, which always reloads
                // in flip mode.
                val sectionView = SectionView(
                    navFrom,
                    if (animateSubsections) rootSection else null,
                    selectedSection, feedItem, usageFilter,
                    true, section, subsections, stateHolder,
                    { subsection ->
                        val newSection = FlipboardManager.instance.user.getSectionByLink(subsection)
                        loadSection(newSection, true, true, false, subsections = subsections)
                    },
                    !subsectionsEnabled && !FlipboardManager.instance.user.isReadOnly(),
                    FlipboardManager.instance.isTablet && !section.isEphemeral,
                    showUnderline, subsectionsEnabled || animateSubsections, subsectionsEnabled, false,
                ) { activity }
                sectionView.pageFlipView.addFlipProgressListener(::onFlipProgressChanged)
                sectionView.pageFlipView.addPageSelectedListener(::onPageSelected)
                // Blocks parent touches once the user has flipped past the first page.
                sectionView.pageFlipView.setBlockParentTouchesAfterFirstPage(true)
                child = sectionView
                // Restores from the saved bundle, which is passed only on the first load from
                // onCreate or a default-section load.
                sectionView.onCreate(bundle)

                if (this.showFlipView) {
                    activity.setFlipView(sectionView.pageFlipView)
                }
                val pullToRefreshView = PullToRefreshLayout(activity)
                view = pullToRefreshView
                // The refresh indicator starts at refreshOffset and ends that offset plus the
                // configured start distance.
                pullToRefreshView.setProgressViewOffset(false, refreshOffset, refreshOffset + activity.resources.getDimensionPixelOffset(R.dimen.pull_to_refresh_distance_start))
                pullToRefreshView.setColorSchemeResources(R.color.brand_red)
                // A pull logs a reload usage event, then asks FeedUpdater to refresh. If no
                // refresh was started, the spinner is cleared at once.
                pullToRefreshView.setOnRefreshListener {
                    val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, section)
                    event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
                    event.submit()
                    if (!FeedUpdater.refreshSection(section, false, section.shouldAutoRefresh())) {
                        pullToRefreshView.isRefreshing = false
                    }
                }
                pullToRefreshView.addView(sectionView.pageFlipView)

                // Keeps the pull-to-refresh spinner in step with fetch events, ignoring load-more
                // fetches.
                ViewUtils.onMainThread(
                    section.itemEventBus.events().bindTo(view)
                        .filter { !it.isLoadMore }
                ).doOnNext {
                    if (it is Section.SectionItemEvent.FetchStarted) {
                        pullToRefreshView.isRefreshing = true
                    } else if (it is Section.SectionItemEvent.FetchEnded || it is Section.SectionItemEvent.Error) {
                        pullToRefreshView.isRefreshing = false
                    }
                }.subscribe(EmptyObserver())
            }

            // For both kinds of view, each section error shows a message, and the subscription is
            // tied to the new view.
            section.itemEventBus.events().bindTo(view)
                .filter { it is Section.SectionItemEvent.Error }
                .map { it as Section.SectionItemEvent.Error }
                .doOnNext { showFeedError(view, it) }
                .subscribe(EmptyObserver())

            // -1 and -1 are MATCH_PARENT for width and height.
            sectionContainer.addView(view, -1, -1)
            child.setLoading(visible, false)
            // Stored last, because the teardown steps above still need the previous child.
            this.child = child
        } else if (!isAtTop) {
            scrollToTop()
        }
    }

    /**
     * Shows a load-error message on the given view and also reports the underlying throwable as
     * non-fatal when there is one.
     */
    private fun showFeedError(contentView: View, error: Section.SectionItemEvent.Error) {
        FlipboardLog.showMessage(contentView, activity, R.string.feed_load_error, -1)
        error.error?.let {
            CrashReporter.logNonFatal(it, "Error occurred during feed processing")
        }
    }

    /**
     * Used when the root section has no tab subsections, or when the refresh was not started. It
     * shows the root section with the bar hidden.
     */
    private fun loadDefaultSection(bundle: Bundle?) {
        subsectionsBar.visibility = View.GONE
        // The Scroll display mode uses the feed view, and Flip uses the flip view.
        loadSection(rootSection, false, false, isEnabled, bundle)
    }

    private fun onFeedSectionsUpdated(bundle: Bundle?, sections: List<Section>) {
        val defaultSection = sections.getOrNull(0)
        // Takes the first sidebar group of the first section whose render hints include "tabs" and
        // keeps only its items that convert to valid links. For example, items [a, invalid, b]
        // give [a, b].
        val subsections = defaultSection?.getSidebarGroupList()?.firstOrNull {
            it.renderHints.any { hint -> hint.type == "tabs" }
        }?.items?.mapNotNull { it.toValidSectionLink() }

        // A missing first section, no tabs group or no valid items all fall back to the root
        // section.
        if (subsections.isNullOrEmpty()) {
            loadDefaultSection(bundle)
        } else {
            val defaultSubsection = subsections[0]
            if (isEnabled) {
                // Only this branch keeps the bar visible and lets it drive subsection changes; the
                // other branches hide it and pass the list to the section view instead.
                if (subsectionsEnabled) {
                    subsectionsBar.setSubsections(subsections, defaultSubsection.remoteId, stateHolder) { subsection ->
                        val section = FlipboardManager.instance.user.getSectionByLink(subsection)
                        loadSection(section, true, true, true)
                    }
                    // loadSection reads the bar's height and visibility, so the first subsection
                    // loads only after the bar has a real layout.
                    if (ViewCompat.isLaidOut(subsectionsBar) && !subsectionsBar.isLayoutRequested) {
                        // The subsection bar has already been laid out, so the section can be loaded now.
                        loadSection(FlipboardManager.instance.user.getSectionByLink(defaultSubsection), true, false, true)
                    } else {
                        subsectionsBar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                // Only react to the first layout pass.
                                v.removeOnLayoutChangeListener(this)
                                loadSection(FlipboardManager.instance.user.getSectionByLink(defaultSubsection), true, false, true)
                            }
                        })
                    }
                } else {
                    subsectionsBar.visibility = View.GONE
                    loadSection(FlipboardManager.instance.user.getSectionByLink(defaultSubsection), true, false, true, subsections = subsections)
                }
            } else {
                subsectionsBar.visibility = View.GONE
                // With the experiment off, the first subsection is shown in a flip view.
                loadSection(FlipboardManager.instance.user.getSectionByLink(defaultSubsection), true, false, false, subsections = subsections)
            }
        }
    }

    /**
     * Called when the section stream terminates or is disposed; the spinner is removed from the
     * container, not just hidden.
     */
    private fun hideLoading() {
        loadingView.visibility = View.GONE
        contentContainer.removeView(loadingView)
    }

    /**
     * Progress below 0.001 snaps to 0 and above 0.999 snaps to 1. With offset 0, a progress of
     * 0.9995 becomes 1 and reports not visible. On page 0 with a nonzero offset, 0.0005 becomes 0
     * and also reports not visible.
     */
    private fun onFlipProgressChanged(progress: Float, page: Int, offset: Int) {
        var p = progress
        if (p < 0.001) {
            p = 0f
        } else if (p > 0.999) {
            p = 1f
        }
        if (offset == 0) {
            onVisibilityChanged?.invoke(p != 1f)
        } else if (page == 0) {
            onVisibilityChanged?.invoke(p != 0f)
        }
    }

    override val savedInstanceState: Bundle?
        get() = child?.savedInstanceState

    /**
     * With no child yet, the container counts as being at the top.
     */
    override val isAtTop: Boolean
        get() = child?.isAtTop ?: true

    override val isEnabled: Boolean
        get() = nglEnabled

    /** The section shown now; the root section until another is selected. */
    override val section: Section
        get() = currentSection ?: rootSection

    override fun scrollTo(position: Int) {
        child?.scrollTo(position)
    }

    /**
     * Empty until a child has been created.
     */
    override val feedItems: List<FeedItem>
        get() = child?.feedItems ?: emptyList()

    override fun scrollToTop() {
        child?.scrollToTop()
    }

    /**
     * Stored as well as forwarded, so a child created later picks up the same state.
     */
    override fun setLoading(visible: Boolean, animated: Boolean) {
        this.visible = visible
        child?.setLoading(visible, animated)
    }

    override fun setNavFromBackground() {
        child?.setNavFromBackground()
    }

    override fun onCreate(bundle: Bundle?) {
        // Serialized so that emissions made from another thread are safe; results are handled on
        // the main thread while the activity is alive.
        val updateFeedSubject = PublishSubject.create<List<Section>>().toSerialized()
        ViewUtils.onMainThread(updateFeedSubject.bindTo(activity))
            .doOnNext { onFeedSectionsUpdated(bundle, it) }
            .doFinally { hideLoading() }
            .subscribe(EmptyObserver())
        // When refreshSections returns false, the root section is loaded directly. Otherwise the
        // sections arrive through updateFeedSubject on the main thread.
        if (!FeedUpdater.refreshSections(listOf(rootSection), false, rootSection.shouldAutoRefresh(), onFinish = updateFeedSubject)) {
            loadDefaultSection(bundle)
        }
    }

    override fun onDestroy() {
        child?.onDestroy()
    }

    /**
     * Mutable box shared by the children so that a Parcelable state can pass from one child to the
     * next.
     */
    class StateHolder {
        var parcelable: Parcelable? = null
    }
}
