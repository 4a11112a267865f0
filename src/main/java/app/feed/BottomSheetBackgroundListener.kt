package app.feed

import android.graphics.drawable.Drawable
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

class BottomSheetBackgroundListener internal constructor(private val clearBackground: Boolean, private val activity: FlipboardActivity, private val drawable: Drawable) : BottomSheetLayout.j_2 {
    /**
     * Only HIDDEN is handled. The background is put back only when clearBackground was requested.
     */
    override fun a(state: BottomSheetLayout.k_2) {
        if (state == BottomSheetLayout.k_2.HIDDEN) {
            if(clearBackground) {
                activity.contentView.background = drawable
            }
            activity.bottomSheetLayout.E(this)
        }
    }
}
