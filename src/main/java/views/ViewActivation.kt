package views

import android.view.View
import pager.ActiveAware
import state.ActiveStateSink

/** Passes the active state to a view that takes it. */
object ViewActivation {
    @JvmStatic
    fun setActive(view: View?, active: Boolean): Boolean = when (view) {
        is ActiveStateSink -> view.setActive(active)
        is ActiveAware -> view.applyActive(active)
        else -> false
    }
}
