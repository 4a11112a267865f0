package pager

/** A pager told whether it is the active one; it passes the state on to its current page. */
interface ActiveAware {
    fun applyActive(active: Boolean): Boolean
}
