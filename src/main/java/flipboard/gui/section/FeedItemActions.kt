package flipboard.gui.section

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import app.feed.SocialHelper
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The actions a reader can take on a feed item from its menus: share it, add it to a magazine,
 * like it, see less like it, report it and mute its author.
 */
object FeedItemActions {
    private const val NAV_FROM = "item_menu"

    /** Why the item is in the feed, as the server words it; null when it doesn't say. */
    fun getReasonText(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String): String? =
        item.reason?.text?.takeUnless { it.isBlank() } ?: item.reasonSimple?.text?.takeUnless { it.isBlank() }

    /**
     * The full item menu at [anchor]. Share, like and hide need a section; the hide entry reads
     * "Hide this" with [useHideWord], else "See fewer posts like this". Muting the author is a
     * product setting, offered with [allowProductSettings]. Item menus have no notification entry,
     * so [allowNotifications] changes nothing in them; the popup needs none of [itemView],
     * [contentView], [backgroundColor] and [filter] either.
     */
    fun showOverflowMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section?,
        itemView: View?,
        contentView: View?,
        backgroundColor: Int,
        allowNotifications: Boolean,
        allowProductSettings: Boolean,
        useHideWord: Boolean,
        showShare: Boolean,
        isSponsoredStoryboard: Boolean,
        filter: UsageEvent.Filter?,
    ) {
        showMenu(
            activity, anchor, item, section,
            showShare = showShare,
            showFlip = !isSponsoredStoryboard,
            showLike = !isSponsoredStoryboard,
            showHide = true,
            useHideWord = useHideWord,
            showReport = true,
            showMute = allowProductSettings && !isSponsoredStoryboard,
        )
    }

    /** A short menu: add to a magazine (with [canAddToBoards]), mute the author, report. */
    fun showOverflowMenuSimple(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section?,
        isSectionCover: Boolean,
        canAddToBoards: Boolean,
        canMuteAuthor: Boolean,
    ) {
        showMenu(
            activity, anchor, item, section,
            showShare = !isSectionCover,
            showFlip = canAddToBoards,
            showLike = false,
            showHide = !isSectionCover,
            useHideWord = true,
            showReport = true,
            showMute = canMuteAuthor,
        )
    }

    /** The menu of the overflow button on an item card. */
    fun showOverflowOptions(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section, fromOverflowButton: Boolean) {
        showMenu(
            activity, anchor, item, section,
            showShare = true,
            showFlip = true,
            showLike = !fromOverflowButton,
            showHide = true,
            useHideWord = fromOverflowButton,
            showReport = true,
            showMute = false,
        )
    }

    /** The item menu with the chosen entries; by default share, add to magazine, like and hide. */
    fun showItemMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        itemView: View? = null,
        filter: UsageEvent.Filter? = null,
        showShare: Boolean = true,
        showFlip: Boolean = true,
        showLike: Boolean = true,
        showHide: Boolean = true,
    ) {
        showMenu(activity, anchor, item, section, showShare, showFlip, showLike, showHide, useHideWord = true, showReport = false, showMute = false)
    }

    /**
     * Asks whether to see fewer items like this one, showing why it was in the feed; yes hides it.
     */
    fun showLessDialog(activity: FlipboardActivity, item: FeedItem, section: Section, reason: String?, navFrom: String) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.franchise_group_see_fewer_posts)
            .apply { if (!reason.isNullOrBlank()) setMessage(reason) }
            .setPositiveButton(R.string.b5) { _, _ -> FlipboardManager.instance.user.hideFeedItem(item) }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    /** Asks to confirm reporting the item as inappropriate; a report also hides it. */
    fun showReportOptions(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        SocialHelper.ReportHelper.showFlagItemDialog(activity, section, item, "inappropriate", true, null, null)
    }

    /**
     * While subscribed, confirms each report the user makes on [contentView]. Dispose the result
     * when the screen goes.
     */
    fun observeItemActionEvents(activity: FlipboardActivity, contentView: View): Disposable =
        FlipboardManager.instance.user.eventStream.events()
            .filter { it.type == User.EventType.FLAGGED_ITEM }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (!activity.isFinishing) {
                    Snackbar.make(contentView, R.string.flagged_item_message, Snackbar.LENGTH_LONG).show()
                }
            }

    private fun showMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section?,
        showShare: Boolean,
        showFlip: Boolean,
        showLike: Boolean,
        showHide: Boolean,
        useHideWord: Boolean,
        showReport: Boolean,
        showMute: Boolean,
    ) {
        val popup = PopupMenu(activity, anchor)
        // Share, like and report come from the article actions menu; the rest are added below.
        popup.inflate(R.menu.article_actions_v2)
        val menu = popup.menu
        for (i in 0 until menu.size()) {
            val entry = menu.getItem(i)
            entry.isVisible = section != null && when (entry.itemId) {
                R.id.share_item -> showShare
                R.id.like_item -> showLike
                R.id.report_item -> showReport
                else -> false
            }
            entry.isCheckable = false
        }
        val actions = mutableMapOf<Int, () -> Unit>()
        fun add(title: String, action: () -> Unit) {
            val id = actions.size + 1
            menu.add(0, id, id, title)
            actions[id] = action
        }
        val url = item.sourceURL
        if (showFlip && url != null) {
            add(activity.getString(R.string.flipItemIntoMagazine)) {
                SocialHelper.openShareActivity(activity, url, section, NAV_FROM)
            }
        }
        if (section != null && showHide) {
            if (useHideWord) {
                add(activity.getString(R.string.b5)) { FlipboardManager.instance.user.hideFeedItem(item) }
            } else {
                add(activity.getString(R.string.franchise_group_see_fewer_posts)) {
                    showLessDialog(activity, item, section, getReasonText(activity, item, section, NAV_FROM), NAV_FROM)
                }
            }
        }
        val author = item.authorUsername
        if (showMute && author != null) {
            add(activity.getString(R.string.mute_button)) { FlipboardManager.instance.user.muteAuthors(listOf(author), true, item.sourceDomain) }
        }
        if ((0 until menu.size()).none { menu.getItem(it).isVisible }) {
            return
        }
        popup.setOnMenuItemClickListener { menuItem ->
            when {
                section != null && menuItem.itemId == R.id.share_item -> SocialHelper.shareWithLogin(activity, section, item, NAV_FROM)
                section != null && menuItem.itemId == R.id.like_item -> SocialHelper.likeItem(item, activity, section, NAV_FROM)
                section != null && menuItem.itemId == R.id.report_item -> showReportOptions(activity, item, section, NAV_FROM)
                else -> actions[menuItem.itemId]?.invoke()
            }
            true
        }
        popup.show()
    }
}
