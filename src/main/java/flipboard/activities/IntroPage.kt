/*
 * Lists the intro pages, each with header and subhead string resources and an image drawable;
 * IntroPagerAdapter uses declaration order as page position.
 */
package flipboard.activities

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import flipboard.app.R

internal enum class IntroPage(
        @param:StringRes @field:StringRes val headerTextResId: Int,
        @param:StringRes @field:StringRes val subheadTextResId: Int,
        @param:DrawableRes @field:DrawableRes val imageDrawableResId: Int) {

    /**
     * PAGE_1 has ordinal 0 and shows first; adding an entry adds a page, since the adapter counts
     * values().
     */
    PAGE_1(R.string.intro_page_1_header, R.string.intro_page_1_subhead, R.drawable.intro_page_1_image),
    PAGE_2(R.string.intro_page_2_header, R.string.intro_page_2_subhead, R.drawable.intro_page_2_image);
}
