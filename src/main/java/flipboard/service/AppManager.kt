package flipboard.service

/** The app's manager under the name some callers use. */
typealias AppManager = FlipboardManager
