package state

/**
 * A view told whether it is active: on the page the user is looking at, or not. The call goes to
 * [setActive]; a view overrides the step of the chain below that suits it, and gives back whether
 * it is now active.
 */
interface ActiveStateSink {
    fun setActive(active: Boolean): Boolean = onActiveStateChanged(active)

    fun onActiveStateChanged(isActive: Boolean): Boolean = onVisibilityChanged(isActive)

    fun onVisibilityChanged(visible: Boolean): Boolean = setVisibleToUser(visible)

    fun setVisibleToUser(visible: Boolean): Boolean = trackImpression(visible)

    fun trackImpression(visible: Boolean): Boolean = visible
}
