package account

/**
 * A content page that is told when the user starts or stops seeing it: when it resumes or pauses,
 * and when it is shown or hidden while resumed.
 */
abstract class BaseContentFragment : LifecycleFragment() {
    private var userVisible = false

    /** Called on every change, shown or hidden. */
    open fun onUserVisibilityChanged(visible: Boolean) {
    }

    private fun updateUserVisibility() {
        val visible = isResumed && !isHidden
        if (visible != userVisible) {
            userVisible = visible
            onUserVisibilityChanged(visible)
        }
    }

    override fun onResume() {
        super.onResume()
        updateUserVisibility()
    }

    override fun onPause() {
        super.onPause()
        updateUserVisibility()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        updateUserVisibility()
    }
}
