/*
 * Renders a card that links to a section: a tile image, a title, an optional author and
 * description, a follow button for the linked section and an item action bar. bind fills all of
 * these from the FeedItem and resolves the linked Section through the current user, attaching ad
 * metrics when the item carries an ad. onFinishInflate sets the follow-button settings that do not
 * depend on the item. setContentTopPadding and setIsFullBleed both write the same top padding on
 * the content container, so whichever runs last wins.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.AppManager
import flipboard.service.Section
import flipboard.util.ImageManager
import helpers.StringFormatter
import res.R

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ItemView {

    private val imageView: FLMediaView by bindView(this, R.id.section_link_item_image)
    private val nameView: FLTextView by bindView(this, R.id.section_link_item_name)
    private val authorView: FLTextView by bindView(this, R.id.section_link_item_author)
    private val descriptionView: FLTextView by bindView(this, R.id.section_link_item_description)
    private val followButtonView: FollowButton by bindView(this, R.id.follow_button)
    private val itemActionBarView: ItemActionBar by bindView(this, R.id.item_action_bar)
    private val contentContainerView: ViewGroup by bindView(this, R.id.section_link_item_content)

    private lateinit var boundItem: FeedItem

    override fun getItem(): FeedItem = boundItem

    override fun getView(): View = this

    fun isFullBleed(): Boolean = true

    override fun setClickListener(id: Int, onClickListener: View.OnClickListener) {
        getActionView(id)?.setOnClickListener(onClickListener)
    }

    /**
     * Only id 0 maps to a view, the action bar's action for that id; any other id yields null,
     * which turns setClickListener into a no-op.
     */
    fun getActionView(id: Int): View? = when (id) {
        0 -> itemActionBarView.getActionView(id)
        else -> null
    }

    fun setContentTopPadding(topPadding: Int): Boolean {
        contentContainerView.setPadding(0, topPadding, 0, 0)
        return true
    }

    override fun bind(section: Section?, sectionForShare: Section, item: FeedItem) {
        this.boundItem = item
        ImageManager.with(context)
                .load(item.section?.tileImage)
                .into(imageView)
        nameView.text = item.title
        if (item.authorDisplayName != null) {
            // The author line is built from a format string resource and shown only when a display
            // name exists.
            authorView.text = StringFormatter.format(resources.getString(R.string.section_link_author_format), item.authorDisplayName)
            authorView.visibility = View.VISIBLE
        } else {
            authorView.visibility = View.GONE
        }
        val sectionForLink = item.detailSectionLink
        val sectionDescription = item.section?.description
        if (sectionDescription != null) {
            descriptionView.text = sectionDescription
            descriptionView.visibility = View.VISIBLE
        } else {
            descriptionView.visibility = View.GONE
        }
        followButtonView.setFollowingAlignment(true)
        followButtonView.setInverted(true)
        // The Section comes from the item's detailSectionLink, so the follow button acts on the
        // linked section, not on the one the card is shown in.
        val section = AppManager.instance.currentUser.getSectionByLink(sectionForLink)
        val flintAd = item.flintAd
        // Ad metric values are set on the section before it reaches the follow button, which also
        // receives the ad itself.
        flintAd?.let {
            section.setAdMetrics(it.metricValues)
        }
        followButtonView.setSection(section)
        followButtonView.ad = flintAd
        // The feed id comes from sectionForShare, the section the card is displayed in.
        followButtonView.setFeedId(sectionForShare.tocRemoteId)
        itemActionBarView.bind(sectionForShare, item)
        itemActionBarView.setInverted(true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButtonView.from = "section_item"
        // Visibility is decided once at inflation from the guest state, not on each bind.
        followButtonView.visibility = if (!AppManager.instance.currentUser.isGuest) View.VISIBLE else View.GONE
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        // Padding applies only to full-bleed layouts on phones; for example, full-bleed on a
        // tablet gives 0.
        val topPadding = (if (fullBleed && AppManager.instance.isPhone())
            resources.getDimensionPixelSize(R.dimen.full_bleed_top_padding)
        else 0)
        contentContainerView.setPadding(0, topPadding, 0, 0)
    }
}
