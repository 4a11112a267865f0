/*
 * Builds a topic header that shows a hashtag title, a follower count, follow and personalize
 * controls, an overflow section switcher and an optional subsections bar. The constructor inflates
 * the layout and subscribes once to user FollowingChanged events. Each later bind call records
 * which section the header shows, so follow events for that section's remote id refresh the
 * buttons. updateFollowButton chooses between the follow and personalize buttons from the current
 * user's state, and both bind and the event path call it. Button clicks open sheets, dialogs or
 * the switcher on the hosting activity.
 */
package app.topicheader

import ads.AddToHomeDialog
import ads.TopicCustomizeSheet
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import util.bindTo
import app.feed.getFlipboardActivity
import app.feed.prependHashtag
import app.quaravan.QuaraVanContainer
import flipboard.gui.FollowButton
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import reactive.ObserverAdapter
import ui.bindText
import util.observeOnMain

class TopicHeaderView constructor(context: Context) : ConstraintLayout(context) {
    private val tagView: TextView
    private val followerCountView: TextView
    private val followButton: FollowButton
    private val personalizeButton: View
    private val overflowButton: View
    private val subsectionsBar: TopicSpaceSubsectionsBar

    /**
     * Section the header currently shows; it stays null until bind runs, so follow events that
     * arrive before binding change nothing.
     */
    private var currentSection: Section? = null

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.sec_topic_header_view, this)

        // Tapping anywhere on the header background acts like a back press on the hosting
        // activity.
        findViewById<View>(R.id.header_background).setOnClickListener {
            navigateBack(it)
        }
        tagView = findViewById(R.id.topic_header_tag)
        followerCountView = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        personalizeButton = findViewById(R.id.topic_header_personalize_button)
        overflowButton = findViewById(R.id.topic_header_overflow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)

        // The stream is passed through bindTo with this view and moved to the main thread before
        // onFollowingChanged touches any buttons.
        User.events.events()
            .filter { it is FollowingChanged }
            .map { it as FollowingChanged }
            .bindTo(this)
            .observeOnMain()
            .doOnNext { onFollowingChanged(it) }
            .subscribe(ObserverAdapter())
    }

    private fun navigateBack(view: View) {
        val activity = this.getFlipboardActivity()
        activity.onBackPressed()
    }

    private fun onFollowingChanged(task: FollowingChanged) {
        // Sections are compared by remoteId, so an event carrying a different Section object for
        // the same feed still refreshes the buttons.
        if (currentSection?.remoteId == task.section.remoteId) {
            updateFollowButton(task.section)
        }
    }


    fun bind(section: Section, excludeSubsection: Section?, navFrom: String,
             subsections: List<ValidSectionLink>?, tocCache: QuaraVanContainer.StateHolder?,
             onClickSubsection: ((ValidSectionLink) -> Unit)?
    ) {
        // When a subsection is given, the header shows it instead of the parent: bind(parent, sub,
        // …) titles the header with sub's title, while the overflow switcher and subsections bar
        // still receive parent.
        val sectionForHeader = excludeSubsection ?: section
        currentSection = sectionForHeader

        tagView.text = sectionForHeader.title?.prependHashtag()

        sectionForHeader.getMetric("follower")
            .map {
                val metric = it.value
                // A missing metric value shows an empty count, and a null result from the
                // formatter also becomes empty.
                if (metric == null) "" else ItemTextFormatter.getFollowersCountString(context, metric).orEmpty()
            }
            .observeOnMain()
            .subscribe { followerCountView.bindText(it) }

        followButton.from = navFrom
        personalizeButton.setOnClickListener { onPersonalizeClicked(sectionForHeader, it) }
        updateFollowButton(sectionForHeader)

        // The switcher receives the original section together with excludeSubsection, not the
        // section shown in the header.
        overflowButton.setOnClickListener { onOverflowClicked(section, excludeSubsection, subsections, onClickSubsection, it) }

        // The bar is shown only when both the link list and the click callback are present;
        // otherwise it is GONE and takes no space.
        if (subsections != null && onClickSubsection != null) {
            subsectionsBar.visibility = View.VISIBLE
            subsectionsBar.bind(subsections, section.remoteId, tocCache, onClickSubsection)
        } else {
            subsectionsBar.visibility = View.GONE
        }
    }

    private fun onPersonalizeClicked(sectionForHeader: Section, view: View) {
        TopicCustomizeSheet.show(
            this.getFlipboardActivity(),
            sectionForHeader,
            UsageEvent.MethodEventData.personalize,
            "layout_nav_bar") {
                // The sheet's callback flag decides whether the add-to-home dialog follows, and it
                // uses the same "layout_nav_bar" source.
                showedAddToHomeDialog ->
                    if (showedAddToHomeDialog) {
                        AddToHomeDialog.showAddToHomeDialog(
                            this.getFlipboardActivity(),
                            sectionForHeader,
                            "layout_nav_bar")
                    }
        }
    }

    private fun onOverflowClicked(section: Section, excludeSubsection: Section?,
                                  subsections: List<ValidSectionLink>?,
                                  onClickSubsection: ((ValidSectionLink)->Unit)?,
                                  view: View) {
        FastSectionSwitcher(this.getFlipboardActivity(), section, excludeSubsection, subsections, onClickSubsection)
            .show()
    }

    private fun updateFollowButton(section: Section) {
        val user = FlipboardManager.instance.currentUser
        val canAdd = section.canAddToFlipboard(user)
        // At most one of the two buttons is visible, and neither is when canAdd is false. For
        // example, a followed section with a non-premium user shows personalize only, while a
        // premium user always gets the follow button.
        personalizeButton.visibility = if (canAdd && section.isFollowing && !user.isPremium) View.VISIBLE else View.GONE
        followButton.visibility = if (canAdd && (!section.isFollowing || user.isPremium)) View.VISIBLE else View.GONE
        if (followButton.visibility == View.VISIBLE) {
            // The user's own copy of the section with the same remote id is preferred, and the
            // passed section is the fallback.
            val sectionForButton = user.findSectionById(section.remoteId) ?: section
            followButton.setSection(sectionForButton)
            followButton.feedId = sectionForButton.remoteId
        }
    }
}
