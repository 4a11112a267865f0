// Stand-in for Firebase Performance Monitoring, which no registry here serves: the start of a
// trace. There is no performance service, so traces record nothing.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

object FirebasePerformance {
    @JvmStatic
    fun startTrace(traceName: String): Trace = Trace(traceName).also { it.start() }
}
