package reporting

/** Sends an error that does not stop the app to the crash reporter. */
fun logException(throwable: Throwable) = app.feed.logNonFatal(throwable)

/** Sends an error that does not stop the app to the crash reporter, with what was being done. */
fun logError(throwable: Throwable, extraInfo: String?) = app.feed.logNonFatal(throwable, extraInfo)
