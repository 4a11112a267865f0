/*
 * Builds a vertical RecyclerView that lists where an item can be flipped. It holds a header, a
 * create-magazine row and the user's own magazines, leaving out the one that matches remoteId.
 * Only when that leaves none, it adds a header with three suggested magazines to create. A single
 * mutable list of FlipUiItem entries backs the adapter, and community groups fetched later are
 * appended to that same list, followed by a full refresh. Each entry carries a view type that
 * picks its view holder, and tapping an existing magazine passes it to flipInTo once any community
 * checks pass.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import extensions.ColorFilterUtil
import extensions.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.ServiceAlerts
import flipboard.util.ImageManager
import java.util.Locale
import observers.EmptyObserver
import res.R
import views.asFlipboardActivity
import views.bindTo

class FlipMagazineListView(
    private val activity: FlipboardActivity,
    remoteId: String?,
    private val flipInTo: ((Magazine) -> Unit)
) {
    /**
     * Created before contentView below, which installs it; property initializers run in textual
     * order.
     */
    private val adapter = MagazineAdapter()
    /**
     * Read by every adapter callback; it holds the very list built in init, so appends to that
     * list change it directly.
     */
    private var items: List<FlipUiItem> = listOf()

    /**
     * Appends a header and the community groups, again skipping remoteId, then refreshes
     * everything; a null or empty result, or one containing only remoteId, leaves the list and
     * adapter untouched.
     */
    private fun handleCommunityGroups(flipUIItemList: MutableList<FlipUiItem>, flipMagazineListView: FlipMagazineListView, remoteId: String?, communityListResult: CommunityListResult) {
        val magazines =
            communityListResult.communities?.filter { it.remoteid != remoteId }?.toMutableList()

        if (!magazines.isNullOrEmpty()) {
            val communityGroupMagazinesTitle = activity.resources.getString(R.string.profile_metric_groups_plural).uppercase(Locale.getDefault())
            flipUIItemList.add(FlipUiItem.HeaderItem(communityGroupMagazinesTitle))
            flipUIItemList.addAll(magazines.map { FlipUiItem.MagazineItem(it) })
            // This reassigns the same list object that init already stored, so the assignment
            // changes nothing by itself; notifyDataSetChanged is what makes the new rows appear.
            flipMagazineListView.items = flipUIItemList
            flipMagazineListView.adapter.notifyDataSetChanged()
        }
    }

    private inner class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            // Types 0 to 3 come from the FlipUiItem subclass, and onCreateViewHolder must map the
            // same numbers to matching holders or the casts in onBindViewHolder throw
            // ClassCastException.
            return items[position].viewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> {
                    holder.bind(items[position] as FlipUiItem.HeaderItem)
                }
                is CreateMagazineViewHolder -> {
                    holder.bind(items[position] as FlipUiItem.CreateMagazineItem)
                }
                is SuggestedMagazineViewHolder -> {
                    holder.bind(items[position] as FlipUiItem.SuggestedMagazineItem)
                }
                is MagazineViewHolder -> {
                    holder.bind(items[position] as FlipUiItem.MagazineItem)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                1 -> CreateMagazineViewHolder(parent)
                2 -> SuggestedMagazineViewHolder(parent)
                else -> MagazineViewHolder(parent, flipInTo)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * The constructor argument is the adapter view type: 0 header, 1 create, 2 suggested, 3
     * magazine.
     */
    private sealed class FlipUiItem(val viewType: Int) {
        class HeaderItem(val title: String) : FlipUiItem(0)
        class CreateMagazineItem(val remoteId: String?) : FlipUiItem(1)
        class SuggestedMagazineItem(val titleRes: Int, val imageRes: Int, val magazineVisibility: MagazineVisibility, val feedSection: String?) : FlipUiItem(2)
        class MagazineItem(val magazine: Magazine) : FlipUiItem(3)
    }

    private class HeaderViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_header, parent, false)) {
        private val headerTextView: TextView by bindViewHolderView(this, R.id.headerTextView)

        fun bind(header: FlipUiItem.HeaderItem) {
            headerTextView.text = header.title
        }
    }

    private class MagazineViewHolder constructor(parent: ViewGroup, private val onMagazineClick: (Magazine) -> Unit) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_magazine, parent, false)) {
        private val titleTextView: TextView by bindViewHolderView(this, R.id.title)
        private val descriptionTextView: TextView by bindViewHolderView(this, R.id.description)
        private val backgroundImageView: ImageView by bindViewHolderView(this, R.id.backgroundImageView)

        fun bind(flipUIItem: FlipUiItem.MagazineItem) {
            val activity = itemView.asFlipboardActivity
            val magazine = flipUIItem.magazine
            titleTextView.text = magazine.title
            descriptionTextView.text = magazine.magazineVisibility.toString()
            backgroundImageView.setBackgroundColor(ViewUtils.getColorCompat(activity, R.color.magazine_image_placeholder))
            ImageManager.create(activity).loadImage(magazine.image).into(backgroundImageView)
            // A new listener is set on every bind, capturing this bind's magazine, so a recycled
            // holder flips into the magazine it currently shows.
            itemView.setOnClickListener {
                // Only community magazines are gated: a private profile always stops the flip with
                // a dialog, and an unconfirmed email stops it only when a flipboard account with a
                // user service exists; a missing account or service lets the flip through.
                if (magazine.feedType == "community") {
                    val user = FlipboardManager.instance.user
                    val account = user.getAccount("flipboard")
                    val userService = account?.userService()

                    if (user.privateProfile) {
                        ServiceAlerts.showMakeProfilePublicDialog(activity, "flip")
                        return@setOnClickListener
                    }
                    if (userService != null) {
                        if (!userService.confirmedEmail) {
                            ServiceAlerts.showEmailConfirmDialog(activity, magazine.remoteid, magazine.title, userService.email, "flip", "flip_ui")
                            return@setOnClickListener
                        }
                    }

                }

                // Reached for non-community magazines and for community ones that passed both
                // checks.
                onMagazineClick(magazine)
            }
        }
    }

    private class SuggestedMagazineViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_magazine, parent, false)) {
        private val titleTextView: TextView by bindViewHolderView(this, R.id.title)
        private val descriptionTextView: TextView by bindViewHolderView(this, R.id.description)
        private val imageView: ImageView by bindViewHolderView(this, R.id.backgroundImageView)
        /**
         * Filled by bind and read by the click listener at tap time; null until the first bind.
         */
        private var title: String? = null
        private var magazineVisibility: MagazineVisibility? = null
        private var feedSection: String? = null

        /**
         * The listener is installed once per holder, so it reads these fields rather than
         * capturing bind arguments, and a recycled holder launches with the values it was last
         * bound to. The description row is hidden because suggestion rows set only a title and an
         * image.
         */
        init {
            descriptionTextView.visibility = View.GONE
            itemView.setOnClickListener {
                CreateCustomMagazineActivity.launch(
                    itemView.asFlipboardActivity,
                    CreateCustomMagazineActivity.MagazineType.Magazine,
                    false,
                    "flip_ui",
                    2732,
                    null,
                    null,
                    feedSection,
                    title,
                    magazineVisibility
                )
            }
        }

        fun bind(suggestedMagazineCreateItem: FlipUiItem.SuggestedMagazineItem) {
            // imageRes holds the color resource ids passed in init, applied as the background.
            imageView.setBackgroundResource(suggestedMagazineCreateItem.imageRes)
            // The resolved title string is kept so the launched screen receives the same text that
            // is shown.
            title = itemView.context.getString(suggestedMagazineCreateItem.titleRes)
            titleTextView.text = title
            magazineVisibility = suggestedMagazineCreateItem.magazineVisibility
            // feedSection is the remoteId passed into FlipMagazineListView, possibly null.
            feedSection = suggestedMagazineCreateItem.feedSection
        }
    }

    private class CreateMagazineViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_magazine, parent, false)) {
        private val titleTextView: TextView by bindViewHolderView(this, R.id.title)
        private val descriptionTextView: TextView by bindViewHolderView(this, R.id.description)
        private val imageView: ImageView by bindViewHolderView(this, R.id.backgroundImageView)
        private var remoteId: String? = null

        /**
         * Icon, tint, border and texts are the same for every create row, so they are set once
         * here; only remoteId changes per bind.
         */
        init {
            val context = itemView.asFlipboardActivity
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.add))
            imageView.setColorFilter(ColorFilterUtil.createColorFilter(context, R.color.gray_extra_dark))
            imageView.setBackgroundResource(R.drawable.create_magazine_icon_border)
            titleTextView.text = context.getString(R.string.create_magazine_title)
            descriptionTextView.text = context.getString(R.string.create_magazine_description)
            itemView.setOnClickListener {
                // Passes the holder rather than its remoteId, so the value is read at tap time,
                // after bind has set it.
                openCreateMagazine(context, this@CreateMagazineViewHolder)
            }
        }

        fun bind(magazineCreateItem: FlipUiItem.CreateMagazineItem) {
            remoteId = magazineCreateItem.remoteId
        }

        companion object {
            /**
             * Starts magazine creation, forwarding the holder's current remoteId as the last
             * argument.
             */
            private fun openCreateMagazine(context: FlipboardActivity, holder: CreateMagazineViewHolder) {
                CreateCustomMagazineActivity.launch(
                    context,
                    CreateCustomMagazineActivity.MagazineType.Magazine,
                    false,
                    "flip_ui",
                    2732,
                    null,
                    null,
                    holder.remoteId
                )
            }
        }
    }

    /**
     * The init block below binds the community request to this view, so this property has to stay
     * declared above that block.
     */
    val contentView: RecyclerView = RecyclerView(activity).also {
        it.layoutManager = LinearLayoutManager(it.asFlipboardActivity, RecyclerView.VERTICAL, false)
        it.adapter = adapter
    }

    /**
     * Example: with user magazines A and B and remoteId equal to A's id, the list is the Magazines
     * header, the create row and B. If A were the only magazine, it would instead be the header,
     * the create row, the suggestions header and three suggestions, six rows in all.
     */
    init {
        val flipUIItemList = mutableListOf<FlipUiItem>()
        val magazinesTitle = activity.resources.getString(R.string.magazines)
        flipUIItemList.add(FlipUiItem.HeaderItem(magazinesTitle))
        flipUIItemList.add(FlipUiItem.CreateMagazineItem(remoteId))
        val magazines = FlipboardManager.instance.user.magazines.filter {
            it.remoteid != remoteId
        }
        flipUIItemList.addAll(magazines.map { FlipUiItem.MagazineItem(it) })
        // Suggestions show only when filtering leaves no magazine, which includes a user whose
        // only magazine matches remoteId.
        if (magazines.isEmpty()) {
            val suggestedMagazinesTitle = activity.getString(R.string.suggested_magazines_to_make)
            flipUIItemList.add(FlipUiItem.HeaderItem(suggestedMagazinesTitle))
            // Every suggestion is public and receives remoteId as its feed section.
            flipUIItemList.add(FlipUiItem.SuggestedMagazineItem(R.string.exampleTopic, R.color.create_magazine_gradient_1, MagazineVisibility.publicMagazine, remoteId))
            flipUIItemList.add(FlipUiItem.SuggestedMagazineItem(R.string.exampleMagazine, R.color.create_magazine_gradient_2, MagazineVisibility.publicMagazine, remoteId))
            flipUIItemList.add(FlipUiItem.SuggestedMagazineItem(R.string.exampleUser, R.color.create_magazine_gradient_3, MagazineVisibility.publicMagazine, remoteId))
        }
        // The local rows are shown right away; community groups arrive asynchronously and are
        // appended after them, so they always come last.
        items = flipUIItemList
        adapter.notifyDataSetChanged()

        // Community groups are appended to the list once they are loaded.
        ViewUtils.observeOnMain(
            FlipboardManager.instance.flapClient.client.getUserCommunityGroups(FlipboardManager.instance.user.uid)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .bindTo(contentView)
        ).doOnNext { communityListResult ->
            handleCommunityGroups(flipUIItemList, this, remoteId, communityListResult)
        }.subscribe(EmptyObserver())
    }
}
