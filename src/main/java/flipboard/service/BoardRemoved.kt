package flipboard.service

/**
 * Posted when the user removed a board, identified by its remote id.
 */
class BoardRemoved(user: User, val boardRemoteId: String) : ServiceEvent(user)
