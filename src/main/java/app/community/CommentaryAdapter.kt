package app.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindViewHolderView
import flipboard.gui.lazyViewHolderDimen
import flipboard.gui.section.ItemTextFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.service.Section
import util.getAttrColor
import uh.ColorRes
import uh.DimenRes
import uh.IdRes
import uh.LayoutRes

/**
 * A [RecyclerView.Adapter] that provides views of community profiles for the community detail page
 * @property activity A [FlipboardActivity] to provide styles for profile views
 * @property tabString The tab this adapter is shown in ("members" or "experts")
 * @property parentSection The [Section] representing the community for which a list of contributors is detailed
 */
class CommentaryAdapter(private val activity: FlipboardActivity, private val tabString: String, private val parentSection: Section) : RecyclerView.Adapter<CommentaryAdapter.CommentaryViewHolder>() {
    /**
     * The current list of contributors being displayed
     */
    private var contributors: List<Commentary> = emptyList()

    /**
     * Adds a new range of contributors to the bottom of the existing list of contributors to be rendered
     * @param contributors new list of contributors to be added
     */
    fun appendContributors(contributors: List<Commentary>) {
        // Builds a new list instead of mutating the old one. Incoming rows are appended as given,
        // so duplicates are kept, and an empty list changes nothing and triggers no refresh.
        if (contributors.isEmpty()) return
        this.contributors = this.contributors + contributors
        // A full rebind means the new last row is bound again, which fires the bottom-reached
        // listener for the next page.
        notifyDataSetChanged()
    }

    /**
     * Null means the end of the list triggers nothing.
     */
    private var onBottomReached: (() -> Unit)? = null
    fun setBottomReachedListener(onBottomReached: (() -> Unit)?) {
        this.onBottomReached = onBottomReached
    }

    override fun onBindViewHolder(holder: CommentaryViewHolder, position: Int) {
        // Only the exact tab string "experts" gets the expert color; every other value falls back
        // to the default color.
        val backgroundColor = if (tabString == "experts") ColorRes.expert_color else ColorRes.default_color
        holder.bind(contributors[position], activity.getAttrColor(backgroundColor))
        // Fires every time the last position is bound, including rebinds and scrolling back. For
        // 20 rows that is position 19. An empty list binds nothing, so it never fires.
        if (position == contributors.size - 1) {
            onBottomReached?.invoke()
        }
    }

    override fun getItemCount() = contributors.size

    /**
     * viewType is ignored; every row inflates the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentaryViewHolder = CommentaryViewHolder(parent, parentSection)

    /**
     * View holder for a contributor's profile
     */
    class CommentaryViewHolder(parent: ViewGroup, private val parentSection: Section) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.commentary_item, parent, false)) {
        /**
         * A [TextView] that displays the contributor's name
         */
        private val titleTextView by bindViewHolderView<TextView>(this, IdRes.contributor_title)

        /**
         * A [TextView] that displays the contributor's role in the community
         */
        private val subtitleTextView by bindViewHolderView<TextView>(this, IdRes.contributor_subtitle)

        /**
         * An [FLMediaView] containing the contributor's profile image
         */
        private val avatarImageView by bindViewHolderView<FLMediaView>(this, IdRes.contributor_avatar)

        private val followButton by bindViewHolderView<FollowButton>(this, IdRes.contributor_follow_button)
        private val thumbnailSize by lazyViewHolderDimen(this, DimenRes.thumbnail_size)
        private val iconSize by lazyViewHolderDimen(this, DimenRes.icon_size)

        private fun openMemberProfile(section: Section, view: CommentaryViewHolder, v: View) {
            SectionNavigator.fromSection(section).startActivity(view.itemView.context, "group_member_list")
        }

        /**
         * Displays a contributor's profile
         * @param contributor A [Commentary] representing a member of the community
         * @param backgroundColor A [Int] representing background color value of cell
         */
        fun bind(contributor: Commentary, backgroundColor: Int) {
            titleTextView.setText(contributor.authorDisplayName)
            subtitleTextView.setText(contributor.authorDescription)
            // Requests a square image of thumbnailSize on each side. A null authorImage passes a
            // null URL to loadAvatar.
            val avatarImageUrl = contributor.authorImage?.getBestFitUrl(thumbnailSize, thumbnailSize)
            ItemTextFormatter.loadAvatar(itemView.context, null, avatarImageUrl, avatarImageView, thumbnailSize, iconSize, backgroundColor)


            // Without a section link, the follow button is hidden and the click listener is cleared.
            contributor.findAuthorSectionLink()?.let {
                followButton.visibility = View.VISIBLE
                followButton.from = "group_member_list"
                val section = Section(it)
                followButton.setSection(section)
                // The feed id is the community's, not the member's own section.
                followButton.setFeedId(parentSection.tocRemoteId)

                // Inside this listener, "it" is the clicked View and no longer the section link.
                itemView.setOnClickListener {
                    openMemberProfile(section, this, it)
                }
            } ?: run {
                followButton.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }
    }
}
