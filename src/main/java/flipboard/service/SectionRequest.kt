/*
 * A service event carrying a user plus the section it concerns.
 */
package flipboard.service

open class SectionRequest(user: User2, val section: Section) : ServiceEvent(user)
