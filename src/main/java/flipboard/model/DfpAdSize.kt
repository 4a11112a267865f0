package flipboard.model

/**
 * A banner size an ad unit may serve, in dp.
 */
data class DfpAdSize(val width: Int, val height: Int)
