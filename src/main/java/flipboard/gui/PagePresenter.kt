package flipboard.gui

import android.os.Bundle
import android.view.View

/** One page of the bottom navigation: its view and the calls made as it is shown and left. */
interface PagePresenter {
    val view: View

    /** The page is now shown; [savedState] carries what the page should open to, if anything. */
    fun onPageEnter(savedState: Bundle?, navFrom: String?)

    fun onPageExit()
}
