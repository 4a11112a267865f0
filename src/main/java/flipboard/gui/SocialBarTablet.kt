package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.feed.ActivityUtils
import app.feed.SocialHelper
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R

/**
 * The bar over an article on tablets, in place of the toolbar: the item's source, and buttons to
 * like, share and (for items of the shown section) report it. A back button to the section the
 * screen was started from can be added in front.
 */
class SocialBarTablet @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val navFrom = "detail"
    private val sourceView = TextView(context).apply { maxLines = 1 }
    private val likeButton = Button(context).apply { setText(R.string.like) }
    private val shareButton = Button(context).apply { setText(R.string.share_button) }
    private val reportButton = Button(context).apply { setText(R.string.flag_button) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(sourceView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(likeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(shareButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(reportButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    private val activity: FlipboardActivity
        get() = ActivityUtils.getFlipboardActivity(this)

    /**
     * Shows the actions for item, an item of section. isSectionItem tells whether the item is
     * shown as an item of that section; only then can it be reported.
     */
    fun setItem(item: FeedItem, section: Section, isSectionItem: Boolean) {
        sourceView.text = item.authorDisplayName ?: item.sourceDomain

        val likeItem = item.itemForFlipboardLike
        val canLike = likeItem != null && !FlipboardManager.instance.currentUser.isReadOnly()
        likeButton.visibility = if (canLike) View.VISIBLE else View.GONE
        likeButton.setOnClickListener { view ->
            if (likeItem != null) {
                SocialHelper.toggleLikeItem(activity, section, item, likeItem, navFrom, view)
            }
        }

        shareButton.visibility = if (item.canShareUrl()) View.VISIBLE else View.GONE
        shareButton.setOnClickListener { SocialHelper.shareWithLogin(activity, section, item, navFrom) }

        reportButton.visibility = if (isSectionItem) View.VISIBLE else View.GONE
        reportButton.setOnClickListener { FeedItemActions.showReportOptions(activity, item, section, navFrom) }
    }

    /**
     * Puts a button in front that reopens originSection (titled title, or the section's own
     * title) and closes this screen.
     */
    fun addBackButton(originSection: Section, navFrom: String, title: String?) {
        val backButton = Button(context).apply {
            maxLines = 1
            text = title ?: originSection.title
        }
        addView(backButton, 0, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        backButton.setOnClickListener {
            SectionNavigator.fromSection(originSection).startActivity(context, navFrom) { it.putExtra("launched_by_flipboard_activity", false) }
            activity.finish()
        }
    }
}
