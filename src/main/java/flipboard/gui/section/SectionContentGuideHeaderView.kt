/*
 * Lays out a section header with the options and FOLLOW buttons pinned to the top end corner, and
 * a column of section avatar, title, author row and description stacked from the top start.
 * Content is pushed in through the setters and bindFollowButton, and setAvatar chooses which
 * avatar slot is visible. onMeasure adds up the heights of the column children and reserves the
 * two buttons' width for the upper column rows, and onLayout places the children in the same
 * order. The inflate call runs before the findViewById fields are initialized, and the inflated
 * layout must contain every id looked up here.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import extensions.ViewUtils
import flipboard.gui.FollowButton
import flipboard.gui.ItemLayout
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes

/**
 * Content guide header "block" for a [Section]. Displays:
 * - The section's name
 * - The section's avatar illustration/logo
 * - The section's author name (if any)
 * - The section's author avatar (if any)
 * - The section's header description (if any)
 * - The section's FOLLOW button (if eligible)
 * - The section's options button (if eligible)
 */
class SectionContentGuideHeaderView(context: Context, attrs: AttributeSet) :
        ItemLayout(context, attrs) {
    /**
     * Used both as top and bottom padding and, when the options button is hidden, as the FOLLOW
     * button's margin in onMeasure.
     */
    private val paddingPx = resources.getDimensionPixelSize(DimenRes.sectionContentGuideHeaderPadding)

    /**
     * Property initializers and init blocks run in declaration order, so this inflation must come
     * before the findViewById fields below or their lookups would not find the views.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.sectionContentGuideHeader, this)
        setPadding(0, paddingPx, 0, paddingPx)
    }

    private val optionsButton: View = findViewById(IdRes.sectionContentGuideHeaderOptions)
    private val followButton: FollowButton = findViewById(IdRes.sectionContentGuideHeaderFollow)
    private val sectionAvatar: ImageView =
        findViewById(IdRes.sectionContentGuideHeaderSectionAvatar)
    private val titleView: TextView = findViewById(IdRes.sectionContentGuideHeaderTitle)
    private val authorRow: View = findViewById(IdRes.sectionContentGuideHeaderAuthorRow)
    private val authorAvatar: ImageView = findViewById(IdRes.sectionContentGuideHeaderAuthorAvatar)
    private val authorName: TextView = findViewById(IdRes.sectionContentGuideHeaderAuthorName)
    private val descriptionView: TextView = findViewById(IdRes.sectionContentGuideHeaderDescription)
    /**
     * Handler for options button taps; the default does nothing.
     */
    var onOptionsClick: (View) -> Unit = EmptyViewClickAction

    init {
        // The lambda reads onOptionsClick when the click happens, so a handler assigned later
        // takes effect without registering the listener again.
        optionsButton.setOnClickListener { v -> onOptionsClick(v) }
    }

    /**
     * HIDDEN hides both avatars, SMALL_INLINE shows the author row with its small avatar and name,
     * and LARGE_TOP shows the standalone section avatar above the title.
     */
    enum class AvatarDisplayType {
        HIDDEN, SMALL_INLINE, LARGE_TOP
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddedTop = paddingTop
        val height = bottom - top - paddingBottom
        val paddedLeft = paddingLeft
        val paddedRight = right - left - paddingRight
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // The buttons start from the end edge: the right padding edge in LTR, the left one in RTL.
        var opos = if (rtl) paddedLeft else paddedRight
        // The value returned by layoutChild is added to opos so the FOLLOW button is placed next
        // to the options button.
        opos += ItemLayout.layoutChild(optionsButton, opos, paddedTop, height, Gravity.TOP, rtl)
        if (optionsButton.visibility == VISIBLE) {
            // The options button is visible, so position the FOLLOW button along the vertical middle
            ItemLayout.layoutChild(
                followButton, opos, optionsButton.top,
                optionsButton.bottom, Gravity.CENTER_VERTICAL, rtl
            )
        } else {
            // The options button is hidden, so position the FOLLOW button with its regular margins
            ItemLayout.layoutChild(followButton, opos, paddedTop, height, Gravity.TOP, rtl)
        }
        // The column runs top to bottom, and each layoutInline result is added to pos so the next
        // child starts below the previous one; the description comes last, so its result is not
        // needed.
        var pos = paddedTop
        pos += ItemLayout.layoutInline(sectionAvatar, pos, paddedLeft, paddedRight, Gravity.START)
        pos += ItemLayout.layoutInline(titleView, pos, paddedLeft, paddedRight, Gravity.START)
        pos += ItemLayout.layoutInline(authorRow, pos, paddedLeft, paddedRight, Gravity.START)
        ItemLayout.layoutInline(descriptionView, pos, paddedLeft, paddedRight, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is the vertical padding plus each column child's height with margins; the buttons
        // are not counted, so they share the column's vertical space rather than adding to it.
        var height = paddingTop + paddingBottom
        measureChildView(optionsButton, widthMeasureSpec, heightMeasureSpec)
        val followLayoutParams = followButton.layoutParams as ViewGroup.MarginLayoutParams
        // With the options button hidden, FOLLOW gets paddingPx margins on every side; otherwise
        // it gets zero margins, matching onLayout, which then centers it on the options button's
        // top-to-bottom span.
        val followMargin = if (optionsButton.visibility == VISIBLE) 0 else paddingPx
        followLayoutParams.setMargins(followMargin, followMargin, followMargin, followMargin)
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)
        // The combined button width is passed as widthUsed, so the avatar, title and author row
        // are measured narrower than the full width, while the description is measured without it.
        val widthUsed = widthWithMargins(optionsButton) + widthWithMargins(followButton)
        measureChildWithMargins(sectionAvatar, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        height += heightWithMargins(sectionAvatar)
        measureChildWithMargins(titleView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        height += heightWithMargins(titleView)
        measureChildWithMargins(authorRow, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        height += heightWithMargins(authorRow)
        measureChildView(descriptionView, widthMeasureSpec, heightMeasureSpec)
        height += heightWithMargins(descriptionView)
        // Width always takes the spec's size whatever its mode; e.g. with paddingPx 16 and column
        // children of 40, 24, 20 and 30, height is 32 + 114 = 146.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    fun setDescription(description: CharSequence?) {
        ViewUtils.setTextOrGone(descriptionView, description)
    }

    /**
     * GONE rather than INVISIBLE, so onMeasure and onLayout switch FOLLOW to its padded,
     * top-aligned placement.
     */
    fun setOptionsButtonVisibility(show: Boolean) {
        optionsButton.visibility = if (show) VISIBLE else GONE
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setAvatar(
        avatarDisplayType: AvatarDisplayType,
        avatarImage: Image? = null,
        avatarName: CharSequence? = null
    ) {
        // SMALL_INLINE and LARGE_TOP each show exactly one avatar view and load the image into it;
        // HIDDEN loads nothing.
        if (avatarDisplayType == AvatarDisplayType.HIDDEN) {
            sectionAvatar.visibility = GONE
            authorRow.visibility = GONE
        } else {
            val targetAvatarView: ImageView
            if (avatarDisplayType == AvatarDisplayType.SMALL_INLINE) {
                sectionAvatar.visibility = GONE
                authorRow.visibility = VISIBLE
                ViewUtils.setTextOrGone(authorName, avatarName)
                targetAvatarView = authorAvatar
            } else {
                sectionAvatar.visibility = VISIBLE
                authorRow.visibility = GONE
                targetAvatarView = sectionAvatar
            }
            // avatarImage may be null here, and the load is issued anyway with a circle crop and
            // the placeholder avatar.
            ImageManager.with(context)
                .circleCrop()
                .placeholder(DrawableRes.placeholderAvatar)
                .load(avatarImage)
                .into(targetAvatarView)
        }
    }

    fun setAvatarUrl(
        avatarDisplayType: AvatarDisplayType,
        avatarImageUrl: String?,
        avatarName: CharSequence?
    ) {
        // A null URL is passed on as a null Image, not as an Image with an empty url.
        setAvatar(
            avatarDisplayType,
            (if (avatarImageUrl != null)
                Image(url = avatarImageUrl)
            else null), avatarName
        )
    }

    fun bindFollowButton(section: Section, onShowPersonalizeSheet: () -> Unit) {
        val currentUser = FlipboardManager.instance.currentUser
        // Guests never get a FOLLOW button, even for sections that can be added.
        val canFollow = section.canAddToFlipboard(currentUser) && (!currentUser.isGuest)
        followButton.visibility = if (canFollow) VISIBLE else GONE
        if (canFollow) {
            // When the user already has this section, the user's own instance is bound instead of
            // the one passed in.
            val userSectionIfExists = currentUser.findSectionById(section.remoteId)
            val sectionToFollow = userSectionIfExists ?: section
            followButton.setSection(sectionToFollow)
            followButton.setFeedId(sectionToFollow.remoteId)
            followButton.from = "fast_section_switcher"
            followButton.onShowPersonalizeSheet = onShowPersonalizeSheet
        }
    }
}
