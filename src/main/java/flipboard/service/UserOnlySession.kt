/*
 * A ServiceEvent built from only a user, adding no members of its own.
 */
package flipboard.service

class UserOnlySession(user: User2) : ServiceEvent(user)
