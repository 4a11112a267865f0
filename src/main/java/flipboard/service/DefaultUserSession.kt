/*
 * A ServiceEvent built from just a user, adding no members.
 */
package flipboard.service

class DefaultUserSession(user: User2) : ServiceEvent(user)
