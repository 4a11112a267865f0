package flipboard.service

/**
 * Posted when a group magazine was created for a topic: its section, the root topic id and title.
 */
class GroupMagazineCreated(user: User, val section: Section, val rootTopicId: String, val title: String?) : ServiceEvent(user)
