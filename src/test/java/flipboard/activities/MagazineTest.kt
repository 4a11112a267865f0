/*
 * Drives the flip sheet against a MockWebServer that answers the curator, community and compose
 * paths with fixed JSON and records each compose and create-magazine request. Before each test the
 * records are cleared, a user is signed in, home starts, and the flip sheet opens for one link
 * once the user's magazines have arrived. The tests tap rows in the sheet, decode the recorded
 * form bodies and check the url and target sent. A flip names a magazine by its magazineTarget,
 * not its remoteid.
 */
package flipboard.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import app.feed.SocialHelper
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.service.FlipboardManager
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R

/**
 * Flipping a link into one of a signed-in user's magazines from the flip sheet, and creating a new
 * magazine from that sheet, which the link is then flipped into.
 */
@RunWith(RobolectricTestRunner::class)
class MagazineTest {

    companion object {
        private lateinit var server: MockWebServer
        /**
         * These lists are thread-safe because the server's dispatcher adds requests on its own
         * thread while the test thread reads them inside waitFor.
         */
        private val composeRequests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()
        private val createRequests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

        /**
         * This is the user's only magazine, and its magazineTarget, target-111, is what a flip
         * into it must send as target.
         */
        private const val MAGAZINES = """{"success":true,"magazines":[{"remoteid":"flipboard/magazine%2F111","title":"Weekend Reads",
            "service":"flipboard","feedType":"magazine","magazineTarget":"target-111","magazineVisibility":"public"}]}"""
        /**
         * The created magazine has its own remoteid and target, so a flip into it can be told
         * apart from one into Weekend Reads.
         */
        private const val CREATED = """{"success":true,"magazine":{"remoteid":"flipboard/magazine%2F222","title":"Night Trains",
            "service":"flipboard","feedType":"magazine","magazineTarget":"target-222","magazineVisibility":"public"}}"""

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Requests are routed by path prefix, and any unmatched path gets a 404. Compose and
            // create requests are recorded as their responses are built.
            server = serveApi { request ->
                val path = request.path.orEmpty()
                when {
                    path.startsWith("/v1/curator/magazines/") -> MockResponse().setBody(MAGAZINES)
                    path.startsWith("/v1/curator/contributorMagazines/") -> MockResponse().setBody("""{"success":true,"magazines":[]}""")
                    path.startsWith("/v1/community/member/") -> MockResponse().setBody("""{"success":true,"communities":[]}""")
                    path.startsWith("/v1/social/compose/") -> MockResponse().setBody("""{"success":true,"result":"ok"}""").also { composeRequests.add(request) }
                    path.startsWith("/v1/curator/createMagazine/") -> MockResponse().setBody(CREATED).also { createRequests.add(request) }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    private lateinit var share: Activity

    /** Signs in, opens home, and opens the flip sheet for a link as an item's flip action does. */
    @Before
    fun openFlipSheet() {
        // The lists are static and outlive each test, so they are emptied first. Without this,
        // single() would also see requests from earlier tests.
        composeRequests.clear()
        createRequests.clear()
        signInByUidPrefs()
        val home = startHome()
        // The user's magazines, fetched as the app comes to the foreground.
        waitFor("the user's magazines") { FlipboardManager.instance.user.magazines.isNotEmpty() }
        SocialHelper.openShareActivity(home as FlipboardActivity, "https://news.example/story", null, "test")
        share = open(shadowOf(home).nextStartedActivity)
        waitFor("the magazine list") { findText(share.window.decorView, "Weekend Reads") != null }
    }

    /**
     * Clicks the nearest clickable ancestor of the text, then runs the queued main-looper work so
     * the click's effects happen before the next step.
     */
    private fun tap(text: String) {
        assertTrue(clickableAncestor(findText(share.window.decorView, text)!!).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Decodes a form body into each name's values. Reading a clone leaves the recorded body
     * readable again. A pair without = gets an empty value, and a repeated name keeps every value,
     * so a=1&a=2 gives a to [1, 2].
     */
    private fun form(request: RecordedRequest): Map<String, List<String>> =
        request.body.clone().readUtf8().split("&").map { it.split("=", limit = 2) }
            .groupBy({ java.net.URLDecoder.decode(it[0], "UTF-8") }, { java.net.URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") })

    @Test
    fun tappedMagazineGetsTheLinkFlippedIntoIt() {
        tap("Weekend Reads")
        waitFor("the flip request") { composeRequests.isNotEmpty() }
        // Calling single() also checks that tapping the row sent exactly one flip.
        val sent = form(composeRequests.single())
        assertEquals(listOf("https://news.example/story"), sent["url"])
        assertEquals(listOf("target-111"), sent["target"])
        waitFor("the sheet to close") { share.isFinishing }
    }

    @Test
    fun newMagazineNeedsATitleIsCreatedAndGetsTheLink() {
        tap(share.getString(R.string.create_magazine_title))
        // The sheet starts the creation screen for a result, which is how the new magazine's id
        // comes back to it.
        val createIntent = shadowOf(share).nextStartedActivityForResult.intent
        val create = open(createIntent) as CreateCustomMagazineActivity
        val createButton = create.findViewById<View>(R.id.create_magazine_button)

        // Without a title (blanks count as none) the magazine cannot be created.
        assertFalse(createButton.isEnabled)
        create.titleView.setText("   ")
        assertFalse(createButton.isEnabled)

        create.titleView.setText("Night Trains")
        assertTrue(createButton.isEnabled)
        createButton.performClick()
        waitFor("the new magazine") { FlipboardManager.instance.user.findMagazine("flipboard/magazine%2F222") != null }
        assertEquals(listOf("Night Trains"), form(createRequests.single())["title"])
        // Advancing the main looper's clock by 500 ms runs work posted with a delay, such as
        // finishing the screen, before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(create.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        assertEquals("flipboard/magazine%2F222", shadowOf(create).resultIntent.getStringExtra("magazine_id"))

        // The flip sheet flips the link into the magazine just made.
        waitFor("the flip into the new magazine") {
            // Earlier compose requests stay recorded, so the check looks for any request that
            // names target-222 together with the link.
            composeRequests.map { form(it) }.any { it["target"] == listOf("target-222") && it["url"] == listOf("https://news.example/story") }
        }
    }
}
