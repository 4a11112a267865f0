package flipboard.io

/** Posted when the network becomes usable (connected and not paused). */
class NetworkOnline(val isOnWifi: Boolean) : SealedBase()

/** Posted when the network is lost or paused. */
class NetworkOffline : SealedBase()
