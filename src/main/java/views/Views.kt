package views

import android.view.View
import flipboard.activities.FlipboardActivity
import util.getFlipboardActivity as utilGetFlipboardActivity

typealias ViewUtils = util.ViewUtils

/** The activity the view is shown in. */
val View.asFlipboardActivity: FlipboardActivity
    get() = utilGetFlipboardActivity()

/** The activity the view is shown in. */
fun View.findActivity(): FlipboardActivity = utilGetFlipboardActivity()

/** Shows the view, or removes it from the layout (GONE). */
fun View.visible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
