package flipboard.gui

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** The base of the app's web chrome clients: page console messages are not forwarded to logcat. */
open class BaseWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean = true
}
