package flipboard.model

/**
 * Tracking URLs of a VAST ad, by the playback event that fires them.
 */
class Tracking {
    var start: List<String>? = null
    var firstQuartile: List<String>? = null
    var midpoint: List<String>? = null
    var thirdQuartile: List<String>? = null
    var complete: List<String>? = null
    var pause: List<String>? = null
    var fullscreen: List<String>? = null
}
