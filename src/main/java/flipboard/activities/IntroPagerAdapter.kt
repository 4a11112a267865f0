/*
 * Backs a ViewPager with one CurationEduPageView per IntroPage, built when the pager asks for a
 * position and removed when it is released. The page view is itself the key returned from
 * instantiateItem, so isViewFromObject is an identity check and destroyItem casts the key back to
 * a View.
 */
package flipboard.activities

import android.view.View
import android.view.ViewGroup
import flipboard.gui.CurationEduPageView
import androidx.viewpager.widget.PagerAdapter

internal class IntroPagerAdapter : PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val pageView = CurationEduPageView(context)
        // Position indexes declaration order: position 1 yields PAGE_2, and it must stay below
        // getCount().
        val item = IntroPage.values()[position]
        pageView.headerTextView.setText(item.headerTextResId)
        pageView.subheadTextView.setText(item.subheadTextResId)
        pageView.imageView.setImageResource(item.imageDrawableResId)
        container.addView(pageView)
        return pageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return IntroPage.values().size
    }
}
