package flipboard.activities

import android.view.View
import android.view.ViewGroup
import flipboard.flip.FlipView
import flipboard.gui.item.WebDetailView
import flipboard.util.ActivityUtil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Opens a section from the home screen, as a tap on a section does: the section screen asks the
 * API server for the section's feed, shows the items' titles, and a tap on an item opens the
 * article screen for that item.
 */
@RunWith(RobolectricTestRunner::class)
class SectionFeedTest {

    private val sectionId = "flipboard/topic%2Ftestfeed"

    /** The section's feed as the server streams it: two posts, then the end-of-stream item. */
    private val feed = """
        {"type":"post","id":"item-1","sectionID":"$sectionId","title":"Rivers rise after the storm","sourceURL":"https://news.example/rivers","excerptText":"Water levels climbed overnight."}
        {"type":"post","id":"item-2","sectionID":"$sectionId","title":"Local bakery wins award","sourceURL":"https://news.example/bakery","excerptText":"The judges loved the rye."}
        {"type":"post","id":"item-3","sectionID":"flipboard/topic%2Fother","title":"Not in this section","sourceURL":"https://news.example/other"}
        {"type":"metadata","sectionID":"$sectionId","eos":true}
    """.trimIndent()

    private val tabbedId = "flipboard/topic%2Ftabbed"
    private val harboursId = "flipboard/topic%2Fharbours"

    /** A feed whose sidebar group asks, by its render hint, to show its sections as tabs. */
    private val tabbedFeed = """
        {"type":"post","id":"t-1","sectionID":"$tabbedId","title":"Untabbed story","sourceURL":"https://news.example/untabbed"}
        {"type":"sidebar","sectionID":"$tabbedId","groupId":"subtopics","renderHints":[{"type":"tabs"}],"items":[{"type":"section","remoteid":"$harboursId","title":"Harbours"}]}
        {"type":"metadata","sectionID":"$tabbedId","eos":true}
    """.trimIndent()

    private val longId = "flipboard/topic%2Flongfeed"

    /** A long feed with a next page to come: more stories than the pages laid out ahead of the reader. */
    private val longFeed = ((1..40).map {
        """{"type":"post","id":"long-$it","sectionID":"$longId","title":"Long story $it","sourceURL":"https://news.example/long-$it"}"""
    } + """{"type":"metadata","sectionID":"$longId","eos":true,"pageKey":"page-2"}""").joinToString("\n")

    @Before
    fun startServer() {
        feedRequests.clear()
        // The app's singletons outlive a test, and with them the server address, so one server
        // serves every test of this class.
        if (server != null) return
        server = serveApi { request ->
            val sections = request.requestUrl?.queryParameter("sections")?.split(",").orEmpty()
            if (!request.path.orEmpty().contains("/v1/users/updateFeed/")) return@serveApi MockResponse().setResponseCode(404)
            when {
                sectionId in sections -> MockResponse().setBody(feed).also { feedRequests.add(request) }
                brokenSectionId in sections -> MockResponse().setResponseCode(500).also { feedRequests.add(request) }
                tabbedId in sections -> MockResponse().setBody(tabbedFeed)
                longId in sections && request.requestUrl?.queryParameter("pageKey") == null -> MockResponse().setBody(longFeed)
                harboursId in sections -> MockResponse().setBody("""{"type":"post","id":"h-1","sectionID":"$harboursId","title":"Harbour lights return","sourceURL":"https://news.example/lights"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    companion object {
        private const val brokenSectionId = "flipboard/topic%2Fbroken"
        private var server: MockWebServer? = null
        private val feedRequests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    @Test
    fun sectionShowsItsFeedAndAnItemOpensItsArticle() {
        val home = startHome()

        ActivityUtil.openSectionByRemoteId(home, sectionId, "test")
        val sectionIntent = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, sectionIntent.component!!.className)
        val sectionScreen = open(sectionIntent)

        waitFor("the feed's titles") {
            findText(sectionScreen.window.decorView, "Rivers rise after the storm") != null &&
                findText(sectionScreen.window.decorView, "Local bakery wins award") != null
        }
        assertTrue("the section's feed was asked for", feedRequests.isNotEmpty())
        assertNull(findText(sectionScreen.window.decorView, "Not in this section"))

        val title = findText(sectionScreen.window.decorView, "Local bakery wins award")!!
        tap(clickableAncestor(title))

        val itemIntent = shadowOf(sectionScreen).nextStartedActivity
        assertNotNull("tapping the item opens a screen", itemIntent)
        assertEquals(DetailActivity::class.java.name, itemIntent.component!!.className)
        val article = open(itemIntent)
        val page = views(article.window.decorView, WebDetailView::class.java).firstOrNull()
        assertNotNull("the article screen shows the item's page", page)
        assertEquals("item-2", page!!.feedItem?.id)
        assertEquals("https://news.example/bakery", page.webView.url)
    }

    @Test
    fun failedFeedStillOpensTheSectionWithoutItems() {
        val home = startHome()

        ActivityUtil.openSectionByRemoteId(home, brokenSectionId, "test")
        val sectionScreen = open(shadowOf(home).nextStartedActivity)

        // A failed fetch ends the loading state: the section's view is put in place of the spinner.
        waitFor("the section to leave its loading state") {
            sectionScreen.findViewById<ViewGroup>(res.IdRes.sectionContainer).childCount > 0
        }
        assertTrue("the section's feed was asked for", feedRequests.isNotEmpty())
        assertNotEquals(View.VISIBLE, sectionScreen.findViewById<View>(res.IdRes.sectionLoadingIndicator)?.visibility)
    }

    @Test
    fun aSidebarGroupHintedAsTabsOpensTheSectionOnItsFirstTab() {
        val home = startHome()
        ActivityUtil.openSectionByRemoteId(home, tabbedId, "test")
        val sectionScreen = open(shadowOf(home).nextStartedActivity)
        waitFor("the first tab's feed") { findText(sectionScreen.window.decorView, "Harbour lights return") != null }
    }

    @Test
    fun aRecreatedSectionScreenStillPagesThroughTheSectionsItems() {
        val home = startHome()
        ActivityUtil.openSectionByRemoteId(home, longId, "test")
        val controller = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        waitFor("the feed") { findText(controller.get().window.decorView, "Long story 1") != null }
        // Off the first page, so the screen keeps its pages in its saved state.
        flipTo(controller.get().findViewById(res.R.id.section_flip_view), 1)

        // A rotation: the screen is rebuilt from its saved state.
        controller.recreate()
        val screen = controller.get()
        waitFor("the restored pages") { screen.findViewById<FlipView>(res.R.id.section_flip_view)?.adapter != null }
        val flipView = screen.findViewById<FlipView>(res.R.id.section_flip_view)
        // The pages laid out before the rotation end well before story 30; the rest follow as the reader flips on.
        while (findText(screen.window.decorView, "Long story 30") == null) {
            assertTrue("a page after page ${flipView.currentPageIndex} of ${flipView.adapter!!.count}", flipView.currentPageIndex + 1 < flipView.adapter!!.count)
            flipTo(flipView, flipView.currentPageIndex + 1)
        }
    }
}
