/*
 * ServiceEvent subtype that passes its user through and adds nothing.
 */
package flipboard.service

class UserSessionService(user: User2) : ServiceEvent(user)
