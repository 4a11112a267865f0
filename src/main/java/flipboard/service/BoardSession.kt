package flipboard.service

/**
 * Event scoped to a single board, identified by its remote id.
 */
class BoardSession(
        user: User2,
        /**
         * The remote ID of the board this session represents.
         */
        val boardRemoteId: String
) : ServiceEvent(user)
