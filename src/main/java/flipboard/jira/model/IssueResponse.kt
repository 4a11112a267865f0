/*
 * The reply to creating an issue, holding the issue's key.
 */
package flipboard.jira.model

import json.BaseJsonModel

class IssueResponse(
        val key: String
) : BaseJsonModel()
