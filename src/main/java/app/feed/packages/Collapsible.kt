/*
 * Lets a package view expose and change whether it is expanded.
 */
package app.feed.packages

interface Collapsible {
    fun setExpanded(expanded: Boolean)
    fun isExpanded(): Boolean
}
