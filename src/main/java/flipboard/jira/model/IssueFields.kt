package flipboard.jira.model

import com.google.gson.annotations.SerializedName
import json.BaseJsonModel

/**
 * Fields of a create issue request. Project, issue type, components and reporter
 * are passed as objects holding their Jira "id".
 */
class IssueFields(
        val project: Field,
        val components: List<Field>?,
        val labels: List<String>?,
        @SerializedName("issuetype") val issueType: Field,
        val reporter: Field,
        val summary: String,
        val description: String
) : BaseJsonModel()
