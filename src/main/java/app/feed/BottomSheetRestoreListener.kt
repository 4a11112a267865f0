package app.feed

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import util.IntentUtil
import x3.b_2

class BottomSheetRestoreListener internal constructor(private val activity: FlipboardActivity, val view: View, private val views: List<View>) : b_2 {
    override fun a(bottomSheetLayout: BottomSheetLayout) {
        // The content view is swapped back only when it was replaced while the sheet was open.
        if (activity.contentView != view) {
            IntentUtil.replaceView(view, activity.contentView, true)
        }
        views.forEach {
            // Undoes the fade from the slide callback so the views show fully again.
            it.setLayerType(View.LAYER_TYPE_NONE, null)
            it.alpha = 1f
        }
        // Clears the dim colour with a fully transparent background.
        bottomSheetLayout.setBackgroundColor(0)
        bottomSheetLayout.D(this)
    }
}
