/*
 * Runs a signed-in user's home against a mock API whose favorites list is mutable. An
 * add-favorites request appends BOARD to that list unless `full` is set, and board-update requests
 * are recorded for the assertions. Before each test, the server and the app go back to the one
 * Science favorite, and the test waits until the carousel has one page per favorite plus the board
 * creator page. Both board tests tap the "Cooking" topic on that last page. The `full` flag then
 * decides whether the app shows the favorites-full alert or the new board's customize sheet, whose
 * done button sends the recorded update.
 */
package flipboard.gui

import android.os.Looper
import androidx.viewpager.widget.ViewPager
import ads.HomeCarouselAdapter
import flipboard.activities.findText
import flipboard.activities.serveApi
import flipboard.activities.signInByUidPrefs
import flipboard.activities.startHome
import flipboard.activities.stopApi
import flipboard.activities.waitFor
import flipboard.app.CoreInitializer
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import res.R

/**
 * A signed-in user's home: a topic tapped on the board creator page becomes a board among the
 * favorites, or the favorites-full alert when the server refuses it; the board's customize sheet
 * adds a topic without dropping the board's own topic. The app also loads the trending searches.
 */
@RunWith(RobolectricTestRunner::class)
class HomeBoardsTest {

    /**
     * Static, so its state outlives a test; the before-test method and each test reset what they
     * depend on.
     */
    companion object {
        private lateinit var server: MockWebServer
        /**
         * Starts with one topic; getCarouselFavorites reports its size as the version, so 1 before
         * an add and 2 after.
         */
        private val favorites = mutableListOf(topic("science", "Science"))
        private val updates = mutableListOf<RecordedRequest>()

        /**
         * Volatile because the test thread writes it and the server thread reads it.
         */
        @Volatile
        private var full = false

        private fun topic(id: String, title: String) =
            """{"remoteid":"flipboard/topic%2F$id","title":"$title","feedType":"topic","service":"flipboard"}"""

        /**
         * The board's root topic and its only subsection are both the cooking topic, the topic the
         * customize test expects to stay.
         */
        private const val BOARD = """{"remoteid":"flipboard/board%2Fb1","boardId":"b1","title":"Cooking","feedType":"board",
            "version":1,"rootTopic":{"remoteid":"flipboard/topic%2Fcooking","title":"Cooking","feedType":"topic"},
            "subsections":[{"remoteid":"flipboard/topic%2Fcooking","title":"Cooking","feedType":"topic"}]}"""

        private fun static(body: String) = MockResponse().setBody(body).addHeader("X-Flipboard-Server", "test")

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                val path = request.requestUrl!!.encodedPath()
                when {
                    // The maximum of 3 is the number the favorites-full alert must show.
                    path.endsWith("/config.json") -> static("""{"maxFavoritesCount":3}""")
                    path.endsWith("/trendingSearches.json") -> static("""["mars landing","world cup"]""")
                    "recommendBoards" in path -> MockResponse().setBody(
                        """{"success":true,"recommendedResults":[],"editorialResults":[${topic("cooking", "Cooking")}]}""")
                    "getCarouselFavorites" in path -> MockResponse().setBody(
                        """{"success":true,"version":${favorites.size},"results":[${favorites.joinToString(",")}]}""")
                    "addCarouselFavorites" in path -> if (full) {
                        // Refuses the add and leaves the list unchanged.
                        MockResponse().setBody("""{"success":false,"maxReached":true}""")
                    } else {
                        // Stored, so the next favorites fetch returns Science and the board.
                        favorites.add(BOARD)
                        MockResponse().setBody("""{"success":true}""")
                    }
                    "createBoard" in path || "/boards/" in path -> MockResponse().setBody("""{"success":true,"results":[$BOARD]}""")
                    "customizeBoard" in path -> MockResponse().setBody("""{"success":true,"groups":[{"title":"Cooking",
                        "subsections":[${topic("cooking", "Cooking")},${topic("baking", "Baking")},${topic("grilling", "Grilling")}]}]}""")
                    "updateBoard" in path -> {
                        updates.add(request)
                        MockResponse().setBody("""{"success":true,"results":[$BOARD]}""")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    private lateinit var pager: ViewPager
    /**
     * Read from the pager on each use, so it always returns the pager's current adapter.
     */
    private val adapter get() = pager.adapter as HomeCarouselAdapter

    @Before
    fun openHomeAsSignedInUser() {
        signInByUidPrefs()
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        // Each test starts from the one favorite, on the server and in the app.
        favorites.retainAll { it != BOARD }
        FavoritesManager.clearFavorites()
        val home = startHome()
        assertTrue(FlipboardManager.instance.user.isLoggedIn)
        pager = home.findViewById(R.id.home_carousel_viewpager)
        waitFor("the favorites and the board creator's topics") {
            // With one favorite this waits for two pages, and for "Cooking" from the editorial
            // results on the current page.
            adapter.count == favorites.size + 1 && findText(adapter.currentPageView.getView(), "Cooking") != null
        }
    }

    private fun tapTopicOnBoardCreator() {
        // The last page is the board creator.
        pager.currentItem = adapter.lastIndex
        assertTrue(findText(adapter.currentPageView.getView(), "Cooking")!!.performClick())
    }

    /**
     * Advances the main looper's clock by ms, running the tasks due in that time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aBoardRefusedForFullFavoritesShowsTheFavoritesFullAlertWithTheMaximum() {
        // Set by each test, since the flag is shared by every test in the class.
        full = true
        tapTopicOnBoardCreator()
        waitFor("the favorites-full alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val alert = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(findText(alert, "Favorites are full") != null)
        assertTrue(findText(alert, "You can keep up to 3 favorites. Remove one to add another.") != null)
    }

    @Test
    fun customizingANewBoardAddsATopicAndKeepsTheBoardsOwnTopic() {
        full = false
        tapTopicOnBoardCreator()
        // The new board joins the favorites, the carousel scrolls to it and opens its customize sheet.
        waitFor("the customize sheet's topics") {
            // The carousel's scroll to the new board runs on drawn frames.
            idleFor(100)
            // Each poll advances 100 ms and makes the pager apply its scroll before the sheet is
            // searched.
            pager.computeScroll()
            findText(pager.rootView, "Baking") != null
        }
        // The carousel now sits on BOARD's page.
        assertEquals("flipboard/board%2Fb1", adapter.getPageIdAt(pager.currentItem))
        assertTrue(findText(pager.rootView, "Baking")!!.performClick())
        assertTrue(findText(pager.rootView, pager.context.getString(R.string.done_button))!!.performClick())

        waitFor("the board update") { updates.isNotEmpty() }
        // single() also checks that one done press sent exactly one update.
        val url = updates.single().requestUrl!!
        assertEquals("b1", url.queryParameter("boardId"))
        assertEquals(listOf("flipboard/topic%2Fbaking"), url.queryParameterValues("addSection"))
        // An empty removeSection shows the board's own cooking topic was kept.
        assertEquals(emptyList<String>(), url.queryParameterValues("removeSection"))
    }

    @Test
    fun theTrendingSearchesAreLoadedFromTheServer() {
        // Loaded at startup from trendingSearches.json, in the server's order.
        waitFor("the trending searches") { FlipboardManager.instance.trendingSearches.isNotEmpty() }
        assertEquals(listOf("mars landing", "world cup"), FlipboardManager.instance.trendingSearches)
    }
}
