package app.feed

import android.graphics.drawable.Drawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import util.IntentUtil

class BottomSheetHideListener internal constructor(
    private val activity: FlipboardActivity,
    private val view: View,
    private val drawable: Drawable
) : BottomSheetLayout.j_2 {

    /**
     * The keyboard is hidden in every state but EXPANDED; on HIDDEN the view's saved background is
     * put back.
     */
    override fun a(state: BottomSheetLayout.k_2) {
        if (state != BottomSheetLayout.k_2.EXPANDED)
            IntentUtil.hideSoftKeyboard(activity)
        if (state == BottomSheetLayout.k_2.HIDDEN) {
            activity.bottomSheetLayout.E(this)
            view.background = drawable
        }
    }
}
