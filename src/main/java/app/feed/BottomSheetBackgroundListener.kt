/*
 * When the sheet becomes HIDDEN, optionally sets the stored drawable as the content view's
 * background, then unregisters itself so it acts once per showing.
 */
package app.feed

import android.graphics.drawable.Drawable
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

class BottomSheetBackgroundListener internal constructor(private val clearBackground: Boolean, private val activity: FlipboardActivity, private val drawable: Drawable) : BottomSheetLayout.OnSheetStateChangeListener {
    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
        if (state == BottomSheetLayout.State.HIDDEN) {
            // With clearBackground false, only the unregistering happens.
            if(clearBackground) {
                activity.contentView.background = drawable
            }
            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
        }
    }
}
