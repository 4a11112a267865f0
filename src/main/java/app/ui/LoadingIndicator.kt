package app.ui

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Shows or hides the refresh spinner of the first pull-to-refresh layout in [view]'s tree, the
 * view itself included. A tree without one is left as it is.
 */
fun setLoadingIndicator(view: View, loading: Boolean) {
    findSwipeRefreshLayout(view)?.isRefreshing = loading
}

private fun findSwipeRefreshLayout(view: View): SwipeRefreshLayout? {
    if (view is SwipeRefreshLayout) {
        return view
    }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            findSwipeRefreshLayout(view.getChildAt(i))?.let { return it }
        }
    }
    return null
}
