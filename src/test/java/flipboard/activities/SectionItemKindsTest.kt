/*
 * Checks that tapping each kind of feed item in one section opens the screen that kind routes to.
 * A mock server started once for the class serves a feed of one video, one image, one album, one
 * section link and one audio item. The test signs in, opens that section, and for each item id
 * flips through the pages to find a clickable view tagged with that item, taps it, and inspects
 * the intent or the opened screen.
 */
package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import flipboard.flip.FlipView
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.WebDetailView
import flipboard.model.FeedItem
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Items other than stories in a section's feed: a tap on a video, an image, an album, a section
 * link or an audio item opens the screen the app routes that kind to.
 */
@RunWith(RobolectricTestRunner::class)
class SectionItemKindsTest {

    private val kindsId = "flipboard/topic%2Fkindsfeed"
    private val linkedId = "flipboard/topic%2Fsailing"

    /**
     * One item of each kind, ending with the end-of-stream metadata line. The album holds two
     * images, and the section item links to the sailing topic.
     */
    private val kinds = """
        {"type":"video","id":"k-video","sectionID":"$kindsId","title":"Regatta highlights","videoUrl":"https://video.example/regatta.mp4","image":{"largeURL":"https://img.example/regatta.jpg"}}
        {"type":"image","id":"k-image","sectionID":"$kindsId","title":"Lighthouse at dusk","image":{"largeURL":"https://img.example/lighthouse.jpg"}}
        {"type":"album","id":"k-album","sectionID":"$kindsId","title":"Boats of the bay","items":[{"type":"image","id":"k-album-1","image":{"largeURL":"https://img.example/b1.jpg"}},{"type":"image","id":"k-album-2","image":{"largeURL":"https://img.example/b2.jpg"}}]}
        {"type":"section","id":"k-section","sectionID":"$kindsId","title":"Sailing","section":{"remoteid":"$linkedId","title":"Sailing"},"detailSectionLink":{"remoteid":"$linkedId","type":"topic","title":"Sailing"}}
        {"type":"audio","id":"k-audio","sectionID":"$kindsId","title":"Tide talk, episode 4","sourceURL":"https://audio.example/tide-4"}
        {"type":"metadata","sectionID":"$kindsId","eos":true}
    """.trimIndent()

    @Before
    fun startServer() {
        // The server stays up across the tests of this class; only the first test starts it.
        if (server != null) return
        // Serves the feed only to update-feed requests whose sections list includes this section;
        // every other request gets a 404.
        server = serveApi { request ->
            if (request.path.orEmpty().contains("/v1/users/updateFeed/") &&
                kindsId in request.requestUrl?.queryParameter("sections")?.split(",").orEmpty()
            ) MockResponse().setBody(kinds) else MockResponse().setResponseCode(404)
        }
    }

    companion object {
        private var server: MockWebServer? = null

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    @Test
    fun otherKindsOfItemsOpenTheirOwnScreens() {
        signIn()
        val home = startHome()
        val sectionScreen = openSection(home, kindsId, "Regatta highlights")
        val flipView = sectionScreen.findViewById<FlipView>(res.R.id.section_flip_view)

        /** Flips to the page showing [itemId], taps it and gives the screen that opens. */
        fun openItem(itemId: String): Intent {
            // Each call searches from page 0 again, because earlier calls have left the flip view
            // on some other page.
            var page = 0
            var view: View? = null
            while (view == null) {
                // Fails after ten pages instead of looping forever when the item is never laid
                // out.
                assertTrue("$itemId is on a page", page < 10)
                flipView.setCurrentPageIndex(page++)
                shadowOf(Looper.getMainLooper()).idle()
                // The item's own view is found by its tag holding the FeedItem with this id. It
                // must also have a click listener, so that the tap reaches the item's handler.
                view = views(flipView, View::class.java).firstOrNull { (it.tag as? FeedItem)?.id == itemId && it.hasOnClickListeners() }
            }
            tap(view)
            // Gives the intent the section screen started in answer to the tap; some callers open
            // it and others only inspect it.
            return shadowOf(sectionScreen).nextStartedActivity
        }

        val video = openItem("k-video")
        assertEquals(TvVideoActivity::class.java.name, video.component!!.className)
        // The video goes to the TV video screen, with the item's videoUrl passed as an extra.
        assertEquals("https://video.example/regatta.mp4", video.getStringExtra("extra_video_url"))

        val image = open(openItem("k-image"))
        assertEquals("k-image", views(image.window.decorView, ImageDetailView::class.java).single().item!!.id)

        // An album opens as a section of its own, which holds its pictures.
        val album = open(openItem("k-album"))
        assertEquals(SectionActivity::class.java.name, album.javaClass.name)
        // The album's pictures load through a feed of their own, so the test waits for its first
        // image to be shown.
        waitFor("the album's first picture") { views(album.window.decorView, View::class.java).any { it.isShown && (it.tag as? FeedItem)?.id == "k-album-1" } }

        val linked = openItem("k-section")
        assertEquals(SectionActivity::class.java.name, linked.component!!.className)
        // The link's remoteid arrives as the section id extra.
        assertEquals(linkedId, linked.getStringExtra("extra_section_id"))

        val audio = open(openItem("k-audio"))
        // The audio item opens a web page view that loads the item's sourceURL.
        assertEquals("https://audio.example/tide-4", views(audio.window.decorView, WebDetailView::class.java).single().webView.url)
    }
}
