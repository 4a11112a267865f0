package app.feed

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.usage.UsageEvents
import flipboard.media.MediaPlaybackService
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the audio items of feeds, one at a time, through [MediaPlaybackService], and tells the
 * listeners the id of the current item and whether it is playing. When an item stops playing (paused
 * or replaced by another), its playback is reported with the time it played.
 */
class AudioPlaybackHelper(private val context: Context) {
    private val listeners = CopyOnWriteArrayList<(String, Boolean) -> Unit>()
    private var current: AudioItem<FeedItem>? = null
    private var currentSection: Section? = null
    private var currentFilter: UsageEvent.Filter? = null
    private var playing = false
    private var playStartedAt = 0L
    private var playedMillis = 0L
    private var controller: MediaControllerCompat? = null
    // Run once the browser is connected, when play was asked for before.
    private var pendingStart: (() -> Unit)? = null

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            val nowPlaying = state?.state == PlaybackStateCompat.STATE_PLAYING || state?.state == PlaybackStateCompat.STATE_BUFFERING
            setPlaying(nowPlaying)
        }
    }

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            val connected = MediaControllerCompat(context, browser.sessionToken)
            connected.registerCallback(controllerCallback)
            controller = connected
            pendingStart?.invoke()
            pendingStart = null
        }

        override fun onConnectionSuspended() {
            controller?.unregisterCallback(controllerCallback)
            controller = null
            setPlaying(false)
        }

        override fun onConnectionFailed() {
            pendingStart = null
            setPlaying(false)
        }
    }

    private val browser: MediaBrowserCompat by lazy {
        MediaBrowserCompat(context, ComponentName(context, MediaPlaybackService::class.java), connectionCallback, null)
    }

    /** True while [item] is the current item and it is playing. */
    fun isPlaying(item: AudioItem<*>): Boolean = playing && item.id != null && item.id == current?.id

    /**
     * Starts playing [item] (its source URL is the media), replacing the current item. Items without
     * a source URL are not played.
     */
    fun play(item: AudioItem<FeedItem>, section: Section, filter: UsageEvent.Filter?) {
        val url = item.legacyItem.sourceURL ?: return
        if (current != null && current?.id != item.id) {
            setPlaying(false)
        }
        current = item
        currentSection = section
        currentFilter = filter
        playedMillis = 0L
        val extras = Bundle().apply {
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.title)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.artist)
            item.albumArtImage?.let { putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, it.largestAvailableUrl) }
        }
        val start: () -> Unit = { controller?.transportControls?.playFromUri(Uri.parse(url), extras) }
        if (controller != null) {
            start()
        } else {
            pendingStart = start
            if (!browser.isConnected) browser.connect()
        }
    }

    /** Pauses the current item. */
    fun pause() {
        pendingStart = null
        controller?.transportControls?.pause()
    }

    fun addPlaybackStateListener(listener: (String, Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removePlaybackStateListener(listener: (String, Boolean) -> Unit) {
        listeners.remove(listener)
    }

    private fun setPlaying(nowPlaying: Boolean) {
        if (nowPlaying == playing) return
        playing = nowPlaying
        val item = current ?: return
        if (nowPlaying) {
            playStartedAt = SystemClock.elapsedRealtime()
        } else {
            playedMillis += SystemClock.elapsedRealtime() - playStartedAt
            UsageEvents.submitPlayback(item.legacyItem, currentSection, playedMillis, -1, 1, null, true, false,
                    "audio_playback", null, currentFilter)
        }
        item.id?.let { id -> listeners.forEach { it(id, nowPlaying) } }
    }
}
