/*
 * Checks single user actions whose outcome depends on ApiServer's answers: a like, a follow,
 * reader mode, a new board's sheet, group contributors and the update dialog. Each test opens a
 * screen from the home activity started in @Before, triggers one action, then waits until the
 * server data, the account record or a preference shows the result. `tapInDialog` serves tests
 * whose last step is a confirmation in whichever dialog shows the wanted text.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import flipboard.gui.FollowButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.SectionHeaderView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.FeedItemView
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import res.R
import server.ApiServer

/**
 * Jobs whose answers come from the stand-in, signed in as its first account (ada): a like, a
 * topic's follow button, a new board's customize sheet, a group's contributors, the article's
 * reader mode and the update dialog.
 */
@RunWith(RobolectricTestRunner::class)
class StandInAnswersTest {

    private lateinit var ada: server.Account
    private lateinit var home: Activity

    @Before
    fun signInAndStart() {
        ada = signInToStandIn()
        home = startHome()
    }

    /** Waits for a dialog showing [text] and taps it. */
    private fun tapInDialog(text: String) {
        // Shown dialogs are scanned newest first, and the first match is taken.
        fun found() = ShadowDialog.getShownDialogs().reversed().firstNotNullOfOrNull { findText(it.window!!.decorView, text) }
        waitFor(text) { found() != null }
        // The view is looked up again after the wait, because the first lookup ran inside the
        // wait's condition.
        tap(clickableAncestor(found()!!))
    }

    @Test
    fun aLikeStaysOnAndAnUnlikeStaysOff() {
        val science = openSection(home, "flipboard/topic%2Fscience", "Backyard telescopes spot a new comet")
        // The like button belongs to the feed card that holds the given headline, not to whichever
        // card comes first.
        val like = clickableAncestor(views(science.window.decorView, FeedItemView::class.java)
            .first { findText(it, "Backyard telescopes spot a new comet") != null }.findViewById(R.id.item_action_like))
        // The app counts a like or unlike once it has taken the answer as a success.
        fun liked() = ada.userid in ApiServer.data.likes["sci-1"].orEmpty()
        // The `like_count` preference, read with 0 as the default when it is unset.
        fun counted() = SharedPrefs.userPrefs().getInt("like_count", 0)
        tap(like)
        waitFor("the like") { liked() && counted() == 1 }
        // A second tap on the same button unlikes, so both the server list and the count return to
        // their earlier state.
        tap(like)
        waitFor("the unlike") { !liked() && counted() == 0 }
    }

    @Test
    fun theReaderModeButtonShowsTheArticlesTextAndBack() {
        val science = openSection(home, "flipboard/topic%2Fscience", "Backyard telescopes spot a new comet")
        tapText(science, "Backyard telescopes spot a new comet")
        val article = open(shadowOf(science).nextStartedActivity)
        val page = views(article.window.decorView, WebDetailView::class.java).single()
        // The page's load finish is reported by hand, then the main looper runs whatever that
        // posted.
        shadowOf(page.webView).webViewClient.onPageFinished(page.webView, page.webView.url)
        shadowOf(Looper.getMainLooper()).idle()
        val menu = page.findViewById<FLToolbar>(R.id.toolbar).menu
        // `performIdentifierAction` returns true when the item is handled; the first call switches
        // reader mode on and loads the article text as data.
        assertTrue(menu.performIdentifierAction(R.id.reader_mode, 0))
        val text = shadowOf(page.webView).lastLoadDataWithBaseURL.data
        assertTrue(text, text.contains("<h1>Backyard telescopes spot a new comet</h1>") && text.contains("Two amateurs reported it"))
        // A second call switches reader mode off and reloads the article's URL.
        assertTrue(menu.performIdentifierAction(R.id.reader_mode, 0))
        assertEquals("https://sky.news.example/new-comet", shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun aTopicSheDoesNotFollowOffersFollowAndFollowingReachesHerTableOfContents() {
        val food = "flipboard/topic%2Ffood"
        val screen = openSection(home, food, "Local bakery wins award for its rye")
        // The toolbar's title opens the section switcher, whose header has the follow button.
        tap(clickableAncestor(views(screen.window.decorView, FLToolbar::class.java).first().findViewById(R.id.masthead_text_view)))
        // Exactly one follow button must be shown in the switcher.
        val button = views(ShadowDialog.getLatestDialog().window!!.decorView, FollowButton::class.java).single { it.isShown }
        tap(button.findViewById(R.id.follow))
        waitFor("the follow stored") { food in ada.tocIds }
        tap(button.findViewById(R.id.following))
        // Unfollowing asks first, and the confirm button is labelled Remove.
        tapInDialog(home.getString(R.string.remove))
        waitFor("the unfollow stored") { food !in ada.tocIds }
    }

    @Test
    fun aTopicsFirstPageTitleOpensItsSwitcherWhoseFollowFollowsIt() {
        val design = "flipboard/topic%2Fdesign"
        val screen = openSection(home, design, "The quiet return of the wooden chair")
        // The first page's section header stands in for the toolbar.
        tap(views(screen.window.decorView, SectionHeaderView::class.java).single { it.getGlobalVisibleRect(Rect()) }.findViewById(R.id.header_title))
        val button = ShadowDialog.getLatestDialog().findViewById<FollowButton>(R.id.sectionContentGuideHeaderFollow)
        tap(button.findViewById(R.id.follow))
        waitFor("the follow stored") { design in ada.tocIds }
    }

    @Test
    fun aBoardMadeOnTheBoardCreatorPageClosesItsSheetWithoutAsking() {
        val pager = home.findViewById<ViewPager>(R.id.home_carousel_viewpager)
        // The pager is ready once it holds more pages than the account has favorites.
        waitFor("the carousel") { (pager.adapter?.count ?: 0) > ada.favorites.size }
        pager.currentItem = pager.adapter!!.count - 1
        tapText(home, "Food")
        // The new board's page scrolls in (stepped as drawing frames would), then its customize sheet opens.
        waitFor("the customize sheet") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            pager.computeScroll()
            findText(home.window.decorView, "Related to Food") != null
        }
        // Cancelling with nothing changed must not ask about discarding, and the sheet must close.
        tap(home.findViewById(R.id.topic_customize_cancel))
        assertNull(ShadowDialog.getShownDialogs().firstOrNull { findText(it.window!!.decorView, home.getString(R.string.discard_changes_message)) != null })
        assertNull(findText(home.window.decorView, "Related to Food"))
    }

    @Test
    fun aGroupCoversContributorsListItsMembers() {
        val group = ApiServer.data.groups.single()
        val screen = openSection(home, ApiServer.data.groupId(group), group.title)
        fun cover() = views(screen.window.decorView, SectionCover::class.java).firstOrNull()
        // The cover's byline lists the group's members.
        waitFor("the members on the cover") { cover()?.let { findText(it, "By Ada Walker and Ben Ortiz") } != null }
        tap(cover()!!.findViewById(R.id.section_cover_contributor_info))
        waitFor("the contributors") { ShadowDialog.getLatestDialog()?.let { findText(it.window!!.decorView, "Ben Ortiz") } != null }
    }

    @Test
    fun theUpdateDialogsButtonOpensTheDownloadPage() {
        // The app last offered the new version two days ago; it starts again and offers it.
        FlipboardManager.instance.prefs.edit().putLong("rate_time", System.currentTimeMillis() - Duration.ofDays(2).toMillis()).apply()
        startHome()
        tapInDialog(home.getString(R.string.update_button))
        val download = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        // The download page's address is built from ApiServer's own address.
        assertEquals("${ApiServer.address}/app/download", download.dataString)
    }
}
