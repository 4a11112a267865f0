/*
 * A Jira user from a user search, whose avatarUrls maps size keys such as 48x48 to URLs and
 * defaults to an empty map.
 */
package flipboard.jira.model

import json.BaseJsonModel

class User(
        val accountId: String,
        val displayName: String,
        val avatarUrls: Map<String, String> = emptyMap()
) : BaseJsonModel() {
    companion object {
        const val AVATAR_URL_KEY_48x48 = "48x48"
        const val AVATAR_SIZE_PX = 48
    }
}
