package app.feed

import android.app.Activity
import android.content.Intent
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoAdActivity
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Opens videos in the full-screen player. */
object VideoLauncherUtil {

    /**
     * Plays [item]'s [videoUrl] in the full-screen player, with [originSectionId] as the section
     * it was opened from and [moreVideosSectionId] as the one its "more videos" list comes from.
     * [isNewVideo] hands the video to a player already on top instead of opening another one.
     * Without [startMethod], a video the user picked (not [isAutoPlaying]) is reported as started
     * from its item. An item without a video URL opens nothing.
     */
    @JvmStatic
    fun launchVideo(
        activity: Activity,
        originSectionId: String?,
        moreVideosSectionId: String?,
        itemId: String?,
        item: FeedItem,
        videoUrl: String?,
        navFrom: String,
        isAutoPlaying: Boolean,
        isNewVideo: Boolean,
        startMethod: String? = null,
        filter: UsageEvent.Filter? = null,
    ) {
        if (videoUrl == null) return
        val method = startMethod ?: if (isAutoPlaying) null else UsageEvent.PlaybackStartMethodData.item.name
        val intent = TvVideoActivity.buildIntent(
            activity, videoUrl, navFrom, originSectionId, moreVideosSectionId,
            itemId ?: item.id, isNewVideo, method, filter
        )
        activity.startActivity(intent)
    }

    /**
     * Expands the video ad [item] shown in [view] to full screen, continuing [videoUrl] from
     * [seekPosition] (ms; negative starts over) with the quartiles in [firedImpressions] already
     * reported. [onResult] gets the full-screen player's result: the quartiles reported by then,
     * the position to continue from, and whether the video played to its end. Nothing opens
     * without an activity or a video URL.
     */
    @JvmStatic
    fun launchVideo(
        activity: FlipboardActivity?,
        view: View,
        item: FeedItem?,
        videoUrl: String?,
        metricValues: AdMetricValues?,
        isVertical: Boolean,
        seekPosition: Int,
        firedImpressions: BooleanArray,
        section: Section?,
        onResult: (Intent?) -> Unit,
    ) {
        if (activity == null || videoUrl == null) return
        val intent = VideoAdActivity.createIntent(activity, videoUrl, metricValues, isVertical, seekPosition, firedImpressions)
        activity.launchForResult(intent, REQUEST_CODE_VIDEO_AD) { _, _, data -> onResult(data) }
    }

    private const val REQUEST_CODE_VIDEO_AD = 4242
}
