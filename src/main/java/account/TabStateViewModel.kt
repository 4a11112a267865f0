/*
 * Keeps tab page states and refresh, back and loaded flags across configuration changes.
 */
package account

import androidx.lifecycle.ViewModel
import flipboard.activities.FlipboardActivity

open class TabStateViewModel : ViewModel() {
    var pageStates: Map<Int, FlipboardActivity.TabState?>? = null
    var refreshing = false
    var canGoBack = false
    var loaded = false
}
