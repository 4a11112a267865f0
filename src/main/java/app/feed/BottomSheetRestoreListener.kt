package app.feed

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import util.ViewUtils

class BottomSheetRestoreListener internal constructor(private val activity: FlipboardActivity, val view: View, private val views: List<View>) : OnSheetDismissedListener {
    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        // Clipping was turned off up to the content view when the sheet opened (unless the item was
        // the content view itself); it is turned back on.
        if (activity.contentView != view) {
            ViewUtils.setClipChildrenUpTo(view, activity.contentView, true)
        }
        views.forEach {
            // Undoes the fade from the slide callback so the views show fully again.
            it.setLayerType(View.LAYER_TYPE_NONE, null)
            it.alpha = 1f
        }
        // Clears the dim colour with a fully transparent background.
        bottomSheetLayout.setBackgroundColor(0)
        bottomSheetLayout.removeOnSheetDismissedListener(this)
    }
}
