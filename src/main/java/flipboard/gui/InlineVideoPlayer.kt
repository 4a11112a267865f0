package flipboard.gui

import android.net.Uri
import android.view.View
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.toolbox.usage.UsageEvent

/**
 * A video player for a screen of its own, driven by the screen's lifecycle (resume, pause,
 * release). It plays through a [VideoComponent]; an inline player plays muted, a full screen one
 * with sound.
 *
 * @param playerView The [PlayerView] the video is shown in.
 * @param loadingView A view shown while the video is buffering.
 * @param isInline Whether the player is embedded in other content (muted) or fills its screen.
 * @param controlView The playback controls, if any.
 */
class InlineVideoPlayer(
    playerView: PlayerView,
    loadingView: View,
    isInline: Boolean = true,
    controlView: PlayerControlView? = null
) {
    private val component = VideoComponent(playerView, loadingView, null, muted = isInline, controlView = controlView)

    /** Whether a preroll ad has started playing for the bound video. */
    val isAdPlaying: Boolean
        get() = component.adPlaying

    fun bind(videoUrl: String, callbacks: PlayerCallbacks) {
        component.bind(videoUrl, callbacks)
    }

    fun setAdTagUri(adTagUri: Uri?) {
        component.adTagUri = adTagUri
    }

    fun setPrerollReason(reason: UsageEvent.PrerollReason?) {
        component.prerollReason = reason
    }

    /** Why a preroll ad was or was not played, for the playback report. */
    fun playbackDetails(): UsageEvent.PrerollReason? = component.prerollReason

    /** Starts or continues playing the bound video. */
    fun resume() {
        component.resume()
    }

    /** Pauses playback and keeps the position for the next [resume]. */
    fun pause() {
        component.pausePlayback()
    }

    /** Ends the playback session (reported through [PlayerCallbacks.onSessionEnded]) and frees the player. */
    fun release() {
        component.endSession()
    }

    /** Forgets the bound video, its ad settings and its play counts. */
    fun reset() {
        component.clear()
    }

    fun currentPosition(): Long = component.currentPosition

    fun duration(): Long = component.duration

    /** The part of the video played so far, from 0 to 1; 0 while the duration is unknown. */
    fun playedFraction(): Float {
        val duration = component.duration
        if (duration <= 0) return 0f
        return (component.currentPosition.toFloat() / duration).coerceIn(0f, 1f)
    }

    interface PlayerCallbacks : VideoComponent.PlayerCallbacks
}
