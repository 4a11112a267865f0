package oh

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

/**
 * Reads the parts of a VAST ad document that playback and tracking need.
 */
object VastExtractor {
    /**
     * Extracts the click through from the first creative of a vast
     *
     * @param vast
     * @return a string with the click through url or null if not present
     */
    @JvmStatic
    fun getClickThroughUrl(vast: Vast?): String? {
        // Only the first creative is read; a null link anywhere or an empty creatives list yields
        // null.
        return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
    }

    /**
     * Extracts the click tracking URLs from the first creative of a vast
     *
     * @param vast
     * @return a list of string with the click tracking urls or null if not present
     */
    @JvmStatic
    fun getClickTrackingUrls(vast: Vast?): List<String>? {
        return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
    }

    /**
     * Extracts all video files from the first creative of a vast
     *
     * @param vast
     * @return a list of MediaFiles or null if not present
     */
    @JvmStatic
    fun getMediaFiles(vast: Vast?): List<MediaFile>? {
        return vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
    }

    /**
     * Extracts all video tracking events from the first creative of a vast
     *
     * @param vast
     * @return a list of Tracking events or null if not present
     */
    @JvmStatic
    fun getTrackingEvents(vast: Vast?): List<Tracking>? {
        return vast?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents
    }

    /**
     * Selects the widest media file whose type contains mp4
     *
     * @return a media file or null
     */
    @JvmStatic
    fun selectLargestMp4(videoFiles: List<MediaFile>?): MediaFile? {
        if (videoFiles == null) return null
        // Matches "mp4" as a case-sensitive substring of the type; files with a null type are
        // excluded.
        val mp4Files = videoFiles.filter { it.type?.contains("mp4") == true }.iterator()
        if (mp4Files.hasNext()) {
            var picked = mp4Files.next()
            var maxWidth = picked.width
            while(mp4Files.hasNext()) {
                var file = mp4Files.next()
                // Strict comparison keeps the first of equally wide files; widths 640, 1280, 1280 pick
                // the first 1280.
                if (maxWidth < file.width) {
                    maxWidth = file.width
                    picked = file
                }
            }
            return picked
        } else {
            // Null when the list holds no mp4 file, including when it is empty.
            return null
        }
    }

    @JvmStatic
    fun getTracking(vast: Vast?): List<Tracking>? = getTrackingEvents(vast)

    @JvmStatic
    fun getClickTracking(vast: Vast?): List<String>? = getClickTrackingUrls(vast)

    @JvmStatic
    fun getClickThrough(vast: Vast?): String? = getClickThroughUrl(vast)

    @JvmStatic
    fun selectMediaFile(videoFiles: List<MediaFile>?): MediaFile? = selectLargestMp4(videoFiles)
}
