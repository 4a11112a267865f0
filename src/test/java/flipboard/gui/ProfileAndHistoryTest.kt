/*
 * Exercises profile screens against a local API server started once for the class. The server
 * routes by path prefix and the sections query parameter, and records every path so tests can wait
 * for and inspect the requests the app made. Screens are reached by taking the intent that
 * shadowOf(activity).nextStartedActivity returns and opening it, so each step asserts which
 * activity the previous tap started. The recorded paths are cleared before each test, so a test
 * sees only its own calls.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ViewHistoryActivity
import flipboard.activities.clickableAncestor
import flipboard.activities.findText
import flipboard.activities.open
import flipboard.activities.serveApi
import flipboard.activities.signInByUidPrefs
import flipboard.activities.startHome
import flipboard.activities.stopApi
import flipboard.activities.tap
import flipboard.activities.tapText
import flipboard.activities.waitFor
import flipboard.app.CoreInitializer
import flipboard.gui.board.ProfileHeaderView
import flipboard.service.FlipboardManager
import flipboard.util.ActivityUtil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import res.R
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The profile pages of a signed-in user: the home's profile page opens a tapped magazine and the
 * reading history, which holds the articles the user opened; another user's profile section shows
 * that user's header, whose follower count lists the followers and whose button follows the user.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileAndHistoryTest {

    companion object {
        // One server for the class: the app's API client, like its other singletons, outlives a test.
        private lateinit var server: MockWebServer
        /**
         * The server thread appends while the test thread reads it inside waitFor, so the list
         * must tolerate concurrent iteration.
         */
        private val requests = CopyOnWriteArrayList<String>()

        /**
         * Both ids are compared for exact equality with the sections query parameter the app
         * sends.
         */
        private const val profileId = "flipboard/user%2F777"
        private const val topicId = "flipboard/topic%2Fhistorytest"

        private val FAVORITES_JSON = """
            {"success":true,"version":4,"results":[{"remoteid":"auth/flipboard/coverstories","title":"Cover Stories","feedType":"topic"}]}
        """.trimIndent()

        private val MAGAZINES_JSON = """{"success":true,"magazines":[
            {"remoteid":"flipboard/magazine%2Ftravel","title":"Travel Notes","service":"flipboard","feedType":"magazine"},
            {"remoteid":"flipboard/magazine%2Ffood","title":"Food Finds","service":"flipboard","feedType":"magazine"}]}"""

        /**
         * One JSON item per line. The sidebar's follower metric of 12 is what the header shows as
         * "12 followers". The closing metadata item with eos ends the feed.
         */
        private val PROFILE_FEED = """
            {"type":"metadata","sectionID":"$profileId","section":{"remoteid":"$profileId","feedType":"profile","title":"Paula Poster","userid":"777","service":"flipboard"}}
            {"type":"sidebar","sectionID":"$profileId","groupId":"stats","metrics":[{"type":"follower","value":12,"displayName":"Followers"}]}
            {"type":"post","id":"p-1","sectionID":"$profileId","title":"Paula's first post","sourceURL":"https://news.example/p1"}
            {"type":"metadata","sectionID":"$profileId","eos":true}
        """.trimIndent()

        /**
         * Two posts. Only the second is opened, so the first must stay out of the history.
         */
        private val TOPIC_FEED = """
            {"type":"post","id":"h-1","sectionID":"$topicId","title":"Rivers rise after the storm","sourceURL":"https://news.example/rivers"}
            {"type":"post","id":"h-2","sectionID":"$topicId","title":"Local bakery wins award","sourceURL":"https://news.example/bakery"}
            {"type":"metadata","sectionID":"$topicId","eos":true}
        """.trimIndent()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                val path = request.path!!
                requests.add(path)
                // Requests without a sections parameter get an empty string and fall through to
                // the other branches.
                val sections = request.requestUrl?.queryParameter("sections").orEmpty()
                when {
                    path.startsWith("/v1/userstate/getCarouselFavorites/") -> MockResponse().setBody(FAVORITES_JSON)
                    path.startsWith("/v1/curator/magazines/") -> MockResponse().setBody(MAGAZINES_JSON)
                    // The same feed path serves both sections, and the sections value tells them
                    // apart.
                    path.startsWith("/v1/users/updateFeed/") && sections == profileId -> MockResponse().setBody(PROFILE_FEED)
                    path.startsWith("/v1/users/updateFeed/") && sections == topicId -> MockResponse().setBody(TOPIC_FEED)
                    // Answers with one follower, so the followers list the app opens is not empty.
                    path.startsWith("/v1/social/followers/") ->
                        MockResponse().setBody("""{"success":true,"items":[{"remoteid":"flipboard/user%2F888","title":"Fred Follower","feedType":"profile"}]}""")
                    else -> MockResponse().setBody("{}")
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    @Before
    fun signIn() {
        signInByUidPrefs()
        // The list lives in the companion and outlives each test, so it is emptied here.
        requests.clear()
    }

    /**
     * Depth-first, returning the first match whose own visibility is VISIBLE. Only the view itself
     * is checked, so a visible match inside an invisible parent is still found. A matching group
     * that is not visible is skipped, but its children are still searched.
     */
    private fun <T : View> findView(view: View, type: Class<T>): T? {
        if (type.isInstance(view) && view.visibility == View.VISIBLE) return type.cast(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findView(view.getChildAt(i), type)?.let { return it }
        }
        return null
    }

    /** The home screen of a signed-in user, whose two magazines the app fetches, on its profile page. */
    private fun openProfilePage(): Activity {
        // The core is initialized before the home screen starts, after the @Before sign-in.
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        val home = startHome()
        assertTrue(FlipboardManager.instance.user.isLoggedIn)
        // The bottom bar's fifth child is taken as the profile tab. The tap goes to its nearest
        // clickable ancestor, which may be the child itself.
        tap(clickableAncestor(home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(4)))
        return home
    }

    @Test
    fun aMagazineTileOnTheProfilePageOpensThatMagazine() {
        val home = openProfilePage()
        // Food Finds is the second magazine in MAGAZINES_JSON, so this also checks that a tile
        // other than the first opens its own section.
        tapText(home, "Food Finds")

        val intent = shadowOf(home).nextStartedActivity
        assertNotNull("tapping the tile opens a screen", intent)
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        // The started section is identified only by the remote id in its intent extra.
        assertEquals("flipboard/magazine%2Ffood", intent.getStringExtra("extra_section_id"))
    }

    @Test
    fun anotherUsersProfileShowsTheFollowerCountThatListsFollowersAndAFollowButton() {
        val home = startHome()
        ActivityUtil.openSectionByRemoteId(home, profileId, "test")
        val screen = open(shadowOf(home).nextStartedActivity)

        // The profile feed loads asynchronously. The header is searched again on each poll because
        // it may appear only after the feed arrives.
        waitFor("the profile's follower count") {
            findView(screen.window.decorView, ProfileHeaderView::class.java)?.let { findText(it, "12 followers") } != null
        }
        val header = findView(screen.window.decorView, ProfileHeaderView::class.java)!!
        assertNotNull(findText(header, "Paula Poster"))

        tap(clickableAncestor(findText(header, "12 followers")!!))
        // The request must carry the userid 777 from the profile's metadata.
        waitFor("the followers request") { requests.any { it.startsWith("/v1/social/followers/") && "serviceUserid=777" in it } }

        val user = FlipboardManager.instance.user
        // The user does not follow the profile before the tap, so the later non-null lookup proves
        // the follow button added it.
        assertTrue(user.findSectionById(profileId) == null)
        tap(clickableAncestor(header.findViewById(R.id.follow)))
        assertNotNull("the profile is followed", user.findSectionById(profileId))
        // Child 1 of the flipper is the following state; a follow that did not take would leave
        // child 0.
        assertEquals("the button shows following", 1, header.findViewById<ViewFlipper>(R.id.following_flipper).displayedChild)
    }

    @Test
    fun anOpenedArticleIsInTheHistoryThatTheProfilePageOpens() {
        val home = openProfilePage()
        // The history is checked later from the same home screen, so the article is opened from a
        // separately started section.
        ActivityUtil.openSectionByRemoteId(home, topicId, "test")
        val section = open(shadowOf(home).nextStartedActivity)
        tapText(section, "Local bakery wins award")
        val itemIntent = shadowOf(section).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, itemIntent.component!!.className)
        // Opening the detail screen is what puts the article in the history.
        open(itemIntent)

        tapText(home, home.getString(R.string.view_history_title))
        val historyIntent = shadowOf(home).nextStartedActivity
        assertEquals(ViewHistoryActivity::class.java.name, historyIntent.component!!.className)
        val history = open(historyIntent)
        // The history fills asynchronously, so the test waits for the opened article before
        // checking the page's other text.
        waitFor("the opened article in the history") { findText(history.window.decorView, "Local bakery wins award") != null }
        assertNotNull("the page's title", findText(history.window.decorView, home.getString(R.string.view_history_title)))
        assertTrue(findText(history.window.decorView, "Rivers rise after the storm") == null)
        // The source is shown as the host of the article's sourceURL.
        assertNotNull("the article's source", findText(history.window.decorView, "news.example"))
    }
}
