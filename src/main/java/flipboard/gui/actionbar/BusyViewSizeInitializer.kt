package flipboard.gui.actionbar

import res.R

/**
 * The size of the toolbar's loading spinner: the action bar height less the start content inset
 * above and below it, which is the margin the spinner is given.
 */
internal class BusyViewSizeInitializer(private val toolbar: FLToolbar) : () -> Int {
    override fun invoke(): Int {
        val barHeight = toolbar.resources.getDimensionPixelSize(R.dimen.action_bar_height)
        return maxOf(barHeight - 2 * toolbar.contentInsetStart, 0)
    }
}
