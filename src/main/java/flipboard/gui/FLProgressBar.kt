package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The app's horizontal progress bar (0 to 100 unless a max is set). */
open class FLProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.progressBarStyleHorizontal
) : ProgressBar(context, attrs, defStyle) {
    init {
        isIndeterminate = false
    }
}
