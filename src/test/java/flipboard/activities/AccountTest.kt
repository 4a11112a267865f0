/*
 * Drives the account screens under Robolectric by starting from the settings list, with one
 * MockWebServer answering the account API for the whole class. The dispatcher records each POST's
 * path and URL-decoded form in posts and each queried username in checkedUsernames. It picks its
 * answer from the path, the posted password, the queried email or username, and the
 * refuseProfileUpdates flag. signedOut clears the recorded posts and the flag and signs out any
 * user before each test. Tests reach a screen through tapSettingsRow, then step the sign-in flow
 * with enterEmail and submitPassword and inspect its dialogs with shownAlert.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceGroup
import app.settings.SettingsFragment
import flipboard.app.CoreInitializer
import flipboard.gui.UsernameEditText
import flipboard.model.UserService
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import java.io.File
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import res.R

/**
 * The account screens as reached from settings: signing in with a password, the outside sign-in
 * services (which this build cannot reach), creating an account, editing it, and the legal notices
 * under About. The API server answers the account calls in the shapes the app parses.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /** A form post the server received: its path and its decoded fields. */
    class Post(val path: String, val form: Map<String, String>)

    /**
     * Shared with the dispatcher, which runs on the server's own threads; hence the copy-on-write
     * lists and the volatile flag.
     */
    companion object {
        /**
         * The only password the login path accepts; sign-up also posts it to connect, which
         * accepts any password.
         */
        private const val PASSWORD = "correct-horse-9"
        /**
         * Every POST the server received, in arrival order; it is cleared before each test, so
         * assertions see only that test's calls.
         */
        private val posts = CopyOnWriteArrayList<Post>()
        /**
         * Usernames queried at checkUsername, in order; this list is never cleared, so it
         * accumulates across tests.
         */
        private val checkedUsernames = CopyOnWriteArrayList<String>()

        /**
         * When true, updateAccountProfile answers with status 400 and a failure body; it is reset
         * to false before each test.
         */
        @Volatile
        private var refuseProfileUpdates = false

        /** The app's API client is built once per process, so one server serves the whole class. */
        private lateinit var server: MockWebServer

        /**
         * Every JSON answer carries an explicit Content-Type, since MockResponse sets none by
         * default.
         */
        private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = serveApi { request ->
                val path = request.path.orEmpty()
                // Account calls post plain forms; others (state uploads) may be compressed.
                val form = if (!path.startsWith("/v1/flipboard/")) emptyMap() else request.body.readUtf8().split("&").filter { "=" in it }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
                // Only POSTs are recorded, so GET lookups such as checkEmail and checkUsername
                // never appear in posts.
                if (request.method == "POST") posts.add(Post(path, form))
                // Routes by path prefix; any path that matches no rule gets a 404.
                when {
                    // Exactly one address reports as taken; every other address reports as
                    // available.
                    path.startsWith("/v1/flipboard/checkEmail/") ->
                        if (request.requestUrl?.queryParameter("email") == "ada@example.com") {
                            json("""{"success":false,"available":false,"errorcode":3109}""")
                        } else {
                            json("""{"success":true,"available":true}""")
                        }
                    // Succeeds only when the posted password equals PASSWORD, giving user 1234
                    // with one service entry; any other password gets a failure body with the
                    // default status 200.
                    path.startsWith("/v1/flipboard/login/") ->
                        if (form["password"] == PASSWORD) {
                            json("""{"success":true,"userid":"1234","myServices":[{"service":"flipboard","userid":"1234","name":"Ada Walker","screenname":"ada"}]}""")
                        } else {
                            json("""{"success":false,"errorcode":1107,"errormessage":"Wrong password"}""")
                        }
                    // The username is recorded before the answer is built, so the test can wait on
                    // the request reaching the server.
                    path.startsWith("/v1/flipboard/checkUsername/") -> request.requestUrl!!.queryParameter("username").let {
                        checkedUsernames.add(it)
                        // offline1 gets a bare 500, so the app's check fails; any other name is
                        // echoed back as available.
                        if (it == "offline1") MockResponse().setResponseCode(500) else json("""{"success":true,"username":"$it","available":true}""")
                    }
                    // Account creation always succeeds, as user 5678 with hasToc false.
                    path.startsWith("/v1/flipboard/connect/") ->
                        json("""{"success":true,"userid":"5678","hasToc":false,"myServices":[{"service":"flipboard","userid":"5678"}]}""")
                    // The posted realName is echoed back as the service's name, unless refusals
                    // are on.
                    path.startsWith("/v1/flipboard/updateAccountProfile/") ->
                        if (refuseProfileUpdates) {
                            json("""{"success":false,"errorcode":1100,"errormessage":"Refused"}""").setResponseCode(400)
                        } else {
                            json("""{"success":true,"myServices":[{"service":"flipboard","userid":"5678","name":"${form["realName"]}"}]}""")
                        }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }

        /**
         * Also clears flap.baseUrl, so code that later builds an API client does not point it at
         * this server.
         */
        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    @Before
    fun signedOut() {
        posts.clear()
        refuseProfileUpdates = false
        // The app's user outlives a test; each test starts signed out.
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        // resetUser runs only when someone is signed in; an anonymous user is left as it is.
        if (FlipboardManager.instance.currentUser.isLoggedIn) FlipboardManager.instance.resetUser()
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due; with the default of
     * 0 it runs only tasks that are already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Opens settings from the home screen and taps the row titled [titleId]; gives the screen it opens. */
    private fun tapSettingsRow(titleId: Int): Activity {
        // Settings is launched from a started home screen, so the screens are built along the same
        // path the app takes.
        val home = startHome()
        FLPreferenceActivity.start(home)
        val settings = open(shadowOf(home).nextStartedActivity)
        val fragment = (settings as FLPreferenceActivity).supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        // A row, not a category header of the same title.
        val pref = row(fragment.preferenceScreen, settings.getString(titleId))!!
        // The row's view exists only once the list has scrolled to it and laid it out; idle(50)
        // lets that happen before the position lookup.
        fragment.scrollToPreference(pref)
        idle(50)
        val position = (fragment.listView.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(pref)
        // The !! fails the test if no view holder is bound at that adapter position.
        val row = fragment.listView.findViewHolderForAdapterPosition(position)!!.itemView
        assertTrue(row.performClick())
        idle()
        // A row may open its screen with startActivityForResult or with plain startActivity; the
        // for-result queue is checked first.
        val next = shadowOf(settings).nextStartedActivityForResult?.intent ?: shadowOf(settings).nextStartedActivity
        return open(next)
    }

    /** Email on the sign-in screen: the typed address is looked up and the password step shown. */
    private fun enterEmail(login: Activity, email: String) {
        // Email sign-in begins with a button that reveals the email field.
        assertTrue(login.findViewById<View>(R.id.email_signin_button).performClick())
        login.findViewById<EditText>(R.id.username_or_email_edittext).setText(email)
        val next = login.findViewById<View>(R.id.email_next_button)
        assertTrue(next.isEnabled)
        assertTrue(next.performClick())
        // The lookup answers off the main thread, so the step is polled until the password field
        // shows and the next button takes clicks again.
        waitFor("the password step") { login.findViewById<View>(R.id.password_edittext).isShown && next.isClickable }
    }

    /**
     * Does not wait; each caller waits on the outcome it expects, whether a dialog, a result code
     * or the next step.
     */
    private fun submitPassword(login: Activity, password: String) {
        login.findViewById<EditText>(R.id.password_edittext).setText(password)
        val next = login.findViewById<View>(R.id.email_next_button)
        assertTrue(next.isEnabled)
        assertTrue(next.performClick())
    }

    /** The alert now showing, after checking that it shows [message]. */
    private fun shownAlert(message: String): AlertDialog {
        // The latest dialog could be an earlier one, so the message check that follows guards
        // against picking the wrong dialog.
        waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // findText matches exact text and searches only visible views.
        assertNotNull("the dialog shows '$message'", findText(dialog.window!!.decorView, message))
        return dialog
    }

    @Test
    fun wrongPasswordShowsTheErrorAndTheRightOneSignsIn() {
        val login = tapSettingsRow(R.string.settings_login_text)
        assertTrue(login is AccountLoginActivity)
        enterEmail(login, "ada@example.com")

        submitPassword(login, "wrong-password")
        val error = shownAlert(login.getString(R.string.account_login_error_message))
        // The title is matched in upper case, as the dialog shows it.
        assertNotNull(findText(error.window!!.decorView, login.getString(R.string.generic_login_err_title).uppercase()))
        assertTrue(error.getButton(DialogInterface.BUTTON_POSITIVE).performClick())
        idle()
        assertFalse(error.isShowing)
        assertFalse(login.isFinishing)
        // A failed sign-in leaves the anonymous user in place.
        assertTrue(FlipboardManager.instance.currentUser.isAnonymous())

        // Try again with the right password.
        submitPassword(login, PASSWORD)
        // The screen sets RESULT_OK before it finishes, so the test waits on the result and then
        // lets idle(500) run the finish.
        waitFor("the sign-in to finish") { shadowOf(login).resultCode == Activity.RESULT_OK }
        idle(500)
        assertTrue(login.isFinishing)
        assertEquals("1234", FlipboardManager.instance.currentUser.uid)
        val logins = posts.filter { it.path.startsWith("/v1/flipboard/login/") }
        // Exactly two login posts, in this order, show that the failure made no extra attempt and
        // that the retry sent the password typed second.
        assertEquals(listOf("wrong-password", PASSWORD), logins.map { it.form["password"] })
        assertTrue(logins.all { it.form["username"] == "ada@example.com" })
    }

    @Test
    fun facebookTapShowsTheErrorAndTheScreenStays() {
        // The outside sign-in cannot be reached here, so the tap must end in the
        // authorization-failed dialog while the screen and the anonymous user stay.
        val login = tapSettingsRow(R.string.settings_login_text)
        val facebook = login.findViewById<View>(R.id.facebook_signin_button)
        assertTrue(facebook.isShown)
        assertTrue(facebook.performClick())
        idle()
        shownAlert(login.getString(R.string.web_authorization_failed))
        assertFalse(login.isFinishing)
        assertTrue(FlipboardManager.instance.currentUser.isAnonymous())
    }

    @Test
    fun newAccountIsCreatedAndItsNameSaved() {
        // Sign-up goes through email, password and then the details step; the name is saved by a
        // separate profile update after connect.
        val login = tapSettingsRow(R.string.settings_signup)
        enterEmail(login, "cleo@example.com")
        submitPassword(login, PASSWORD)

        val fullName = login.findViewById<EditText>(R.id.full_name_edittext)
        waitFor("the details step") { fullName.isShown }
        fullName.setText("Cleo Park")
        val done = login.findViewById<View>(R.id.details_next_button)
        assertTrue(done.isEnabled)
        assertTrue(done.performClick())
        waitFor("the account to be set up") { shadowOf(login).resultCode == Activity.RESULT_OK }

        assertEquals("5678", FlipboardManager.instance.currentUser.uid)
        // single fails the test if connect was posted zero times or more than once.
        val connect = posts.single { it.path.startsWith("/v1/flipboard/connect/") }
        assertEquals("cleo@example.com", connect.form["email"])
        assertEquals(PASSWORD, connect.form["password"])
        assertEquals("Cleo Park", posts.single { it.path.startsWith("/v1/flipboard/updateAccountProfile/") }.form["realName"])
    }

    @Test
    fun aPictureThatCantBeReadLeavesTheNewAccountsDetailsStep() {
        val login = tapSettingsRow(R.string.settings_signup)
        enterEmail(login, "cleo@example.com")
        submitPassword(login, PASSWORD)
        waitFor("the details step") { login.findViewById<View>(R.id.full_name_edittext).isShown }

        assertTrue(login.findViewById<View>(R.id.avatar_imageview).performClick())
        val pick = shadowOf(login).nextStartedActivityForResult
        val crashes = crashesDuring {
            // A file URI to a path that does not exist is handed back as the picker's result.
            shadowOf(login).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/no/such/photo.jpg"))))
            idle(500)
        }
        // crashesDuring collects only errors that reach the main thread's handler, so an empty
        // list means no crash on the main thread.
        assertEquals(emptyList<Throwable>(), crashes)
        assertFalse(login.isFinishing)
        assertTrue(login.findViewById<View>(R.id.details_next_button).isShown)
    }

    /**
     * Sets the signed-in user directly, without the server; its service name fills the edit
     * screen's name field.
     */
    private fun signInAsAda() {
        val user = User("1234")
        user.setMyServices(listOf(UserService().apply {
            service = "flipboard"; userid = "1234"; name = "Ada Walker"; screenname = "ada"
        }))
        FlipboardManager.instance.setCurrentUser(user)
    }

    @Test
    fun aFailedUsernameCheckStillLetsALaterUsernameBeChecked() {
        signInAsAda()
        val edit = tapSettingsRow(R.string.edit_your_account)
        val username = edit.findViewById<UsernameEditText>(R.id.update_account_username)
        username.setText("offline1")
        // offline1's check reaches the server and gets a 500; the sleep and the idle let that
        // failure come back and be handled before the next name is typed.
        waitFor("the first username's check") { "offline1" in checkedUsernames }
        Thread.sleep(300)
        idle()
        username.setText("adawalker")
        // The second name shows as available only if the failed check did not block later checks.
        waitFor("the second username's check") { username.helperText == edit.getString(R.string.username_available) }
    }

    @Test
    fun refusedAccountEditShowsTheErrorAndKeepsTheScreen() {
        signInAsAda()
        refuseProfileUpdates = true

        val edit = tapSettingsRow(R.string.edit_your_account)
        assertTrue(edit is UpdateAccountActivity)
        val name = edit.findViewById<EditText>(R.id.update_account_name)
        assertEquals("Ada Walker", name.text.toString())
        name.setText("Ada W")
        val save = edit.findViewById<View>(R.id.update_account_save_button)
        assertTrue(save.isEnabled)
        val crashes = crashesDuring {
            assertTrue(save.performClick())
            // The toast appears before the main-thread work settles; idle(500) runs what follows
            // it, so a crash there is still caught.
            waitFor("the refusal") { ShadowToast.getLatestToast() != null }
            idle(500)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertEquals(edit.getString(R.string.updateaccount_failed_title), ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)
        // The edited name was posted exactly once, even though the server refused it.
        assertEquals("Ada W", posts.single { it.path.startsWith("/v1/flipboard/updateAccountProfile/") }.form["realName"])
    }

    @Test
    fun legalNoticesShowTheLicencesPage() {
        val about = tapSettingsRow(R.string.settings_about)
        val legal = findText(about.window.decorView, about.getString(R.string.legal_notices))
        assertNotNull("About lists the legal notices", legal)
        assertTrue(legal!!.performClick())
        val page = open(shadowOf(about).nextStartedActivity)

        // The notices page is the first WebView under the new screen, and its last loaded URL must
        // point into the app's assets.
        val url = shadowOf(views(page.window.decorView, WebView::class.java).first()).lastLoadedUrl
        assertTrue(url, url.startsWith("file:///android_asset/"))
        // Reads the asset that the URL names from the app's own assets, so its text can be checked
        // directly.
        val text = page.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().use { it.readText() }
        assertTrue(text.contains("Legal notices"))
        assertTrue(text.contains("RxJava 2 and RxJava 3: Apache License, Version 2.0"))
    }
}
