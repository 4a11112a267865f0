/*
 * Runs media playback as a media browser service that only this app's own package may connect to.
 * onCreate builds a player, a media session linked to it through a connector, a notification
 * channel and a notification manager for playback controls. The notification reads its title,
 * text, icon and tap action from the session's current metadata through a controller on that
 * session. Its listener makes the service foreground on the first posted notification and stops
 * the service when the notification is cancelled. onDestroy detaches the notification and then
 * releases the session and player.
 */
package flipboard.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.util.ImageManager
import observers.EmptyObserver
import playback.PlaybackHandler
import res.R
import util.getColorCompat
import util.observeOnMain
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

/**
 * Media playback service that hosts the player, its media session and the playback notification.
 */
class MediaPlaybackService : MediaBrowserServiceCompat() {

    companion object

    /**
     * lateinit and assigned in onCreate, so onDestroy depends on onCreate having run.
     */
    private lateinit var playerNotificationManager: com.google.android.exoplayer2.ui.PlayerNotificationManager

    /**
     * Nullable so that onDestroy can drop the reference after releasing it.
     */
    private var player: ExoPlayer? = null

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaController: MediaControllerCompat

    /**
     * Any other package gets null, which refuses its connection, while this app's package gets a
     * root with the id empty_root.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        var ret: MediaBrowserServiceCompat.BrowserRoot? = null
        if (clientPackageName == this.getPackageName()) {
            // Only our own app may connect
            ret = MediaBrowserServiceCompat.BrowserRoot("empty_root", null)
        }
        return ret
    }

    override fun onLoadChildren(
        parentMediaId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // No browsable children are offered, so every load sends back null.
        result.sendResult(null)
    }

    override fun onCreate() {
        super.onCreate()
        // Runs first, before the player, the session and image loading are set up.
        CoreInitializer.initialize(this)

        // Create a player instance that manages audio focus and reacts to audio becoming noisy.
        val exoPlayer = SimpleExoPlayer.Builder(this).build().apply {
            // content type music (2), usage media (1)
            setAudioAttributes(com.google.android.exoplayer2.audio.AudioAttributes.Builder().setContentType(2).setUsage(1).build(), true)
            // Passing true above lets the player manage audio focus; this line also pauses
            // playback when audio becomes noisy, such as when headphones are unplugged.
            setHandleAudioBecomingNoisy(true)
        }
        player = exoPlayer

        // Create a media session for the player
        mediaSession = MediaSessionCompat(this, "FlipboardMediaSession").also {
            val launchIntent = packageManager?.getLaunchIntentForPackage(this.packageName)
                // if there's no launch intent, fall back to the main activity intent
                ?: LaunchActivity.createIntent(this, "media_notification")
            // Tapping the session's UI opens the launch intent, wrapped as an immutable
            // PendingIntent with request code 0.
            it.setSessionActivity(
                PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)
            )
            // Publishing the token lets connected browser clients reach this session.
            sessionToken = it.getSessionToken()
            it.setActive(true)
        }
        // A controller on the service's own session, read by the notification adapter below for
        // metadata and the session activity.
        mediaController = MediaControllerCompat(this, mediaSession)

        // Connect the media session with the player
        MediaSessionConnector(mediaSession).also {
            it.setPlayer(exoPlayer)

            // One PlaybackHandler serves as both the preparer and the metadata provider, so
            // prepared media and its shown metadata come from the same place.
            val mediaMetadataProvider = PlaybackHandler(this, exoPlayer)
            it.setPlaybackPreparer(mediaMetadataProvider)
            it.setMediaMetadataProvider(mediaMetadataProvider)
        }

        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. The channel is created once and kept
        // afterwards, at low importance so its notifications make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("flipboard_media_playback") == null) {
                val name = getString(R.string.media_playback_channel_name)
                val notificationChannel: NotificationChannel = NotificationChannel(
                    "flipboard_media_playback", name,
                    NotificationManager.IMPORTANCE_LOW
                )

                notificationManager.createNotificationChannel(notificationChannel)
            }
        }

        // launch the PlayerNotification
        playerNotificationManager = com.google.android.exoplayer2.ui.PlayerNotificationManager.Builder(
                this,
                3,
                "flipboard_media_playback",
                object : com.google.android.exoplayer2.ui.PlayerNotificationManager.MediaDescriptionAdapter {
                    override fun createCurrentContentIntent(player: Player): PendingIntent? {
                        return mediaController.getSessionActivity()
                    }

                    override fun getCurrentContentTitle(player: Player): String {
                        val mediaDescription = mediaController.getMetadata()?.getDescription()
                        // Missing metadata gives an empty title, while the text below may be null
                        // instead.
                        return mediaDescription?.getTitle()?.toString() ?: ""
                    }

                    override fun getCurrentContentText(player: Player): String? {
                        val description = mediaController.getMetadata()?.getDescription()
                        return description?.getSubtitle()?.toString()
                    }

                    override fun getCurrentLargeIcon(player: Player, callback: com.google.android.exoplayer2.ui.PlayerNotificationManager.BitmapCallback): Bitmap? {
                        val mediaMetadata = mediaController.getMetadata()?.getDescription()
                        // The icon loads asynchronously at 500 by 500 and reaches the notification
                        // through the callback, and with no icon URI no large icon is shown.
                        mediaMetadata?.getIconUri()?.let { uri ->
                            ImageManager.with(this@MediaPlaybackService).load(uri.toString())
                                .into(500, 500)
                                .observeOnMain()
                                .doOnNext {
                                    callback.onBitmap(it) // send image updates to the notification
                                }
                                .subscribe(EmptyObserver())
                        }
                        // Returning null leaves the notification without a large icon until the
                        // callback delivers one.
                        return null
                    }
                })
            .apply {
                setNotificationListener(object : com.google.android.exoplayer2.ui.PlayerNotificationManager.NotificationListener {
                    // Ensures startForeground runs only on the first post, and that stopping
                    // happens only after foreground was started.
                    private var isForegroundStarted = false

                    override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                        if (!isForegroundStarted) {
                            isForegroundStarted = true
                            // Later posts while the flag is set only update the notification,
                            // without calling startForeground again.
                            startForeground(notificationId, notification)
                        }
                    }

                    override fun onNotificationCancelled(notificationId: Int, ongoing: Boolean) {
                        if (isForegroundStarted) {
                            isForegroundStarted = false
                            // Removes the notification and leaves foreground, then stopSelf ends
                            // the service, which leads on to onDestroy.
                            stopForeground(true)
                            stopSelf()
                        }
                    }
                })
            }
            .build().also {
                it.setPlayer(exoPlayer)
                it.setMediaSessionToken(mediaSession.getSessionToken())
                it.setSmallIcon(R.drawable.media_notification_icon)
                it.setColor(getColorCompat(R.color.media_notification_color))
                // The color set above tints the notification, but its background is not filled
                // with that color.
                it.setColorized(false)
                // Shows the elapsed playback time as a running clock in the notification.
                it.setUseChronometer(true)
            }
    }

    override fun onDestroy() {
        // The notification is detached first, before the session and player it reads from are
        // released.
        playerNotificationManager.setPlayer(null)
        mediaSession.release()
        player?.release()
        player = null

        super.onDestroy()
    }
}
