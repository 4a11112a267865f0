package flipboard.util

import android.os.Trace

/**
 * Marks in the system trace, to find points of interest when profiling.
 */
object DebugTrace {
    /** Records a zero-length trace section with the name. */
    @JvmStatic
    fun mark(name: String) {
        Trace.beginSection(name)
        Trace.endSection()
    }
}
