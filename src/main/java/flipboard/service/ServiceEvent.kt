package flipboard.service

/**
 * Base of the events posted on User.eventBus: each one names the user it concerns.
 */
open class ServiceEvent(val user: User)
