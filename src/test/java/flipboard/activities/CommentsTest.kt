/*
 * Covers three outcomes of opening an item's comments from a section: a list with comments, a
 * failed fetch, and an item with none. The server picks its answer from the post's activity id:
 * activity-1 gets two comments and a like, activity-quiet gets an empty commentary list, and any
 * other id gets a 500. openCommentsOf opens the section, waits for its feed, finds the item in the
 * section the screen holds and fires the comment action, then opens the intent that action
 * started. Every commentary request goes into commentaryRequests, which is cleared before each
 * test, so tests can check which activity ids were asked for.
 */
package flipboard.activities

import android.app.Activity
import app.feed.SocialHelper
import flipboard.util.ActivityUtil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Opens an item's comments from a section's feed, as the item's comment action does: the comments
 * screen asks the API server for the item's commentary and lists each comment's author and text.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    private val sectionId = "flipboard/topic%2Fcommentsfeed"

    /** The section's feed: three posts that carry activity ids, then the end-of-stream item. */
    private val feed = """
        {"type":"post","id":"item-c1","sectionID":"$sectionId","title":"Bridge reopens downtown","sourceURL":"https://news.example/bridge","itemActivityId":"activity-1","service":"flipboard"}
        {"type":"post","id":"item-c2","sectionID":"$sectionId","title":"Library extends its hours","sourceURL":"https://news.example/library","itemActivityId":"activity-broken","service":"flipboard"}
        {"type":"post","id":"item-c3","sectionID":"$sectionId","title":"Quiet day at the harbour","sourceURL":"https://news.example/harbour","itemActivityId":"activity-quiet","service":"flipboard"}
        {"type":"metadata","sectionID":"$sectionId","eos":true}
    """.trimIndent()

    /** The commentary of activity-1: two comments and a like, which is no comment. */
    private val commentary = """
        {"items":[{"id":"activity-1","commentCount":2,"commentary":[
          {"id":"c1","type":"comment","text":"Finally, no more detours.","authorDisplayName":"Ada Walker","userid":"11","dateCreated":1700000000},
          {"id":"c2","type":"comment","text":"It took them long enough.","authorDisplayName":"Ben Ortiz","userid":"12","dateCreated":1700000100},
          {"id":"l1","type":"like","authorDisplayName":"Cleo Liked","userid":"13","dateCreated":1700000200}
        ]}]}
    """.trimIndent()

    /**
     * Clears the recorded commentary requests before each test; the server itself is created once
     * and kept in the companion object.
     */
    @Before
    fun startServer() {
        commentaryRequests.clear()
        // The app's singletons outlive a test, and with them the server address, so one server
        // serves every test of this class.
        if (server != null) return
        // Runs on the server's threads; requests are appended to a copy-on-write list so the test
        // thread can read it meanwhile.
        server = serveApi { request ->
            val path = request.path.orEmpty()
            val url = request.requestUrl
            when {
                // The sections parameter may list several sections separated by commas; the feed
                // is returned only when this section is among them.
                path.contains("/v1/users/updateFeed/") &&
                    sectionId in url?.queryParameter("sections")?.split(",").orEmpty() -> MockResponse().setBody(feed)
                // Every commentary request is recorded before its answer is chosen, including the
                // ones that get a 500.
                path.contains("/v1/social/commentary/") -> {
                    commentaryRequests.add(request)
                    // The oid parameter can repeat, so the answer depends on which activity ids
                    // appear among all its values.
                    val oids = url?.queryParameterValues("oid").orEmpty()
                    // Example: item-c2 carries activity-broken, which matches neither branch and
                    // so gets a 500.
                    when {
                        "activity-1" in oids -> MockResponse().setBody(commentary)
                        "activity-quiet" in oids -> MockResponse().setBody("""{"items":[{"id":"activity-quiet","commentCount":0,"commentary":[]}]}""")
                        else -> MockResponse().setResponseCode(500)
                    }
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    companion object {
        private var server: MockWebServer? = null
        private val commentaryRequests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    /** Opens the section screen and waits for its feed, then opens [itemId]'s comments from it. */
    private fun openCommentsOf(itemId: String): Activity {
        // The home screen must be up before a section can be opened from it.
        val home = startHome()
        // This call does not create the section screen; the screen is built from the intent the
        // home activity started.
        ActivityUtil.openSectionByRemoteId(home, sectionId, "test")
        val sectionScreen = open(shadowOf(home).nextStartedActivity)
        // Waiting for two titles means the feed has reached the screen before findItem looks the
        // item up in its section.
        waitFor("the feed's titles") {
            findText(sectionScreen.window.decorView, "Bridge reopens downtown") != null &&
                findText(sectionScreen.window.decorView, "Library extends its hours") != null
        }
        // currentSection is read through FlipboardActivity, so the cast fails the test if the
        // screen is of another type.
        val section = (sectionScreen as FlipboardActivity).currentSection
        assertNotNull("the section screen shows a section", section)
        val item = section!!.findItem(itemId)
        assertNotNull("the feed's item is in the section", item)

        // The item's comment action.
        SocialHelper.openComments(item!!, section, sectionScreen, "layout_item", false)
        val commentsIntent = shadowOf(sectionScreen).nextStartedActivity
        // Fails early if the action started a screen other than CommentsActivity.
        assertEquals(CommentsActivity::class.java.name, commentsIntent.component!!.className)
        return open(commentsIntent)
    }

    @Test
    fun commentsOfAnItemAreFetchedAndShown() {
        val comments = openCommentsOf("item-c1")
        assertFalse("the comments screen stays open", comments.isFinishing)

        waitFor("the comments") {
            findText(comments.window.decorView, "Finally, no more detours.") != null &&
                findText(comments.window.decorView, "It took them long enough.") != null
        }
        val root = comments.window.decorView
        assertNotNull(findText(root, "Ada Walker"))
        assertNotNull(findText(root, "Ben Ortiz"))
        // The like has an author but no text, and its author's name must not appear anywhere on
        // the screen.
        assertNull("a like is not listed as a comment", findText(root, "Cleo Liked"))
        // Exactly one commentary request was made, and it asked only for activity-1.
        assertEquals(listOf("activity-1"), commentaryRequests.single().requestUrl!!.queryParameterValues("oid"))
    }

    @Test
    fun failedFetchShowsAnErrorAndNoComments() {
        val comments = openCommentsOf("item-c2")

        // The error toast can appear after the request is recorded, so the wait checks both
        // together.
        waitFor("the commentary request and its error") { commentaryRequests.isNotEmpty() && ShadowToast.getLatestToast() != null }
        assertEquals(comments.getString(res.R.string.generic_error_message), ShadowToast.getTextOfLatestToast())
        assertFalse("the comments screen stays open", comments.isFinishing)
        // all() also covers repeated requests: each one must have asked for the broken activity
        // id.
        assertTrue(commentaryRequests.all { "activity-broken" in it.requestUrl!!.queryParameterValues("oid") })
        // No comment text belonging to another item shows up.
        assertNull(findText(comments.window.decorView, "Finally, no more detours."))
    }

    @Test
    fun itemWithoutCommentsSaysSo() {
        val comments = openCommentsOf("item-c3")
        // The empty-comments text is read from the app's resources rather than written out here.
        val empty = comments.getString(res.R.string.comments_empty)
        waitFor("the empty-comments title") { findText(comments.window.decorView, empty) != null }
        assertFalse("the comments screen stays open", comments.isFinishing)
    }
}
