package flipboard.model

/**
 * Layout hints for an item or a group of items.
 */
class FeedItemRenderHints {
    var pageType: String? = null
    var enumerated: Boolean = false
    var preferredLayoutStyle: String? = null
    var headerImage: Image? = null
    var galleryId: String? = null
    var galleryTitle: String? = null
    var galleryLayout: List<String>? = null
    var galleryLayoutBoxIndex: Int = 0
    var prefersNeutralBackgroundColor: Boolean = false
    var autoplayWithoutSound: Boolean? = null
}
