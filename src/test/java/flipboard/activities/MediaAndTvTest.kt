/*
 * Drives three media screens against a local mock server whose handler records every request and
 * answers by path. The video ad and the local TV screen are started from the home screen, their
 * started intents are opened, and playback and feed loading are advanced by polling the main
 * looper. The playback-service case builds the service directly and sends commands to its media
 * session's callback, then follows the notifications it posts. The server is started once for the
 * class, so `requests` accumulates across the tests.
 */
package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import android.widget.Spinner
import app.feed.VideoLauncherUtil
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.media.MediaPlaybackService
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The full-screen video ad, the local TV screen (its locations and the chosen location's feed),
 * and audio playback through the media playback service with its notification.
 */
@RunWith(RobolectricTestRunner::class)
class MediaAndTvTest {

    companion object {
        private lateinit var server: MockWebServer
        /**
         * Written by the server's thread and read by the test thread, so it uses a copy-on-write
         * list; it is never cleared, so checks look for a path with `any` rather than counting
         * requests.
         */
        private val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

        /** Ten seconds of silent MP3 frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz). */
        private val mp3 = Buffer().apply {
            // Each of the 400 repeats writes a 4-byte frame header followed by 413 zero bytes: 417
            // bytes per frame, 166,800 bytes in all.
            repeat(400) { write(byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64)); write(ByteArray(413)) }
        }

        /**
         * Only the second entry carries a proximityRank. The TV test expects that entry, at index
         * 1, to be the one selected.
         */
        private const val LOCATIONS = """{"success":true,"items":[
            {"remoteid":"flipboard/local%2Fnorth","title":"North Bay","service":"flipboard"},
            {"remoteid":"flipboard/local%2Fsouth","title":"South Hills","service":"flipboard","proximityRank":1}]}"""

        private fun feed(section: String, title: String) = """
            {"type":"post","id":"tv-$title","sectionID":"$section","title":"$title","sourceURL":"https://news.example/$title"}
            {"type":"metadata","sectionID":"$section","eos":true}
        """.trimIndent()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Answers by path prefix: audio bytes, the locations list, or the feed. The feed is
            // served only when the requested sections include the south location; anything else
            // gets a 404.
            server = serveApi { request ->
                requests.add(request)
                val path = request.path.orEmpty()
                val sections = request.requestUrl?.queryParameter("sections").orEmpty()
                when {
                    // Reading a Buffer drains it, so each response gets a clone and the shared
                    // `mp3` stays whole for later requests.
                    path.startsWith("/media/") -> MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(mp3.clone())
                    path.startsWith("/v1/social/getMyThanksLists/") -> MockResponse().setBody(LOCATIONS)
                    path.startsWith("/v1/users/updateFeed/") && "local%2Fsouth" in sections ->
                        MockResponse().setBody(feed("flipboard/local%2Fsouth", "Hills school reopens"))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    /** Runs main-thread work while time passes for the player, until [check] holds. */
    private fun play(what: String, check: () -> Boolean) = waitFor(what) {
        // Moves the main looper's clock on by 20 ms and runs whatever falls due, so the player's
        // scheduled work advances on each poll of `check`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        check()
    }

    @Test
    fun videoAdPlaysFullScreenFromWhereItWasAndHandsBackItsPosition() {
        val home = startHome() as FlipboardActivity
        val url = server.url("/media/ad-clip.mp3").toString()
        var result: Intent? = null
        // 3000 is the position passed in; the result delivered to the lambda must later report
        // `vast_seek_to` of at least 3000. The lambda only stores the result intent for the
        // assertions below.
        VideoLauncherUtil.launchVideo(home, View(home), null, url, null, false, 3000, BooleanArray(5), null) { result = it }
        val started = shadowOf(home).nextStartedActivityForResult
        val ad = open(started.intent)
        assertEquals(VideoAdActivity::class.java, ad.javaClass)

        // The ad's first PlayerView supplies the player; its current media item must point at the
        // URL handed to the launcher.
        val player = views(ad.window.decorView, PlayerView::class.java).first().player!!
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        play("the video to be fetched") { requests.any { it.path == "/media/ad-clip.mp3" } }
        assertTrue(player.playWhenReady)

        // Closed from over the feed, as back closes it.
        ad.finish()
        // Hands the ad's result code and intent to the home screen as the result of the request it
        // started. The idle on the next line runs the posted work that reaches the launcher's
        // callback.
        shadowOf(home).receiveResult(started.intent, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(result!!.getIntExtra("vast_seek_to", -1) >= 3000)
        // The default is true, so a missing extra fails this assertion just as a true value would.
        assertFalse(result!!.getBooleanExtra("result_data_playback_completed", true))
    }

    @Test
    fun localTvListsTheLocationsAndShowsTheNearestOnesFeed() {
        val home = startHome()
        FlipboardLocalTvActivity.start(home)
        val tv = open(shadowOf(home).nextStartedActivity)
        val spinner = tv.findViewById<Spinner>(res.R.id.local_tv_location_selector)
        // The spinner fills only after the locations response arrives, so the test waits for both
        // entries before reading them.
        waitFor("the locations") { spinner.adapter?.count == 2 }
        assertEquals(listOf("North Bay", "South Hills"), (0 until 2).map { spinner.adapter.getItem(it).toString() })
        // The nearest location is chosen, and its feed shown.
        assertEquals(1, spinner.selectedItemPosition)
        waitFor("the nearest location's feed") { findText(tv.window.decorView, "Hills school reopens") != null }
    }

    @Test
    fun playbackServicePlaysPausesAndStopsAnItemWithItsNotification() {
        val controller = Robolectric.buildService(MediaPlaybackService::class.java).create()
        val service = controller.get()
        // The commands a media controller sends through the service's session (the host passes
        // none on from a controller, so they are handed to the session's callback as it would).
        val session = MediaPlaybackService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service) as MediaSessionCompat
        // Reaches the support library's internal session implementation; its `getCallback` returns
        // the callback the service registered, which then receives the play, pause and stop
        // commands directly.
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
        val commands = impl.javaClass.getMethod("getCallback").invoke(impl) as MediaSessionCompat.Callback

        val extras = Bundle().apply { putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Morning briefing") }
        commands.onPlayFromUri(Uri.parse(server.url("/media/briefing.mp3").toString()), extras)
        // A foreground notification is posted once playing starts; only then is the audio request
        // checked as made.
        play("the playback notification") { shadowOf(service).lastForegroundNotification != null }
        assertTrue(requests.any { it.path == "/media/briefing.mp3" })
        val playing = shadowOf(service).lastForegroundNotification!!
        assertEquals("flipboard_media_playback", playing.channelId)
        assertNotNull("a playing item can be paused", playing.actions.find { it.title == "Pause" })

        commands.onPause()
        val notifications = shadowOf(service.getSystemService(android.app.NotificationManager::class.java))
        // Requires exactly one posted notification, and that it now offers Play in place of Pause.
        play("the paused notification") { notifications.allNotifications.singleOrNull()?.actions?.any { it.title == "Play" } == true }

        commands.onStop()
        // Stop must clear every notification, stop the service itself and take it out of the
        // foreground.
        play("the notification to go") { notifications.allNotifications.isEmpty() }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
