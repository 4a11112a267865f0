/*
 * Drives the home screen's fourth bottom-bar item against a local mock API, checks that the follow
 * button appears only after a TV section is followed, then taps a clip and follows the video
 * intents it and the player's next and previous buttons start. The mock server answers only the
 * config, the content guide and the feed request for the tvclips section, and every other path
 * gets 404. Clips are numbered by their place in the feed, so each asserted URL is an index into
 * that list. The steps must run in order, since each one reads the screen left by the one before.
 */
package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.ThanksGate
import flipboard.app.CoreInitializer
import flipboard.gui.TvPlayerControlView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import res.R

/**
 * The TV tab: a clip of a section the user does not follow opens the video screen with its title,
 * the section's other clips and next and previous, also for clips that only have an H.264 URL;
 * following a TV section shows the button to the followed sections.
 */
@RunWith(RobolectricTestRunner::class)
class TvVideoTest {

    /**
     * Shared by the class's one test: the server starts once before it and stops after it.
     */
    companion object {
        private const val SECTION_ID = "flipboard/topic%2Ftvclips"
        private lateinit var server: MockWebServer

        /**
         * The allowed extension .mp4 matches every clip's h264URL, and the one TV row points at
         * SECTION_ID, the section the feed answers for.
         */
        private const val CONFIG = """{"showThanks":true,"showThanksForNonSamsungDevices":true,"allowedVideoFileExtensions":[".mp4"],
            "flipboardTvHomeContentsNoSub":[{"title":"Clips","remoteId":"$SECTION_ID"}]}"""

        /**
         * Newline-separated JSON items, closed by an eos metadata item; index i gives id clip-i
         * and URL i.mp4, so "Second clip" is 1.mp4, its next clip 2.mp4 and its previous clip
         * 0.mp4.
         */
        private val feed = listOf("First", "Second", "Third").mapIndexed { i, name ->
            """{"type":"video","id":"clip-$i","sectionID":"$SECTION_ID","title":"$name clip","h264URL":"https://video.example/$i.mp4","sourceURL":"https://video.example/$i"}"""
        }.joinToString("\n") + """
{"type":"metadata","sectionID":"$SECTION_ID","eos":true}"""

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                val path = request.path.orEmpty()
                when {
                    path.startsWith("/v1/static/config.json") -> MockResponse().setBody(CONFIG).addHeader("X-Flipboard-Server", "test")
                    path.startsWith("/v1/static/contentGuide.json") -> MockResponse().setBody("""{"sections":[]}""")
                    // Both checks are needed, so a feed request for any other section falls
                    // through to 404.
                    path.contains("/v1/users/updateFeed/") && path.contains("tvclips") -> MockResponse().setBody(feed)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    @Test
    fun clipFromTheTvTabPlaysWithItsSectionsNextAndPreviousClips() {
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        // The fourth bar item is the TV page only while ThanksGate is enabled (see the
        // descriptions in BottomNavTest), so the config must be in before home is built.
        waitFor("the config") { ThanksGate.isThanksEnabled() }
        val home = startHome()
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(3).performClick()
        waitFor("the TV rows") { findText(home.window.decorView, "Second clip") != null }

        // Following a TV section shows the button to the followed sections.
        val following = home.findViewById<View>(R.id.tv_home_following_button)
        assertEquals(View.GONE, following.visibility)
        FlipboardManager.instance.user.followSection(Section("thanks/clips", "Clips", "flipboard", null, null, false), false, "flipboard_tv_home", null, null)
        // Runs the main-thread work the follow queued before visibility is read again.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, following.visibility)

        // The click goes to the title text's nearest clickable ancestor, not to the text view
        // itself.
        clickableAncestor(findText(home.window.decorView, "Second clip")!!).performClick()
        // Robolectric only records the started intent and does not open the player; open builds it
        // from that intent.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals("https://video.example/1.mp4", intent.getStringExtra("extra_video_url"))
        val player = open(intent)
        assertEquals("Second clip", player.findViewById<TextView>(R.id.video_title_text_view).text.toString())
        // The third clip in the player's list shows that it loaded the clip's own section.
        waitFor("the section's next clip in the list") { findText(player.window.decorView, "Third clip") != null }

        val controls = player.findViewById<TvPlayerControlView>(R.id.video_player_control_view)
        // The controls are shown before each tap, and again before the second, rather than relying
        // on the first call.
        controls.show()
        player.findViewById<View>(R.id.tv_player_next_button).performClick()
        // Next from index 1 gives 2.mp4; the player stays on the second clip, so previous gives
        // 0.mp4.
        assertEquals("https://video.example/2.mp4", shadowOf(player).nextStartedActivity.getStringExtra("extra_video_url"))
        controls.show()
        player.findViewById<View>(R.id.tv_player_previous_button).performClick()
        assertEquals("https://video.example/0.mp4", shadowOf(player).nextStartedActivity.getStringExtra("extra_video_url"))
    }
}
