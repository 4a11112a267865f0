/*
 * A SectionRequest built from a user and a section, adding no members.
 */
package flipboard.service

class SectionSession(user: User2, section: Section) : SectionRequest(user, section)
