package flipboard.service

/**
 * What a feed request reported about the user: a newer user state revision (0 when none), or a
 * user id the server assigned.
 */
class UpdateResults {
    var revision: Int = 0
    var hasNewUserId: Boolean = false
}
