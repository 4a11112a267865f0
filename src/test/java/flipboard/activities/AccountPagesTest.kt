/*
 * Drives the account pages through Robolectric against a MockWebServer that lives for the whole
 * class, answers four API paths and records every request it gets. Each test starts from a
 * signed-in home screen with an empty request record. It works the pages by clicking rows, dialog
 * buttons and fields, and lets main-thread work run with idle or waitFor. It then checks both what
 * the screen shows and what was sent. The server's replies set the cases: unblocking one user
 * succeeds, unblocking the other is refused, and the account updates always succeed.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import res.R

/**
 * A signed-in user's account pages: the blocked users reached from the settings, the change-email
 * and change-password pages, and signing out from the account settings.
 */
@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {

    companion object {
        /**
         * Set in startServer before any test runs and shut in stopServer after the last, so one
         * server serves every test of the class.
         */
        private lateinit var server: MockWebServer
        /**
         * MockWebServer answers on its own threads while the tests read on the main thread, so
         * this list is copy-on-write. Requests are added in arrival order, and requestTo relies on
         * that order.
         */
        private val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                val path = request.path.orEmpty()
                // Added before the path is matched, so requests to unknown paths are recorded too,
                // although they get a 404.
                requests.add(request)
                when {
                    // Two blocked ids in this order, each with a display name; the list shows the
                    // names, Rita Ross then Leo Lund.
                    path.startsWith("/v1/social/blocks/") -> MockResponse().setBody("""{"success":true,"items":["rude_rita","loud_leo"],"names":{"rude_rita":"Rita Ross","loud_leo":"Leo Lund"}}""")
                    // Success is false only when loud_leo is among the serviceUserid values:
                    // serviceUserid=rude_rita gives {"success":true}, and serviceUserid=loud_leo
                    // gives {"success":false}.
                    path.startsWith("/v1/social/unblock/") ->
                        MockResponse().setBody("""{"success":${"loud_leo" !in request.requestUrl!!.queryParameterValues("serviceUserid")}}""")
                    // Both account changes always succeed, so the pages get to close.
                    path.startsWith("/v1/flipboard/updateAccount/") || path.startsWith("/v1/flipboard/changePassword/") ->
                        MockResponse().setBody("""{"success":true}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    private lateinit var home: Activity

    @Before
    fun openHomeSignedIn() {
        // The user is signed in before home starts, so home opens signed in. The requests made
        // while starting are then cleared, so each test sees only its own.
        signInByUidPrefs()
        home = startHome()
        requests.clear()
    }

    /**
     * Runs the main-looper tasks due within the next 100 ms of the shadow clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Returns the earliest recorded request whose path, query included, starts with the given
     * path, or null when none has arrived.
     */
    private fun requestTo(path: String): RecordedRequest? = requests.firstOrNull { it.path!!.startsWith(path) }

    private fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split("&").map { it.split("=", limit = 2) }
            .associate { java.net.URLDecoder.decode(it[0], "UTF-8") to java.net.URLDecoder.decode(it[1], "UTF-8") }

    /** Opens the settings from home and taps the row titled [title]. */
    private fun openSettingsRow(title: String): FLPreferenceActivity {
        FLPreferenceActivity.start(home)
        // Opens the settings activity that home started, then looks up the row in the fragment it
        // shows.
        val settings = open(shadowOf(home).nextStartedActivity) as FLPreferenceActivity
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        row(fragment.preferenceScreen, title)!!.performClick()
        idle()
        return settings
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog or the cast
     * fails.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun openBlockedUsers(): ListView {
        val settings = openSettingsRow(home.getString(R.string.manage_blocked_users))
        val blocked = open(shadowOf(settings).nextStartedActivity)
        val list = views(blocked.window.decorView, ListView::class.java).first()
        // The list fills in the background from the blocks reply, so this waits for both entries.
        waitFor("the blocked users") { list.adapter.count == 2 }
        return list
    }

    private fun names(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    private fun tapAndConfirmUnblock(list: ListView, name: String) {
        // The name must be shown in the list; indexOf gives -1 otherwise.
        val position = names(list).indexOf(name)
        // Builds the row view from the adapter and reports it as tapped, which brings up the
        // dialog that confirm then accepts.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
        confirm()
        // The server records the request on its own thread, so this waits until it is seen.
        waitFor("the unblock request") { requestTo("/v1/social/unblock/") != null }
    }

    @Test
    fun blockedUsersAreListedAndAConfirmedUnblockRemovesOne() {
        val list = openBlockedUsers()
        // The order follows the items array of the blocks reply.
        assertEquals(listOf("Rita Ross", "Leo Lund"), names(list))
        tapAndConfirmUnblock(list, "Rita Ross")
        waitFor("the list without the unblocked user") { list.adapter.count == 1 }
        assertEquals(listOf("Leo Lund"), names(list))
        // Only the tapped user's id is sent.
        assertEquals(listOf("rude_rita"), requestTo("/v1/social/unblock/")!!.requestUrl!!.queryParameterValues("serviceUserid"))
    }

    @Test
    fun refusedUnblockKeepsTheUserAndSaysSo() {
        val list = openBlockedUsers()
        // The server answers false for loud_leo.
        tapAndConfirmUnblock(list, "Leo Lund")
        waitFor("the error") { ShadowToast.getLatestToast() != null }
        assertEquals(home.getString(R.string.generic_error_message), ShadowToast.getTextOfLatestToast())
        // A refused unblock leaves both names in place.
        assertEquals(listOf("Rita Ross", "Leo Lund"), names(list))
    }

    @Test
    fun changedEmailIsSentWithThePasswordAndThePageCloses() {
        val page = open(GenericActivity.createIntent(home, 1))
        val button = page.findViewById<TextView>(R.id.change_email_button)
        page.findViewById<TextView>(R.id.change_email_new).text = "not an address"
        page.findViewById<TextView>(R.id.change_email_password).text = "secret-1"
        // With the password filled in, the button stays disabled until the new email looks like an
        // address.
        assertFalse(button.isEnabled)
        page.findViewById<TextView>(R.id.change_email_new).text = "new@mail.example"
        assertTrue(button.isEnabled)
        button.performClick()
        waitFor("the page to close") { page.isFinishing }
        // The request carries the new address and the current password as form fields.
        assertEquals(mapOf("email" to "new@mail.example", "password" to "secret-1"), form(requestTo("/v1/flipboard/updateAccount/")!!))
    }

    @Test
    fun changedPasswordIsSentWithTheOldOneAndThePageCloses() {
        val page = open(GenericActivity.createIntent(home, 0))
        val button = page.findViewById<TextView>(R.id.update_password_button)
        page.findViewById<TextView>(R.id.update_password_existing).text = "old-secret"
        // Only the existing password is filled in, so the button is disabled.
        assertFalse(button.isEnabled)
        page.findViewById<TextView>(R.id.update_password_new).text = "new-secret-42"
        assertTrue(button.isEnabled)
        button.performClick()
        waitFor("the page to close") { page.isFinishing }
        assertEquals(mapOf("password" to "old-secret", "newPassword" to "new-secret-42"), form(requestTo("/v1/flipboard/changePassword/")!!))
    }

    @Test
    fun doneOnTheEmptyPasswordFieldsSendsNothingAndThePageStays() {
        val page = open(GenericActivity.createIntent(home, 0))
        val existing = page.findViewById<TextView>(R.id.update_password_existing)
        // Done with both fields empty must neither submit nor close the page.
        existing.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertFalse(page.isFinishing)
        // A proper change afterwards is the only one the server sees.
        existing.text = "old-secret"
        page.findViewById<TextView>(R.id.update_password_new).text = "new-secret-42"
        page.findViewById<TextView>(R.id.update_password_button).performClick()
        waitFor("the page to close") { page.isFinishing }
        // Exactly one changePassword request, the later proper one, shows that the empty Done sent
        // nothing.
        assertEquals(listOf(mapOf("password" to "old-secret", "newPassword" to "new-secret-42")),
            requests.filter { it.path!!.startsWith("/v1/flipboard/changePassword/") }.map { form(it) })
    }

    @Test
    fun signingOutLeavesASignedOutAppAtTheFirstLaunchScreen() {
        val settings = openSettingsRow(home.getString(R.string.account_preference_title))
        val account = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        // The account page is shown in the settings activity's fragment container, so the sign-out
        // row is looked up there.
        row(account.preferenceScreen, home.getString(R.string.sign_out))!!.performClick()
        idle()
        confirm()

        // Confirming the sign-out both closes the settings and logs the user out.
        assertTrue(settings.isFinishing)
        assertFalse(FlipboardManager.instance.user.isLoggedIn)
        // The app starts over at the first-launch screen.
        val app = RuntimeEnvironment.getApplication()
        // Opening the app's launch intent again shows where a fresh start now goes.
        val launch = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertEquals(FirstLaunchCoverActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }
}
