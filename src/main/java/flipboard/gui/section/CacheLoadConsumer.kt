package flipboard.gui.section

import kotlin.jvm.internal.Ref
import wj.e_2

class CacheLoadConsumer<T> (
        private val isCachePending: Ref.BooleanRef,
        private val paginator: SectionPaginator) : e_2<T>
{
    override fun accept(update: T) {

        // Only the first update after the flag is raised marks the source as cache.
        if (isCachePending.element) {
            isCachePending.element = false
            SectionPaginator.setContentSource(paginator, "cache")
        }
    }
}
