/*
 * A service event holding just the user, with no extra fields.
 */
package flipboard.service

class UserStateRequest(user: User2) : ServiceEvent(user)
