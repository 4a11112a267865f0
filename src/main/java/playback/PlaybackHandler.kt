/*
 * Connects a media session to an ExoPlayer. MediaSessionConnector calls the preparer methods when
 * a client asks to prepare or play, and calls getMetadata to describe the current item. A media id
 * and a URI take the same path: it builds one MediaItem that carries the display extras as its
 * metadata and replaces whatever the player held. getMetadata later reads those same fields back
 * out of the current item. Custom commands are turned down.
 */
package playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

/**
 * Prepares the media the session's clients ask for on the player, and describes the playing media
 * to the session (and so to the playback notification).
 *
 * A media id is the URL of the media. The title, subtitle and artwork URL come in the extras of the
 * prepare/play call under the [MediaMetadataCompat] display keys.
 */
class PlaybackHandler(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val player: ExoPlayer
) : MediaSessionConnector.PlaybackPreparer, MediaSessionConnector.MediaMetadataProvider {

    /**
     * These five actions are the whole set the session advertises. The connector routes the play
     * variants to the matching prepare method with playWhenReady set to true.
     */
    override fun getSupportedPrepareActions(): Long =
        PlaybackStateCompat.ACTION_PREPARE or
            PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
            PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
            PlaybackStateCompat.ACTION_PLAY_FROM_URI

    override fun onPrepare(playWhenReady: Boolean) {
        // Prepares whatever item the player already holds. With no item set there is nothing to
        // play.
        player.playWhenReady = playWhenReady
        player.prepare()
    }

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        // The id is parsed as a URI. An id holding a stream URL plays that URL, and getMetadata
        // later reports the same string back as the media id.
        onPrepareFromUri(Uri.parse(mediaId), playWhenReady, extras)
    }

    // Search is not among the supported actions, so the session never calls this.
    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) = Unit

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        val metadata = MediaMetadata.Builder()
        // A missing extra leaves its field unset. The artwork string is parsed into a URI before
        // it is stored.
        extras?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)?.let { metadata.setTitle(it) }
        extras?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)?.let { metadata.setSubtitle(it) }
        extras?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)?.let { metadata.setArtworkUri(Uri.parse(it)) }
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setMediaId(uri.toString())
            .setMediaMetadata(metadata.build())
            .build()
        // setMediaItem replaces the player's whole item list, so each request replaces the
        // previous media instead of queueing after it.
        player.setMediaItem(mediaItem)
        player.playWhenReady = playWhenReady
        player.prepare()
    }

    /**
     * Returning false tells the connector that the command was not handled.
     */
    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean = false

    override fun getMetadata(player: Player): MediaMetadataCompat {
        val builder = MediaMetadataCompat.Builder()
        // With no current item the session gets empty metadata, not null.
        val mediaItem = player.currentMediaItem ?: return builder.build()
        val metadata = mediaItem.mediaMetadata
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaItem.mediaId)
        metadata.title?.let { builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, it.toString()) }
        metadata.subtitle?.let { builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, it.toString()) }
        metadata.artworkUri?.let { builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, it.toString()) }
        // Until the player knows the length it reports TIME_UNSET, a negative sentinel, so the
        // duration is left out until then.
        val duration = player.duration
        if (duration != C.TIME_UNSET) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
        }
        return builder.build()
    }
}
