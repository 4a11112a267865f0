/*
 * The top-level body of a create issue request, wrapping its fields.
 */
package flipboard.jira.model

import json.BaseJsonModel

class Issue(
        val fields: IssueFields
) : BaseJsonModel()
