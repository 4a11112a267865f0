package flipboard.service

import android.content.Intent
import android.content.pm.PackageManager
import flipboard.model.FeedItem

/**
 * Sends items to the Messenger app by the platform's share intent.
 */
object FacebookMessengerProxy {

    private const val MESSENGER_PACKAGE = "com.facebook.orca"

    /** True when the Messenger app is installed, so items can be sent to it. */
    val isEnabled: Boolean
        get() = try {
            FlipboardManager.instance.appContext.packageManager.getPackageInfo(MESSENGER_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * True while the app was opened from Messenger to pick something to send back; sharing then
     * goes straight to Messenger.
     */
    @Volatile
    var isActive: Boolean = false

    /** Sends [item] back to Messenger and ends the pick. */
    fun sendItem(section: Section, item: FeedItem) {
        isActive = false
        openMessenger(section, item)
    }

    /** Opens Messenger with the item's title and link to send. An item without a link sends nothing. */
    fun openMessenger(section: Section, item: FeedItem) {
        val primary = item.primaryItem
        val url = primary.sourceURL ?: return
        val text = primary.title?.let { "$it $url" } ?: url
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .setPackage(MESSENGER_PACKAGE)
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, section.title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        FlipboardManager.instance.appContext.startActivity(intent)
    }
}
