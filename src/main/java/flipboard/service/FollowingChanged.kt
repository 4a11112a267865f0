/*
 * ServiceEvent raised for a user that also carries the affected section.
 */
package flipboard.service

class FollowingChanged(user: User2, val section: Section) : ServiceEvent(user)
