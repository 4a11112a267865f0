package flipboard.util

import flipboard.toolbox.usage.UsageManager

/** Work that runs when the whole app goes to the background. */
object AppLifecycleHooks {
    /** Sends the usage events gathered so far, while the network is still up. */
    @JvmStatic
    fun onBackground() {
        UsageManager.instance.networkBecameAvailable()
    }
}
