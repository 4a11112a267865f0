/*
 * Drives the issue-report screen, the About screen and the layout-template list from a home screen
 * started before each test. A mock server records only issue-tracker paths. It returns one user
 * for any user search, fails issue creation with a 500 when the body mentions "Broken send", and
 * otherwise returns issue key APP-7. The report tests fill the form through `fill`, press send,
 * then check the field errors, the dialogs shown and the recorded requests. Because the server and
 * its request list live in the companion, each test clears the list first.
 */
package flipboard.activities

import android.app.Activity
import android.os.Looper
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.textfield.TextInputLayout
import flipboard.jira.ReportIssueActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import res.R

/**
 * Reporting an issue to the tracker (its required fields, a failed send, and an issue filed with
 * its attachments), the About screen reached from the settings, and the layout-template screen.
 */
@RunWith(RobolectricTestRunner::class)
class ReportAboutAndDebugTest {

    companion object {
        private lateinit var server: MockWebServer
        private val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                val path = request.path.orEmpty()
                // Requests outside /jira/ get a 404 and are not recorded. That is why an empty
                // `requests` means no report traffic at all.
                if (!path.startsWith("/jira/")) return@serveApi MockResponse().setResponseCode(404)
                requests.add(request)
                when {
                    // Every user search returns one user, account acc-7 shown as "Ada Tester",
                    // which `fill` picks and the filed-issue test looks for.
                    path.startsWith("/jira/rest/api/2/user/search") ->
                        MockResponse().setBody("""[{"accountId":"acc-7","displayName":"Ada Tester","avatarUrls":{"48x48":""}}]""")
                    // The body is cloned before reading so the recorded request keeps its body;
                    // the filed-issue test reads it afterwards.
                    path == "/jira/rest/api/2/issue" ->
                        if (request.body.clone().readUtf8().contains("Broken send")) MockResponse().setResponseCode(500)
                        else MockResponse().setBody("""{"key":"APP-7"}""")
                    else -> MockResponse().setResponseCode(200)
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    private lateinit var home: Activity

    @Before
    fun openHome() {
        home = startHome()
        // The list is shared by every test of the class, so it is emptied before each one.
        requests.clear()
        // Each case starts as a first report, with no reporter remembered from an earlier one.
        globalSharedPrefs.edit().remove("pref_key_previous_selected_reporter").commit()
    }

    /**
     * Advances the main looper by 100 ms so posted work and short delays complete.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun openReport(): ReportIssueActivity {
        ReportIssueActivity.launch(home, null, null, null, null)
        return open(shadowOf(home).nextStartedActivity) as ReportIssueActivity
    }

    /**
     * Gives null when the layout shows no error, so a missing error fails the equality checks.
     */
    private fun error(report: Activity, layout: Int) = report.findViewById<TextInputLayout>(layout).error?.toString()

    /** Picks the reporter found for a typed name and the area, and types the summary and description. */
    private fun fill(report: Activity, summary: String) {
        val reporter = report.findViewById<AutoCompleteTextView>(R.id.reporter_auto_complete)
        reporter.setText("ada")
        // The reporter list fills only after the server's one-user search result arrives. The
        // item-click listeners below are then called directly for position 0, choosing the first
        // reporter and the first area.
        waitFor("the reporter search") { reporter.adapter?.count == 1 }
        reporter.onItemClickListener.onItemClick(null, null, 0, 0)
        val area = report.findViewById<AutoCompleteTextView>(R.id.area_auto_complete)
        area.onItemClickListener.onItemClick(null, null, 0, 0)
        report.findViewById<TextView>(R.id.summary).text = summary
        report.findViewById<TextView>(R.id.description).text = "Tapping the title does nothing."
        // The chosen reporter appears as a chip showing the display name from the search result.
        assertNotNull(findText(report.findViewById(R.id.reporter_chips), "Ada Tester"))
    }

    private fun send(report: Activity) {
        report.findViewById<android.view.View>(R.id.send_button).performClick()
        idle()
    }

    @Test
    fun reportWithoutItsRequiredFieldsIsNotSent() {
        val report = openReport()
        send(report)
        val required = report.getString(R.string.field_required)
        // All four required fields must show the same field-required message after a send with
        // nothing filled in.
        listOf(R.id.reporter_input_layout, R.id.area_input_layout, R.id.summary_input_layout, R.id.description_input_layout)
            .forEach { assertEquals(required, error(report, it)) }
        // Gives any background send time to reach the server before asserting nothing was
        // recorded.
        Thread.sleep(200)
        assertTrue(requests.isEmpty())
    }

    @Test
    fun failedSendSaysSoAndKeepsTheReport() {
        val report = openReport()
        fill(report, "Broken send")
        send(report)
        waitFor("the error dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(findText(dialog.window!!.decorView, report.getString(R.string.report_issue_error).uppercase()))
        assertFalse(report.isFinishing)
        // A failed issue creation must not be followed by an attachment upload.
        assertFalse(requests.any { it.path!!.endsWith("/attachments") })
    }

    @Test
    fun reportIsFiledWithItsAttachments() {
        val report = openReport()
        fill(report, "Title tap ignored")
        send(report)
        // APP-7 in the dialog is the key from the server's issue-creation response. The block
        // gives false while no dialog exists yet.
        waitFor("the success dialog") { findText((ShadowDialog.getLatestDialog() ?: return@waitFor false).window!!.decorView, "SUCCESS! ISSUE FILED AS APP-7") != null }

        val issue = requests.first { it.path == "/jira/rest/api/2/issue" }.body.readUtf8()
        // The issue payload must carry the summary, the reporter's account id from the search, a
        // fixed id value and the description.
        listOf("\"summary\":\"Title tap ignored\"", "\"id\":\"acc-7\"", "\"id\":\"13570\"", "Tapping the title does nothing.")
            .forEach { assertTrue(it, issue.contains(it)) }
        // Exactly one upload goes to the new issue's attachments path.
        val attachments = requests.single { it.path == "/jira/rest/api/2/issue/APP-7/attachments" }
        assertEquals("no-check", attachments.getHeader("X-Atlassian-Token"))
        val body = attachments.body.readUtf8()
        // The upload is multipart with one part for each of these four file names.
        listOf("appSharedPrefs.json", "experiments.txt", "networkInfo.json", "config.json")
            .forEach { assertTrue(it, body.contains("filename=\"$it\"")) }

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Pressing the success dialog's positive button finishes the report screen.
        assertTrue(report.isFinishing)
    }

    @Test
    fun aboutFromTheSettingsShowsTheAppAndItsVersion() {
        FLPreferenceActivity.start(home)
        val settings = open(shadowOf(home).nextStartedActivity) as FLPreferenceActivity
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        // Finds the About row on the settings screen by its title and clicks it.
        row(fragment.preferenceScreen, settings.getString(R.string.settings_about))!!.performClick()
        val about = open(shadowOf(settings).nextStartedActivity)
        assertEquals(AboutActivity::class.java, about.javaClass)
        // The expected line joins the app name and the running version with one space.
        val version = "${about.getString(R.string.app_name)} ${FlipboardManager.instance.versionName}"
        assertNotNull(findText(about.window.decorView, version))
        assertNotNull(findText(about.window.decorView, about.getString(R.string.app_copyright)))
    }

    @Test
    fun layoutTemplatesAreListedAndATapTurnsOneToLandscape() {
        // Opened directly by intent, not through any menu.
        val screen = open(android.content.Intent(home, DebugLayoutActivity::class.java))
        val list = screen.findViewById<ListView>(R.id.debuglayoutlistview)
        assertTrue(list.adapter.count > 0)
        // Each row's first child holds its text. Before the tap, the first row's text does not
        // mention landscape.
        val first = (list.adapter.getView(0, null, list) as android.view.ViewGroup).getChildAt(0) as TextView
        assertFalse(first.text.contains("landscape"))
        list.performItemClick(first, 0, 0)
        val after = (list.adapter.getView(0, null, list) as android.view.ViewGroup).getChildAt(0) as TextView
        // Asking the adapter for row 0 again after the click shows that the row's text now ends
        // with ", landscape)".
        assertTrue(after.text.toString(), after.text.endsWith(", landscape)"))
    }
}
