package flipboard.gui.section

import flipboard.service.AdManager

private class DeferredUpdateAction (
        private val paginator: SectionPaginator,
        private val placedAd: AdManager.PlacedAd) : () -> Unit
{
    override fun invoke() {
        // The ad holder is set before placing so the regrouping sees the placed ad.
        paginator.placeAdHolder(placedAd)
    }
}
