/*
 * A vertical LinearLayout that inflates its own layout and shows the flip, share, like and more
 * buttons, a social text line, attribution and a caption for one feed item in a section. bind
 * stores the item and section, picks a config service (falling back to "flipboard" when the item
 * has no social service name), sets which buttons are visible, styles them and wires click
 * handlers that pass the item and section to SocialHelper or FeedItemActions. Commentary observers
 * are added only in onAttachedToWindow and depend on state set by bind, so bind must run before
 * attach for live updates. Changes arrive through onCommentaryChanged and are applied on the UI
 * thread. onMeasure decides caption visibility from the available height, and setInverted restyles
 * buttons and text colours.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipboardLog
import app.feed.ActivityUtils
import app.feed.SocialHelper
import resources.R
import utils.StringFormatter
import utils.ViewUtils

/**
 * Action bar below an item with flip, share, like and more buttons, social text, attribution and caption.
 */
class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {

    /**
     * Set by bind. The click handlers read item and section when clicked and do nothing while
     * either is null.
     */
    var item: FeedItem? = null
    var section: Section? = null
    /**
     * Current colour mode. setInverted acts only when this changes, and updateButtons passes it to
     * each button's styling.
     */
    private var inverted: Boolean = false
    /**
     * Looked up in bind. While it is null, updateButtons returns early, so the buttons stay
     * unstyled until bind has run.
     */
    private var configService: ConfigService? = null
    private var hasCommentary: Boolean = false
    private val flipButton: FLChameleonImageView by bindView(R.id.item_action_flip)
    private val shareButton: FLChameleonImageView by bindView(R.id.item_action_share)
    private val likeButton: FLChameleonImageView by bindView(R.id.item_action_like)
    private val moreButton: FLChameleonImageView by bindView(R.id.item_action_more)
    private val socialTextView: FLTextView by bindView(R.id.item_action_social_text)
    val attribution: ItemActionBarAttribution by bindView(R.id.item_action_attribution)
    private val captionView: FLTextView by bindView(R.id.item_action_caption)
    val commentBoxDecorationView: CommentBoxDecorationView by bindView(R.id.comment_box_decoration)
    /**
     * A separate observer is registered on the like item, so it can be removed from that item
     * independently of the primary item's observer.
     */
    private val likeObserver = ActionBarCommentaryObserver(this)
    /**
     * Holds the object actually registered on attach. Detach removes the observer from this object
     * even if item has been rebound since.
     */
    private var observedItem: FeedItem? = null
    private var observedLikeItem: FeedItem? = null

    // The setter only changes the decoration's visibility; the getter reads the backing field.
    var showCommentBoxDecoration: Boolean = false
        set(show) {
            commentBoxDecorationView.visibility = if (show) View.VISIBLE else View.GONE
        }

    private fun openItemDetail() {
        val activity = context as FlipboardActivity
        val d = item
        val b = section
        if (d != null && b != null) {
            SocialHelper.openShareSheet(activity, d, b, "layout")
        }
    }

    private fun openFlipboardLike() {
        val activity = context as FlipboardActivity
        val d = item
        val b = section
        // Liking uses the item's itemForFlipboardLike. When that is null, the click does nothing.
        val flipboardLikeItem = d?.itemForFlipboardLike
        if (d != null && b != null && flipboardLikeItem != null) {
            SocialHelper.toggleLikeItem(activity, b, d, flipboardLikeItem, "layout", this)
        }
    }

    private fun showMoreMenu() {
        val b = section
        val d = item
        if (b != null && d != null) {
            FeedItemActions.showItemMenu(ActivityUtils.getFlipboardActivity(this),
                    this.moreButton, d, b)
        }
    }

    init {
        // The views bound through bindView above come from this layout, which is inflated into
        // this view itself.
        LayoutInflater.from(getContext()).inflate(R.layout.item_action_bar, this)
        val actionBar = this
        actionBar.orientation = VERTICAL

        val actionBarBg = R.drawable.item_action_bar_bg
        actionBar.setBackgroundResource(actionBarBg)
    }

    /**
     * Refresh the social text (comment and like counts, or a reply prompt) on an item.
     */
    private fun updateSocialText(item: FeedItem) {
        val commentary = item.commentary
        val commentIndicator = ItemTextFormatter.getCountIndicator(resources, commentary.getCountForType("comments"), R.string.comment_indicator_singular, R.string.comment_indicator_count)
        val likeIndicator = ItemTextFormatter.getCountIndicator(resources, commentary.getCountForType("likes"), R.string.like_indicator_singular, R.string.like_indicator_count)
        val separator = context.resources.getString(R.string.attribution_inline_activity_separator)
        // Null or empty indicators are dropped before joining. With only likes, the text is just
        // the like indicator with no separator. If both are dropped, the result is blank and the
        // reply prompt is shown instead.
        val countIndicatorSeparatedByDots = listOf(commentIndicator,
                likeIndicator).filter({ !it.isNullOrEmpty() }).joinToString(separator)

        // Only twitter items get the prompt naming the service, with the name capitalized, so
        // "twitter" becomes "Twitter".
        val replyText = if ("twitter" == item.socialServiceName()) {
            StringFormatter.format(getContext().getString(R.string.tertiary_action_reply_with_service),
                    item.socialServiceName()?.capitalize())
        } else {
            getContext().getString(R.string.tertiary_action_reply)
        }
        socialTextView.text = if (countIndicatorSeparatedByDots.isBlank()) replyText
        else countIndicatorSeparatedByDots
    }

    fun updateButtons() {
        if (configService == null)
            return
        val d = item
        if (d != null) {
            // With no like item, the like button keeps its previous styling. bind hides that
            // button in this case anyway.
            val flipboardLikeItem = d.itemForFlipboardLike
            if (flipboardLikeItem != null) {
                FlipboardLog.styleActionButton(likeButton, inverted, flipboardLikeItem.isLiked)
            }
        }
        FlipboardLog.styleActionButton(flipButton, inverted, false)
        FlipboardLog.styleActionButton(moreButton, inverted, false)
        FlipboardLog.styleActionButton(shareButton, inverted, false)
    }

    fun getActionView(index: Int): View? =
            if (index == 0 && flipButton.visibility != View.GONE) flipButton else null

    fun updateCaption(item: FeedItem?, caption: String?) {
        captionView.text = caption
        showCommentBoxDecoration = caption != null
        val b = section
        if (item != null && b != null && caption != null) {
            captionView.setOnClickListener { v ->
                val activity = context as FlipboardActivity
                SocialHelper.openComments(item, b, activity, "layout_item", false)
            }
        } else {
            captionView.setOnClickListener(null)
        }

    }

    fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        var serviceName: String? = item.socialServiceName()
        if (serviceName == null) {
            serviceName = "flipboard"
        }
        configService = FlipboardManager.instance.getConfigService(serviceName)

        flipButton.tag = item

        val flipboardLikeItem = item.itemForFlipboardLike
        // Hidden when there is no like item or the current user is read-only, so openFlipboardLike
        // is reachable only when a like item exists.
        likeButton.setVisibleIf(flipboardLikeItem != null && !FlipboardManager.instance.currentUser.isReadOnly())
        flipButton.setVisibleIf(item.canShareLink)
        shareButton.setVisibleIf(item.canShareUrl())

        updateButtons()

        val service = item.primaryItem.service
        // This flag gates observer registration both here and on attach. A change of item only
        // takes effect through bind.
        hasCommentary = item.primaryItem.feedItemSocialId != null || service != null && service == "flipboard"
        // Without commentary, the social text is not refreshed here and keeps whatever it last
        // showed.
        if (hasCommentary) {
            updateSocialText(item.primaryItem)
        }
        // INVISIBLE rather than GONE, so the text keeps its space in the layout when replies are
        // not allowed.
        if (item.canReply) {
            socialTextView.visibility = View.VISIBLE
            socialTextView.setOnClickListener { v ->
                val activity = context as FlipboardActivity
                // The final argument is true only when the text still equals the plain reply
                // prompt, which happens when there are no counts and the item is not a twitter
                // item.
                SocialHelper.openComments(item, section, activity, "layout_item", socialTextView.text == getContext().getString(R.string.tertiary_action_reply))
            }
        } else {
            socialTextView.visibility = View.INVISIBLE
            socialTextView.setOnClickListener(null)
        }

        // Referred items take priority. Status items fall back to single-item attribution, and all
        // other items hide the attribution.
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            attribution.bindReferredItems(section, item)
        } else if (item.isStatus) {
            attribution.visibility = View.VISIBLE
            attribution.bindSingleItem(section, item)
        } else {
            attribution.visibility = View.GONE
        }

        // This sets the decoration from whether a caption exists. onMeasure later overrides both
        // caption and decoration visibility.
        updateCaption(item, item.captionText)

        likeButton.setOnClickListener { openFlipboardLike() }
        moreButton.setOnClickListener {
            this@ItemActionBar.showMoreMenu()
        }
        shareButton.setOnClickListener { this@ItemActionBar.openItemDetail() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The items registered here are remembered, so each observer added here is removed from
        // the same item on detach.
        if (hasCommentary) {
            // This uses the hasCommentary value from the latest bind. A bind made while already
            // attached registers nothing until the next attach.
            item?.let {
                it.primaryItem.addObserver(this)
                observedItem = it.primaryItem
                // Refreshed on attach because counts may have changed while no observer was
                // registered.
                updateSocialText(it.primaryItem)
            }
            item?.let {
                val flipboardLikeItem = it.itemForFlipboardLike
                flipboardLikeItem?.addObserver(likeObserver)
                observedLikeItem = flipboardLikeItem
            }
        }
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // Posted through runOnUiThread so the view is only changed on the UI thread, whatever
        // thread sends the notification.
        FlipboardManager.instance.runOnUiThread { updateSocialText(item) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removal uses the remembered items, and clearing them afterwards makes a second detach a
        // no-op.
        observedItem?.removeObserver(this)
        observedItem = null
        observedLikeItem?.removeObserver(likeObserver)
        observedLikeItem = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        var showCaption = false
        // The 400dp threshold is converted to pixels. At density 2.0 it is 800px, so a height of
        // 900px with a non-empty caption shows it, while 700px hides it. An unconstrained spec
        // reporting size 0 also hides the caption.
        if (height > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, resources.displayMetrics) && captionView.text.length > 0) {
            showCaption = true
        }
        captionView.visibility = if (showCaption) View.VISIBLE else View.GONE
        // Set before super.onMeasure so the new visibilities are counted in this measurement pass.
        showCommentBoxDecoration = showCaption
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setInverted(invert: Boolean) {
        if (invert != inverted) {
            inverted = invert
            updateButtons()
            val textColor: Int
            val context = context
            textColor = if (invert) {
                // Inverted mode uses a fixed colour, while normal mode reads the theme's primary
                // text colour.
                ViewUtils.getColor(context, R.color.inverted_text)
            } else {
                ViewUtils.getThemeColor(context, R.attr.primaryTextColor)
            }
            socialTextView.setTextColor(textColor)
            // The attribution, caption and decoration each get the new mode, so every part of the
            // bar switches together.
            attribution.inverted = inverted
            captionView.setTextColor(textColor)
            captionView.applyInvertedStyle(invert)
            commentBoxDecorationView.setInverted(invert)
        }
    }

    /**
     * Maps the flag to VISIBLE or GONE. A hidden button takes no space.
     */
    private fun View.setVisibleIf(b: Boolean) {
        visibility = if (b) View.VISIBLE else View.GONE
    }
}
