/*
 * Builds a vertical, centred column of five child views in code and fills it from two separate
 * inputs: bind takes the title, description, image and follow state from a Section, while the
 * follower line is set on its own through setFollowersCount. Each optional row is set to GONE when
 * it has nothing to show.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The head of a profile feed: the profile's picture, name, description, follower count and follow
 * button. A tap on the follower count calls the followers click listener.
 */
class ProfileHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val avatarView = FLMediaView(context)
    private val nameView = TextView(context)
    private val descriptionView = TextView(context)
    private val followersView = TextView(context)
    private val followButton = FollowButton(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // 72 dp times the screen density, so at a density of 2.0 the square avatar is 144 px.
        val avatarSize = (resources.displayMetrics.density * AVATAR_SIZE_DP).toInt()
        addView(avatarView, LayoutParams(avatarSize, avatarSize))
        addView(nameView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(descriptionView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(followersView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(followButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Hidden until setFollowersCount gets non-empty text, so a header bound without a count
        // shows no empty line.
        followersView.visibility = View.GONE
    }

    fun setOnFollowersClickListener(listener: () -> Unit) {
        // Each call replaces the previous listener; the lambda is wrapped because a View click
        // listener receives the clicked view.
        followersView.setOnClickListener { listener() }
    }

    fun bind(section: Section) {
        nameView.text = section.title
        followButton.setSection(section)
        val description = section.description
        descriptionView.text = description
        descriptionView.visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
        val image = section.image
        if (image != null) {
            ImageManager.create(context).circleCrop().loadImage(image).intoMediaView(avatarView)
            avatarView.visibility = View.VISIBLE
        } else {
            // With no image the avatar is cleared and set to GONE, so the rows below it move up.
            avatarView.clear()
            avatarView.visibility = View.GONE
        }
    }

    fun setFollowersCount(text: String?) {
        followersView.text = text
        followersView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        private const val AVATAR_SIZE_DP = 72
    }
}
