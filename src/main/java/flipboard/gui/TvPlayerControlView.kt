/*
 * Extends ExoPlayer's PlayerControlView with a play/pause toggle, previous and next playlist
 * buttons, and an auto-next panel that counts down before starting the next item. Each show()
 * reads playback state from mediaPlayerController, refreshes the icons, navigation buttons,
 * auto-next panel and hide timeout, then shows the controls and reports visibility through
 * showHideCallback; hide() reports false the same way. The countdown subscription and the
 * autoNextCancelled flag are shared by the button handlers, hide() and show(): cancelling or
 * hiding during a countdown sets the flag, and every previous or next navigation clears it.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerControlView
import extensions.StringFormatter
import extensions.setOptionalText
import flipboard.model.FeedItem
import flipboard.service.PlayerConfig
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData
import flipboard.util.ImageManager
import app.feed.TimeFormatter
import helpers.bindToView
import helpers.getFlipboardActivity
import java.util.concurrent.TimeUnit
import res.R
import rx.EmptyObserver

/**
 * Custom media controller with previous/next navigation to go through a playlist.
 */
class TvPlayerControlView(context: Context, attrs: AttributeSet) : PlayerControlView(context, attrs) {
    // The callback is views' visibility changed.
    var showHideCallback: ((Boolean) -> Unit)? = null

    /**
     * Starts at 0, so the first configuration change that reports any other orientation refreshes
     * the fullscreen icon.
     */
    private var lastOrientation: Int = 0

    /**
     * Supplies all playback state the view reads; duration and currentPosition are compared for
     * exact equality to detect that playback reached the end.
     */
    interface MediaPlayerController {
        val duration: Long
        val currentPosition: Long

        fun isPlaylistAvailable(): Boolean
        fun isPlaying(): Boolean
        fun play()
        fun hasNext(): Boolean
        fun pause()
        fun playNext(playbackStartMethod: PlaybackStartMethodData)
        fun getCurrentItem(): FeedItem?
        fun isPreviousAvailable(): Boolean
        fun playPrevious(playbackStartMethod: PlaybackStartMethodData)
    }

    private val playButton: ImageView by bindView(this, R.id.exo_play)
    private val fullscreenButton: ImageView by bindView(this, R.id.tv_player_fullscreen)
    private val nextButton: ImageView by bindView(this, R.id.tv_player_next_button)
    private val previousButton: ImageView by bindView(this, R.id.tv_player_previous_button)
    private val manualNextGroup: View by bindView(this, R.id.tv_player_manual_next_group)

    private val autoNextVideoTitleView: TextView by bindView(this, R.id.auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bindView(this, R.id.auto_next_video_author)
    private val autoNextVideoDuration: TextView by bindView(this, R.id.auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(this, R.id.auto_next_video_image)
    private val autoNextCountDownView: TextView by bindView(this, R.id.auto_next_countdown)
    private val autoNextCancelButton: View by bindView(this, R.id.auto_next_cancel_button)
    private val autoNextGroup: View by bindView(this, R.id.auto_next_group)
    private val autoNextButton: View by bindView(this, R.id.auto_next_button)

    /**
     * Non-null only while an auto-next countdown is running; hide() relies on this to tell an
     * interrupted countdown from a finished one.
     */
    private var countDownSubscription: io.reactivex.rxjava3.disposables.Disposable? = null

    /**
     * Must be assigned before any button is clicked or show() runs, since every handler and update
     * reads it; an unset lateinit throws.
     */
    lateinit var mediaPlayerController: MediaPlayerController

    // This is used to determine if auto-next is cancelled.
    private var autoNextCancelled = false

    init {
        // Despite its id, this button toggles play and pause from isPlaying(); the icon refresh
        // afterwards reads the new state, so it must come after the toggle.
        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isPlaying()) {
                mediaPlayerController.pause()
            } else {
                mediaPlayerController.play()
            }
            updateFullscreenIcon()
        }

        // Disposing before completion means doOnComplete never runs, so no playNext happens; the
        // flag keeps later show() calls from starting a new countdown.
        autoNextCancelButton.setOnClickListener {
            autoNextCancelled = true
            countDownSubscription?.dispose()
            countDownSubscription = null
            setAutoNextVisible(false)
        }

        // The countdown is disposed first so its completion cannot also call playNext, and the
        // field is cleared before hide() so hide() does not mark this as a cancel; with no next
        // item it only hides.
        autoNextButton.setOnClickListener {
            countDownSubscription?.dispose()
            countDownSubscription = null
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.playNext(PlaybackStartMethodData.auto_next_manual)
                autoNextCancelled = false
            }
            hide()
        }
    }

    /**
     * Exactly one of the two groups is visible at a time, and the delayed transition animates the
     * swap.
     */
    private fun setAutoNextVisible(to: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.visibility = if (to) VISIBLE else GONE
        manualNextGroup.visibility = if (to) GONE else VISIBLE
    }

    /**
     * The panel texts and image are filled from getCurrentItem(), and only when hasNext() is true;
     * a null item leaves the previous contents in place.
     */
    private fun updateAutoNextUi() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            val item = mediaPlayerController.getCurrentItem()
            if (item != null) {
                autoNextVideoTitleView.setOptionalText(item.getStrippedTitle())
                autoNextVideoPublisher.setOptionalText(item.getAuthorSectionLink()?.title)
                autoNextVideoDuration.setOptionalText(TimeFormatter.formatElapsedTime(item.getDuration()).toString())
                ImageManager.create(context).loadImage(item.availableImage).intoMediaView(autoNextVideoImageView)
            }
        }
        // A countdown starts only when it was not cancelled, a next item exists and the position
        // equals the duration exactly. For example, with playerAutoPlayCountDownSeconds 5,
        // intervalRange(0, 6, 0, 1 s) emits 0 at once and then 1 to 5 each second, so the text
        // reads 5, 4, 3, 2, 1, 0 and completion follows the last value.
        if (!autoNextCancelled && hasNext && mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            val autoPlayCountDownSeconds = PlayerConfig.current().playerAutoPlayCountDownSeconds
            autoNextCountDownView.text = StringFormatter.format(getFlipboardActivity().getString(R.string.auto_next_count_down_format), autoPlayCountDownSeconds)
            countDownSubscription = io.reactivex.rxjava3.core.Observable.intervalRange(0, (autoPlayCountDownSeconds + 1).toLong(), 0, 1, TimeUnit.SECONDS)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .bindToView<Long>(this)
                    .doOnNext { it ->
                        autoNextCountDownView.text = StringFormatter.format(
                                getFlipboardActivity().getString(R.string.auto_next_count_down_format), autoPlayCountDownSeconds - it)
                    }.doOnComplete {
                        // Clearing the flag lets the next item count down again when it ends.
                        autoNextCancelled = false
                        mediaPlayerController.playNext(PlaybackStartMethodData.auto_next_countdown)
                        // Cleared before hide() so hide() does not mark this finished countdown as
                        // cancelled.
                        countDownSubscription = null
                        hide()
                    }
                    .subscribeWith(EmptyObserver())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    private fun updateFullscreenIcon() {
        // A playing player gets the fullscreen icon, while a paused or stopped one gets the exit
        // icon.
        val fullscreenButtonRes = if (mediaPlayerController.isPlaying()) R.drawable.ic_fullscreen_24dp else R.drawable.ic_exit_fullscreen_24dp
        fullscreenButton.setImageResource(fullscreenButtonRes)
        fullscreenButton.visibility = View.VISIBLE
    }

    private fun updatePlayIcon() {
        // The replay icon appears only when the position equals the duration exactly; any other
        // position shows play.
        if (mediaPlayerController.duration == mediaPlayerController.currentPosition) {
            playButton.setImageResource(R.drawable.ic_replay_48dp)
        } else {
            playButton.setImageResource(R.drawable.ic_play_48dp)
        }
    }

    private fun updateNavigationButtons() {
        // Listeners are reattached on each show(), so they follow the current playlist state.
        // Without a playlist both buttons are fully transparent and not clickable; with one, an
        // unavailable direction is dimmed to 0.4 alpha instead.
        if (mediaPlayerController.isPlaylistAvailable()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.isPreviousAvailable()) {
                previousButton.alpha = 1.0f
                previousButton.setOnClickListener {
                    // Navigation resets the cancel flag, so the new item may auto-advance when it
                    // ends.
                    autoNextCancelled = false
                    mediaPlayerController.playPrevious(PlaybackStartMethodData.manual_previous)
                    hide()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                // Removing the listener alone may leave the view clickable, so clickability is
                // switched off explicitly.
                previousButton.setClickable(false)
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1.0f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.playNext(PlaybackStartMethodData.manual_next)
                    hide()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.setClickable(false)
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.setClickable(false)
            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.setClickable(false)
        }
    }

    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        // A countdown still running here is treated as a user cancel, so the next show() shows no
        // countdown until a navigation resets the flag.
        countDownSubscription?.let {
            it.dispose()
            autoNextCancelled = true
            countDownSubscription = null
        }
        super.hide()
        showHideCallback?.invoke(false)
    }

    override fun show() {
        TransitionManager.beginDelayedTransition(this)
        // All controls are refreshed before super.show(), and listeners are told only afterwards.
        updatePlayIcon()
        updateFullscreenIcon()
        updateNavigationButtons()
        updateAutoNextUi()
        updateAutoHideTimeout()
        super.show()
        showHideCallback?.invoke(true)
    }

    /**
     * Only a real orientation change refreshes the icon; other configuration changes are ignored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenIcon()
            lastOrientation = newConfig.orientation;
        }
    }

    fun updateAutoHideTimeout() {
        // The controls auto-hide after 3000 ms only while more than 3000 remains. For example,
        // duration 60000 and position 58000 leave 2000, so the timeout becomes -1 and the controls
        // stay up near the end, where the replay and auto-next controls appear.
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > 3000) {
            setShowTimeoutMs(3000)
        } else {
            setShowTimeoutMs(-1)
        }
    }
}
