package flipboard.service

/**
 * Posted when the user removed or stopped following a magazine, identified by its remote id.
 */
class MagazineRemoved(user: User, val magazineRemoteId: String) : ServiceEvent(user)
