package flipboard.util

import app.usage.UsageReporter

/** The usage session: a new one starts when the app comes to the foreground or the user changes. */
object SessionTracker {
    /** [userChanged] tells a user switch from a return to the foreground; both start a new session. */
    @JvmStatic
    fun refresh(userChanged: Boolean) {
        UsageReporter.instance.renewSessionId()
    }
}
