/*
 * Wraps ViewPager so that drag paging can be turned off at runtime. While disableSwipe is true,
 * onInterceptTouchEvent and onTouchEvent both return false, so the pager neither takes touches
 * away from its children nor consumes them itself.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class GroupMemberViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    var disableSwipe = false

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        return if (disableSwipe) {
            false
        } else {
            super.onInterceptTouchEvent(event)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (disableSwipe) {
            false
        } else {
            super.onTouchEvent(event)
        }
    }
}
