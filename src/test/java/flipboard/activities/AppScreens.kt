package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import flipboard.app.CoreInitializer
import flipboard.flip.FlipView
import flipboard.service.FlipboardManager
import flipboard.util.ActivityUtil
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Screens of the app as the tests drive them.

/** Starts the app for a returning user and gives the home screen it opens. */
internal fun startHome(): Activity {
    CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
    FlipboardManager.instance.markFirstLaunchDone()
    return open(shadowOf(launchApp()).nextStartedActivity)
}

/** Starts the app as the launcher does and gives its LaunchActivity. */
internal fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(LaunchActivity::class.java, launcher).setup().get()
}

/** Creates the screen [intent] names and runs the work it posts. */
@Suppress("UNCHECKED_CAST")
internal fun open(intent: Intent): Activity {
    val screen = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(screen, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** Runs [action] and gives the errors that reached the main thread's uncaught handler: on a device, crashes. */
internal fun crashesDuring(action: () -> Unit): List<Throwable> {
    val crashes = CopyOnWriteArrayList<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, e -> if (thread == Looper.getMainLooper().thread) crashes.add(e) }
    try { action() } finally { Thread.setDefaultUncaughtExceptionHandler(handler) }
    return crashes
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

/**
 * Starts a server that answers the app's API calls with [dispatch] and points the app at it. The app
 * reads the address when its API client is first built, and keeps it for the process.
 */
internal fun serveApi(dispatch: (RecordedRequest) -> MockResponse): MockWebServer {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = dispatch.invoke(request)
    }
    server.start()
    System.setProperty("flap.baseUrl", server.url("/").toString())
    return server
}

/** Forgets the server [serveApi] pointed the app at, and shuts it down. */
internal fun stopApi(server: MockWebServer?) {
    System.clearProperty("flap.baseUrl")
    server?.shutdown()
}

/** Signs in user 4242 as the app finds a returning user: by the uid it keeps. */
internal fun signInByUidPrefs() {
    RuntimeEnvironment.getApplication().getSharedPreferences("uid-prefs", Context.MODE_PRIVATE)
        .edit().putString("uid", "4242").commit()
}

/** Every view of [type] in the tree under [root], [root] first. */
internal fun <T : View> views(root: View, type: Class<T>): List<T> {
    val found = mutableListOf<T>()
    fun walk(v: View) {
        if (type.isInstance(v)) found.add(type.cast(v)!!)
        if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
    }
    walk(root)
    return found
}

/** [view] or the nearest view around it that takes clicks. */
internal fun clickableAncestor(view: View): View {
    var v: View? = view
    while (v != null) {
        if (v.hasOnClickListeners()) return v
        v = v.parent as? View
    }
    fail("No clickable view around ${(view as? TextView)?.text}")
    throw IllegalStateException()
}

/**
 * Taps [view] as a user does. The app ignores a tap within half a second of the previous one and
 * the test clock starts near zero, so a moment passes first.
 */
internal fun tap(view: View) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(view.performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

/** Flips to [page] as a user's flip does: the flip moves as frames are drawn, until it settles. */
internal fun flipTo(flipView: FlipView, page: Int) {
    var settled = false
    val listener: (FlipView.State) -> Unit = { if (it == FlipView.State.IDLE) settled = true }
    flipView.addListener(listener)
    flipView.setCurrentPageIndex(page, true)
    val screen = flipView.rootView
    val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
    waitFor("the flip to settle") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        screen.draw(frame)
        settled
    }
    flipView.removeListener(listener)
    assertEquals(page, flipView.currentPageIndex)
}

/** Opens the comments of [itemId] from the section screen [sectionScreen], as the item's comment action does. */
internal fun openComments(sectionScreen: Activity, itemId: String): Activity {
    val section = (sectionScreen as FlipboardActivity).currentSection!!
    app.feed.SocialHelper.openComments(section.findItem(itemId)!!, section, sectionScreen, "layout_item", false)
    return open(shadowOf(sectionScreen).nextStartedActivity)
}

/** Taps the item's menu button on [sectionScreen] and the entry titled [title] in the menu that pops up. */
internal fun pickFromItemMenu(sectionScreen: Activity, title: String) {
    tap(sectionScreen.findViewById(res.R.id.item_action_more))
    // The item menu pops up in a window of its own.
    val windows = Class.forName("android.view.WindowManagerGlobal").let { it.getDeclaredField("mViews").apply { isAccessible = true }.get(it.getMethod("getInstance").invoke(null)) } as List<*>
    pickFromList(views(windows.last() as View, ListView::class.java).single(), title)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Clicks the entry titled [title] in [list], as a tap on its row does. */
internal fun pickFromList(list: ListView, title: String) {
    val position = (0 until list.adapter.count).single { list.adapter.getItem(it).toString() == title }
    list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
}

/** Waits for [screen] to show [text], then taps it (or the view around it that takes taps). */
internal fun tapText(screen: Activity, text: String) {
    waitFor(text) { findText(screen.window.decorView, text) != null }
    tap(clickableAncestor(findText(screen.window.decorView, text)!!))
}

/** Taps the link [link] inside the text [view] shows, as a tap on that word does. */
internal fun tapLink(view: TextView, link: String) {
    val text = view.text as android.text.Spanned
    text.getSpans(0, text.length, android.text.style.ClickableSpan::class.java)
        .single { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == link }.onClick(view)
}

/** Opens the section [id] from [home] and waits for its feed to show [firstTitle]. */
internal fun openSection(home: Activity, id: String, firstTitle: String): Activity {
    ActivityUtil.openSectionByRemoteId(home, id, "test")
    val sectionScreen = open(shadowOf(home).nextStartedActivity)
    waitFor("the feed") { findText(sectionScreen.window.decorView, firstTitle) != null }
    return sectionScreen
}

/** The settings row (not a category header) titled [title] under [group]. */
internal fun row(group: PreferenceGroup, title: String): Preference? {
    for (i in 0 until group.preferenceCount) {
        val pref = group.getPreference(i)
        if (pref is PreferenceGroup) row(pref, title)?.let { return it }
        else if (pref.title?.toString() == title) return pref
    }
    return null
}

/**
 * Starts the API stand-in (stubs/server), points the app at it and signs in its account at [index]
 * (the first, ada, unless told) through the app's own sign-in code; gives that account.
 */
internal fun signInToStandIn(index: Int = 0): server.Account {
    System.setProperty("flap.baseUrl", server.ApiServer.start())
    CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
    val account = server.ApiServer.data.accounts[index]
    var signedIn: Boolean? = null
    flipboard.util.AccountSignInManager.signIn(account.email, account.password, null, true, object : flipboard.util.AccountSignInManager.SignInListener {
        override fun onSuccess(method: flipboard.util.AccountSignInManager.SignInMethod, hasToc: Boolean, credential: flipboard.util.AccountSignInManager.UserCredential?) {
            signedIn = true
        }

        override fun onError(message: String?, credential: flipboard.util.AccountSignInManager.UserCredential?) {
            signedIn = false
        }
    })
    waitFor("the sign-in") { signedIn != null }
    assertTrue("signed in to the stand-in", signedIn == true)
    // The home's tabs are set when it is built: its config (which turns the TV tab on) comes first.
    waitFor("the stand-in's config") { app.feed.ThanksGate.isThanksEnabled() }
    return account
}
