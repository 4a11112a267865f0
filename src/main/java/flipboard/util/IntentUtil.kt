package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.DetailActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Builds and starts the intents that open one item of a section on the item detail screen.
 */
object IntentUtil {

    /**
     * The detail screen for the item [itemId] of the section [sectionId]. [openInline] asks it to
     * show the item's own page in the app; [navFrom] and [filter] go to its usage events.
     */
    @JvmStatic
    fun createItemIntent(context: Context, itemId: String?, sectionId: String, openInline: Boolean, navFrom: String, filter: UsageEvent.Filter?): Intent =
        Intent(context, DetailActivity::class.java)
            .putExtra("extra_current_item", itemId)
            .putExtra("extra_section_id", sectionId)
            .putExtra("extra_open_inline", openInline)
            .putExtra("flipboard_nav_from", navFrom)
            .putExtra("flipboard_filter", filter)

    /** Items that carry a page the app can show itself (an AMP page or a magazine page) open inline. */
    @JvmStatic
    fun shouldOpenInline(activity: Activity, item: FeedItem): Boolean = item.isAMP || item.isFlipmagItem

    /** Starts the item's detail screen for a result under [requestCode]. */
    @JvmStatic
    fun startActivityForItem(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int) {
        activity.startActivityForResult(intent, requestCode)
    }

    /** Same as [startActivityForItem], with activity options such as a scale-up animation. */
    @JvmStatic
    fun startActivityForItemWithOptions(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int, options: Bundle?) {
        activity.startActivityForResult(intent, requestCode, options)
    }

    /** Shows the contributors of the magazine [sectionId]. */
    @JvmStatic
    fun openContributorsList(activity: Activity, sectionId: String, navFrom: String) {
        SectionUtil.showContributorsDialog(activity, sectionId, navFrom)
    }
}
