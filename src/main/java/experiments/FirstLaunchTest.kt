package experiments

import flipboard.service.FlipboardManager

/** The first-launch test the client takes part in. */
object FirstLaunchTest {
    /** The experiment groups the client set for itself ("id_group" pairs), or null when none. */
    @JvmStatic
    val clientTestGroup: String?
        get() = FlipboardManager.instance.prefs.getString("experiments_from_client", null)
}
