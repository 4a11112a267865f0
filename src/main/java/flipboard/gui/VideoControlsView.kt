/*
 * An overlay of playback controls that drives a PlayerController and redraws itself from it:
 * play/pause, a seek bar, elapsed and total time, fullscreen, previous/next buttons and an
 * auto-next panel that counts down before advancing. It starts GONE; bindListeners must be called
 * once to wire clicks and set the seek bar's range, and then show() refreshes every control from
 * the controller, fades in, starts a 100 ms progress ticker and, unless playback is near its end,
 * schedules hideControls after three seconds. hideControls cancels any countdown, stops the ticker
 * and fades out to INVISIBLE. Two Rx disposables, progressTimer and autoNextTimer, plus the
 * autoNextCancelled flag are the shared state, and each path that starts a timer disposes the old
 * one first.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import app.feed.TimeFormatter
import app.feed.bindToView
import app.feed.getFlipboardActivity
import common.StringFormatter
import common.ViewUtils
import flipboard.model.FeedItem
import flipboard.service.PlayerConfig
import flipboard.util.ImageManager
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import streams.EmptyObserver
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The controller is the source of playback state; update methods re-read it each time rather than
 * keeping copies.
 */
class VideoControlsView(context: Context, val mediaPlayerController: PlayerController) : ConstraintLayout(context) {
    companion object {
        /**
         * Auto-hide delay, also the least remaining playback time for which show() schedules an
         * auto-hide.
         */
        private const val AUTO_HIDE_MILLIS = 3000L
    }

    /**
     * Subscription of the 100 ms progress ticker; null while no ticker runs.
     */
    private var progressTimer: Disposable? = null

    private val playTimeView: TextView by bindView(R.id.video_controls_play_time)
    private val seekBar: SeekBar by bindView(R.id.video_controls_seek_bar)
    private val playButton: ImageView by bindView(R.id.video_controls_play_button)
    private val durationView: TextView by bindView(R.id.video_controls_duration)
    private val fullscreenButton: ImageView by bindView(R.id.video_controls_fullscreen_button)
    private val nextButton: ImageView by bindView(R.id.video_controls_next_button)
    private val previousButton: ImageView by bindView(R.id.video_controls_previous_button)

    /**
     * setNextGroupVisible shows exactly one of this group and autoNextGroup.
     */
    private val manualNextGroup: View by bindView(R.id.video_controls_manual_next_group)
    private val autoNextVideoTitleView: TextView by bindView(R.id.video_controls_auto_next_title)
    private val autoNextVideoPublisher: TextView by bindView(R.id.video_controls_auto_next_publisher)
    private val autoNextVideoDuration: TextView by bindView(R.id.video_controls_auto_next_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(R.id.video_controls_auto_next_image)

    private val autoNextCountDownView: TextView by bindView(R.id.video_controls_auto_next_countdown)
    private val autoNextCancelButton: View by bindView(R.id.video_controls_auto_next_cancel_button)
    private val autoNextGroup: View by bindView(R.id.video_controls_auto_next_group)
    private val autoNextButton: View by bindView(R.id.video_controls_auto_next_button)

    /**
     * Last seen configuration orientation; it starts at 0, so the first change to any other
     * orientation value refreshes the fullscreen icon.
     */
    private var orientation: Int = 0

    private var autoNextTimer: Disposable? = null
    /**
     * Keeps updateAutoNext from restarting the countdown; it is set by the cancel button and by
     * hideControls when it interrupts a countdown, and cleared whenever playback moves to another
     * item.
     */
    private var autoNextCancelled = false

    init {
        LayoutInflater.from(context).inflate(R.layout.video_controls, this)
        setBackgroundResource(R.color.video_controls_background)

        // Becomes VISIBLE only when show()'s fade-in ends, and isControlsVisible counts only
        // VISIBLE as shown.
        visibility = View.GONE
    }

    /**
     * Kept in a field so show() can remove the pending instance before posting it again.
     */
    private val hideControlsRunnable = Runnable { hideControls() }

    /**
     * The ticker is started before start() and stopped before pause(), so progress is polled only
     * while playing; the icon is then redrawn from the controller's new state.
     */
    private fun togglePlayback() {
        if (mediaPlayerController.isPlaying) {
            stopProgressUpdates()
            mediaPlayerController.pause()
        } else {
            startProgressUpdates()
            mediaPlayerController.start()
        }
        updatePlayButton()
    }

    private fun updateProgress() {
        if (mediaPlayerController.isPlaying) {
            // Updates only while playing and only once the buffer has reached the playback point:
            // position 30000 of duration 60000 is 50%, so a bufferPercentage of 40 skips this tick
            // and leaves the bar and time unchanged.
            val position = mediaPlayerController.currentPosition
            val duration = mediaPlayerController.duration

            // a zero duration would divide by zero; only the seek position needs it
            if (duration == 0 || mediaPlayerController.bufferPercentage >= 100 * position / duration) {
                if (duration > 0) {
                    // Computed in Long so the product can't overflow Int: with max 1000, position
                    // 30000 of 60000 gives 30000000 / 60000 = 500.
                    val pos = (seekBar.max.toLong() * position / duration).toInt()
                    seekBar.progress = pos
                }
                // The buffer maps onto the same range: 75% with max 1000 gives 750.
                seekBar.secondaryProgress = mediaPlayerController.bufferPercentage * seekBar.max / 100

                playTimeView.text = formatTime(position)
            }
        }
    }

    private fun startProgressUpdates() {
        stopProgressUpdates()
        // Ticks every 100 ms off the main thread; ticks that arrive while the main thread is busy
        // are dropped, and updates run on the main thread because they touch views.
        progressTimer = Flowable.interval(100, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateProgress() }
    }

    private fun stopProgressUpdates() {
        // Does nothing when no ticker is running.
        progressTimer?.apply {
            dispose()
            progressTimer = null
        }
    }

    /**
     * Example: 3725000 gives 3725 s, so 1 hour, 2 minutes and 5 seconds and "1:02:05"; 65000 gives
     * "01:05". Digits follow the default locale.
     */
    private fun formatTime(timeMs: Int): String {
        val totalSeconds = timeMs / 1000L
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    private val seekBarListener = object: SeekBar.OnSeekBarChangeListener {
        // The progress when the touch began, compared on release to detect a backward seek.
        private var lastProgress: Int = 0
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Progress set by updateProgress is not from the user, so ticker updates never seek
            // the player.
            if (!fromUser) {
                return
            }

            val duration = mediaPlayerController.duration
            // The inverse of updateProgress's scaling: progress 250 of max 1000 on a duration of
            // 60000 seeks to 15000. Every drag step seeks, not only the release.
            val newPosition = (duration.toLong() * progress / seekBar.max).toInt()
            mediaPlayerController.seekTo(newPosition)
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
            lastProgress = seekBar.progress
            // The ticker stays stopped during the drag so it cannot move the thumb under the
            // user's finger.
            stopProgressUpdates()
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Reported only when the final position is left of where the touch began, not for
            // backward moves in between.
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.onSeekBackward()
            }
            lastProgress = seekBar.progress
            // Redraws once at the new position, then restarts the ticker; updateProgress skips its
            // work unless playing.
            updateProgress()
            updatePlayButton()
            startProgressUpdates()
        }
    }

    /**
     * Exactly one of the auto-next and manual-next groups is shown.
     */
    private fun setNextGroupVisible(autoNextVisible: Boolean) {
        autoNextGroup.visibility = if (autoNextVisible) { View.VISIBLE } else { View.GONE }
        manualNextGroup.visibility = if (autoNextVisible) { View.GONE } else { View.VISIBLE }
    }

    private fun updateAutoNext() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            // The preview of the next item is filled whenever one exists, even if no countdown
            // starts; a null nextItem leaves the earlier preview in place.
            mediaPlayerController.nextItem?.apply {
                ViewUtils.setText(autoNextVideoTitleView, strippedTitle)
                ViewUtils.setText(autoNextVideoPublisher, authorSectionLink?.title)
                ViewUtils.setText(autoNextVideoDuration,
                    TimeFormatter.formatElapsedTime(duration).toString())

                ImageManager.create(context).loadImage(availableImage).intoMediaView(autoNextVideoImageView)
            }
        }

        // The countdown starts only when playback sits exactly at the end (position equal to
        // duration), a next item exists and no cancel is pending.
        if (!autoNextCancelled && hasNext && mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            val maxCountdown = PlayerConfig.get().playerAutoPlayCountDownSeconds

            // The full count is shown at once, before the first tick arrives.
            autoNextCountDownView.text = StringFormatter.format(getFlipboardActivity().getString(R.string.video_auto_next_countdown), maxCountdown)

            // Disposing first keeps repeated show() calls from stacking countdowns.
            autoNextTimer?.dispose()
            // intervalRange emits 0..maxCountdown, the first at once and the rest a second apart,
            // so with 5 the text goes 5, 4, 3, 2, 1, 0 and completion follows the 0 about five
            // seconds in.
            autoNextTimer = Observable.intervalRange(0L, maxCountdown + 1L, 0L, 1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToView(this)
                    .doOnNext { sec ->
                        val amountLeft = maxCountdown - sec
                        autoNextCountDownView.text = StringFormatter.format(getFlipboardActivity().getString(R.string.video_auto_next_countdown), amountLeft)
                    }
                    .doOnComplete {
                        // autoNextTimer is nulled before hideControls, so the finished countdown
                        // is not recorded as a cancel; the flag is cleared for the new item.
                        autoNextCancelled = false
                        mediaPlayerController.next()
                        autoNextTimer = null
                        hideControls()
                    }
                    .subscribeWith(EmptyObserver())

            // While counting down the auto-next panel replaces the manual next group.
            setNextGroupVisible(true)

        } else {
            setNextGroupVisible(false)
        }
    }

    private fun updateFullscreenIcon() {
        val resId = if (mediaPlayerController.isFullscreen) {
            R.drawable.ic_exit_fullscreen
        } else {
            R.drawable.ic_fullscreen
        }
        fullscreenButton.setImageResource(resId)
    }

    /**
     * Replay shows when playback is stopped exactly at the end; an item whose position and
     * duration are both 0 also shows replay.
     */
    fun updatePlayButton() {
        val resId: Int = if (mediaPlayerController.isPlaying) {
            R.drawable.ic_pause
        } else if (mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            R.drawable.ic_replay
        } else {
            R.drawable.ic_play
        }
        playButton.setImageResource(resId)
    }

    private fun updateNavigationButtons() {
        // With a queue, a direction with no item is dimmed to 40% and made unclickable; without a
        // queue both buttons keep their layout space but are fully transparent and unclickable.
        if (mediaPlayerController.hasQueue()) {

            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE

            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1f
                // Moving to another item clears the cancel flag so the new item can auto-advance,
                // then hides the controls.
                previousButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.previous()
                    hideControls()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                // setOnClickListener marks the view clickable even for a null listener, so
                // clickability is cleared after it.
                previousButton.isClickable = false
            }

            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.next()
                    hideControls()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false

            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }


    /**
     * Interrupting a running countdown counts as a cancel, so a later show() at the end will not
     * start it again.
     */
    fun hideControls() {
        autoNextTimer?.apply {
            dispose()
            autoNextCancelled = true
            autoNextTimer = null
        }
        // Does nothing unless fully shown; during show()'s fade-in the view is not VISIBLE yet.
        if (isControlsVisible()) {
            // An IllegalArgumentException here is logged as a warning and swallowed, and the view
            // keeps its visibility.
            try {
                stopProgressUpdates()
                animate()
                        .alpha(0.0f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(300L)
                        .setListener(object: AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animator: Animator) {
                                // INVISIBLE keeps the layout space, and isControlsVisible then
                                // returns false.
                                visibility = View.INVISIBLE
                            }
                        })
            } catch (e: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }

    /**
     * Until this runs no button reacts and the seek bar keeps its default range, which
     * updateProgress and the seek listener scale against.
     */
    fun bindListeners() {
        playButton.setOnClickListener {
            togglePlayback()
            // show() refreshes the icons and restarts the auto-hide delay after the toggle.
            show()
        }

        seekBar.setOnSeekBarChangeListener(seekBarListener)
        // The seek bar works in thousandths of the duration.
        seekBar.max = 1000

        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            updateFullscreenIcon()
        }

        // Cancelling leaves the player where it is and swaps back to the manual next group; the
        // flag keeps later show() calls from restarting the countdown.
        autoNextCancelButton.setOnClickListener {
            autoNextCancelled = true
            autoNextTimer?.dispose()
            autoNextTimer = null

            setNextGroupVisible(false)
        }

        // Skips the wait; the timer is nulled before hideControls, so this is not recorded as a
        // cancel.
        autoNextButton.setOnClickListener {
            autoNextTimer?.dispose()
            autoNextTimer = null

            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.next()
                autoNextCancelled = false
            }
            hideControls()
        }
    }

    /**
     * Only VISIBLE counts: GONE before the first show and INVISIBLE after hiding both read as
     * hidden.
     */
    fun isControlsVisible(): Boolean = visibility == View.VISIBLE

    /**
     * Every control is refreshed from the controller and the countdown decision is made before the
     * ticker starts and the fade-in begins.
     */
    fun show() {
        durationView.text = formatTime(mediaPlayerController.duration)
        updatePlayButton()
        updateNavigationButtons()
        updateAutoNext()
        startProgressUpdates()

        animate()
                .alpha(1.0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300L)
                .setListener(object: AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        visibility = View.VISIBLE
                    }
                })

        // Any pending auto-hide is removed, so each show() restarts the delay.
        removeCallbacks(hideControlsRunnable)

        // when autohiding
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > AUTO_HIDE_MILLIS) {
            postDelayed(hideControlsRunnable, AUTO_HIDE_MILLIS)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only an actual change of orientation refreshes the icon, not other configuration
        // changes.
        if (orientation != newConfig.orientation) {
            updateFullscreenIcon()
            orientation = newConfig.orientation
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the ticker so it no longer updates views of a detached layout.
        stopProgressUpdates()
        super.onDetachedFromWindow()
    }

    /**
     * Positions, durations and seek targets share one Int unit, which formatTime reads as
     * milliseconds.
     */
    interface PlayerController {
        fun hasQueue(): Boolean
        fun hasPrevious(): Boolean
        fun hasNext(): Boolean
        val nextItem: FeedItem?
        val currentPosition: Int
        val duration: Int
        fun next()
        fun previous()
        fun enterFullscreen()
        fun exitFullscreen()
        val isFullscreen: Boolean
        val isPlaying: Boolean
        fun pause()
        fun start()
        fun seekTo(position: Int)
        /**
         * Read as 0..100; updateProgress compares it with the playback percentage and scales it
         * onto the seek bar.
         */
        val bufferPercentage: Int
        /**
         * Called when a drag on the seek bar ends left of where it began.
         */
        fun onSeekBackward()
    }
}
