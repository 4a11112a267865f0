/*
 * Builds a section header bar from an inflated layout and positions its children by hand instead
 * of using a standard layout pass. bindSection switches between two modes: a single full-width
 * Flipboard button, or a title with action buttons. In the title mode it chooses between a
 * masthead image and a text title, sets the share, flip and compose buttons, and then lets
 * updateFollowButton choose between follow and personalize. onMeasure sizes the back button and
 * the buttons container first, so the title and the Flipboard button only get the width left over.
 * onLayout reads the visibility set by bindSection to decide which branch to run, so a bind must
 * be followed by a layout pass.
 */
package app.feed.packages

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.feed.TextUtil
import app.feed.prependHashtag
import util.ColorFilterUtil
import app.util.getThemeBoolean
import app.util.getThemeColor
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.ItemLayout
import flipboard.model.Image
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import kotlin.math.max
import kotlin.math.min

/**
 * Action bar for a section, holding the back, Flipboard, title, follow, personalize, share, flip and overflow controls.
 */
class SectionActionBarView(context: Context) : ItemLayout(context) {
    val backButton: View
    val flipboardButton: View
    val sectionTitleView: View
    private val headerTitle: TextView
    private val headerTitleImage: FLMediaView
    private val buttonsContainer: View
    val personalizeButton: View
    val shareButton: View
    val flipButton: View
    val flipComposeButton: View
    val followButton: FollowButton
    val overflowButton: View

    init {
        // Inflation must come first because every field below is assigned from findViewById on the
        // inflated children. The bar's height is fixed to the action_bar_height dimension.
        LayoutInflater.from(context).inflate(R.layout.section_action_bar, this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.action_bar_height))
        setBackgroundColor(context.getThemeColor(R.attr.header_background))

        backButton = findViewById(R.id.package_action_bar_back_button)
        // The read-more text view is looked up inside the Flipboard button, not the whole bar.
        flipboardButton = findViewById<View>(R.id.package_action_bar_flipboard_button).apply {
            val tvShowStory = findViewById<TextView>(R.id.toolbar_up_text)
            tvShowStory.text = TextUtil.getReadMoreOnFlipboardText(tvShowStory.context)
            tvShowStory.setTextColor(tvShowStory.context.getThemeColor(R.attr.textPrimary))
        }
        sectionTitleView = findViewById<View>(R.id.package_action_bar_title).apply {
            // Tints the title's drop arrow with the theme's primary text color so it matches the
            // title text.
            findViewById<ImageView>(R.id.header_drop_arrow).colorFilter = ColorFilterUtil.getFromColor(this.context.getThemeColor(R.attr.textPrimary))
        }
        headerTitle = findViewById(R.id.header_title)
        headerTitleImage = findViewById(R.id.header_title_image)
        buttonsContainer = findViewById(R.id.package_action_bar_buttons_container)
        personalizeButton = findViewById(R.id.package_action_bar_personalize_button)
        shareButton = findViewById(R.id.package_action_bar_share_button)
        flipButton = findViewById(R.id.package_action_bar_flip_button)
        flipComposeButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
        overflowButton = findViewById(R.id.package_action_bar_overflow_button)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val leftMargin = paddingLeft
        var topMargin = paddingTop
        // Edges are in local coordinates inside the padding. For example, a width of 1080 with 16
        // padding on each side gives left 16 and right 1064.
        var rightMargin = r - l - paddingRight
        var bottomMargin = b - t - paddingBottom

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL the start edge is the inner right edge, so the back button sits on the right.
        val layoutStart = if (isRtl) rightMargin else leftMargin

        layoutHelper.run {
            // Back button
            positionView(backButton, layoutStart, topMargin, bottomMargin, Gravity.CENTER_VERTICAL, isRtl)
            // Toolbar actions
            var buttonsLeft = if (isRtl) leftMargin else rightMargin
            // buttonsLeft is moved by the value positionViewWidth returns, and the title below is
            // anchored from that point.
            buttonsLeft += positionViewWidth(buttonsContainer, buttonsLeft, topMargin, bottomMargin, Gravity.CENTER_VERTICAL, isRtl)

            // Section header title
            if (flipboardButton.visibility == View.VISIBLE) {
                // The Flipboard button spans the whole padded box and ignores the back button and
                // the buttons container.
                fillView(flipboardButton, leftMargin, topMargin, rightMargin, bottomMargin)
            } else {
                // This is the gap on each side if the title were centered. With edges 16 and 1064
                // and a 400-wide title, the gap is (1048 - 400) / 2 = 324. In LTR the anchor
                // becomes min(buttonsLeft, 740): a container starting at 800 yields 740, which
                // centers the title, while one starting at 600 keeps 600.
                val titleMargins = (rightMargin - leftMargin - viewWidth(sectionTitleView)) / 2
                if (isRtl) {
                    buttonsLeft = max(buttonsLeft, leftMargin + titleMargins)
                } else {
                    buttonsLeft = min(buttonsLeft, rightMargin - titleMargins)
                }
                positionViewWidth(sectionTitleView, buttonsLeft, topMargin, bottomMargin, Gravity.CENTER_VERTICAL, isRtl)
            }
        }
    }

    /**
     * The back button and the container get the full specs, and their combined width is passed as
     * used width so the other two children are measured only in the remainder. The bar itself
     * reports the spec sizes whatever its children measure.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureView(buttonsContainer, widthMeasureSpec, heightMeasureSpec)
        var usedWidth = layoutHelper.viewWidth(backButton) + layoutHelper.viewWidth(buttonsContainer)
        measureChildWithMargins(flipboardButton, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }

    fun setNavFrom(from: String) {
        // Hands the origin string to the follow button.
        followButton.from = from
    }

    fun bindSection(section: Section, tocSection: Section?, sectionLinks: List<ValidSectionLink>?, showSectionFlipboardTitle: Boolean) {
        // When tocSection is given, it decides the masthead, the bundle buttons and the follow
        // state. The text title still falls back to section's own title when tocSection is null.
        val activeSection = tocSection ?: section
        if (showSectionFlipboardTitle) {
            // This branch touches only these three views, so the follow, share and title states
            // keep whatever an earlier bind set.
            buttonsContainer.visibility = View.GONE
            sectionTitleView.visibility = View.GONE
            flipboardButton.visibility = View.VISIBLE
        } else {
            buttonsContainer.visibility = View.VISIBLE
            sectionTitleView.visibility = View.VISIBLE
            flipboardButton.visibility = View.GONE

            // Without the theme attribute the flag defaults to false, so the dark logo is used.
            val mastheadLogo: Image? = if (context.getThemeBoolean(R.attr.use_light_masthead, false)) {
                activeSection.meta.mastheadLogoLight
            } else {
                activeSection.meta.mastheadLogoDark
            }
            // If the masthead image is valid, do not show the title.
            if (mastheadLogo != null && mastheadLogo.hasValidUrl()) {
                headerTitle.visibility = View.GONE
                headerTitleImage.apply {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    ImageManager.from(context).load(mastheadLogo).prepare().into(this)
                    visibility = View.VISIBLE
                }
            } else {
                headerTitle.apply {
                    text = when {
                        tocSection != null && sectionLinks != null -> {
                            val tocTitle = tocSection.title
                            val currentSectionTitle = sectionLinks.find { it.remoteId == section.tocRemoteId }?.title
                            // For example, toc "News" with a matching link titled "Tech" gives
                            // "News:\nTech". If no link matches tocRemoteId, or the link title
                            // equals the toc title, the result is just "News".
                            val tocTitleWithCurrentSectionTitle = if (currentSectionTitle != null && currentSectionTitle != tocTitle) {
                                "$tocTitle:\n$currentSectionTitle"
                            } else {
                                tocTitle
                            }
                            if (tocSection.isTopic) {
                                // A null title stays null instead of gaining a hashtag.
                                tocTitleWithCurrentSectionTitle?.prependHashtag()
                            } else {
                                tocTitleWithCurrentSectionTitle
                            }
                        }
                        section.isTopic -> {
                            section.title?.prependHashtag()
                        }
                        else -> section.title
                    }
                    setTextColor(context.getThemeColor(R.attr.textPrimary))
                    visibility = View.VISIBLE
                }
                headerTitleImage.visibility = View.GONE
            }
            // Bundles get share and flip but no compose. Other sections show compose only when the
            // current user manages them.
            if (activeSection.isBundle) {
                shareButton.visibility = View.VISIBLE
                flipButton.visibility = View.VISIBLE
                flipComposeButton.visibility = View.GONE
            } else {
                shareButton.visibility = View.GONE
                flipButton.visibility = View.GONE
                flipComposeButton.visibility = if (activeSection.isManagedBy(FlipboardManager.instance.currentUser)) View.VISIBLE else View.GONE
            }
            updateFollowButton(activeSection)
        }
    }

    /**
     * This is called from bindSection with the active section and can also be called directly to
     * refresh the follow state.
     */
    fun updateFollowButton(section: Section) {
        if (section.isBundle) {
            followButton.visibility = View.GONE
            personalizeButton.visibility = View.GONE
        } else {
            val user = FlipboardManager.instance.currentUser
            // Follow needs canAddToFlipboard and a non-limited user, plus at least one of: logged
            // in, not a topic, or not already following. A logged-out user already following a
            // topic therefore gets no follow button.
            val showFollow = (FlipboardManager.instance.currentUser.isLoggedIn || !section.isTopic || !section.isFollowing) && section.canAddToFlipboard(user) && !FlipboardManager.instance.currentUser.isLimited()
            followButton.visibility = if (showFollow) View.VISIBLE else View.GONE
            if (showFollow) {
                // Prefers the user's stored section matching tocRemoteId and falls back to the
                // passed section.
                val toc = user.findSection(section.tocRemoteId) ?: section
                followButton.setSection(toc)
                followButton.setFeedId(toc.tocRemoteId)
                personalizeButton.visibility = View.GONE
            } else {
                // Personalize appears only when follow is hidden, and only for topics or for
                // boards that have a root topic.
                personalizeButton.visibility = if (section.isTopic || (section.isBoard && !section.isBoardWithNoRootTopic)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }
}
