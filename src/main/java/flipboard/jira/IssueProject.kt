package flipboard.jira

/**
 * The tracker projects an issue can be filed under, by the area they cover. [projectId] and
 * [componentId] are the tracker's own ids; a null component files the issue without one.
 */
enum class IssueProject(val displayName: String, val projectId: String, val componentId: String?) {
    CLIENT("App", "13570", null),
}
