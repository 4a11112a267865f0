/*
 * Shows a list of magazine FeedItems as cards in a RecyclerView. The adapter inflates one card
 * layout per holder and binds the item at each position together with the single Section given at
 * construction. Each holder looks up its child views once. On every bind it fills the image,
 * title, by-line, topic tags and a fixed label. It wires the follow button and tile click only
 * when the item has a remote id that yields a section; otherwise it hides the button and clears
 * the click, so a recycled holder keeps no handler from an earlier item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

import resources.IdRes
import resources.LayoutRes
import resources.StringRes

import utilities.StringFormatter

class MagazineCarouselAdapter(private val context: Context, private val section: Section, private val magazines: List<FeedItem>) : RecyclerView.Adapter<MagazineCarouselAdapter.MagazineViewHolder>() {

    override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
        // The shared section is passed as tocSection, whose TOC remote id becomes the follow
        // button's feed id for every card.
        holder.bind(magazines[position], section)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
        // attachToRoot is false because the RecyclerView attaches the holder's view itself; the
        // parent is passed only so the layout params resolve.
        val view = LayoutInflater.from(context).inflate(LayoutRes.magazine_rec_card_carousel_list_item, parent, false)
        return MagazineViewHolder(view)
    }

    override fun getItemCount(): Int {
        return magazines.size
    }

    class MagazineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tileImage: FLMediaView
        private val nameView: FLTextView
        private val byLineView: FLTextView
        private val topicsTextView: FLTextView
        private val followButton: FollowButton
        private val contentFromView: FLTextView

        init {
            tileImage = itemView.findViewById(IdRes.magazine_tile_image)
            nameView = itemView.findViewById(IdRes.magazine_name)
            byLineView = itemView.findViewById(IdRes.magazine_by_line)
            topicsTextView = itemView.findViewById(IdRes.magazine_topics_text)
            followButton = itemView.findViewById(IdRes.follow_magazine_button)
            contentFromView = itemView.findViewById(IdRes.magazine_content_from)
        }

        /**
         * Joins one "#title" per section link, comma separated, by stripping the brackets from the
         * list's toString; for titles "News" and "Tech" the result is "#News, #Tech", and null or
         * empty links give an empty string.
         */
        private fun buildTopicsText(item: FeedItem): String {
            val sections = item.getSectionLinks()
            val topics = ArrayList<String>()
            if (sections != null) {
                for (section in sections) {
                    topics.add("#" + section.title)
                }
            }
            return topics.toString().replace("[", "").replace("]", "")
        }

        fun bind(item: FeedItem, tocSection: Section) {
            val ctx = itemView.context

            ImageManager.with(ctx)
                    .loadUrl(item.getImageUrl())
                    .into(tileImage)

            nameView.setText(item.getTitle())

            byLineView.setText(StringFormatter.format(ctx.getString(StringRes.magazine_by_line_format), item.getAuthorDisplayName()))

            topicsTextView.setText(buildTopicsText(item))
            contentFromView.setText(ctx.getString(StringRes.magazine_content_from))

            val nonNullRemoteId = item.getRemoteid()
            // Without a remote id no section is looked up, which leads to the hidden-button branch
            // below.
            val magazineSection = if (nonNullRemoteId == null) null else FlipboardManager.instance.getCurrentUser().findOrCreateSection(nonNullRemoteId, item.getFeedType(), item.getTitle(), item.getService(), item.getImageUrl(), false)
            if (magazineSection != null) {
                followButton.setVisibility(View.VISIBLE)
                followButton.setFollowingAlignment(true)

                // Captured in a val so the click lambda holds the section resolved for this bind.
                val finalMagazineSection0 = magazineSection
                tileImage.setOnClickListener { _ ->
                    val navigator = SectionNavigator.fromSection(finalMagazineSection0)
                    navigator.startActivity(ctx, "pagebox")
                }

                followButton.setSection(magazineSection)
                followButton.setFeedId(tocSection.getTocRemoteId())
                followButton.from = "pagebox"
            } else {
                followButton.setVisibility(View.GONE)
                // Clearing the listener matters because holders are reused and could otherwise
                // still open the previous magazine's section.
                tileImage.setOnClickListener(null)
            }

        }
    }

}
