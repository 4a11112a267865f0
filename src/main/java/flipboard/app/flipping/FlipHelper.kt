package flipboard.app.flipping

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Settings of the flip views, made by the app through [callback].
 */
object FlipHelper {

    /** Makes the settings for a new flip view. */
    @JvmStatic
    var callback: (() -> FlipSettings)? = null

    /**
     * Texts, icons and colors a flip view is made with, and whether its flip lock is on.
     */
    class FlipSettings {
        var enabled = false
        var color = 0
        var title: String? = null
        var subtitle: String? = null
        var lockOpenDrawable: Drawable? = null
        var lockClosedDrawable: Drawable? = null
        var actionText: String? = null
        var releaseText: String? = null
        var padding = 0
        var typeface: Typeface? = null
        var isPortraitPhone = false
    }
}
