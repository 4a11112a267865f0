/*
 * Caches the local section list, fetched once from the client, records which index has proximity
 * rank 1, and maps a location saved in shared preferences to and from list positions. loadSections
 * must have completed before findSavedLocationPosition or saveLocation can do anything; until then
 * they return -1 or do nothing.
 */
package app.feed

import flipboard.model.MyListResult
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.getGlobalSharedPrefs
import utils.ViewUtils

object LocalLocationStore {
    private var sections: List<ValidSectionLink>? = null
    /**
     * Stays -1 if no item has rank 1; if several do, the last one wins.
     */
    var defaultLocationPosition = -1

    private fun toValidSections(myThanksLists: MyListResult): List<ValidSectionLink> {
        sections = myThanksLists.items.mapIndexed { index, section ->
            if (section.proximityRank == 1) {
                defaultLocationPosition = index
            }
            ValidSectionLink(
                remoteId = section.remoteid,
                title = section.title,
                service = section.service
            )
        }
        return sections!!
    }

    fun loadSections(): io.reactivex.rxjava3.core.Observable<List<ValidSectionLink>> {
        // Only a call made before any load has finished goes to the network; once the list is
        // cached it is replayed without a request.
        return if (sections == null) {
            val myThanksLists = FlipboardManager.instance.flapClient.client.getMyThanksLists("local")
            ViewUtils.subscribeOnIo(myThanksLists)
                    .map { toValidSections(it) }
        } else {
            io.reactivex.rxjava3.core.Observable.just(sections!!)
        }
    }

    fun findSavedLocationPosition(): Int {
        val savedLocation = getGlobalSharedPrefs().getString("flipboard_tv_local_location", null)
        return if (savedLocation != null && sections != null) {
            var result: Int? = null
            // The first matching index wins; no saved value, no loaded list or no match all give
            // -1.
            sections?.forEachIndexed { index, section ->
                if (result == null && section.remoteId == savedLocation) {
                    result = index
                }
            }
            result
        } else {
            null
        } ?: -1
    }

    fun saveLocation(position: Int) {
        when {
            sections != null -> {
                // get throws on an out-of-range position, so callers must pass an index from the
                // loaded list.
                sections?.get(position)?.also { selection ->
                    getGlobalSharedPrefs().edit()
                            .putString("flipboard_tv_local_location", selection.remoteId)
                            .apply()
                }
            }
        }
    }
}
