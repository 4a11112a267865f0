/*
 * Marks items that can report whether they belong to a group.
 */
package app.feed.packages

interface GroupedItem {
    fun isInGroup(): Boolean
}
