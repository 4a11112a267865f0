/*
 * Drives the play/pause icon and the duration label inside an item view. bind resets the icon,
 * shows it only for audio or video, wires clicks only for audio, and shows a formatted duration
 * only for video. While the view is attached with an audio item bound, a playback-state listener
 * on the recent helper switches the icon between play and pause. bind stores the item that both
 * the listener and the attach handler read, so rebinding changes which item later state changes
 * are matched against.
 */
package app.feed.packages

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.feed.SectionItemActions
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FlipboardManager
import resources.DrawableRes
import resources.IdRes
import ui.ViewUtils

class PlaybackControls(itemView: View, private val actionHandler: SectionItemActions) {
    private val playPauseIcon: ImageView
    /**
     * Nullable because the layout may lack a duration view; each use checks for null first.
     */
    private val durationText: TextView?
    private var item: ValidItem<FeedItem>? = null
    private var playbackListenerAdded = false
    fun bind(item: ValidItem<FeedItem>?) {
        this.item = item
        playPauseIcon.setImageResource(DrawableRes.play_icon)
        val repeatPlayIcon = item is AudioItem<*> || item is VideoItem<*>
        playPauseIcon.setVisibility(if (repeatPlayIcon) View.VISIBLE else View.GONE)
        if (item is AudioItem<*>) {
            playPauseIcon.setOnClickListener { v: View? -> onPlayPauseClicked(item as AudioItem<FeedItem>, v) }
        } else {
            playPauseIcon.setOnClickListener(null)
            // Clearing the listener alone would leave the icon clickable, because setting a click
            // listener on an Android view also makes it clickable.
            playPauseIcon.setClickable(false)
        }
        val duration = if (item is VideoItem<*>) (item as VideoItem<*>).duration else null
        // formatElapsedTime reads the value as seconds, so 125 becomes "02:05". A null duration
        // leaves formattedDuration null, and the label is then gone.
        val formattedDuration = duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
        if (durationText != null) {
            ViewUtils.setTextOrGone(durationText, formattedDuration)
        }
    }

    fun hide() {
        playPauseIcon.setVisibility(View.GONE)
        durationText?.setVisibility(View.GONE)
    }

    private fun onPlayPauseClicked(item: AudioItem<FeedItem>, v: View?) {
        actionHandler.toggleAudio(item)
    }

    private fun onPlaybackStateChanged(itemId: String, playing: Boolean) {
        // Example: with a bound audio item whose id is "a", the callback ("a", true) shows the
        // pause icon. The callback ("b", true), a stopped state, or a non-audio item shows the
        // play icon.
        val matchesCurrentItem = (item as? AudioItem<*>)?.id == itemId
        playPauseIcon.setImageResource(if (matchesCurrentItem && playing) DrawableRes.pause_icon else DrawableRes.play_icon)
    }

    init {
        playPauseIcon = itemView.findViewById(IdRes.package_item_playback_play_pause_icon)
        durationText = itemView.findViewById(IdRes.package_item_playback_duration)
        // The listener is added on attach only when the bound item is audio at that moment, and
        // removed on detach whenever it was added.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                val currentItem = item
                if (currentItem is AudioItem<*>) {
                    FlipboardManager.instance
                            .recentHelper
                            .addPlaybackStateListener(this@PlaybackControls::onPlaybackStateChanged)
                    playbackListenerAdded = true
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (playbackListenerAdded) {
                    playbackListenerAdded = false
                    FlipboardManager.instance
                            .recentHelper
                            .removePlaybackStateListener(this@PlaybackControls::onPlaybackStateChanged)
                }
            }
        })
    }
}
