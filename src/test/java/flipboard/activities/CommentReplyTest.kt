/*
 * Runs two tests of a signed-in user on one feed item's comments screen: an upvote on the existing
 * comment, and a reply typed into the reply box. A MockWebServer in the companion object is
 * started once and answers the feed, commentary, vote and reply endpoints. The vote and reply
 * handlers record each request in shared lists, and each test clears those lists first.
 * commentary() is rebuilt from the recorded replies on every fetch, so a reply the server has
 * taken appears in the next commentary response, which is how the list comes to show it.
 */
package flipboard.activities

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMentionEditText
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A signed-in reader on an item's comments screen: voting on a comment and writing a reply, which
 * the server receives and the list then shows.
 */
@RunWith(RobolectricTestRunner::class)
class CommentReplyTest {

    /**
     * The same string is the section id inside the feed entries and the id the updateFeed handler
     * looks for among the requested sections.
     */
    private val sectionId = "flipboard/topic%2Freplyfeed"

    /**
     * One post marked canReply that carries the activity and social ids the commentary, vote and
     * reply calls use, then the end-of-stream entry.
     */
    private val feed = """
        {"type":"post","id":"item-r1","sectionID":"$sectionId","title":"Ferry timetable changes","sourceURL":"https://news.example/ferry","itemActivityId":"activity-r1","feedItemSocialId":"social-r1","service":"flipboard","canReply":true}
        {"type":"metadata","sectionID":"$sectionId","eos":true}
    """.trimIndent()

    /** The item's comments: Ada's, then each reply the server has taken. */
    private fun commentary(): String {
        // Each recorded reply becomes one more comment object, with its text taken from the posted
        // text field; with no replies this is empty and only the first comment is listed.
        // formField reads a clone of the body, so the same request can be read on every later
        // commentary fetch and again in the assertions.
        val replies = postedReplies.joinToString("") {
            """,{"id":"c-new","type":"comment","text":"${it.formField("text")}","authorDisplayName":"Tess Reader","userid":"42","dateCreated":1700000300}"""
        }
        // commentCount follows the list: after one reply it is 1 + 1 = 2, matching the two comment
        // objects.
        return """{"items":[{"id":"activity-r1","commentCount":${1 + postedReplies.size},"commentary":[
            {"id":"c1","type":"comment","text":"Earlier boats would help.","authorDisplayName":"Ada Walker","userid":"11","dateCreated":1700000000}$replies]}]}"""
    }

    /** A field of the form the request posted. */
    private fun RecordedRequest.formField(name: String): String? =
        body.clone().readUtf8().split("&").map { it.split("=", limit = 2) }.firstOrNull { it[0] == name }?.let { java.net.URLDecoder.decode(it[1], "UTF-8") }

    /**
     * Runs before each test: it clears both request lists so one test's votes and replies don't
     * reach the next, then creates the server only if an earlier test hasn't.
     */
    @Before
    fun startServer() {
        voteRequests.clear()
        postedReplies.clear()
        // The app's singletons outlive a test, and with them the server address, so one server
        // serves every test of this class.
        if (server != null) return
        // The handler runs on the server's threads while the test thread reads the lists, which is
        // why they are copy-on-write lists.
        server = serveApi { request ->
            val path = request.path.orEmpty()
            when {
                // The sections parameter may name several sections joined by commas; only a
                // request that includes this section gets the feed.
                path.contains("/v1/users/updateFeed/") &&
                    sectionId in request.requestUrl?.queryParameter("sections")?.split(",").orEmpty() -> MockResponse().setBody(feed)
                path.contains("/v1/social/commentary/") -> MockResponse().setBody(commentary())
                path.contains("/v1/social/vote/") -> MockResponse().setBody("""{"success":true,"code":200}""").also { voteRequests.add(request) }
                // Recording the reply here is what makes the next commentary() call include it.
                path.contains("/v1/social/reply/") -> MockResponse().setBody("""{"success":true,"code":200}""").also { postedReplies.add(request) }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    companion object {
        private var server: MockWebServer? = null
        private val voteRequests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()
        private val postedReplies = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    /** Signs in, opens the section and then the item's comments, and waits for Ada's comment. */
    private fun openComments(): Activity {
        signIn()
        val home = startHome()
        val comments = openComments(openSection(home, sectionId, "Ferry timetable changes"), "item-r1")
        waitFor("the comments") { findText(comments.window.decorView, "Earlier boats would help.") != null }
        return comments
    }

    @Test
    fun upvoteSendsTheVoteAndStaysChecked() {
        val comments = openComments()
        val upvote = comments.findViewById<FLChameleonToggleButton>(res.R.id.comment_upvote)
        assertTrue(upvote.isShown)

        upvote.performClick()
        waitFor("the vote request") { voteRequests.isNotEmpty() }
        // single() also fails the test if the click sent more than one vote.
        val url = voteRequests.single().requestUrl!!
        // oid carries the comment's id, not the item's activity id.
        assertEquals("c1", url.queryParameter("oid"))
        assertEquals("UP", url.queryParameter("vote"))
        assertTrue("the upvote shows as given", upvote.isChecked)
    }

    @Test
    fun replyIsPostedAndShownButAnEmptyOneIsNotSent() {
        val comments = openComments()
        val field = comments.findViewById<FLMentionEditText>(res.R.id.comment_reply_text)
        val send = comments.findViewById<TextView>(res.R.id.comment_reply_send)

        // With the box still empty, Send must not reach the reply endpoint; a second of idle time
        // lets any request happen before the check.
        send.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("an empty reply is not sent", postedReplies.isEmpty())

        // The "Reply" link under Ada's comment.
        tapLink(comments.findViewById(res.R.id.comment_text_actions), "Reply")
        assertTrue("the reply box takes the typing", field.hasFocus())

        field.setText("Agreed, the 7am boat is missed.")
        send.performClick()
        // The box empties once the server took the reply; the list then shows it.
        waitFor("the reply in the list") {
            // Idling the looper inside the check lets queued main-thread work run each time the
            // check is made.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            field.text.isNullOrEmpty() && findText(comments.window.decorView, "Agreed, the 7am boat is missed.") != null
        }
        // Exactly one reply was posted; the earlier empty send added none.
        val reply = postedReplies.single()
        // The reply names the item by its social id and names the comment it answers as parent.
        assertEquals("social-r1", reply.formField("oid"))
        assertEquals("c1", reply.formField("parent"))
        // After the refresh, the list still holds the first comment alongside the reply.
        assertNotNull(findText(comments.window.decorView, "Earlier boats would help."))
    }
}
