package flipboard.service

import flipboard.model.UserState as ServerUserState

/**
 * Holds the user state last downloaded from the server for the current user. It is cleared when
 * the user changes, so a new user never uploads the previous user's state.
 */
class UserState private constructor() {

    @Volatile
    var current: ServerUserState? = null

    fun clear() {
        current = null
    }

    companion object {
        @JvmStatic
        val instance: UserState = UserState()
    }
}
