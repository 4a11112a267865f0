/*
 * Makes a progress bar in the platform's default spinner style indeterminate for every
 * constructor, so it spins without progress values.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The app's indeterminate spinner. */
open class FLBusyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.progressBarStyle
) : ProgressBar(context, attrs, defStyle) {
    init {
        isIndeterminate = true
    }
}
