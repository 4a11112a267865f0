package flipboard.model.ads

/**
 * Size in dp of an ad creative.
 */
data class AdSize(val width: Int, val height: Int)
