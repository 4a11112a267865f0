package flipboard.activities

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.util.ActivityUtil
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetSmall
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import res.R

/**
 * The home screen widgets, filled with the items of a section the user follows, and the reminder a
 * user who left the first launch gets a day later.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WidgetsAndReminderTest {

    companion object {
        private const val sectionId = "flipboard/topic%2Fwidgetfeed"
        private lateinit var server: MockWebServer
        private val feedRequests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

        @Volatile
        private var feedStatus = 200

        private fun post(n: Int, title: String) =
            """{"type":"post","id":"w-$n","sectionID":"$sectionId","title":"$title","sourceURL":"https://news.example/w$n","image":{"largeURL":"https://img.example/w$n.jpg"}}"""

        // The user metadata puts this user in the group that has widgets (client test 707, group 3).
        private val feed = listOf(
            """{"type":"userMetadata","user":{"experiments":{"707":{"client_test":true,"group":"3"}}}}""",
            post(1, "Harbour lights return"), post(2, "New tram line opens"), post(3, "Market moves indoors"),
            post(4, "Fourth story stays out"),
            """{"type":"metadata","sectionID":"$sectionId","eos":true}"""
        ).joinToString("\n")

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                val sections = request.requestUrl?.queryParameter("sections")?.split(",").orEmpty()
                if (request.path.orEmpty().contains("/v1/users/updateFeed/") && sectionId in sections) {
                    feedRequests.add(request)
                    return@serveApi if (feedStatus == 200) MockResponse().setBody(feed) else MockResponse().setResponseCode(feedStatus)
                }
                MockResponse().setResponseCode(404)
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** The texts a widget shows, title first. */
    private fun shown(widget: View): List<String> =
        listOf(R.id.widget_section_title, R.id.widget_item_1, R.id.widget_item_2, R.id.widget_item_3)
            .map { widget.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /** Opens the section from home, follows it, and adds both widgets. */
    private fun followSectionAndAddWidgets(): Pair<View, View> {
        val home = startHome()
        ActivityUtil.openSectionByRemoteId(home, sectionId, "test")
        val sectionScreen = open(shadowOf(home).nextStartedActivity)
        waitFor("the section's feed") { findText(sectionScreen.window.decorView, "Harbour lights return") != null }
        // Followed as the section's follow button does.
        FlipboardManager.instance.user.followSection((sectionScreen as FlipboardActivity).currentSection!!, false, "test", null, null)
        assertNotNull("the section is followed", FlipboardManager.instance.user.findSectionById(sectionId))

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val medium = widgets.createWidget(FlipboardWidgetMedium::class.java, R.layout.widget_section)
        val small = widgets.createWidget(FlipboardWidgetSmall::class.java, R.layout.widget_section)
        return widgets.getViewFor(medium) to widgets.getViewFor(small)
    }

    // One case, and the first of the class: the widget manager, like the app's other singletons,
    // outlives a test and keeps the context of the one that made it.
    @Test
    fun homeScreenWidgetsShowTheFollowedSectionsItemsAndKeepThemWhenARefreshIsRefused() {
        val (medium, small) = followSectionAndAddWidgets()
        val title = FlipboardManager.instance.user.findSectionById(sectionId)!!.title.orEmpty()
        waitFor("the items in both widgets") { shown(medium).size == 4 && shown(small).size == 2 }
        assertEquals(listOf(title, "Harbour lights return", "New tram line opens", "Market moves indoors"), shown(medium))
        assertEquals(listOf(title, "Harbour lights return"), shown(small))

        // The hourly refresh, as set in the widget settings, fires and the server refuses it.
        feedStatus = 500
        val requests = feedRequests.size
        FlipboardWidgetManager.updateInterval = FlipboardWidgetManager.Companion.UpdateInterval.ONE_HOUR
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        alarms.nextScheduledAlarm!!.operation!!.send()
        waitFor("the refused refresh") { feedRequests.size > requests && !FlipboardManager.instance.user.findSectionById(sectionId)!!.isUpdating }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(title, "Harbour lights return", "New tram line opens", "Market moves indoors"), shown(medium))
        // (The host hands a provider's update to both sizes' providers, so only the first item of
        // the small widget is its own.)
        assertEquals(listOf(title, "Harbour lights return"), shown(small).take(2))
    }

    @Test
    fun reminderOfAnUnfinishedFirstLaunchReopensTheFirstLaunchScreen() {
        CoreInitializer.initializeIfNeeded(app)
        FlipboardManager.instance.markFirstLaunch()
        val coverIntent = shadowOf(launchApp()).nextStartedActivity
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, coverIntent).setup()

        // The user leaves the cover screen: a reminder is set for a day later.
        cover.pause().stop().destroy()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.nextScheduledAlarm!!
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 23 * 60 * 60 * 1000L)

        alarm.operation!!.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.first_launch_reminder_text), shadowOf(notification).contentText)

        // A tap reopens the first-launch screen, which takes the reminder away.
        val reopen = shadowOf(notification.contentIntent).savedIntent
        val reopened = open(reopen)
        assertEquals(FirstLaunchCoverActivity::class.java, reopened.javaClass)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
