package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import kotlin.math.roundToInt

/** The app's horizontal progress bar (0 to 100 unless a max is set). */
open class FLProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.progressBarStyleHorizontal
) : ProgressBar(context, attrs, defStyle) {
    init {
        isIndeterminate = false
    }

    /** Sets the progress as a percentage (0 to 100) of [getMax]. */
    fun setProgress(percent: Float) {
        progress = (percent * max / 100f).roundToInt()
    }
}
