/*
 * Marks the paginator's content as coming from "cache" on the first update seen while the shared
 * pending flag is set, then clears the flag.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.functions.Consumer

class CacheLoadConsumer<T : Any> (
        private val isCachePending: Ref.BooleanRef,
        private val paginator: SectionPaginator) : Consumer<T>
{
    override fun accept(update: T) {

        if (isCachePending.element) {
            isCachePending.element = false
            paginator.contentSource = "cache"
        }
    }
}
