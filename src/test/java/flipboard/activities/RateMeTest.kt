package flipboard.activities

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.widget.TextView
import flipboard.app.CoreInitializer
import flipboard.flip.FlipView
import flipboard.gui.FirstLaunchCoverView
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.item.RateMeItemView
import flipboard.service.FlipboardManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import res.R
import server.ApiServer

/** The rate-me page, which a reader who has not signed in meets while flipping through a section. */
@RunWith(RobolectricTestRunner::class)
class RateMeTest {

    @Test
    fun aReaderBackAfterDaysIsAskedToRateWhileReadingAndRateOpensTheRatingPage() {
        System.setProperty("flap.baseUrl", ApiServer.start())
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        FlipboardManager.instance.markFirstLaunch()
        // A new reader picks three topics and skips signing in.
        val cover = open(shadowOf(launchApp()).nextStartedActivity)
        views(cover.window.decorView, FirstLaunchCoverView::class.java).single().continueButton.performClick()
        val picker = open(shadowOf(cover).nextStartedActivity)
        fun topics() = views(picker.window.decorView, TopicTagView::class.java).filter { it.tag != null }
        waitFor("the stand-in's topics") { topics().size >= 3 }
        topics().take(3).forEach { it.performClick() }
        tap(picker.findViewById(R.id.topic_picker_continue_button))
        val request = shadowOf(picker).nextStartedActivityForResult.intent
        val login = open(request)
        tap(login.findViewById(R.id.button_skip))
        shadowOf(picker).receiveResult(request, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        open(shadowOf(picker).nextStartedActivity)
        // Days and a few launches later the app starts again.
        val prefs = FlipboardManager.instance.prefs
        prefs.edit().putLong("rate_time", System.currentTimeMillis() - Duration.ofDays(3).toMillis())
            .putInt("launchCount", FlipboardManager.instance.launchCount + 3).apply()
        val homeScreen = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launchApp()).nextStartedActivity).setup()
        val home = homeScreen.get()

        val travel = openSection(home, "flipboard/topic%2Ftravel", "Night trains are back on the coast line")
        val flipView = travel.findViewById<FlipView>(R.id.section_flip_view)
        fun rateMe(flipView: FlipView) = views(flipView, RateMeItemView::class.java).firstOrNull { it.isShown && it.getGlobalVisibleRect(Rect()) }
        /** Flips to the next page, if there is one, and tells whether it did. */
        fun flipOn(flipView: FlipView): Boolean {
            if (flipView.currentPageIndex >= flipView.adapter!!.count - 1) return false
            flipView.setCurrentPageIndex(flipView.currentPageIndex + 1)
            shadowOf(Looper.getMainLooper()).idle()
            return true
        }
        /** Flips on from the page after [from] to the last page, and counts the rate-me pages met. */
        fun promptsFlippingOn(flipView: FlipView, from: Int): Int {
            var prompts = 0
            flipView.setCurrentPageIndex(from)
            while (flipOn(flipView)) if (rateMe(flipView) != null) prompts++
            return prompts
        }
        while (rateMe(flipView) == null && flipOn(flipView)) continue
        val rateMe = rateMe(flipView)!!
        // Its showing counts towards the limit: the stand-in hears it is the first.
        fun showings() = ApiServer.data.usageEvents.toList().map { it.get("event_action").asString to it.getAsJsonObject("event_data") }
            .filter { (action, data) -> action == "enter" && data?.get("type")?.asString == "rate_app" }
        waitFor("the prompt's showing") { showings().isNotEmpty() }
        assertEquals(listOf(1), showings().map { it.second.get("number_items").asInt })
        assertEquals(listOf("Enjoying the app? Rate it in the store.", "No thanks", "Rate it", "Maybe later"),
            views(rateMe, TextView::class.java).filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() })
        // Flipping back and on again to the last page meets that prompt only.
        assertEquals(1, promptsFlippingOn(flipView, 1))
        // Back home and into Science, the prompt waits for days and launches to come.
        homeScreen.pause().resume()
        val science = openSection(home, "flipboard/topic%2Fscience", "Backyard telescopes spot a new comet")
        assertEquals(0, promptsFlippingOn(science.findViewById(R.id.section_flip_view), 0))
        tap(findText(rateMe, "Rate it")!!)
        val rating = shadowOf(travel).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rating.action)
        assertEquals("${ApiServer.address}/app/rate", rating.dataString)
    }
}
