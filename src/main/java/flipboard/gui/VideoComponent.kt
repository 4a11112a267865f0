/*
 * Wraps an ExoPlayer around a PlayerView so a caller can bind a video URL, start and pause it, and
 * receive progress, ad events and play statistics through PlayerCallbacks. The expected order is
 * bind, then resume (which builds and prepares the player once and starts playback), then
 * pausePlayback or endSession, and clear before binding another URL. The position is saved on
 * pause and restored by seeking on the next start. Play time, buffer count and the content-paused
 * flag are shared between the IMA ad listener and the player listener, so time spent in ads is
 * left out of the totals.
 */
package flipboard.gui

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.Pair
import android.view.View
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.util.MimeTypes
import app.feed.VideoAdHelper
import core.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.VideoPlaybackResolver
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import java.util.concurrent.TimeUnit

/**
 * An embeddable video player that hooks up media callbacks and can be controlled programmatically.
 *
 * @param playerView The [PlayerView] used to create a media player and display video content.
 * @param loadingView A view to show when the video is buffering.
 * @param companionView A view shown while the video is not playing; clicking it starts playback.
 */
class VideoComponent(
    private val playerView: PlayerView,
    private val loadingView: View,
    private val companionView: View? = null,
    private val muted: Boolean = true,
    private val controlView: PlayerControlView? = null
) {
    /**
     * Created by initializePlayer and nulled by releasePlayer; every use is a null-safe call, so
     * the public methods do nothing to playback before resume.
     */
    private var player: ExoPlayer? = null
    private var videoUri: Uri? = null
    private var callbacks: PlayerCallbacks? = null
    /**
     * True from the first resume until endSession; it keeps resume from building a second player
     * and gates the session report.
     */
    private var started = false
    /**
     * Guards startPlayback and pausePlayback so each runs once per transition; for example, a
     * second pause does not save the position again.
     */
    private var active = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var progressDisposable: io.reactivex.rxjava3.disposables.Disposable? = null
    var adPlaying = false
    /**
     * True between the ad loader's content pause and content resume requests; while set, progress
     * polling and play-time counting are suspended.
     */
    private var contentPaused = false
    var adTagUri: Uri? = null
    /**
     * Position in milliseconds to seek to on the next start; it is written only through
     * updateVideoPosition.
     */
    var videoPosition = C.TIME_UNSET
        private set
    var prerollReason: UsageEvent.PrerollReason? = null
    private var adsLoader: com.google.android.exoplayer2.ext.ima.ImaAdsLoader? = null

    // Usage properties
    private var lastResumeTime: Long = 0
    /**
     * Milliseconds of content actually played this session; lastResumeTime is 0 whenever no
     * interval is open.
     */
    private var totalPlayTime: Long = 0
    private var bufferCount = 0
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null

    private val logger = Logger.create("video")

    /**
     * adPlaying latches true on the first STARTED event, and only clear resets it. A content pause
     * closes the open play interval (resumed at elapsed 10000 and paused at 13000 adds 3000 ms),
     * and a content resume opens a new one.
     */
    private val adEventListener = AdEvent.AdEventListener { adEvent ->
        adPlaying = adPlaying || adEvent.type === AdEvent.AdEventType.STARTED
        if (adEvent.type === AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
            contentPaused = true
            if (lastResumeTime != 0L) totalPlayTime += SystemClock.elapsedRealtime() - lastResumeTime
            lastResumeTime = 0
        } else if (adEvent.type === AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
            contentPaused = false
            lastResumeTime = SystemClock.elapsedRealtime()
        }
        callbacks?.onAdEvent(adEvent, contentPaused)
    }
    /**
     * Only records ad_load_error as the preroll reason and logs; playback itself is left to the
     * ads loader.
     */
    private val adErrorListener = AdErrorEvent.AdErrorListener { adErrorEvent ->
        prerollReason = UsageEvent.PrerollReason.ad_load_error
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] IMA ad error event: ${adErrorEvent.error}"
            )
        }
    }

    /**
     * Both views start hidden and bind makes the companion visible; a click on the companion calls
     * startPlayback directly with a fade, not resume.
     */
    init {
        companionView?.visibility = View.GONE
        loadingView.visibility = View.GONE
        companionView?.setOnClickListener { startPlayback(animateLayout = true) }
    }

    /**
     * Builds a player only when none exists; the listener and views are attached before
     * preparePlayer, so the earliest state changes are observed.
     */
    private fun initializePlayer() {
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] initialize player"
            )
        }
        if (player == null) {
            val p = SimpleExoPlayer.Builder(playerView.context).build()
            p.addListener(playerListener)
            playerView.player = p
            controlView?.player = p
            if (muted) p.setVolume(0f)
            player = p
            preparePlayer()
        }
    }

    /**
     * Does nothing unless both a player and a bound URI exist, so bind must come before the first
     * resume for media to load.
     */
    private fun preparePlayer() {
        val p = player ?: return
        val uri = videoUri ?: return
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] preparing media source: video URI = $uri, ad tag URI = $adTagUri"
            )
        }
        val context = playerView.context

        // Create the data source factory
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        dataSourceFactory.setUserAgent(Util.getUserAgent(context, context.getString(R.string.app_name)))

        // Add cookies to data source for first-party media requests
        val host = uri.host
        val normalizedHost = host?.lowercase()
        // Lowercasing makes the match case-insensitive, and the leading dot in the suffix means
        // "cdn.media.example" matches while "othermedia.example" does not.
        if (normalizedHost != null && (normalizedHost == "media.example" || normalizedHost.endsWith(".media.example"))) {
            val cookies = VideoPlaybackResolver.getCookies()
            // All cookies go in one header joined by "; ", so ["a=1", "b=2"] becomes "a=1; b=2".
            if (cookies != null) dataSourceFactory.setDefaultRequestProperties(mapOf("Cookie" to cookies.joinToString("; ")))
        }

        // Build media source, either as HLS or as a progressive media source
        val mediaSource: com.google.android.exoplayer2.source.MediaSource
        val path = uri.path
        // Only the path is checked, not the query, so "/v/master.m3u8" is treated as HLS while
        // "/v?f=x.m3u8" is progressive.
        mediaSource = if (path != null && path.contains("m3u8")) {
            val mediaItem = MediaItem.Builder().setUri(uri).setMimeType(MimeTypes.APPLICATION_M3U8).build()
            HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(mediaItem)
        } else {
            val mediaItem = MediaItem.Builder().setUri(uri).build()
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }

        // If there's an ad tag, wrap the content in an ads media source
        val adUri = adTagUri
        if (adUri != null) {
            // The loader gets the player before the wrapped source is set and is kept in a field
            // so releasePlayer can detach and release it; ad media use the same HTTP factory, so
            // the user agent and first-party cookies apply to them too.
            val adsLoader = VideoAdHelper.buildAdsLoader(context, adEventListener, adErrorListener)
            adsLoader.setPlayer(p)
            p.setMediaSource(
                AdsMediaSource(
                    mediaSource,
                    DataSpec(adUri),
                    Pair.create(uri, adUri),
                    ProgressiveMediaSource.Factory(dataSourceFactory),
                    adsLoader,
                    playerView
                )
            )
            this.adsLoader = adsLoader
        } else {
            p.setMediaSource(mediaSource)
        }
        // Starts loading only; nothing plays until startPlayback calls play.
        p.prepare()
    }

    private fun releasePlayer() {
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] release player"
            )
        }
        // The view and the ads loader are detached before the player is released, and
        // contentPaused is cleared so the next session does not begin with progress and play time
        // suspended.
        playerView.player = null
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null
        contentPaused = false
        player?.release()
        player = null
    }

    private fun startPlayback(animateLayout: Boolean = false) {
        // Returning early while active keeps repeated calls from stacking progress subscriptions
        // or audio focus requests.
        if (active) return
        active = true
        when {
            animateLayout && companionView != null ->
                companionView.animate()
                    .alpha(0f)
                    .withEndAction {
                        companionView.visibility = View.GONE
                        companionView.alpha = 1f
                    }
            else -> companionView?.visibility = View.GONE
        }
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] start video at: $videoPosition"
            )
        }
        // Restores where pausePlayback left off; after clear or a pause near the end this is 0.
        player?.seekTo(videoPosition)
        player?.play()
        // Polls progress every 400 ms on the main thread and drops ticks if updateProgress falls
        // behind; pausePlayback disposes the subscription.
        progressDisposable = io.reactivex.rxjava3.core.Flowable.interval(400L, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe { updateProgress() }
        // Focus is requested only when sound is audible, and the listener is kept so pausePlayback
        // can abandon the same request.
        if (!muted) {
            val context = playerView.context
            if (context != null) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Audio focus changes are not handled
                focusListener = AudioManager.OnAudioFocusChangeListener { }
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        }
    }

    /**
     * Passing false leaves the player itself untouched, as after playback ends with a companion
     * view, while still saving the position, stopping polling and abandoning focus.
     */
    fun pausePlayback(pausePlayer: Boolean = true) {
        if (!active) return
        active = false
        companionView?.visibility = View.VISIBLE
        // Saving through updateVideoPosition means a pause within 500 ms of the end makes the next
        // start begin at 0.
        updateVideoPosition(currentPosition)
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] pause video, current playback position: $videoPosition"
            )
        }
        if (pausePlayer) player?.pause()
        progressDisposable?.dispose()
        progressDisposable = null
        if (!muted) {
            val audioManager = playerView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            focusListener?.let { audioManager?.abandonAudioFocus(it) }
        }
    }

    /**
     * Resumes playing the video bound by [bind] from [videoPosition].
     */
    fun resume() {
        // The player is created only on the first resume of a session; later calls just restart
        // playback from videoPosition.
        if (!started) initializePlayer()
        startPlayback()
        started = true
    }

    /**
     * Marks the end of the player session and releases the player.
     */
    fun endSession() {
        // Pausing first saves the position and stops polling. Statistics are reported and the
        // player is released only if resume ran. bufferCount is reset by clear, not here.
        pausePlayback()
        if (started) {
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                    "[${hashCode()}] session end, total play time: $totalPlayTime ms"
                )
            }
            callbacks?.onSessionEnded(totalPlayTime, bufferCount)
            totalPlayTime = 0
            releasePlayer()
        }
        started = false
    }

    /**
     * Only stores the URI and callbacks and shows the views. The media loads when the next resume
     * builds a player, so a URI bound while a player exists is not loaded until endSession and
     * resume.
     */
    fun bind(videoUrl: String, callbacks: PlayerCallbacks) {
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] bind: $videoUrl"
            )
        }
        playerView.visibility = View.VISIBLE
        companionView?.visibility = View.VISIBLE
        videoUri = Uri.parse(videoUrl)
        this.callbacks = callbacks
    }

    /**
     * Resets per-video state and hides every view but does not release the player; endSession does
     * that.
     */
    fun clear() {
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] clear"
            )
        }
        playerView.visibility = View.GONE
        companionView?.visibility = View.GONE
        loadingView.visibility = View.GONE
        videoUri = null
        adTagUri = null
        prerollReason = null
        callbacks = null
        lastResumeTime = 0
        totalPlayTime = 0
        bufferCount = 0
        // With no player the duration is unknown, so the stored position becomes 0.
        updateVideoPosition(C.TIME_UNSET)
        adPlaying = false
        contentPaused = false
    }

    /**
     * Width over height, so 1920x1080 gives about 1.78; it stays 0 until the listener reports a
     * non-zero size.
     */
    val aspectRatio: Float get() = if (videoWidth > 0 && videoHeight > 0) videoWidth * 1f / videoHeight else 0f

    val currentPosition: Long get() = player?.getCurrentPosition() ?: C.TIME_UNSET

    val duration: Long get() = player?.getDuration() ?: C.TIME_UNSET

    fun updateVideoPosition(videoPosition: Long) {
        // Start from the beginning if the duration is unknown or the position is near the end
        val duration = player?.getDuration() ?: C.TIME_UNSET
        // With a 60000 ms duration, 59700 leaves 300 ms and becomes 0, while 30000 is kept.
        this.videoPosition = if (duration == C.TIME_UNSET || duration - videoPosition < 500) 0 else videoPosition
    }

    private fun updateProgress() {
        // Skipped while an ad holds the content paused, so ad positions are not reported as
        // content progress.
        if (contentPaused) return
        val duration = duration
        // A positive duration rules out C.TIME_UNSET, and the range check drops out-of-range
        // ratios; 15000 of 60000 reports 25.
        if (duration > 0) {
            val progress = currentPosition * 100f / duration
            if (progress in 0f..100f) {
                callbacks?.onProgress(progress, duration)
            }
        }
    }

    /**
     * onAdEvent has an empty default, so only callers interested in ads override it; the other
     * methods must be implemented.
     */
    interface PlayerCallbacks {
        fun onProgress(percent: Float, duration: Long)
        fun onBufferingComplete()
        fun onPlayStateChanged(playing: Boolean)
        fun onAdEvent(adEvent: AdEvent, contentPaused: Boolean) {}
        fun onSessionEnded(playTime: Long, bufferCount: Int)
    }

    /**
     * Declared after the init block but read only by initializePlayer, which construction never
     * calls, so it is set before use.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // ready
                3 -> {
                    loadingView.visibility = View.GONE
                }
                // buffering
                2 -> {
                    loadingView.visibility = View.VISIBLE
                }
                // ended
                4 -> {
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${this@VideoComponent.hashCode()}] playback ended"
                        )
                    }
                    callbacks?.onProgress(100f, duration)

                    // Without a control view, return to the paused state
                    if (controlView == null) {
                        // With a companion view the player is left as is and the companion is
                        // shown; otherwise the player is paused as well.
                        pausePlayback(pausePlayer = companionView == null)
                    }
                }
            }
            // Checked on every state change, so onBufferingComplete can fire more than once per
            // video.
            player?.also {
                // Everything has been buffered
                if (it.getBufferedPercentage() == 100) {
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${this@VideoComponent.hashCode()}] buffering complete"
                        )
                    }
                    callbacks?.onBufferingComplete()
                }
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            when {
                isPlaying -> {
                    // Only outside ad breaks: a start at or before 500 ms counts toward
                    // bufferCount, and a play-time interval opens.
                    if (!contentPaused) {
                        if (currentPosition <= 500) bufferCount++
                        lastResumeTime = SystemClock.elapsedRealtime()
                    }
                }
                else -> {
                    // Closes the open interval (started at elapsed 5000 and stopped at 9000 adds
                    // 4000 ms); 0 means none was open.
                    if (lastResumeTime != 0L) totalPlayTime += SystemClock.elapsedRealtime() - lastResumeTime
                    lastResumeTime = 0
                }
            }
            callbacks?.onPlayStateChanged(isPlaying)
        }
    }
}
