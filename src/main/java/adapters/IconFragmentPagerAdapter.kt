package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** A pager of fragments whose tabs show an icon for each page. */
abstract class IconFragmentPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /** The fragment shown at [position]. */
    abstract fun getFragment(position: Int): Fragment

    /** The drawable resource of the tab icon of [position] (0 for none). */
    abstract fun getPageIcon(position: Int): Int

    override fun getItem(position: Int): Fragment = getFragment(position)
}
