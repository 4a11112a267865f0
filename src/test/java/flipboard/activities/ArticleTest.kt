/*
 * Drives a signed-in reader through a section feed under Robolectric against one MockWebServer
 * kept for the whole class. The dispatcher serves a services config, a one-item feed for
 * sectionId, and success bodies for like, share and compose calls, which it records in
 * socialRequests. When refused is set, the path it names gets a failure body instead. openFeed
 * signs in, opens home, waits for the services config and only then sets refused, so the refusal
 * affects only calls made after that point. Tests then use the article toolbar, the item menu or
 * the like button, and check the recorded request or the toast.
 */
package flipboard.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.WebDetailView
import flipboard.model.Magazine
import flipboard.service.ConfigServiceRegistry
import flipboard.service.MagazineVisibility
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
import org.robolectric.shadows.ShadowToast

/**
 * A signed-in reader in a section's feed: the article screen's toolbar and what its items do, a
 * refused share or like, and the item menu's "Add to magazine".
 */
@RunWith(RobolectricTestRunner::class)
class ArticleTest {

    /**
     * An already encoded remote id; the feed rule looks for it in the comma-separated sections
     * query parameter, and compose must post it URL-encoded a second time.
     */
    private val sectionId = "flipboard/topic%2Farticlefeed"
    /**
     * Newline-delimited JSON: one post item carrying its social ids, then a metadata line with eos
     * set.
     */
    private val feed = """
        {"type":"post","id":"item-a1","sectionID":"$sectionId","title":"Harbour festival returns","sourceURL":"https://news.example/festival","itemActivityId":"activity-a1","feedItemSocialId":"social-a1","flipboardSocialActivityId":"like-a1","service":"flipboard","canReply":true,"canShareLink":true}
        {"type":"metadata","sectionID":"$sectionId","eos":true}
    """.trimIndent()

    @Before
    fun startServer() {
        // Per-test state is reset before the early return, so it is cleared even when the server
        // is already running.
        socialRequests.clear()
        refused = null
        // The app's singletons outlive a test, and with them the server address, so one server
        // serves every test of this class.
        if (server != null) return
        server = serveApi { request ->
            val path = request.path.orEmpty()
            // A request without sections gives an empty list, so the feed rule does not match it.
            val sections = request.requestUrl?.queryParameter("sections")?.split(",").orEmpty()
            when {
                // Static files count only with the server's header.
                path.contains("/v1/static/services.json") -> MockResponse().addHeader("X-Flipboard-Server", "test")
                    .setBody("""{"services":[{"id":"flipboard","name":"Flipboard","canShare":true,"primaryShareButtonTitle":"Share","pastTenseShareAlertTitle":"Shared","singularShareItemString":"share","pastTenseLikeAlertTitle":"Liked"}]}""")
                // The feed is served only when sectionId is among the requested sections.
                path.contains("/v1/users/updateFeed/") && sectionId in sections -> MockResponse().setBody(feed)
                // Checked before the social success rule, so a refused path gets success false
                // with status 200 and is not recorded.
                refused?.let { path.contains(it) } == true -> MockResponse().setBody("""{"success":false,"errormessage":"Refused"}""")
                path.contains("/v1/social/like/") || path.contains("/v1/social/share/") || path.contains("/v1/social/compose/") ->
                    MockResponse().setBody("""{"success":true,"code":200}""").also { socialRequests.add(request) }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    companion object {
        /**
         * Nullable so that startServer can tell whether an earlier test already started it;
         * stopApi accepts null.
         */
        private var server: MockWebServer? = null
        private val socialRequests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

        /** The path of the social call the server refuses, if any. */
        @Volatile
        private var refused: String? = null

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    /**
     * Gives the first recorded request whose path contains path, or null if none has arrived yet.
     */
    private fun socialRequest(path: String): RecordedRequest? = socialRequests.firstOrNull { it.path!!.contains(path) }

    @Test
    fun articleToolbarLikesSharesAndOpensTheComments() {
        val sectionScreen = openFeed()
        tap(clickableAncestor(findText(sectionScreen.window.decorView, "Harbour festival returns")!!))
        val article = open(shadowOf(sectionScreen).nextStartedActivity)

        // The browser finishes loading the story.
        val page = views(article.window.decorView, WebDetailView::class.java).single()
        // The page-finished callback is fired by hand, and the toolbar is checked only after it.
        shadowOf(page.webView).webViewClient.onPageFinished(page.webView, page.webView.url)
        shadowOf(Looper.getMainLooper()).idle()
        val toolbar = page.findViewById<FLToolbar>(res.R.id.toolbar)
        assertTrue(toolbar.isShown)
        val menu = toolbar.menu
        for (id in listOf(res.R.id.like_item, res.R.id.reply_item, res.R.id.share_item, res.R.id.author_item, res.R.id.view_on_web)) {
            assertNotNull(article.resources.getResourceEntryName(id), menu.findItem(id))
        }

        // Like sends the item's flipboardSocialActivityId as oid, while share below sends
        // feedItemSocialId.
        assertTrue(menu.performIdentifierAction(res.R.id.like_item, 0))
        waitFor("the like") { socialRequest("/v1/social/like/") != null }
        assertEquals("like-a1", socialRequest("/v1/social/like/")!!.requestUrl!!.queryParameter("oid"))

        assertTrue(menu.performIdentifierAction(res.R.id.share_item, 0))
        waitFor("the share") { socialRequest("/v1/social/share/") != null }
        assertEquals("social-a1", socialRequest("/v1/social/share/")!!.requestUrl!!.queryParameter("oid"))

        assertTrue(menu.performIdentifierAction(res.R.id.reply_item, 0))
        // Reply opens the comments screen for the item without any server call.
        val commentsIntent = shadowOf(article).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, commentsIntent.component!!.className)
        assertEquals("item-a1", commentsIntent.getStringExtra("extra_item_id"))
    }

    /** Signs in and opens the section once the services are known, the server refusing the social call at [refusing], if any. */
    private fun openFeed(refusing: String? = null): Activity {
        signIn()
        val home = startHome()
        waitFor("the services configuration") { ConfigServiceRegistry.services["flipboard"] != null }
        // Set after the services wait, so calls made while starting up are never refused.
        refused = refusing
        return openSection(home, sectionId, "Harbour festival returns")
    }

    @Test
    fun aRefusedShareFromTheItemMenuShowsTheShareFailedMessage() {
        val section = openFeed("/v1/social/share/")
        pickFromItemMenu(section, "Share")
        waitFor("the share-failed message") { ShadowToast.getTextOfLatestToast() == "Could not Share" }
    }

    @Test
    fun aRefusedLikeShowsTheLikeFailedMessage() {
        val section = openFeed("/v1/social/like/")
        tap(section.findViewById(res.R.id.item_action_like))
        waitFor("the like-failed message") { ShadowToast.getTextOfLatestToast() == "Could not like" }
    }

    @Test
    fun addToMagazineFromTheItemMenuFlipsWithTheSection() {
        // The user owns one public magazine, which the share screen lists by its title.
        signIn(listOf(Magazine().apply { remoteid = "flipboard/magazine%2Fm1"; title = "Weekend reads"; service = "flipboard"; magazineTarget = "target-m1"; magazineVisibility = MagazineVisibility.publicMagazine }))
        val home = startHome()
        val sectionScreen = openSection(home, sectionId, "Harbour festival returns")

        pickFromItemMenu(sectionScreen, "Add to magazine")

        val shareIntent = shadowOf(sectionScreen).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, shareIntent.component!!.className)
        assertEquals(sectionId, shareIntent.getStringExtra("extra_section_id"))
        val share = open(shareIntent)
        tap(clickableAncestor(findText(share.window.decorView, "Weekend reads")!!))
        waitFor("the flip") { socialRequest("/v1/social/compose/") != null }
        val form = socialRequest("/v1/social/compose/")!!.body.readUtf8()
        // The compose form must carry the section id URL-encoded once more, under sectionid.
        assertTrue(form, form.contains("sectionid=" + java.net.URLEncoder.encode(sectionId, "UTF-8")))
    }
}
