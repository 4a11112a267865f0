package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * A compact attribution line: the avatar and name of whoever brought the item into the section,
 * with the publisher when it differs. The whole line is its one action (index 0).
 */
class AttributionSmall @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), SectionItemBinder {

    private val avatarView = ImageView(context)
    private val textView = FLTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val avatarSize = (20 * resources.displayMetrics.density).toInt()
        addView(avatarView, LayoutParams(avatarSize, avatarSize).apply {
            marginEnd = (6 * resources.displayMetrics.density).toInt()
        })
        textView.maxLines = 1
        textView.ellipsize = android.text.TextUtils.TruncateAt.END
        addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    override fun bind(section: Section, item: FeedItem) {
        val author = item.authorSectionLink?.title ?: item.authorDisplayName
        val publisher = item.sourceDomain
        textView.text = listOfNotNull(author, publisher)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" \u00b7 ")
        val avatar = item.authorImage ?: item.authorSectionLink?.image
        if (avatar != null) {
            avatarView.visibility = View.VISIBLE
            ImageManager.create(context).circleCrop().withPlaceholderResource(R.drawable.avatar_placeholder).loadImage(avatar).into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }
    }

    /** Whether the last bound item has anyone or anything to attribute. */
    fun hasAttribution(): Boolean = textView.text.isNotEmpty()

    /** The view for the action with this index; the line itself is action 0. */
    fun getActionView(action: Int): View? = if (action == 0) this else null

    override fun setInverted(inverted: Boolean) {
        textView.applyInverted(inverted)
    }
}
