package util

/** Marks named points of the app's work in the system trace. */
object Tracer {
    @JvmStatic
    fun trace(name: String) {
        android.os.Trace.beginSection(name.take(127))
        android.os.Trace.endSection()
    }
}
