package flipboard.jira

/** The kinds of issue that can be filed, with the tracker's id for each. */
enum class IssueType(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("New Feature", "2"),
    TASK("Task", "3"),
}
