package flipboard.model

/**
 * A VAST document: the video ad, its creatives, media files and tracking URLs.
 */
class Vast {
    var ad: Ad? = null

    class Ad {
        var impression: List<String>? = null
        var creatives: List<Creative>? = null
    }

    class Creative {
        var linear: Linear? = null
    }

    class Linear {
        var duration: String? = null
        var mediaFiles: List<MediaFile>? = null
        var trackingEvents: List<Tracking>? = null
        var videoClicks: VideoClicks? = null
    }

    class VideoClicks {
        var clickThrough: String? = null
        var clickTracking: List<String>? = null
    }
}
