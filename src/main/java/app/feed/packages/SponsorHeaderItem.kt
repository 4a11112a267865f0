package app.feed.packages

import flipboard.model.ValidImage

/**
 * Header naming the sponsor of a section: the sponsor's display name and, when there is one, its
 * image.
 */
class SponsorHeaderItem(val name: String, val image: ValidImage?) :
    PackageItem(PackageAdapter.Companion.ViewType.SPONSOR_HEADER, false, false, false)
