package app.settings

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.activities.launchApp
import flipboard.activities.serveApi
import flipboard.activities.views
import flipboard.activities.SectionActivity
import flipboard.activities.findText
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Two jobs reached from the home screen: the settings screen, where the full-screen switch is
 * stored and applied to the screen, and the search page, which asks the API server for the typed
 * query and lists the sections it answers.
 */
@RunWith(RobolectricTestRunner::class)
// The app starts once per process and keeps the settings file of the Application it started with,
// while Robolectric gives each test a new Application in the same process. The settings test must
// therefore be the one that starts the app: names run in order, and its name comes first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SettingsAndSearchTest {

    private lateinit var home: Activity

    @Before
    fun openHomeAsReturningUser() {
        // The API address is read when the client is first built, so it is set before the app starts.
        System.setProperty("flap.baseUrl", server.url("/").toString())
        searchRequests.clear()
        val app = RuntimeEnvironment.getApplication()
        CoreInitializer.initializeIfNeeded(app)
        FlipboardManager.instance.markFirstLaunchDone()
        val launch = launchApp()
        val intent = shadowOf(launch).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, intent.component!!.className)
        home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
    }

    // ---- settings ----

    @Test
    fun changingTheFullscreenSwitchStoresItAndHidesTheStatusBar() {
        FLPreferenceActivity.start(home)
        val started = shadowOf(home).nextStartedActivity
        assertEquals(FLPreferenceActivity::class.java.name, started.component!!.className)
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, started).setup().get()
        settle()
        val fragment = settings.supportFragmentManager.findFragmentById(res.R.id.fragment_container) as SettingsFragment
        val pref = fragment.findPreference<CheckBoxPreference>("fullscreen")!!
        assertFalse(pref.isChecked)
        assertFalse(settings.fullScreen)

        fragment.scrollToPreference("fullscreen")
        settle()
        val title = settings.getString(R.string.fullscreen_mode_title)
        val row = rowOf(fragment.listView, title)
        assertNotNull("row '$title' shown", row)
        assertFalse(row!!.findViewById<CheckBox>(android.R.id.checkbox).isChecked)
        assertTrue(row.performClick())
        settle()

        assertTrue(row.findViewById<CheckBox>(android.R.id.checkbox).isChecked)
        // Stored in the settings file the app reads, and read back by the screen.
        assertTrue(settings.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).getBoolean("fullscreen", false))
        assertTrue(SharedPrefs.main().getBoolean("fullscreen", false))
        assertTrue(settings.fullScreen)
        assertTrue(settings.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }

    // ---- search ----

    @Test
    fun typedQueryIsSearchedOnTheServerAndItsSectionsListed() {
        val results = typeInSearchPage("space")
        val found = waitForText(results, "Space Exploration")
        assertNotNull("result title shown", found)
        assertNotNull("category header shown", findText(results, "Topics"))
        // A result the server sends without an id cannot be opened, so it is left out.
        assertNull(findText(results, "No id here"))

        val request = searchRequests.single()
        assertTrue(request.path, request.path!!.startsWith("/v1/social/sectionSearch/"))
        assertEquals("space", request.requestUrl!!.queryParameter("q"))
        assertEquals("medium2", request.requestUrl!!.queryParameter("categories"))
    }

    @Test
    fun tappingAResultOpensItsSection() {
        val results = typeInSearchPage("space")
        val found = waitForText(results, "Space Exploration")!!
        assertTrue(found.performClick())
        settle()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("flipboard/topic%2Fspace", opened.getStringExtra("extra_section_id"))
    }

    @Test
    fun clearingTheQueryEmptiesTheList() {
        val results = typeInSearchPage("space")
        assertNotNull(waitForText(results, "Space Exploration"))
        val input = views(searchPage(), EditText::class.java).first()
        input.setText("")
        settle()
        assertEquals(0, results.adapter!!.itemCount)
        assertNull(findText(results, "Space Exploration"))
        assertEquals(1, searchRequests.size)
    }

    // ---- helpers ----

    private fun searchPage(): View {
        val flipper = home.findViewById<ViewGroup>(res.R.id.bottom_nav_ui_view_flipper)
        return flipper.getChildAt(2)
    }

    /** Taps the search item of the bottom bar and types [query] into the page's search box. */
    private fun typeInSearchPage(query: String): RecyclerView {
        val bar = home.findViewById<ViewGroup>(res.R.id.bottom_nav_ui_bottom_nav)
        assertTrue(bar.getChildAt(2).performClick())
        settle()
        val page = searchPage()
        assertTrue(page.isShown)
        val input = views(page, EditText::class.java).first()
        input.setText(query)
        // The search waits for a pause in typing before it asks the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return views(page, RecyclerView::class.java).first()
    }

    /** Runs main-thread work, including posted frames, while the app's background requests finish. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun waitForText(root: View, text: String): TextView? {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            settle()
            findText(root, text)?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun rowOf(list: RecyclerView, text: String): View? {
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            if (findText(child, text) != null) return child
        }
        return null
    }

    companion object {
        private val searchRequests = CopyOnWriteArrayList<RecordedRequest>()

        private const val SEARCH_REPLY = """{"stream":[
            {"category":"topic","categoryTitle":"Topics","searchResultItems":[
                {"remoteid":"flipboard/topic%2Fspace","title":"Space Exploration","feedType":"topic","service":"flipboard"},
                {"title":"No id here","feedType":"topic","service":"flipboard"}]},
            {"category":"profile","categoryTitle":"People","searchResultItems":[]}]}"""

        /** One server for the whole class: the app keeps the address it first read. */
        private val server: MockWebServer by lazy {
            serveApi { request ->
                if (request.path?.startsWith("/v1/social/sectionSearch/") == true) {
                    searchRequests.add(request)
                    return@serveApi MockResponse().setHeader("Content-Type", "application/json").setBody(SEARCH_REPLY)
                }
                MockResponse().setResponseCode(404)
            }
        }
    }
}
