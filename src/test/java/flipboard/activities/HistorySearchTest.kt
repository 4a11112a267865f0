/*
 * One test signs in, opens two science articles so both enter the reading history, and opens the
 * history from the profile tab. It then types a word into the history's search field and checks
 * that only the title holding that word stays shown.
 */
package flipboard.activities

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R

/**
 * The reading history's search, which the client test the server assigns at sign-in turns on: of
 * the articles a reader opened, it finds those whose title holds the words typed.
 */
@RunWith(RobolectricTestRunner::class)
class HistorySearchTest {

    @Test
    fun theHistorysSearchFindsAnOpenedArticleByItsTitle() {
        signInToStandIn()
        val home = startHome()
        val science = openSection(home, "flipboard/topic%2Fscience", "Backyard telescopes spot a new comet")
        // Each title is tapped and the activity that tap started is built, so both articles are
        // opened before the history is viewed.
        for (title in listOf("Backyard telescopes spot a new comet", "Rivers rise after the storm")) {
            tapText(science, title)
            open(shadowOf(science).nextStartedActivity)
        }

        // Child 4 of the bottom navigation bar is the tab whose screen lists the history entry
        // tapped next.
        tap(clickableAncestor(home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(4)))
        tapText(home, home.getString(R.string.view_history_title))
        val history = open(shadowOf(home).nextStartedActivity)
        waitFor("both articles in the history") { findText(history.window.decorView, "Rivers rise after the storm") != null }

        tap(history.findViewById(R.id.view_history_action_bar_search_button))
        history.findViewById<TextView>(R.id.view_history_action_bar_search_edit_text).text = "comet"
        // The filter shows its result only after the text is set, so the test waits for the title
        // without comet to disappear.
        waitFor("the search") { findText(history.window.decorView, "Rivers rise after the storm") == null }
        assertEquals("Backyard telescopes spot a new comet", findText(history.window.decorView, "Backyard telescopes spot a new comet")?.text?.toString())
    }
}
