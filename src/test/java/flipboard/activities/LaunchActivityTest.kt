package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import ads.HomeCarouselAdapter
import flipboard.app.CoreInitializer
import flipboard.gui.FirstLaunchCoverView
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.ApiServer
import server.feedItems

/**
 * Starts the app as the launcher does, against the API stand-in (stubs/server): LaunchActivity
 * from the manifest, then the screens it leads to, whose class and texts are printed. A first
 * launch goes on to the topic picker, which lists the stand-in's topics; a signed-in returning
 * user's home shows the stand-in's items on its carousel pages.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            System.setProperty("flap.baseUrl", ApiServer.start())
        }
    }

    private fun launch(): Intent {
        val launch = launchApp()
        assertTrue(launch.isFinishing)
        return shadowOf(launch).nextStartedActivity
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent, print: Boolean = true): Activity {
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        ShadowLooper.idleMainLooper()
        if (print) printScreen(activity)
        return activity
    }

    private fun printScreen(activity: Activity) {
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        texts(view).forEach { println("  shows: $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun firstLaunchOpensTheFirstLaunchScreen() {
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        FlipboardManager.instance.markFirstLaunch()
        val cover = open(launch())
        assertEquals(FirstLaunchCoverActivity::class.java, cover.javaClass)

        // Continue leads to the topic picker, which lists the stand-in's topics.
        assertTrue(views(cover.window.decorView, FirstLaunchCoverView::class.java).single().continueButton.performClick())
        val picker = open(shadowOf(cover).nextStartedActivity)
        fun shown() = views(picker.window.decorView, TopicTagView::class.java).filter { it.visibility == View.VISIBLE && it.tag != null }
        waitFor("the stand-in's topics") { shown().isNotEmpty() }
        println("Topic picker lists:")
        shown().forEach { println("  topic: ${it.text}") }
        assertEquals(ApiServer.data.topics.map { "#${it.title}" }, shown().map { it.text.toString() })
    }

    @Test
    fun returningUserOpensTheHomeScreen() {
        // The user signs in to the stand-in's first account the way the sign-in screen does.
        val account = signInToStandIn()
        assertEquals(account.userid, FlipboardManager.instance.user.uid)

        val home = open(launch(), print = false)
        assertEquals(HomeCarouselActivity::class.java, home.javaClass)

        // The carousel gets a page for each of the account's favorites, and each page shows its
        // section's items from the stand-in.
        val pager = home.findViewById<ViewPager>(res.R.id.home_carousel_viewpager)
        val favorites = account.favorites.size
        waitFor("the carousel pages") { (pager.adapter?.count ?: 0) > favorites }
        printScreen(home)
        val adapter = pager.adapter as HomeCarouselAdapter
        val titles = ApiServer.data.items.values.map { it.get("title").asString }.toSet()
        for (position in 0 until favorites) {
            val section = adapter.getSectionAt(position)!!
            pager.currentItem = position
            fun shown() = adapter.getSectionPresenter(position)?.sectionView?.contentView?.let { texts(it) }.orEmpty().filter { it in titles }
            waitFor("the items of ${section.title}") { shown().isNotEmpty() }
            println("Home page ${position + 1}: ${section.title}")
            shown().distinct().forEach { println("  item: $it") }
            val sectionItems = ApiServer.data.feedItems(account, section.remoteId).map { it.get("title").asString }
            assertTrue("${section.title} shows only its own items", sectionItems.containsAll(shown()))
        }
    }
}
