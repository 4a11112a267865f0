/*
 * Runs the home carousel against a local API server that the class starts once, which answers the
 * favorites request with four topics and every other request with an empty object. Each test signs
 * in from preferences and launches the app. It builds the activity that the launch started, then
 * spins the main looper until the pager holds five pages. The helpers walk the title strip's view
 * tree to find titles and click them, and the tests drive the pager through those titles and the
 * back button.
 */
package flipboard.gui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import ads.HomeCarouselAdapter
import flipboard.activities.launchApp
import flipboard.activities.serveApi
import flipboard.activities.signInByUidPrefs
import flipboard.activities.stopApi
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import res.R

/**
 * The home carousel: a signed-in user's favorites, as the API server sends them, become the
 * carousel's pages in order with the board creator last; the title strip shows their titles, and
 * a tap on a title shows that section.
 */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselTest {

    companion object {
        // One server for the class: the app's API client, like its other singletons, outlives a test.
        private lateinit var server: MockWebServer
        /**
         * The server's thread writes this and the test thread reads it, so it is volatile. It is
         * never reset, so it counts across every test in the class. It is only checked for being
         * above zero.
         */
        @Volatile
        private var favoritesRequests = 0

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Any path containing the endpoint name counts, whatever its prefix or query.
            server = serveApi { request ->
                if (request.path!!.contains("getCarouselFavorites")) {
                    favoritesRequests++
                    MockResponse().setBody(FAVORITES_JSON)
                } else MockResponse().setBody("{}")
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)

        /**
         * Four favorites plus the board creator the carousel appends make the five pages that the
         * setup loop waits for.
         */
        private val FAVORITES_JSON = """
            {"success":true,"version":4,"results":[
              {"remoteid":"auth/flipboard/coverstories","title":"Cover Stories","feedType":"topic"},
              {"remoteid":"flipboard/topic%2Fscience","title":"Science","feedType":"topic"},
              {"remoteid":"flipboard/topic%2Ftravel","title":"Travel","feedType":"topic"},
              {"remoteid":"flipboard/topic%2Fcooking","title":"Cooking","feedType":"topic"}
            ]}
        """.trimIndent()
    }

    private lateinit var home: Activity
    private lateinit var pager: ViewPager
    private lateinit var titles: ViewGroup

    @Before
    fun openHomeAsSignedInUser() {
        signInByUidPrefs()
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        FlipboardManager.instance.markFirstLaunchDone()
        // Guards the rest of the setup: a signed-out start would not reach this carousel.
        assertTrue(FlipboardManager.instance.user.isLoggedIn)
        val launch = launchApp()
        // The intent the launch activity started is reused, so the carousel gets the same extras
        // the app passes it.
        val intent = shadowOf(launch).nextStartedActivity
        home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        pager = home.findViewById(R.id.home_carousel_viewpager)
        titles = home.findViewById(R.id.home_carousel_title_slider)
        // Favorites arrive from the server asynchronously. The loop idles the main looper every 20
        // ms until the adapter has 5 pages, or gives up after 5000 ms. It does not fail on
        // timeout; the tests' count assertions do.
        val deadline = System.currentTimeMillis() + 5000
        while ((pager.adapter?.count ?: 0) < 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Runs whatever the last adapter update posted, so the title strip is laid out before a
        // test reads it.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first, parents before children, so titles come back in view-tree order. Blank
     * TextViews are skipped. The one shared list collects results across the recursion.
     */
    private fun textsIn(view: View, out: MutableList<TextView> = mutableListOf()): List<TextView> {
        if (view is TextView && !view.text.isNullOrBlank()) out.add(view)
        if (view is ViewGroup) (0 until view.childCount).forEach { textsIn(view.getChildAt(it), out) }
        return out
    }

    private fun tapTitle(title: String) {
        // first throws if no title has exactly this text.
        var view: View = textsIn(titles).first { it.text.toString() == title }
        // Climbs from the text to the nearest ancestor with a click listener, stopping at the
        // strip itself. If nothing below the strip listens, the strip is clicked and the assertion
        // shows whether that did anything.
        while (!view.hasOnClickListeners() && view !== titles) view = view.parent as View
        assertTrue(view.performClick())
        ShadowLooper.idleMainLooper()
    }

    private val adapter: HomeCarouselAdapter
        get() = pager.adapter as HomeCarouselAdapter

    @Test
    fun favoritesBecomePagesWithTheirTitlesAndATappedTitleShowsItsSection() {
        // The count accumulates over the class, so this only proves the app asked at least once.
        assertTrue(favoritesRequests > 0)
        assertEquals(5, adapter.count)
        // Titles follow the favorites' server order, with the board creator's string last.
        val expected = listOf("Cover Stories", "Science", "Travel", "Cooking", home.getString(R.string.create_board))
        assertEquals(expected, textsIn(titles).map { it.text.toString() })
        // The home screen opens on the cover stories, the first favorite.
        assertEquals(0, pager.currentItem)
        assertEquals("Cover Stories", adapter.getSectionAt(0)!!.title)

        tapTitle("Cooking")
        // Cooking is the fourth favorite, so tapping its title moves the pager to index 3.
        assertEquals(3, pager.currentItem)
        val shown = adapter.getSectionAt(pager.currentItem)!!
        assertEquals("Cooking", shown.title)
        assertEquals("flipboard/topic%2Fcooking", shown.remoteId)
        // A presenter at index 3 shows the tapped page was set up, not only selected.
        assertTrue(adapter.getSectionPresenter(3) != null)
    }

    @Test
    fun backOnALaterPageReturnsToTheFirstAndBoardCreatorIsTheLastPage() {
        // The board creator sits at index 4, which equals count - 1.
        assertEquals(4, adapter.indexOfSection("create_board"))
        pager.currentItem = adapter.count - 1
        ShadowLooper.idleMainLooper()
        assertEquals("create_board", adapter.getPageIdAt(pager.currentItem))

        // From the last page, back jumps straight to page 0 rather than to page 3, and the
        // activity stays open.
        home.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(0, pager.currentItem)
        assertFalse(home.isFinishing)

        // On the first page back is no longer taken by the carousel, so the screen closes.
        home.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(home.isFinishing)
    }
}
