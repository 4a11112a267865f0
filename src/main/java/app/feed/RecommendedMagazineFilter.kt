/*
 * Finds the recommended-magazines sidebar group of a section and hands its magazines to a
 * consumer. The group must have a carousel or list render hint. Only magazines the user does not
 * follow and that have a remote id are passed on, together with the group id and the index at
 * which to insert them.
 */
package app.feed

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable

object RecommendedMagazineFilter {
    fun subscribeRecommendedMagazines(
        section: Section,
        position: Int,
        filteredMagazineConsumer: Function3<List<FeedItem>?, String?, Int?, Unit>
    ): Disposable {
        // The consumer is called for each emitted group list that passes the checks below. The
        // caller owns the returned Disposable and must dispose it to stop updates.
        return section.getSidebarGroups()
            .subscribe { sidebarGroupList -> filterMagazines(filteredMagazineConsumer, position, sidebarGroupList) }
    }

    private fun filterMagazines(
        filteredMagazineConsumer: Function3<List<FeedItem>?, String?, Int?, Unit>,
        position: Int,
        sidebarGroupList: List<SidebarGroup>?
    ) {
        // A null or empty list calls nothing, so the consumer cannot tell this apart from no
        // emission.
        if (sidebarGroupList.isNullOrEmpty()) {
            return
        }
        val recommendedMagazineSidebarGroup = sidebarGroupList.firstOrNull { group ->
            group.usageType == SidebarGroup.USAGE_TYPE_RECOMMENDED_MAGAZINES
        }
        // An empty or null renderHints list, or a missing group, gives a null hint.
        val magazineRecommendationCardRenderHint =
            recommendedMagazineSidebarGroup?.renderHints?.firstOrNull()?.type
        // The block runs only when the first hint is PAGEBOX_CAROUSEL or PAGEBOX_LIST. Either hint
        // implies the group was found, so the assertion below holds.
        if (!magazineRecommendationCardRenderHint.isNullOrEmpty() && magazineRecommendationCardRenderHint == SidebarGroup.RenderHints.PAGEBOX_CAROUSEL || magazineRecommendationCardRenderHint == SidebarGroup.RenderHints.PAGEBOX_LIST) {
            val group = recommendedMagazineSidebarGroup!!
            // A magazine stays if the user has no section with its id or has one but does not
            // follow it.
            val unFollowedMagazineList = group.items?.filter {
                val section = FlipboardManager.instance.user.findSectionById(it.remoteid)
                section == null || !section.isFollowing
            }
            val filteredMagazinesList = unFollowedMagazineList?.filter { magazine -> magazine.remoteid != null }
            val itemId: String? = group.groupId
            val itemIndex: Int? = group.pageboxHints?.pageIndex
            // An empty list or a missing page index still reaches the consumer, with null id and
            // index.
            if (filteredMagazinesList.isNullOrEmpty() || itemIndex == null) {
                filteredMagazineConsumer(filteredMagazinesList, null, null)
            } else {
                // The insert point never comes before the slot after position: position 3 with
                // page index 2 gives 4, and position 0 with page index 5 gives 5.
                val desiredInsertIndex = maxOf(position + 1, itemIndex)
                filteredMagazineConsumer(filteredMagazinesList, itemId, desiredInsertIndex)
            }
        }
    }
}
