/*
 * A section request subtype with no added state of its own.
 */
package flipboard.service

class SectionUserRequest(user: User2, section: Section) : SectionRequest(user, section)
