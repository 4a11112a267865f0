package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Screens of the app as the tests drive them.

/** Starts the app for a returning user and gives the home screen it opens. */
internal fun startHome(): Activity {
    val app = RuntimeEnvironment.getApplication()
    CoreInitializer.initializeIfNeeded(app)
    FlipboardManager.instance.markFirstLaunchDone()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val launch = Robolectric.buildActivity(LaunchActivity::class.java, launcher).setup().get()
    return open(shadowOf(launch).nextStartedActivity)
}

/** Creates the screen [intent] names and runs the work it posts. */
@Suppress("UNCHECKED_CAST")
internal fun open(intent: Intent): Activity {
    val screen = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(screen, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** Runs posted work until [check] holds; fetching and parsing run on background threads. */
internal fun waitFor(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!check()) {
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The visible text view under [view] showing exactly [text], if any. */
internal fun findText(view: View, text: String): TextView? {
    if (view.visibility != View.VISIBLE) return null
    if (view is TextView && view.text?.toString() == text) return view
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
    }
    return null
}

/** Signs in user 42 with a flipboard account and [magazines], as a successful sign-in leaves the app. */
internal fun signIn(magazines: List<flipboard.model.Magazine> = emptyList()) {
    CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
    val user = flipboard.service.User("42")
    user.setMyServices(listOf(flipboard.model.UserService().apply { service = "flipboard"; userid = "42"; name = "Tess Reader"; confirmedEmail = true }))
    user.setMagazines(magazines)
    FlipboardManager.instance.setCurrentUser(user)
}
