/*
 * A frame layout that, on creation, adds a busy spinner centred in itself, sized as a square from
 * a dimension resource and tinted through a colour filter, so it needs no further setup.
 */
package app.feed

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.gui.FLBusyView
import res.ColorRes2
import res.DimenRes
import utils.ColorFilterUtil

class BusyFrameLayout(context: Context) : FrameLayout(context) {
    init {
        val busyView: ProgressBar = FLBusyView(context)
        val size = busyView.resources.getDimensionPixelSize(DimenRes.z)
        busyView.layoutParams = LayoutParams(size, size, Gravity.CENTER)
        busyView.indeterminateDrawable.colorFilter = ColorFilterUtil.getColorFilter(busyView.context, ColorRes2.d)
        addView(busyView)
    }
}
