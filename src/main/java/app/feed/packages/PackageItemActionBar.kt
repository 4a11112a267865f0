/*
 * Drives the share, like, flip and overflow buttons and the timestamp of a package item's action
 * bar, and forwards taps to SectionItemActions. bind stores the feed item and picks the item that
 * likes are recorded on; bindValidItem and bindPackageItem unwrap their arguments and pass them
 * down to it. Button tints follow the highlighted flag and are reapplied by setHighlighted. A
 * commentary observer, registered only while the view is attached, keeps the like icon in step
 * with the liked state.
 */
package app.feed.packages

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import app.R
import app.feed.SectionItemActions
import app.feed.formatRelativeTime
import util.ColorFilterUtil
import util.getColor
import extensions.getDrawableCompat
import app.util.getThemeColor
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager

class PackageItemActionBar(private val itemView: View, actionHandler: SectionItemActions, private val timestampVisible: Boolean, private var highlighted: Boolean) {

    private lateinit var feedItem: FeedItem
    /**
     * Target of like actions and of the commentary observer; it stays null for read-only users or
     * when the item offers no like target.
     */
    private var likedItem: FeedItem? = null
    private val shareButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_share)
    private val likeButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_like)
    private val flipButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_flip)
    private val overflowButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_overflow)
    private val timestampView = itemView.findViewById<TextView>(R.id.package_item_action_bar_timestamp)
    private val highlightColor = getColor(itemView.context, R.color.action_bar_highlight)

    /**
     * Computed on each read, so it follows the current highlighted value, while the highlight
     * color is resolved once at construction.
     */
    private val tintColor get() = if (highlighted) highlightColor else getThemeColor(itemView.context, R.attr.action_bar_item_tint)

    init {
        // Forced because highlighted already equals the value passed in, and the initial tints
        // would otherwise never be applied.
        setHighlighted(highlighted, true)
        val observer = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                updateLikeIcon(item.isLiked)
            }
        }
        // likedItem is read when each attach or detach event fires, so the observer is tied to
        // whichever item is bound at that moment.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                likedItem?.addObserver(observer)
            }

            override fun onViewDetachedFromWindow(v: View) {
                likedItem?.removeObserver(observer)
            }
        })

        shareButton.setOnClickListener { actionHandler.shareItem(feedItem) }
        // Taps do nothing while no like target is bound.
        likeButton.setOnClickListener { view -> likedItem?.let { actionHandler.openItemForLikes(feedItem, it, view) } }
        flipButton.setOnClickListener { actionHandler.openItemDetail(feedItem, itemView) }
        overflowButton.setOnClickListener { actionHandler.showOverflowMenu(feedItem, it, itemView, false, false, false) }
    }

    fun bind(item: FeedItem, date: Long? = null) {
        feedItem = item

        val canShareItem = item.canShareUrl()
        shareButton.visibility = if (canShareItem) View.VISIBLE else View.GONE
        // Read-only users get no like target, which hides the like button below.
        likedItem = if (FlipboardManager.instance.currentUser.isReadOnly()) {
            null
        } else {
            feedItem.itemForFlipboardLike
        }

        likedItem?.let { likedItem ->
            likeButton.visibility = View.VISIBLE
            updateLikeIcon(likedItem.isLiked)
        } ?: run {
            likeButton.visibility = View.GONE
        }

        // Flip uses the same canShareUrl check as share, so the two buttons show or hide together.
        flipButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE

        timestampView.visibility = if (timestampVisible) View.VISIBLE else View.GONE
        if (timestampVisible) {
            // An explicit date wins over dateCreated; zero or a negative value becomes null and
            // clears the text. For example, date 0 leaves the timestamp blank instead of
            // formatting the epoch.
            val timeMillis = (date ?: item.dateCreated)?.takeIf { t -> t > 0 }
            timestampView.text = timeMillis?.let { it.formatRelativeTime(itemView.context, false) }
        }
    }

    /**
     * The date defaults to the wrapper's own dateCreated, which then takes precedence over the
     * legacy item's dateCreated inside bind.
     */
    fun bindValidItem(item: ValidItem<FeedItem>, date: Long? = item.dateCreated) {
        bind(item.legacyItem, date)
    }

    fun bindPackageItem(packageItem: ContentPackageItem<out ValidItem<FeedItem>>) {
        bindValidItem(packageItem.item)
    }

    fun setHighlighted(value: Boolean, force: Boolean = false) {
        // Does nothing when the value is unchanged unless forced; the like icon is refreshed only
        // when a like target is bound.
        if (force || highlighted != value) {
            highlighted = value
            ImageViewCompat.setImageTintList(shareButton, ColorStateList.valueOf(tintColor))
            ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(tintColor))
            ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(tintColor))
            // When not highlighted, the timestamp uses the gray_58 theme attribute rather than the
            // action_bar_item_tint used by the buttons.
            val timestampColor = if (value) highlightColor else getThemeColor(itemView.context, R.attr.gray_58)
            timestampView.setTextColor(timestampColor)
            likedItem?.let {
                updateLikeIcon(it.isLiked)
            }
        }
    }

    /**
     * The like button has no tint list, so its color comes only from here. The liked state uses a
     * fixed drawable, and only the unliked icon takes the current tint.
     */
    private fun updateLikeIcon(liked: Boolean) {
        likeButton.setImageDrawable(if (liked) {
            likeButton.context.getDrawableCompat(R.drawable.ic_liked_dark_theme)
        } else {
            // mutate gives this drawable its own state, so the color filter does not spread to
            // other users of the same resource.
            likeButton.context.getDrawableCompat(R.drawable.ic_like).mutate().apply {
                colorFilter = ColorFilterUtil.getFromColor(tintColor)
            }
        })
    }
}
