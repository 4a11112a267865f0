package flipboard.activities

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.widget.TextView
import flipboard.app.CoreInitializer
import flipboard.flip.FlipView
import flipboard.gui.FirstLaunchCoverView
import flipboard.gui.TopicTagView
import flipboard.gui.section.item.RateMeItemView
import flipboard.service.FlipboardManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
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
        // Days later the app starts again.
        FlipboardManager.instance.prefs.edit().putLong("rate_time", System.currentTimeMillis() - Duration.ofDays(3).toMillis()).apply()
        val home = open(shadowOf(launchApp()).nextStartedActivity)

        val travel = openSection(home, "flipboard/topic%2Ftravel", "Night trains are back on the coast line")
        val flipView = travel.findViewById<FlipView>(R.id.section_flip_view)
        fun rateMe() = views(flipView, RateMeItemView::class.java).firstOrNull { it.isShown && it.getGlobalVisibleRect(Rect()) }
        var page = 1
        while (rateMe() == null && page < flipView.adapter!!.count) {
            flipView.setCurrentPageIndex(page++)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val rateMe = rateMe()!!
        // Its showing counts towards the limit: the stand-in hears it is the first.
        fun showings() = ApiServer.data.usageEvents.toList().map { it.get("event_action").asString to it.getAsJsonObject("event_data") }
            .filter { (action, data) -> action == "enter" && data?.get("type")?.asString == "rate_app" }
        waitFor("the prompt's showing") { showings().isNotEmpty() }
        assertEquals(listOf(1), showings().map { it.second.get("number_items").asInt })
        assertEquals(listOf("Enjoying the app? Rate it in the store.", "No thanks", "Rate it", "Maybe later"),
            views(rateMe, TextView::class.java).filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() })
        tap(findText(rateMe, "Rate it")!!)
        val rating = shadowOf(travel).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rating.action)
        assertEquals("${ApiServer.address}/app/rate", rating.dataString)
        // Flipping back and on again to the last page meets that prompt only.
        flipView.setCurrentPageIndex(1)
        var prompts = 0
        while (flipView.currentPageIndex < flipView.adapter!!.count - 1) {
            flipView.setCurrentPageIndex(flipView.currentPageIndex + 1)
            shadowOf(Looper.getMainLooper()).idle()
            if (rateMe() != null) prompts++
        }
        assertEquals(1, prompts)
    }
}
