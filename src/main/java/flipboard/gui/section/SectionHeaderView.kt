package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.feed.SectionItemActions
import app.feed.activity
import app.quaravan.QuaraVanContainer
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.ImageManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import res.R

/**
 * The header at the top of a section page (layout section_header): the page's toolbar, and below
 * it, depending on the page, the section's image, title, description, metrics or links to related
 * sections.
 */
class SectionHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val backgroundImage: FLMediaView by bindView(R.id.header_background_image)
    private val titleView: TextView by bindView(R.id.header_title)
    private val subtitleView: TextView by bindView(R.id.header_subtitle)
    private val metricBar: MetricBar by bindView(R.id.header_metric_bar)
    private var linksBar: TopicSpaceSubsectionsBar? = null
    private var upButton: ImageButton? = null
    private var profileHeader: ProfileHeaderView? = null
    private var metricsSubscription: Disposable? = null

    /** The page's toolbar, shown at the top of the header; setting it replaces the one there. */
    var toolbar: FLToolbar? = null
        set(value) {
            val old = field
            if (old != null && old !== value && old.parent === this) {
                removeView(old)
            }
            field = value
            if (value != null && value.parent == null) {
                addView(value, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
            }
        }

    /**
     * The header alone, without a toolbar: the title of the section navigated from (or of the
     * section), its description, and the links to its related sections, of which the shown one is
     * selected. A tapped link goes to sectionPicker; a tap on a title that is not the section's own
     * opens the section navigated from, and a tap on the section's own goes to onTitleClick.
     */
    fun showSectionHeader(
        section: Section,
        navSection: Section?,
        navFrom: String,
        validSectionLinks: List<ValidSectionLink>?,
        stateHolder: QuaraVanContainer.StateHolder?,
        sectionPicker: ((ValidSectionLink) -> Unit)?,
        onTitleClick: View.OnClickListener
    ) {
        backgroundImage.visibility = View.GONE
        metricBar.visibility = View.GONE
        val titleSection = navSection ?: section
        setTextOrGone(titleView, titleSection.title)
        setTextOrGone(subtitleView, titleSection.description)
        if (navSection != null && navSection !== section) {
            titleView.setOnClickListener { SectionNavigator.fromSection(navSection).startActivity(context, navFrom) }
        } else {
            titleView.setOnClickListener(onTitleClick)
        }
        if (!validSectionLinks.isNullOrEmpty() && sectionPicker != null) {
            val bar = linksBar ?: TopicSpaceSubsectionsBar(context).also {
                linksBar = it
                (titleView.parent as LinearLayout).addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            bar.visibility = View.VISIBLE
            bar.setSubsections(validSectionLinks, section.remoteId, stateHolder, sectionPicker)
        } else {
            linksBar?.visibility = View.GONE
        }
    }

    /**
     * A profile's page of what it follows: the profile's header (with its follower count, a tap on
     * which lists the followers, and its follow button) and its metrics.
     */
    fun showFollowingHeader(section: Section) {
        backgroundImage.visibility = View.GONE
        titleView.visibility = View.GONE
        subtitleView.visibility = View.GONE
        val header = profileHeader ?: ProfileHeaderView(context).also {
            profileHeader = it
            (titleView.parent as LinearLayout).addView(it, 0)
        }
        header.bind(section)
        header.setOnFollowersClickListener {
            SectionItemActions(activity, null, section, null, null, null, this, null, "layout", null).onMetricSelected("follower")
        }
        showMetrics(section)
    }

    /** A magazine's first page: its image, title and description, and its metrics. */
    fun showMagazineHeader(section: Section) {
        val imageUrl = section.getImageUrl()
        if (imageUrl != null) {
            backgroundImage.visibility = View.VISIBLE
            ImageManager.create(context).loadUrl(imageUrl).intoMediaView(backgroundImage)
        } else {
            backgroundImage.visibility = View.GONE
        }
        setTextOrGone(titleView, section.title)
        setTextOrGone(subtitleView, section.meta.authorDescription)
        showMetrics(section)
    }

    /** A page of a franchise (a series of stories) in section: the franchise's title over the section's. */
    fun showFranchiseHeader(section: Section, franchiseMeta: Group.FranchiseMeta?) {
        backgroundImage.visibility = View.GONE
        metricBar.visibility = View.GONE
        setTextOrGone(titleView, franchiseMeta?.title)
        setTextOrGone(subtitleView, section.title)
    }

    /**
     * Shows text as the header's title in color: a tap on it goes to onTitleClick, and an up
     * button in front of it goes to onUpClickListener.
     */
    fun setHeaderText(text: CharSequence?, color: Int, onUpClickListener: View.OnClickListener, onTitleClick: (View) -> Unit) {
        setTextOrGone(titleView, text)
        titleView.setTextColor(color)
        titleView.setOnClickListener { onTitleClick(it) }
        val button = upButton ?: ImageButton(context).also {
            upButton = it
            it.setImageResource(R.drawable.arrow_back)
            it.setBackgroundColor(0)
            (titleView.parent as LinearLayout).addView(it, 0, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        button.setColorFilter(color)
        button.visibility = View.VISIBLE
        button.setOnClickListener(onUpClickListener)
    }

    /** The metrics of the section's first sidebar group that has any; the bar stays hidden until then. */
    private fun showMetrics(section: Section) {
        metricBar.visibility = View.GONE
        metricsSubscription?.dispose()
        metricsSubscription = section.getSidebarGroups()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ groups ->
                val metrics = groups.firstOrNull { !it.metrics.isNullOrEmpty() }?.metrics
                if (metrics != null) {
                    metricBar.setMetrics(metrics) { false }
                    metricBar.visibility = View.VISIBLE
                }
                profileHeader?.setFollowersCount(metrics?.firstOrNull { it.type == "follower" }?.let { ItemTextFormatter.getFollowersCountString(context, it) })
            }, { })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        metricsSubscription?.dispose()
        metricsSubscription = null
    }

    private fun setTextOrGone(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
