package flipboard.model

/**
 * Per-item overrides sent with an item: a video URL to play instead, and display customizations.
 */
class FeedItemCustomizer(
        var url: String?,
        var customizations: Customizations?,
        var itemId: String?,
) {
    /** Display customizations of an item and of the franchise it leads. */
    class Customizations {
        var title: String? = null
        var text: String? = null
        var itemRenderHints: FeedItemRenderHints? = null
        var franchise: FeedItemRenderHints? = null
        /** Hides the arrow that hints a storyboard carousel can be swiped. */
        var storyboardArrowHintDisabled: Boolean = false
    }
}
