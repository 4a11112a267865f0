/*
 * Drives toolbar menus, confirmation dialogs and a group header against a local API server. The
 * server is started by the first test's @Before and then reused, and the recorded requests are
 * cleared at each start. Helpers search the window for toolbars and their visible menu items,
 * perform an item through its toolbar's menu, and confirm the resulting dialog fragment by its
 * tag. Assertions then check the requests the server recorded or the activity the screen started.
 */
package flipboard.gui

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.SectionActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.activities.findText
import flipboard.activities.open
import flipboard.activities.serveApi
import flipboard.activities.waitFor
import flipboard.activities.startHome
import flipboard.activities.stopApi
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.Image
import flipboard.model.UserInfo
import flipboard.model.UserService
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.util.ActivityUtil
import helpers.ResultObserver
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The menus and headers of the app's toolbars: settings from the profile page, the items of a
 * section's menu, and the join button of a group's header.
 */
@RunWith(RobolectricTestRunner::class)
class SectionMenuTest {

    @Before
    fun startServer() {
        requests.clear()
        // Only the first test starts a server, and later tests reuse it until @AfterClass stops
        // it.
        if (server != null) return
        server = serveApi { request ->
            val path = request.path.orEmpty()
            val sections = request.requestUrl?.queryParameter("sections").orEmpty()
            requests.add(request)
            when {
                // Unlike an exact comparison, these match any sections value that contains the id.
                path.startsWith("/v1/users/updateFeed/") && profileId in sections -> MockResponse().setBody(profileFeed)
                path.startsWith("/v1/users/updateFeed/") && groupId in sections -> MockResponse().setBody(groupFeed)
                // Block, every community call and account profile updates just succeed, so the
                // tests check only which request was sent.
                path.startsWith("/v1/social/block/") || path.startsWith("/v1/community/") ||
                    path.startsWith("/v1/flipboard/updateAccountProfile/") -> MockResponse().setBody("""{"success":true}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    companion object {
        private const val profileId = "flipboard/user%2F77"
        private const val groupId = "flipboard/magazine%2Fgardeners"
        private var server: MockWebServer? = null
        /**
         * Whole requests are kept so tests can read their query parameters.
         */
        private val requests = CopyOnWriteArrayList<RecordedRequest>()

        private val profileFeed = """
            {"type":"metadata","sectionID":"$profileId","section":{"remoteid":"$profileId","title":"Paula Poster","feedType":"profile","service":"flipboard","userid":"77"}}
            {"type":"post","id":"p-1","sectionID":"$profileId","title":"Paula's first post","sourceURL":"https://news.example/p1"}
            {"type":"post","id":"p-2","sectionID":"$profileId","title":"Paula's second post","sourceURL":"https://news.example/p2"}
            {"type":"metadata","sectionID":"$profileId","eos":true}
        """.trimIndent()

        /**
         * isMember false makes the header offer to join. joinTarget grp-1 is the target that the
         * join and leave requests must carry.
         */
        private val groupFeed = """
            {"type":"metadata","sectionID":"$groupId","section":{"remoteid":"$groupId","title":"Gardeners","feedType":"communityGroup","service":"flipboard","userid":"88","isMember":false,"joinTarget":"grp-1"}}
            {"type":"sectionCover","id":"cover-1","sectionID":"$groupId","title":"Gardeners"}
            {"type":"post","id":"g-1","sectionID":"$groupId","title":"Tomatoes in May","sourceURL":"https://news.example/g1"}
            {"type":"post","id":"g-2","sectionID":"$groupId","title":"Compost basics","sourceURL":"https://news.example/g2"}
            {"type":"metadata","sectionID":"$groupId","eos":true}
        """.trimIndent()

        @JvmStatic
        @AfterClass
        fun stopServer() = stopApi(server)
    }

    /**
     * Runs every task queued on the main looper, such as menu handlers and dialog shows.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openSection(home: Activity, remoteId: String): Activity {
        ActivityUtil.openSectionByRemoteId(home, remoteId, "test")
        // The section screen is built from the intent the home activity started, after checking
        // that it is SectionActivity.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        return open(intent)
    }

    /**
     * Collects every FLToolbar in tree order and looks inside toolbars for nested ones too.
     */
    private fun toolbars(view: View): List<FLToolbar> = when (view) {
        is FLToolbar -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { toolbars(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A shown item of a section toolbar's menu whose title starts with [title], and its toolbar. */
    private fun menuItem(screen: Activity, title: String): Pair<FLToolbar, MenuItem>? {
        for (toolbar in toolbars(screen.window.decorView)) {
            val menu = toolbar.menu
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                // A prefix match, so a title that only starts with the given text still counts.
                // Hidden items are skipped, and the first match over all toolbars wins.
                if (item.isVisible && item.title.toString().startsWith(title)) return toolbar to item
            }
        }
        return null
    }

    private fun positiveButtonOf(screen: Activity, tag: String) {
        // A missing tag, or a fragment that is not a DialogFragment, gives null and fails the
        // assertion below.
        val dialog = (screen as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as? DialogFragment
        assertNotNull("the $tag dialog is shown", dialog)
        (dialog!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun settingsOpenFromTheProfilePageToolbar() {
        val home = startHome()
        val bar = home.findViewById<ViewGroup>(res.R.id.bottom_nav_ui_bottom_nav)
        // The fifth child of the bottom bar is clicked directly and is taken as the profile tab.
        bar.getChildAt(4).performClick()
        idle()

        val settings = findText(home.window.decorView, "Settings")
        assertNotNull("the profile page's toolbar shows Settings", settings)
        settings!!.performClick()
        idle()
        // Safe calls turn a missing intent into an assertion failure rather than a
        // NullPointerException.
        assertEquals(FLPreferenceActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
    }

    @Test
    fun blockAndDensityItemsOfAProfileSectionDoWhatTheirHandlersDo() {
        val screen = openSection(startHome(), profileId)
        // The menu gets the profile's name only after its feed loads.
        waitFor("the block item") { menuItem(screen, "Block Paula Poster") != null }

        // The menu's overflow performs a tapped item through the toolbar's menu.
        val (toolbar, block) = menuItem(screen, "Block Paula Poster")!!
        // Performing the item through the toolbar's menu runs the same handler the overflow would.
        toolbar.menu.performIdentifierAction(block.itemId, 0)
        idle()
        positiveButtonOf(screen, "block")
        waitFor("the block request") { requests.any { it.path!!.startsWith("/v1/social/block/") } }
        val request = requests.first { it.path!!.startsWith("/v1/social/block/") }
        // 77 is the userid in the profile feed's metadata.
        assertEquals("77", request.requestUrl!!.queryParameter("serviceUserid"))

        val (densityBar, density) = menuItem(screen, "Density")!!
        densityBar.menu.performIdentifierAction(density.itemId, 0)
        idle()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(SettingsDensityActivity::class.java.name, started?.component?.className)
        // The density screen is told which section it applies to through the section id extra.
        assertEquals(profileId, started!!.getStringExtra("extra_section_id"))
    }

    @Test
    fun aConfirmationOpenDuringARotationClosesInsteadOfComingBackBlank() {
        val home = startHome()
        ActivityUtil.openSectionByRemoteId(home, profileId, "test")
        // A controller is kept, rather than only the activity, so the screen can be recreated
        // later.
        val controller = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        waitFor("the block item") { menuItem(controller.get(), "Block Paula Poster") != null }
        val (toolbar, block) = menuItem(controller.get(), "Block Paula Poster")!!
        toolbar.menu.performIdentifierAction(block.itemId, 0)
        idle()
        assertNotNull(controller.get().supportFragmentManager.findFragmentByTag("block"))

        // Recreating destroys and rebuilds the activity. The block dialog must be gone afterwards,
        // not restored empty.
        controller.recreate()
        idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("block"))
    }

    @Test
    fun signedInUserJoinsAndLeavesAGroupFromItsHeader() {
        val home = startHome()
        // A flipboard service with a name, description and image gives the join sheet account
        // details to fill in.
        val me = UserService().apply {
            service = "flipboard"
            userid = "42"
            name = "Sam Reader"
            description = "Grows things"
            profileImage = Image("https://img.example/sam.png")
        }
        FlipboardManager.instance.onUserLoggedIn(UserInfo().apply {
            userid = "42"
            myServices = listOf(me)
        }, object : ResultObserver<FlipboardManager, FlipboardManager.LoginResult, Any> {
            override fun onResult(sender: FlipboardManager?, message: FlipboardManager.LoginResult?, data: Any?) {}
        })
        idle()

        val screen = openSection(home, groupId)
        waitFor("the join button") { findText(screen.window.decorView, "Join group") != null }
        findText(screen.window.decorView, "Join group")!!.performClick()
        idle()
        // No started activity shows the tap did not redirect to sign-in.
        assertNull("a signed-in user is not sent to sign in", shadowOf(screen).nextStartedActivity)

        // The join sheet comes filled in from the user's account.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // The button is looked up inside the latest shown dialog, the join sheet.
        sheet.findViewById<View>(res.R.id.community_group_join_button)!!.performClick()
        waitFor("the joined button") { findText(screen.window.decorView, "Member") != null }
        // single fails on zero or on more than one join request, so a repeated join would show up.
        val join = requests.single { it.path!!.startsWith("/v1/community/join/") }
        assertEquals("grp-1", join.requestUrl!!.queryParameter("target"))

        findText(screen.window.decorView, "Member")!!.performClick()
        idle()
        // Leaving goes through a confirmation dialog tagged leave_community_group.
        positiveButtonOf(screen, "leave_community_group")
        waitFor("the join button again") { findText(screen.window.decorView, "Join group") != null }
        // The leave request carries the same join target as the join did.
        val leave = requests.single { it.path!!.startsWith("/v1/community/unjoin/") }
        assertEquals("grp-1", leave.requestUrl!!.queryParameter("target"))
    }
}
