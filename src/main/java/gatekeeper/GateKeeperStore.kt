/*
 * Caches gate keepers per app id in concurrent maps, where each put replaces an app's whole set.
 */
package gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperStore {
    private val gateKeepersByApp =
        ConcurrentHashMap<String, ConcurrentHashMap<String /* gate keeper name */, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        // Null for an app id that was never stored.
        return gateKeepersByApp[appId]?.let { map -> map.map { it.value } }
    }

    fun putGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        // When names repeat, the last entry wins.
        val map = gateKeeperList.associateByTo(ConcurrentHashMap()) { it.name }
        gateKeepersByApp[appId] = map // atomic
    }
}
