package flipboard.service

/**
 * Service event that carries only the user, with no other payload.
 */
class UserOnlyEvent(user: User2) : ServiceEvent(user)
