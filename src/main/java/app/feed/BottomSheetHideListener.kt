/*
 * Hides the soft keyboard whenever the sheet is not EXPANDED; on HIDDEN it also unregisters itself
 * and restores the view's background drawable.
 */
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
) : BottomSheetLayout.OnSheetStateChangeListener {

    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
        // The hide call repeats for each non-EXPANDED state reported, not only on HIDDEN.
        if (state != BottomSheetLayout.State.EXPANDED)
            IntentUtil.hideSoftKeyboard(activity)
        if (state == BottomSheetLayout.State.HIDDEN) {
            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
            view.background = drawable
        }
    }
}
