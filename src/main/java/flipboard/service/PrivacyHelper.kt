package flipboard.service

/** The profile privacy dialogs live with the other service alerts. */
typealias PrivacyHelper = ServiceAlerts
