package perf

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

/** Timed traces of the performance monitor, started at once. */
object PerfTracer {
    @JvmStatic
    fun startTrace(name: String): Trace = FirebasePerformance.startTrace(name)
}

object PerformanceTraces {
    @JvmStatic
    fun start(name: String): Trace = FirebasePerformance.startTrace(name)
}
