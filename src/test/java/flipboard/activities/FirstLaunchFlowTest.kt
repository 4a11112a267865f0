/*
 * Walks through the first-launch screens, building each activity from the intent the previous one
 * started and idling the main looper after each step. The class's single MockWebServer answers
 * only the recommendBoards call. It returns the five editorial topics, or, when boardsStatus is
 * not 200, that status with an empty body; every other path gets 404. setUp resets boardsStatus
 * and marks a first launch on the process-wide manager, so each test starts as a new install. The
 * tests follow the picker through to home, check that Continue tracks how many topics are picked,
 * and check the retry path after a failed topic load.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import flipboard.app.CoreInitializer
import flipboard.gui.FirstLaunchCoverView
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The first-launch flow as a new user goes through it: the cover screen, Continue, the topic picker
 * (topics from the server), three picks, Continue, Skip on the sign-in screen, and the home screen.
 */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchFlowTest {

    companion object {
        /**
         * The app's API client is built once per process with the address it finds first, so one
         * server serves every test of this class; [boardsStatus] says how it answers the topics list.
         */
        private lateinit var server: MockWebServer

        @Volatile
        private var boardsStatus = 200

        /**
         * Five topics in this order; the tests pick the first three shown.
         */
        private val boardsJson = """
            {"success":true,
             "recommendedResults":[],
             "editorialResults":[
               {"remoteid":"flipboard/topic%2Ftechnology","title":"Technology","feedType":"topic","service":"flipboard"},
               {"remoteid":"flipboard/topic%2Fscience","title":"Science","feedType":"topic","service":"flipboard"},
               {"remoteid":"flipboard/topic%2Ftravel","title":"Travel","feedType":"topic","service":"flipboard"},
               {"remoteid":"flipboard/topic%2Fdesign","title":"Design","feedType":"topic","service":"flipboard"},
               {"remoteid":"flipboard/topic%2Fphotography","title":"Photography","feedType":"topic","service":"flipboard"}
             ]}
        """.trimIndent()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                val path = request.path ?: ""
                if (path.contains("/v1/flipboard/recommendBoards/")) {
                    // Read once so the status code and the body agree even if a test changes
                    // boardsStatus mid-request: 200 gets the JSON, 500 gets an empty body.
                    val status = boardsStatus
                    MockResponse().setResponseCode(status).setBody(if (status == 200) boardsJson else "")
                } else {
                    MockResponse().setResponseCode(404)
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    @Before
    fun setUp() {
        // A test that set 500 would otherwise leave it in place for the next test.
        boardsStatus = 200
        // The app's manager lives for the whole process; each test starts as a fresh install.
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        FlipboardManager.instance.markFirstLaunch()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks that the intent targets the expected class before building it, so a wrong screen
     * fails on the class name rather than on a cast. setup() takes the activity through create,
     * start and resume, and idle() runs the work it posted.
     */
    private fun <T : Activity> open(intent: Intent, expected: Class<T>): T {
        assertEquals(expected.name, intent.component?.className)
        val activity = Robolectric.buildActivity(expected, intent).setup().get()
        idle()
        return activity
    }

    /** Launcher -> cover screen -> Continue -> topic picker; returns the picker screen. */
    private fun openTopicPicker(): TopicPickerActivity {
        // The cover screen is expected only while the manager reports a first launch.
        val launch = launchApp()
        assertTrue(FlipboardManager.instance.isFirstLaunch())

        val cover = open(shadowOf(launch).nextStartedActivity, FirstLaunchCoverActivity::class.java)
        val coverView = views(cover.window.decorView, FirstLaunchCoverView::class.java).single()
        assertEquals("Continue", coverView.continueButton.text.toString())
        // performClick returns true only if a click listener handled the click.
        assertTrue(coverView.continueButton.performClick())

        return open(shadowOf(cover).nextStartedActivity, TopicPickerActivity::class.java)
    }

    /**
     * Only visible tag views with a tag set count as topics; other TopicTagViews in the layout are
     * skipped.
     */
    private fun shownTopics(picker: Activity): List<TopicTagView> =
        views(picker.window.decorView, TopicTagView::class.java).filter { it.visibility == View.VISIBLE && it.tag != null }

    private fun pickerContinue(picker: Activity): IconButton {
        // The id is looked up by its name at run time, then passed to findViewById.
        val id = picker.resources.getIdentifier("topic_picker_continue_button", "id", picker.packageName)
        return picker.findViewById(id)
    }

    @Test
    fun newUserPicksTopicsSkipsSignInAndLandsOnHome() {
        val picker = openTopicPicker()

        // The topics come from the server's editorial list.
        waitFor("topics from the server") { shownTopics(picker).size == 5 }
        assertEquals(
            listOf("#Technology", "#Science", "#Travel", "#Design", "#Photography"),
            shownTopics(picker).map { it.text.toString() })

        // Continue stays off until three topics are picked.
        val continueButton = pickerContinue(picker)
        assertFalse(continueButton.isEnabled)
        // With no topics picked, the label counts down from three.
        assertEquals("Choose 3 more", continueButton.text.toString())
        shownTopics(picker).take(3).forEach { it.performClick() }
        assertTrue(shownTopics(picker).take(3).all { it.isSelected })
        assertTrue(continueButton.isEnabled)
        assertEquals("Continue", continueButton.text.toString())

        // Continue opens the sign-in screen, which offers Skip.
        assertTrue(continueButton.performClick())
        // nextStartedActivityForResult takes the pending intent off the shadow; the same intent is
        // handed back in receiveResult below.
        val loginRequest = shadowOf(picker).nextStartedActivityForResult
        assertNotNull(loginRequest)
        val login = open(loginRequest.intent, AccountLoginActivity::class.java)
        val skipId = login.resources.getIdentifier("button_skip", "id", login.packageName)
        val skip = login.findViewById<View>(skipId)
        assertEquals(View.VISIBLE, skip.visibility)
        assertTrue(skip.performClick())
        // The screen slides down for 300 ms before it closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The login screen finishes after the slide, leaving RESULT_OK for its caller.
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)

        // The sign-in result reaches the picker, which ends the first launch and opens home.
        shadowOf(picker).receiveResult(loginRequest.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        idle()
        val homeIntent = shadowOf(picker).nextStartedActivity
        assertNotNull(homeIntent)
        // Masking with both flags and comparing to both checks that each one is set; with only
        // NEW_TASK set, the masked value would be NEW_TASK alone and the check would fail.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            homeIntent.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertFalse(FlipboardManager.instance.isFirstLaunch())

        // The three picked topics are followed.
        val user = FlipboardManager.instance.user
        // The three topics that were clicked are now sections of the user.
        listOf("technology", "science", "travel").forEach { topic ->
            assertNotNull("follows $topic", user.findSectionById("flipboard/topic%2F$topic"))
        }
        // Design was shown fourth and never picked, so it must not be followed.
        assertFalse(user.sections.any { it.remoteId == "flipboard/topic%2Fdesign" })

        // Home opens, and a later start goes straight to it.
        open(homeIntent, HomeCarouselActivity::class.java)
        val relaunch = launchApp()
        // A relaunch goes straight to home because isFirstLaunch is now false.
        assertEquals(HomeCarouselActivity::class.java.name, shadowOf(relaunch).nextStartedActivity.component?.className)
    }

    @Test
    fun unpickingATopicDisablesContinueAgain() {
        val picker = openTopicPicker()
        waitFor("topics from the server") { shownTopics(picker).size == 5 }
        val topics = shownTopics(picker)
        topics.take(3).forEach { it.performClick() }
        val continueButton = pickerContinue(picker)
        assertTrue(continueButton.isEnabled)

        // Unpicking the second of three leaves two, so the label reads 3 − 2 = 1 more.
        topics[1].performClick()
        assertFalse(topics[1].isSelected)
        assertFalse(continueButton.isEnabled)
        assertEquals("Choose 1 more", continueButton.text.toString())
        // Unpicking doesn't end the first launch.
        assertTrue(FlipboardManager.instance.isFirstLaunch())
    }

    @Test
    fun failedTopicLoadShowsRetryWhichLoadsTheTopics() {
        // Set before the picker opens, so its first topic load gets a 500.
        boardsStatus = 500
        val picker = openTopicPicker()
        val retryId = picker.resources.getIdentifier("topic_picker_retry_button", "id", picker.packageName)
        val retry = picker.findViewById<View>(retryId)
        waitFor("retry button after the failed load") { retry.visibility == View.VISIBLE }
        // A failed load leaves no topics shown.
        assertTrue(shownTopics(picker).isEmpty())

        // Set back to 200 before the click so the reload gets the topics.
        boardsStatus = 200
        assertTrue(retry.performClick())
        // The retry button is already hidden right after the click, before the wait for the topics
        // begins.
        assertEquals(View.GONE, retry.visibility)
        waitFor("topics after retry") { shownTopics(picker).size == 5 }
        assertTrue(FlipboardManager.instance.isFirstLaunch())
    }
}
