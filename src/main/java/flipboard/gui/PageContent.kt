package flipboard.gui

import android.os.Bundle
import android.view.View

/** Content shown as a page: its view and the calls made as it is shown and left. */
interface PageContent {
    fun getView(): View

    fun onPageEnter(bundle: Bundle?, transitionType: String?)

    fun onPageExit()
}
