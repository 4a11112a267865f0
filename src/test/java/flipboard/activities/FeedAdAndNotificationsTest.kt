/*
 * Starts one MockWebServer for the class. It answers the config, the ad server's /flint/
 * endpoints, the unread count and feed updates, and records every /flint/ request in adRequests.
 * The ad test initializes the core, waits until the served config is applied, opens the ad section
 * and flips pages, then checks the recorded ad requests for the impression and click values the ad
 * carried. The notifications test relies on the unread count of 2 and on the 500 the server
 * returns for every feed except the ad section. The briefing test only follows the activity the
 * shim starts.
 */
package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import flipboard.app.CoreInitializer
import flipboard.flip.FlipView
import flipboard.service.AppConfig
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An ad the ad server places in a section's feed: landing on its page reports its impression with
 * the query for the next ad, and a tap on it reports the click. The notifications tab shows its
 * unread dot and, when the notifications fail to load, an error row. The briefing shim opens the
 * page it asks for.
 */
@RunWith(RobolectricTestRunner::class)
class FeedAdAndNotificationsTest {

    companion object {
        /**
         * Contains adfeed, the text the feed handler matches on.
         */
        private const val SECTION_ID = "flipboard/topic%2Fadfeed"
        private lateinit var server: MockWebServer
        /**
         * Never cleared: it grows over the whole class, and its size decides whether a query gets
         * the ad.
         */
        private val adRequests = CopyOnWriteArrayList<RecordedRequest>()

        /**
         * Twelve posts, item-1 to item-12, one JSON object per line, then the end-of-stream entry
         * on its own line.
         */
        private val feed = (1..12).joinToString("\n") {
            """{"type":"post","id":"item-$it","sectionID":"$SECTION_ID","title":"Story number $it","sourceURL":"https://news.example/$it"}"""
        } + """
{"type":"metadata","sectionID":"$SECTION_ID","eos":true}"""

        // Ad events go to the ad server too; ads are paced a page apart, and landing on one asks for the next.
        private const val CONFIG = """{"SendAdUsageEventsToFlint":true,"AdPacing":{"feed":[1]},"adPrep":-1}"""

        /**
         * The impression value and clickValue here are the values the test later looks for in the
         * ad server's requests.
         */
        private const val AD = """{"ads":[{"ad_id":"ad-1","ad_type":"native","impression_value":"imp-1",
            "item":{"type":"post","id":"ad-item-1","title":"Sail the coast this summer","sourceURL":"https://brand.example/coast","clickValue":"click-1"}}]}"""

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                val path = request.path.orEmpty()
                // A request is recorded before its answer is chosen, so a query already counts
                // itself in adRequests.
                if (path.startsWith("/flint/")) adRequests.add(request)
                when {
                    path.startsWith("/v1/static/config.json") -> MockResponse().setBody(CONFIG).addHeader("X-Flipboard-Server", "test")
                    // A query gets the ad only when it is the first /flint/ request of the run,
                    // because then adRequests.size is 1; every later query, including the one
                    // carrying the impression, gets an empty list.
                    path.startsWith("/flint/v3/query") -> MockResponse().setBody(if (adRequests.size == 1) AD else """{"ads":[]}""")
                    path.startsWith("/flint/") -> MockResponse().setBody("{}")
                    path.contains("/v1/social/unreadCount/") -> MockResponse().setBody("""{"success":true,"unreadCount":2}""")
                    // Placed before the next branch: the ad section's feed succeeds, and every
                    // other updateFeed request falls through to a 500.
                    path.contains("/v1/users/updateFeed/") && path.contains("adfeed") -> MockResponse().setBody(feed)
                    path.contains("/v1/users/updateFeed/") -> MockResponse().setResponseCode(500)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    @Test
    fun adFromTheAdServerReportsItsImpressionAndClick() {
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        // Waits until the value served in CONFIG shows up in the app's settings.
        waitFor("the config") { AppConfig.settings().SendAdUsageEventsToFlint }
        val home = startHome()
        val sectionScreen = openSection(home, SECTION_ID, "Story number 1")
        // Pages are flipped through the first FlipView found under the section screen.
        val flipView = views(sectionScreen.window.decorView, FlipView::class.java).first()

        // The first flip asks the ad server for an ad, which is placed on the next page.
        flipTo(flipView, 1)
        waitFor("the ad") { findText(sectionScreen.window.decorView, "Sail the coast this summer") != null }
        // Moving from the ad's page to the next one is expected to send the query that carries the
        // ad's impression value.
        flipTo(flipView, 2)
        waitFor("the next ad query with the impression") {
            adRequests.any { it.path!!.startsWith("/flint/v3/query") && it.requestUrl!!.queryParameter("impression_value") == "imp-1" }
        }

        clickableAncestor(findText(sectionScreen.window.decorView, "Sail the coast this summer")!!).performClick()
        waitFor("the click report") { adRequests.any { it.requestUrl!!.queryParameter("click_value") == "click-1" } }
    }

    @Test
    fun notificationsTabShowsItsUnreadDotAndTheErrorRow() {
        val home = startHome()
        val bar = home.findViewById<ViewGroup>(res.R.id.bottom_nav_ui_bottom_nav)
        // Both helpers find a view inside the bar's child at the given index; the test uses index
        // 3 as the notifications tab.
        fun dot(index: Int) = bar.getChildAt(index).findViewById<View>(res.R.id.bottom_nav_view_dot)
        fun line(index: Int) = bar.getChildAt(index).findViewById<View>(res.R.id.bottom_nav_view_bottom_line)
        // The first tab shows no dot, so the dot on index 3 comes from the unread count and not
        // from every tab.
        assertEquals(View.GONE, dot(0).visibility)
        waitFor("the unread dot") { dot(3).visibility == View.VISIBLE }
        assertNotNull(dot(3).background)

        bar.getChildAt(3).performClick()
        // The error row is expected because every updateFeed request outside the ad section gets a
        // 500.
        waitFor("the error row") { findText(home.window.decorView, "Network error. Please try again.") != null }
        assertEquals(View.VISIBLE, line(3).visibility)
        assertNotNull(line(3).background)
        // Only the selected tab shows its bottom line; the first tab's line is INVISIBLE, not
        // GONE.
        assertEquals(View.INVISIBLE, line(0).visibility)
    }

    @Test
    fun briefingShimOpensConnectedAccounts() {
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        val app = RuntimeEnvironment.getApplication()
        // With PAGE_TYPE 1, the shim is expected to start the connected-accounts page rather than
        // show one itself.
        val shim = open(Intent(app, BriefingProfileShim::class.java).putExtra(BriefingProfileShim.PAGE_TYPE, 1))
        val page = open(shadowOf(shim).nextStartedActivity)
        assertEquals("Connected accounts", page.intent.getStringExtra("extra_title"))
        // The page offers both sign in and sign out, each checked by its string resource.
        assertNotNull(findText(page.window.decorView, app.getString(res.R.string.sign_in)))
        assertNotNull(findText(page.window.decorView, app.getString(res.R.string.sign_out)))
    }
}
