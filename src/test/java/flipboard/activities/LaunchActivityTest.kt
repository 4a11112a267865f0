package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as the launcher does: LaunchActivity from the manifest, then the screen it opens,
 * whose class and texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    private fun launch(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, launcher).setup().get()
        assertTrue(launch.isFinishing)
        return shadowOf(launch).nextStartedActivity
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity {
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        ShadowLooper.idleMainLooper()
        println("Screen: ${screen.simpleName}")
        printTexts(activity.window.decorView)
        return activity
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && !view.text.isNullOrBlank()) println("  shows: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }

    @Test
    fun firstLaunchOpensTheFirstLaunchScreen() {
        assertEquals(FirstLaunchCoverActivity::class.java, open(launch()).javaClass)
    }

    @Test
    fun returningUserOpensTheHomeScreen() {
        CoreInitializer.initializeIfNeeded(RuntimeEnvironment.getApplication())
        FlipboardManager.instance.markFirstLaunchDone()
        assertEquals(HomeCarouselActivity::class.java, open(launch()).javaClass)
    }
}
