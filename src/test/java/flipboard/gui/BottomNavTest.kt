/*
 * Builds the home screen as a returning user before each test, through the launch activity's
 * intent, and checks that the bar and the flipper hold five children each. Bar item i pairs with
 * flipper page i. assertShown checks three things together: the flipper's displayed child, the
 * visibility of every page and the selected state of every icon. Each tap and each back press is
 * followed by idling the main looper, so the assertions see the result of the posted work.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import app.feed.ThanksGate
import flipboard.activities.launchApp
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import res.R

/**
 * The home screen's bottom bar: a tap on an item shows that item's page in the flipper, and back
 * from any page but home returns to home.
 */
@RunWith(RobolectricTestRunner::class)
class BottomNavTest {

    /**
     * Set again by the before-test method, so each test starts on a fresh home screen.
     */
    private lateinit var home: Activity
    private lateinit var flipper: ViewFlipper
    private lateinit var bar: ViewGroup

    @Before
    fun openHomeAsReturningUser() {
        val app = RuntimeEnvironment.getApplication()
        CoreInitializer.initializeIfNeeded(app)
        // With the first launch marked done, the launch activity starts the home screen; the
        // intent's class name confirms it.
        FlipboardManager.instance.markFirstLaunchDone()
        val launch = launchApp()
        val intent = shadowOf(launch).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume.
        home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        flipper = home.findViewById(R.id.bottom_nav_ui_view_flipper)
        bar = home.findViewById(R.id.bottom_nav_ui_bottom_nav)
        // Both counts are checked because assertShown matches bar item i to page i.
        assertEquals(5, bar.childCount)
        assertEquals(5, flipper.childCount)
    }

    private fun tap(index: Int) {
        // performClick returns true only when a click listener ran, so a dead item fails here.
        assertTrue(bar.getChildAt(index).performClick())
        ShadowLooper.idleMainLooper()
    }

    private fun icon(index: Int): View = bar.getChildAt(index).findViewById(R.id.bottom_nav_view_icon)

    private fun assertShown(index: Int) {
        // Exactly one page is visible and one icon selected: for index 2, pages 0, 1, 3 and 4 must
        // be hidden and their icons unselected.
        assertEquals(index, flipper.displayedChild)
        for (i in 0 until flipper.childCount) {
            assertEquals("page $i visible", i == index, flipper.getChildAt(i).visibility == View.VISIBLE)
            assertEquals("item $i selected", i == index, icon(i).isSelected)
        }
    }

    @Test
    fun tappingEachBottomBarItemShowsItsPage() {
        assertShown(0)
        // Indexed by bar position; the fourth item's description depends on ThanksGate.
        val descriptions = listOf(
            R.string.bottom_nav_home_description,
            R.string.bottom_nav_toc_description,
            R.string.bottom_nav_search_description,
            if (ThanksGate.isThanksEnabled()) R.string.bottom_nav_tv_description else R.string.bottom_nav_notifications_description,
            R.string.bottom_nav_profile_description,
        )
        // The walk starts on page 1, away from the home page already shown, and ends on 0, so the
        // tap back to home is checked too.
        for (index in listOf(1, 2, 3, 4, 0)) {
            assertEquals(home.getString(descriptions[index]), icon(index).contentDescription)
            tap(index)
            assertShown(index)
        }
    }

    @Test
    fun backFromAPageOtherThanHomeReturnsHome() {
        // Each round starts on home, because the back press of the round before returns there.
        for (index in 1..4) {
            tap(index)
            assertShown(index)
            home.onBackPressed()
            ShadowLooper.idleMainLooper()
            assertShown(0)
            assertFalse(home.isFinishing)
        }
    }

    @Test
    fun backOnHomeIsLeftToTheCarouselAndThenTheScreen() {
        // The carousel sits on its first section, so it does not take the press and the screen closes.
        home.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(home.isFinishing)
    }

    @Test
    fun tappingTheShownItemAgainKeepsItsPage() {
        // The second tap hits the item already shown.
        tap(2)
        tap(2)
        assertShown(2)
    }
}
