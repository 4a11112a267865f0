/*
 * Checks that the topics picked at first launch become the home carousel's pages, both for a user
 * who skips sign-in and for one who creates an account. The class's MockWebServer keeps favorites
 * per uid, keyed by the last segment of each request's path. addCarouselFavorites appends the
 * picked titles from the form's sections fields, and getCarouselFavorites returns them; the
 * email-check and connect calls let account creation succeed with uid 777. freshInstall resets any
 * user left signed in and marks a first launch. Tests only peek at the pending sign-in intent, and
 * homeTitlesAfterSignIn takes it to deliver the login's result to the picker.
 */
package flipboard.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import ads.HomeCarouselAdapter
import flipboard.app.CoreInitializer
import flipboard.gui.FirstLaunchCoverView
import flipboard.gui.TopicTagView
import flipboard.service.FlipboardManager
import java.net.URLDecoder
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import res.R

/**
 * The topics a new user picks at first launch reach the home carousel: the app adds them to the
 * user's favorites on the server and the home shows the favorites it reads back.
 */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchPicksTest {

    companion object {
        private lateinit var server: MockWebServer
        /**
         * Four titles; topic() builds each remote id from the lowercased title.
         */
        private val titles = listOf("Technology", "Science", "Travel", "Design")
        /** Each user's favorites on the server, by uid. */
        private val favorites = mutableMapOf<String, MutableList<String>>()

        /**
         * Example: "Travel" gives the remote id flipboard/topic%2Ftravel with the title Travel.
         */
        private fun topic(title: String) =
            """{"remoteid":"flipboard/topic%2F${title.lowercase()}","title":"$title","feedType":"topic","service":"flipboard"}"""

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                val path = request.requestUrl!!.encodedPath()
                // Every request gets or creates a list under its path's last segment, whether or
                // not it uses it; only the two favorites branches read or change that list.
                val list = favorites.getOrPut(path.substringAfterLast('/')) { mutableListOf() }
                when {
                    "recommendBoards" in path -> MockResponse().setBody(
                        """{"success":true,"recommendedResults":[],"editorialResults":[${titles.joinToString(",") { topic(it) }}]}""")
                    "addCarouselFavorites" in path -> {
                        // Example: a sections value that decodes to flipboard/topic%2Ftravel keeps
                        // the part after %2F, travel, which becomes Travel, so topic() can rebuild
                        // the same remote id later.
                        request.body.readUtf8().split('&').map { it.split('=') }.filter { it[0] == "sections" }
                            .forEach { list += URLDecoder.decode(it[1], "UTF-8").substringAfter("%2F").replaceFirstChar(Char::titlecase) }
                        MockResponse().setBody("""{"success":true}""")
                    }
                    "getCarouselFavorites" in path -> MockResponse().setBody(
                        """{"success":true,"version":${list.size},"results":[${list.joinToString(",") { topic(it) }}]}""")
                    "checkEmail" in path -> MockResponse().setBody("""{"success":true,"available":true}""")
                    "/flipboard/connect/" in path -> MockResponse().setBody("""{"success":true,"userid":"777"}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    @Before
    fun freshInstall() {
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        // A test that created an account leaves its user signed in.
        if (FlipboardManager.instance.user.isLoggedIn) FlipboardManager.instance.resetUser()
        // Each test then starts as a first launch, whatever the previous test left behind.
        FlipboardManager.instance.markFirstLaunch()
    }

    /** Launcher, cover screen, Continue, the topic picker: three topics picked and Continue tapped. */
    private fun pickThreeTopics(): TopicPickerActivity {
        val cover = open(shadowOf(launchApp()).nextStartedActivity)
        views(cover.window.decorView, FirstLaunchCoverView::class.java).single().continueButton.performClick()
        val picker = open(shadowOf(cover).nextStartedActivity) as TopicPickerActivity
        fun topics() = views(picker.window.decorView, TopicTagView::class.java).filter { it.tag != null }
        // Counts every tag view with a tag, visible or not, and waits for the four server topics.
        waitFor("the server's topics") { topics().size == 4 }
        // Picks by label, so which topics are picked doesn't depend on the order they are shown
        // in.
        topics().filter { it.text.toString() in listOf("#Technology", "#Travel", "#Science") }.forEach { it.performClick() }
        assertTrue(picker.findViewById<View>(R.id.topic_picker_continue_button).performClick())
        return picker
    }

    /** Hands the sign-in screen's result to the picker and opens the home it starts. */
    private fun homeTitlesAfterSignIn(picker: TopicPickerActivity, login: Activity): List<String> {
        // Takes the sign-in intent the tests only peeked at, so it is still pending here.
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent,
            shadowOf(login).resultCode, shadowOf(login).resultIntent)
        val home = open(shadowOf(picker).nextStartedActivity)
        val pager = home.findViewById<ViewPager>(R.id.home_carousel_viewpager)
        val adapter = pager.adapter as HomeCarouselAdapter
        // Waits until the adapter reports four pages, then reads the first three titles; callers
        // compare them as a set, so their order doesn't matter.
        waitFor("the picked topics on the home") { adapter.count == 4 }
        return (0 until 3).map { adapter.getSectionAt(it)!!.title!! }
    }

    @Test
    fun topicsPickedBeforeSkippingSignInAreTheHomesPages() {
        val picker = pickThreeTopics()
        // Peeking leaves the sign-in intent pending for homeTitlesAfterSignIn.
        val login = open(shadowOf(picker).peekNextStartedActivityForResult().intent)
        assertTrue(login.findViewById<View>(R.id.button_skip).performClick())
        // Half a second of main-thread time lets the skip close the screen before its result is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        assertEquals(setOf("Technology", "Science", "Travel"), homeTitlesAfterSignIn(picker, login).toSet())
        // A user who skipped sign-in keeps uid "0", not the 777 the connect endpoint returns.
        assertEquals("0", FlipboardManager.instance.user.uid)
    }

    @Test
    fun thePickersSignInButtonReadsSignInAndOpensTheSignInScreen() {
        val picker = pickThreeTopics()
        // Drops the sign-in intent Continue started, so the next intent read must come from the
        // tapped button.
        shadowOf(picker).nextStartedActivityForResult
        // The button is found by its sign_in text and tapped through its clickable ancestor.
        tap(clickableAncestor(findText(picker.window.decorView, picker.getString(R.string.sign_in))!!))
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(picker).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun topicsPickedBeforeCreatingAnAccountAreTheNewAccountsHomePages() {
        val picker = pickThreeTopics()
        val login = open(shadowOf(picker).peekNextStartedActivityForResult().intent)
        fun <T : View> view(id: Int): T = login.findViewById(id)
        assertTrue(view<View>(R.id.email_signin_button).performClick())
        view<EditText>(R.id.username_or_email_edittext).setText("new.reader@example.com")
        assertTrue(view<View>(R.id.email_next_button).performClick())
        // The password field shows only after the email step is accepted, so the test waits for
        // it.
        waitFor("the password field") { view<View>(R.id.password_layout).isShown }
        view<EditText>(R.id.password_edittext).setText("secret-123")
        assertTrue(view<View>(R.id.email_next_button).performClick())
        waitFor("the name field") { view<View>(R.id.full_name_edittext).isShown }
        view<EditText>(R.id.full_name_edittext).setText("New Reader")
        assertTrue(view<View>(R.id.details_next_button).performClick())
        // The login screen finishes once the account is created; its result is then handed to the
        // picker.
        waitFor("the sign-in screen to close") { login.isFinishing }

        // The new account's uid is the one the connect endpoint returned.
        assertEquals("777", FlipboardManager.instance.user.uid)
        assertEquals(setOf("Technology", "Science", "Travel"), homeTitlesAfterSignIn(picker, login).toSet())
    }
}
