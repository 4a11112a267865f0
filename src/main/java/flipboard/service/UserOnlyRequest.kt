/*
 * A service event that carries only the user, adding nothing.
 */
package flipboard.service

class UserOnlyRequest(user: User2) : ServiceEvent(user)
