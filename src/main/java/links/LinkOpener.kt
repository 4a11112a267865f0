package links

import android.app.Activity
import com.usebutton.sdk.Button
import com.usebutton.sdk.purchasepath.PurchasePathRequest
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens an item's web link in the partner app that can show it, through Button's purchase paths.
 * When Button has no path for the link (or the link is empty), [openLayoutLink] runs its fallback,
 * which opens the item in the app as usual.
 */
object LinkOpener {

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun openLayoutLink(
        url: String?,
        activity: Activity,
        section: Section?,
        item: FeedItem?,
        navFrom: String?,
        isLayoutLink: Boolean,
        isInGroup: Boolean,
        isMagazine: Boolean,
        isBundle: Boolean,
        promoted: Boolean,
        filter: UsageEvent.Filter?,
        fallback: () -> Unit
    ) {
        if (url.isNullOrBlank()) {
            fallback()
            return
        }
        Button.purchasePath().fetch(PurchasePathRequest(url)) { purchasePath, _ ->
            activity.runOnUiThread {
                if (purchasePath != null && !activity.isFinishing) {
                    purchasePath.start(activity)
                } else {
                    fallback()
                }
            }
        }
    }
}
