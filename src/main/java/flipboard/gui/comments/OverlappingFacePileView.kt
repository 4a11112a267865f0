/*
 * Draws a horizontal row of overlapping avatar images, one per Face, capped at 20 and then cut to
 * however many fit the measured width. setFacePileList creates or reuses FLMediaView children,
 * loads each avatar and requests layout. onMeasure then hides avatars past the fitting count and
 * sizes the view to the visible ones. onLayout places the visible avatars left to right, each
 * avatarSpacing pixels after the one before. Avatar size and overlap come from dimension resources
 * through the two providers handed to LazyViewProperty.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import extensions.LazyViewProperty
import flipboard.gui.FLMediaView
import flipboard.gui.ItemLayout
import flipboard.gui.dimensionPixelSize
import flipboard.gui.section.ItemTextFormatter
import resources.DimenRes

class OverlappingFacePileView(context: Context, attrs: AttributeSet) : ItemLayout(context, attrs) {
    private val avatarSizeDelegate = LazyViewProperty(AvatarSizeProvider(this))
    var avatarSize by avatarSizeDelegate

    private val avatarOverlapDelegate = LazyViewProperty(AvatarOverlapProvider(this))
    private var avatarOverlap by avatarOverlapDelegate

    /**
     * Horizontal step between the left edges of neighbouring avatars. For example, size 32 and
     * overlap 8 give a step of 24, so each avatar covers the last 8 px of the one before it.
     */
    private val avatarSpacing get() = avatarSize - avatarOverlap
    private val borderThicknessDelegate = dimensionPixelSize(DimenRes.face_pile_border_thickness)
    private val borderThicknessPx by borderThicknessDelegate

    var facePileBorderColor = Color.WHITE
    private var facePileList = listOf<Face>()
    /**
     * Views are only ever appended, never removed. Views past the current list are kept but set to
     * GONE.
     */
    private val avatarViewList = mutableListOf<FLMediaView>()

    class Face(val displayName: String?, val imageUrl: String?)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var currentX = paddingLeft
        val currentY = paddingTop
        val parentBottom = bottom - top - paddingBottom
        val count = avatarViewList.size
        if (count > 0) {
            var i = 0
            do {
                val child = avatarViewList[i]
                if (child.visibility != View.GONE) {
                    ItemLayout.layoutLeft(child, currentX, currentY, parentBottom, Gravity.CENTER)
                    // Only visible avatars move the x position forward, so hidden ones leave no
                    // gap.
                    currentX += avatarSpacing
                }
            } while (++i < count)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val availableWidth = maxOf(width - paddingLeft - paddingRight, 0)
        // n avatars need size + step*(n-1) = overlap + step*n pixels, which gives this count. For
        // example, 100 px available, overlap 8 and step 24 give (100-8)/24 = 3 avatars, which need
        // 80 px.
        val childCount = (availableWidth - avatarOverlap) / avatarSpacing
        val count = avatarViewList.size
        if (count > 0) {
            var i = 0
            do {
                val child = avatarViewList[i]
                // An avatar hidden here becomes visible again only on the next setFacePileList
                // call, not on a later, wider measure.
                if (i >= childCount) {
                    // Hide avatars that don't fit
                    child.visibility = View.GONE
                }
                if (child.visibility != View.GONE) {
                    measureChildView(child, widthMeasureSpec, heightMeasureSpec)
                }
            } while (++i < count)
        }
        val visibleChildCount = avatarViewList.count { it.visibility != View.GONE }
        if (visibleChildCount == 0) {
            setMeasuredDimension(paddingLeft + paddingRight, paddingTop + paddingBottom)
            return
        }
        // Width is one full avatar plus one step for each further avatar, which matches the
        // positions onLayout uses.
        setMeasuredDimension(paddingLeft + paddingRight + avatarSize + avatarSpacing * (visibleChildCount - 1),
                paddingTop + paddingBottom + avatarSize)
    }

    fun setFacePileList(list: List<Face>) {
        facePileList = list
        // No more than 20 avatars are shown, however long the list is.
        val visibleChildCount = minOf(list.size, 20)
        val avatarsToAddCount = visibleChildCount - avatarViewList.size
        if (avatarsToAddCount > 0) {
            repeat(avatarsToAddCount) {
                val avatarView = FLMediaView(context).apply {
                    layoutParams = MarginLayoutParams(avatarSize, avatarSize)
                }
                avatarViewList.add(avatarView)
                addView(avatarView)
            }
        }
        avatarViewList.forEachIndexed { index, avatarView ->
            if (index < visibleChildCount) {
                avatarView.visibility = View.VISIBLE
                val item = facePileList[index]
                // Border thickness and facePileBorderColor are read at this call, so a colour
                // change takes effect only on the next setFacePileList.
                ItemTextFormatter.loadAvatar(context, item.displayName, item.imageUrl, avatarView, avatarSize, borderThicknessPx, facePileBorderColor)
            } else {
                avatarView.visibility = View.GONE
            }
        }
        requestLayout()
    }
}
