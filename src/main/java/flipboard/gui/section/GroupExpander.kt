/*
 * Flattens a feed item for a sequence flatMap: a non-storyboard group yields its children, each
 * linked back through parentGroup, and is kept in the shared reference; anything else yields
 * itself.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import kotlin.jvm.internal.Ref

private class GroupExpander (
        private val groupRef: Ref.ObjectRef<FeedItem>) : (FeedItem) -> Sequence<FeedItem>
{
    override fun invoke(item: FeedItem): Sequence<FeedItem> =
            if (item.isGroup && !item.isStoryBoard) {
                groupRef.element = item

                item.items?.forEach { it.parentGroup = item }

                // A group whose items are null yields nothing.
                item.items?.asSequence() ?: emptySequence()
            } else sequenceOf(item)
}
