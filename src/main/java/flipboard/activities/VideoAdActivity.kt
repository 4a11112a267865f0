/*
 * Builds an ExoPlayer for the URL in the intent, seeks to the inline position and plays the video
 * inside a PlayerView. While the screen is resumed, a main-thread Runnable calls trackProgress
 * every 250 ms. trackProgress turns the position into a percentage and hands it, with the shared
 * firedImpressions array, to AdHelper. On STATE_ENDED the player reports once more, marks
 * completion and finishes. The overridden finish packs the results into the returned intent.
 * Playback and polling stop in onPause, and the player is released in onDestroy.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import ads.AdHelper
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.json.JsonConverter
import flipboard.model.AdMetricValues

/**
 * Plays a video ad full screen, from the position the inline player reached. Quartiles are
 * reported as playback passes them, skipping those already reported inline. The result hands back
 * the reported quartiles ("video_fired_imp"), the position to continue from inline
 * ("vast_seek_to", in ms) and whether the video played to its end
 * ("result_data_playback_completed").
 */
class VideoAdActivity : FlipboardActivity() {

    /**
     * Stays null when the video URL is missing and again after onDestroy, so each later use checks
     * for null first.
     */
    private var player: ExoPlayer? = null
    private var metricValues: AdMetricValues? = null
    /**
     * The same array goes to AdHelper on every report and is returned in the result. If the intent
     * has none, it defaults to five false entries. finish reads it only when player is set, and
     * player is always assigned after this field.
     */
    private lateinit var firedImpressions: BooleanArray
    private var playbackCompleted = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Re-posts itself after each run, so it keeps polling until onPause or onDestroy removes it.
     */
    private val progressCheck = object : Runnable {
        override fun run() {
            trackProgress()
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    override fun getPageName(): String = "video_ad"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL)
        if (videoUrl == null) {
            finish()
            return
        }
        metricValues = JsonConverter.fromJson(intent.getStringExtra(EXTRA_METRIC_VALUES), AdMetricValues::class.java)
        firedImpressions = intent.getBooleanArrayExtra(EXTRA_FIRED_IMPRESSIONS) ?: BooleanArray(5)
        requestedOrientation = if (intent.getBooleanExtra(EXTRA_VERTICAL, false)) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        val exoPlayer = ExoPlayer.Builder(this).build()
        exoPlayer.setMediaItem(MediaItem.fromUri(videoUrl))
        // A negative position (the video had ended inline) starts from the beginning.
        exoPlayer.seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0).coerceAtLeast(0).toLong())
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    trackProgress()
                    // This is set after the final report, so finish returns position 0 and
                    // completed true.
                    playbackCompleted = true
                    finish()
                }
            }
        })
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        player = exoPlayer

        val playerView = PlayerView(this)
        playerView.player = exoPlayer
        setContentView(playerView)
    }

    override fun onResume() {
        super.onResume()
        player?.play()
        // Each resume starts polling, and onPause removes it, so only one instance of the Runnable
        // is queued at a time.
        handler.post(progressCheck)
    }

    override fun onPause() {
        handler.removeCallbacks(progressCheck)
        player?.pause()
        super.onPause()
    }

    /** Reports the quartiles reached so far that were not reported yet. */
    private fun trackProgress() {
        val exoPlayer = player ?: return
        val duration = exoPlayer.duration
        // The duration is negative while it is still unknown, and nothing is reported then. The
        // check also avoids dividing by zero.
        if (duration <= 0) return
        // For example, 7,500 ms of 30,000 ms gives 7,500 × 100 / 30,000 = 25. The ended state
        // forces 100, and coerceIn keeps a position past the duration at 100.
        val percent = if (exoPlayer.playbackState == Player.STATE_ENDED) 100 else (exoPlayer.currentPosition * 100 / duration).toInt().coerceIn(0, 100)
        AdHelper.trackQuartileMetrics(
            position = percent,
            adMetricValues = metricValues,
            duration = duration.toFloat(),
            context = this,
            trackings = null,
            firedQuartileMetrics = firedImpressions,
            trackVideoEvents = true,
            trackVideoPing = true,
        )
    }

    override fun finish() {
        val exoPlayer = player
        // With no player (the URL was missing), no result is set, and the caller gets the default
        // RESULT_CANCELED.
        if (exoPlayer != null) {
            // After completion, the inline player is told to start from 0. Otherwise it continues
            // from where full-screen playback stopped, in ms.
            val position = if (playbackCompleted) 0 else exoPlayer.currentPosition.toInt()
            setResult(Activity.RESULT_OK, Intent()
                .putExtra(EXTRA_FIRED_IMPRESSIONS, firedImpressions)
                .putExtra(EXTRA_SEEK_POSITION, position)
                .putExtra(EXTRA_PLAYBACK_COMPLETED, playbackCompleted))
        }
        super.finish()
    }

    override fun onDestroy() {
        handler.removeCallbacks(progressCheck)
        // Releasing here rather than in onPause keeps the same player, with its position, for when
        // the screen resumes.
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_VIDEO_URL = "extra_video_url"
        private const val EXTRA_METRIC_VALUES = "extra_metric_values"
        private const val EXTRA_VERTICAL = "extra_vertical"
        private const val EXTRA_SEEK_POSITION = "vast_seek_to"
        private const val EXTRA_FIRED_IMPRESSIONS = "video_fired_imp"
        private const val EXTRA_PLAYBACK_COMPLETED = "result_data_playback_completed"
        private const val PROGRESS_INTERVAL_MS = 250L

        fun createIntent(
            context: Context,
            videoUrl: String,
            metricValues: AdMetricValues?,
            isVertical: Boolean,
            seekPosition: Int,
            firedImpressions: BooleanArray,
        ): Intent = Intent(context, VideoAdActivity::class.java)
            .putExtra(EXTRA_VIDEO_URL, videoUrl)
            .putExtra(EXTRA_METRIC_VALUES, metricValues?.let { JsonConverter.toJson(it) })
            .putExtra(EXTRA_VERTICAL, isVertical)
            .putExtra(EXTRA_SEEK_POSITION, seekPosition)
            .putExtra(EXTRA_FIRED_IMPRESSIONS, firedImpressions)
    }
}
