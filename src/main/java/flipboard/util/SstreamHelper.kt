// Stand-in for the link to the device vendor's briefing panel, a host program that this build does
// not run inside: this is the standalone build, so there is no panel to hand the account to.
package flipboard.util

import flipboard.service.User

object SstreamHelper {
    /** Whether this build runs inside the briefing panel; the standalone build does not. */
    @JvmStatic
    fun isBriefingBuild(): Boolean = false

    /** Hands the signed-in account (or its removal) to the briefing panel; there is none here. */
    @JvmStatic
    fun syncAccount(user: User, tuuid: String?, service: String?, removed: Boolean) {
    }
}
