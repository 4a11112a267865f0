/*
 * The pager package's name for the AndroidX ViewPager adapter base class.
 */
package pager

typealias PagerAdapterBase = androidx.viewpager.widget.PagerAdapter
