package app.feed.packages

/**
 * A row that an ad may follow. Brand-safety data for the next ad is collected from such rows,
 * which are then marked as eligible.
 */
interface AdHolderItem {
    var isBrandSafetyEligible: Boolean
}
