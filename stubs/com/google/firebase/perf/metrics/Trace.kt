// Stand-in for Firebase Performance Monitoring, which no registry here serves: a timed trace.
// There is no performance service, so nothing is recorded.
package com.google.firebase.perf.metrics

class Trace internal constructor(val name: String) {
    fun start() {}

    fun stop() {}

    fun putAttribute(attribute: String, value: String) {}

    fun incrementMetric(metricName: String, incrementBy: Long) {}
}
