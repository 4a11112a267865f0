package flipboard.jira.model

import json.BaseJsonModel

/**
 * A reference to a Jira field by its ID, as used in the fields of a create issue request.
 */
class Field(
        val id: String
) : BaseJsonModel()
