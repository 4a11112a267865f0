/*
 * A singleton that adds feed items to the history database, clears it in the background and keeps
 * a preferences flag recording whether history has items. That flag, together with the edu-seen
 * and home-edu-seen flags, decides when the one-time education tooltips appear. viewHistoryVisible
 * is LiveData exposed through getHasItemsLiveData. It is seeded from the experiment flag and edu
 * state, and it drops to false once edu is marked seen. The helper also derives titles and source
 * names for ViewHistoryEntity and logs usage events for clearing and for tooltips.
 */
package app.viewhistory

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.R
import dialog.AlertDialogBuilder
import app.experiments.ExperimentFlags
import feed.setTitleFromResource
import flipboard.gui.Tooltip
import flipboard.history.ViewHistoryDatabase
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import util.ViewUtils

object ViewHistoryHelper {
    /**
     * The start value is computed once, when the object is first used. Later changes to the
     * has-items flag do not update it; only markEduSeen writes to it, setting false.
     */
    private val viewHistoryVisible: MutableLiveData<Boolean> =
        MutableLiveData<Boolean>(ExperimentFlags.isViewHistoryEnabled() && shouldShowEdu())

    private fun onClearConfirmed(
        viewHistoryAdapter: ViewHistoryAdapter,
        historyDatabase: ViewHistoryDatabase,
        di: DialogInterface?,
        i: Int
    ) {
        // The list on screen empties at once, while the database clear and the flag reset run in
        // the background after it.
        viewHistoryAdapter.submitList(null)
        FlipboardManager.instance.subscribeInBackground({
            historyDatabase.clear()
            globalSharedPrefs.edit().putBoolean("view_history_has_items", false).apply()
        })
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.clear_view_history_confirmed
        event.set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        event.submit()
    }

    private fun shouldShowHomeEdu(): Boolean {
        // Home edu needs the experiment flag, the general edu condition and an unseen home edu
        // flag, all together.
        return (ExperimentFlags.isHomeEduEnabled() && shouldShowEdu()
                && !globalSharedPrefs.getBoolean("view_history_home_edu_seen", false))
    }

    private fun shouldShowEdu(): Boolean {
        // Edu is due only after addToHistory has stored at least one item, and only until it has
        // been marked seen.
        return (!globalSharedPrefs.getBoolean("view_history_edu_seen", false)
                && globalSharedPrefs.getBoolean("view_history_has_items", false))
    }

    private fun showTooltip(view: View, stringId: Int, type: UsageEvent.ItemType) {
        // The shared holder lets the dismiss callback, built before the tooltip shows, read the
        // show time set afterwards. If that time was never set, time_spent is omitted.
        val tooltipShownAtTime = Ref.ObjectRef<Long?>()
        val context = view.context
        // Showing is posted to the view's queue instead of running now, so the anchor gets a
        // chance to be laid out first.
        view.post(Runnable {
            ViewHistoryHelper.showTooltipNow(
                context,
                view,
                stringId,
                tooltipShownAtTime,
                type
            )
        })
    }

    private fun showTooltipNow(
        context: Context,
        anchorView: View, stringId: Int,
        tooltipShownAtTime: Ref.ObjectRef<Long?>, type: UsageEvent.ItemType
    ) {
        val tooltip = Tooltip(
            context,
            anchorView,
            Tooltip.Orientation.VERTICAL,
            true,
            ViewUtils.getColor(context, android.R.color.transparent),
            stringId,
            showArrow = true,
            onDismiss = {
                val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.tooltip
                event[UsageEvent.CommonEventData.item_type] = type
                val shownAt = tooltipShownAtTime.element
                if (shownAt != null) {
                    event[UsageEvent.CommonEventData.time_spent] = System.currentTimeMillis() - shownAt
                }
                event.submit(false)
            }
        )

        tooltip.setOutsideTouchable(true)
        tooltip.setDismissOnTap(true)
        tooltip.show()
        // Timing starts after show(); shown at 2000 ms and dismissed at 7500 ms gives a time_spent
        // of 5500.
        tooltipShownAtTime.element = System.currentTimeMillis()
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.tooltip
        event[UsageEvent.CommonEventData.item_type] = type
        event.submit(false)
    }

    private fun markHomeEduSeen() {
        globalSharedPrefs.edit().putBoolean("view_history_home_edu_seen", true).apply()
    }

    private fun markEduSeen() {
        // Observers see the hidden state before the seen flag is persisted.
        viewHistoryVisible.value = false
        globalSharedPrefs.edit().putBoolean("view_history_edu_seen", true).apply()
    }

    fun getSourceName(validItem: ValidItem<FeedItem>): String? {
        // Items with an author use the author section link's title. If the link or its title is
        // null, they fall back to the source domain.
        if (validItem is AuthorInterface) {
            val sectionLink = (validItem as AuthorInterface).authorSectionLink
            return sectionLink?.title ?: validItem.sourceDomain
        }
        return validItem.sourceDomain
    }

    fun getViewHistorySection(context: Context): Section {
        return FlipboardManager.instance.user.findOrCreateSection(
            "flipboard/synthetic/view_history", null,
            context.getString(R.string.view_history_title), "flipboard", null, false
        )
    }

    fun showClearDialog(
        context: Context,
        viewHistoryAdapter: ViewHistoryAdapter,
        historyDatabase: ViewHistoryDatabase
    ) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.clear_view_history
        event.set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        event.submit()

        setTitleFromResource(AlertDialogBuilder(context), R.string.clear_view_history_title)
            .setUpperTitle(R.string.clear_view_history_message)
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.clear_button, DialogInterface.OnClickListener { di, i ->
                onClearConfirmed(viewHistoryAdapter, historyDatabase, di, i)
            })
            .show()
    }

    /**
     * Unsupported or id-less items are skipped. For others, the insert and the has-items flag are
     * both written in the background.
     */
    fun addToHistory(item: FeedItem) {
        val entity = ViewHistoryEntity.fromFeedItem(item)
        if (entity != null) {
            FlipboardManager.instance.subscribeInBackground({
                ViewHistoryDatabase.instance.dao().insert(entity)
                globalSharedPrefs.edit().putBoolean("view_history_has_items", true).apply()
            })
        }
    }

    fun getHasItemsLiveData(): LiveData<Boolean> {
        return viewHistoryVisible
    }

    /**
     * Only posts, section links and videos yield a title; any other type gives null.
     */
    fun getItemTitle(validItem: ValidItem<FeedItem>): String? {
        val title: String?
        if (validItem is PostItem) {
            title = (validItem as PostItem).title
        } else if (validItem is SectionLinkItem) {
            title = (validItem as SectionLinkItem).title
        } else if (validItem is VideoItem) {
            title = (validItem as VideoItem).title
        } else {
            title = null
        }
        return title
    }

    fun showHomeEduTooltip(anchorView: View): Boolean {
        if (shouldShowHomeEdu()) {
            showTooltip(anchorView, R.string.view_history_home_tooltip, UsageEvent.ItemType.history_profile_tab_tooltip)
            // Home edu is marked seen as soon as the tooltip is scheduled, not when it appears.
            // The true result tells the caller a tooltip is on its way.
            markHomeEduSeen()
            return true
        }

        return false
    }

    fun showEduTooltip(anchorView: View) {
        if (shouldShowEdu()) {
            showTooltip(anchorView, R.string.view_history_tooltip, UsageEvent.ItemType.history_tooltip)
        }
        // This runs whether or not a tooltip was shown, so after the first call edu never shows
        // again and the LiveData reads false.
        markEduSeen()
    }
}
