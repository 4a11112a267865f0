package flipboard.util

import android.content.Context
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import java.util.Calendar

/**
 * Meters the articles of subscription services that mark their items as metered: a reader who is
 * not a subscriber of the item's content service may open [FREE_VIEWS_PER_MONTH] different metered
 * articles of that service per calendar month; after that the detail screen shows a roadblock.
 * The articles already opened in the month stay readable.
 */
object MeteringHelper {

    /** Different metered articles of one service a non-subscriber may open in a calendar month. */
    private const val FREE_VIEWS_PER_MONTH = 5

    private const val PREFS_NAME = "metering"

    enum class MeterStatus {
        /** The item is not metered. */
        NOT_METERED,

        /** The user subscribes to the item's content service. */
        SUBSCRIBER,

        /** The item is metered and the user may still read it this month. */
        METERED,

        /** The item is metered and the month's free articles are used up. */
        NONE
    }

    /** How the reader left a metering view. */
    enum class ExitPath {
        subscribe, signIn
    }

    /** The kinds of view that stand in for a metered article. */
    enum class ViewType {
        roadblock
    }

    @JvmStatic
    fun getMeterStatus(context: Context, item: FeedItem?): MeterStatus {
        val service = item?.contentService
        if (item == null || !item.meteringEnabled || service == null) {
            return MeterStatus.NOT_METERED
        }
        if (FlipboardManager.instance.user.getAccount(service)?.isSubscriber == true) {
            return MeterStatus.SUBSCRIBER
        }
        val viewed = viewedThisMonth(context, service)
        return if (item.id in viewed || viewed.size < FREE_VIEWS_PER_MONTH) MeterStatus.METERED else MeterStatus.NONE
    }

    /** Counts [item] against its service's free articles of this month, when it is metered for the user. */
    @JvmStatic
    fun recordView(context: Context, item: FeedItem) {
        if (getMeterStatus(context, item) != MeterStatus.METERED) {
            return
        }
        val service = item.contentService ?: return
        val id = item.id ?: return
        val viewed = viewedThisMonth(context, service)
        if (id in viewed) {
            return
        }
        prefs(context).edit()
            .putString(periodKey(service), currentPeriod())
            .putStringSet(viewsKey(service), viewed + id)
            .apply()
    }

    /** The ids of the service's metered articles opened in the current month. */
    private fun viewedThisMonth(context: Context, service: String): Set<String> {
        val prefs = prefs(context)
        if (prefs.getString(periodKey(service), null) != currentPeriod()) {
            return emptySet()
        }
        return prefs.getStringSet(viewsKey(service), null)?.toSet() ?: emptySet()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun periodKey(service: String) = "period_$service"

    private fun viewsKey(service: String) = "views_$service"

    private fun currentPeriod(): String {
        val now = Calendar.getInstance()
        return "${now.get(Calendar.YEAR)}-${now.get(Calendar.MONTH) + 1}"
    }
}
