package flipboard.service

/**
 * Carries a section but extends ServiceEvent directly, not SectionRequest.
 */
class SectionTask(user: User2, val section: Section) : ServiceEvent(user)
