/*
 * Opens a feed item's source page in a Custom Tab that carries a share action button, menu items
 * for flipping into a magazine and for commentary, and slide animations on phones only. Before
 * opening, it submits an item enter usage event and stores a callback on the activity that later
 * reports the elapsed time to the section view tracker and as a viewed event. The three
 * PendingIntents share one request code and are built with cancel-current and immutable flags.
 * CustomTabsHelper receives a callback that opens the item through SectionItemNavigator.
 */
package flipboard.gui.section

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import app.feed.CustomTabsHelper
import extensions.ViewUtils
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.PostItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.globalSharedPrefs
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent
import res.AnimRes
import res.ColorRes
import res.DrawableRes
import res.StringRes
import source.SourceIdHelper
import app.usage.UsageEvents

object SocialActionHelper {

    /**
     * Read on every access, so a change to the preference applies at the next check; false when
     * unset.
     */
    val isUsingCustomTabs: Boolean
        get() = globalSharedPrefs.getBoolean("pref_key_use_chrome_custom_tabs", false)

    fun showSocialActions(
        item: PostItem<FeedItem>,
        section: Section,
        index: Int,
        activity: FlipboardActivity,
        newTask: Boolean,
        sourceView: View?,
        navFrom: String,
        filter: UsageEvent.Filter?
    ) {
        // Set share button drawable
        val vectorDrawable = loadVectorBitmap(activity, DrawableRes.shareIcon)
        // The builder takes the activity's customTabsSession, and the toolbar color is resolved
        // from the activity's theme resources.
        val intentBuilder = CustomTabsIntent.Builder(activity.customTabsSession)
            .setToolbarColor(ViewUtils.loadColor(activity, ColorRes.backgroundLight))
        if (FlipboardManager.instance.isPhone()) {
            intentBuilder.setStartAnimations(activity, AnimRes.slideInFromEnd, AnimRes.stackPush)
            intentBuilder.setExitAnimations(activity, AnimRes.stackPop, AnimRes.slideOutToEnd)
        }
        // Share goes to the toolbar action button while flip and commentary become menu items;
        // share's nav-from is fixed to the detail value, whereas commentary gets the caller's
        // navFrom.
        val customTabsIntent = intentBuilder
            .setActionButton(vectorDrawable, activity.getString(StringRes.shareButton),
                getShareIntent(activity, item, section, UsageEvent.NAV_FROM_DETAIL)
        )
            .addMenuItem(activity.getString(StringRes.flipItemIntoMagazine),
            getFlipPendingIntent(activity, item.sourceUrl)
        )
            .addMenuItem(activity.getString(StringRes.socialActionCommentary),
            getCommentsPendingIntent(activity, section, item.legacyItem, navFrom, filter)
        )
            .setCloseButtonIcon(loadVectorBitmap(activity, DrawableRes.arrowBack))
            .setSecondaryToolbarColor(ViewUtils.loadColor(activity, ColorRes.trueBlack))
            .build()

        // Report item enter event
        val exitEvent = UsageEvents.createItemEvent(
            UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section,
            item.legacyItem, null
        )
        // The target id is the topic tag of the item's topic section link, or null when there is
        // no such link.
        val sectionLink: FeedSectionLink? = item.legacyItem.getTopicSectionLink()
        val topicTag = sectionLink?.topicTag
        exitEvent.set(UsageEvent.CommonEventData.target_id, topicTag)
        exitEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (filter != null) {
            exitEvent.set(UsageEvent.CommonEventData.filter, filter)
        }
        exitEvent.submit(true)

        // Measure time spent on source page for usage event
        val startTimeMillis = SystemClock.elapsedRealtime()

        // Runs later, when the activity invokes it; startTimeMillis is captured here, so timeSpent
        // is the elapsed-realtime milliseconds between opening and that call, e.g. 2000 to 47000
        // gives 45000, unaffected by wall-clock changes.
        activity.reportTimeSpentCallback = Runnable {
            val timeSpent = SystemClock.elapsedRealtime() - startTimeMillis
            SectionViewTracker.bus.post(SectionKey(section.tocRemoteId, timeSpent))
            val event = UsageEvents.createItemEvent(
                UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section,
                item.legacyItem, null
            )
            event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
            event.submit()
        }

        val sourceId = SourceIdHelper.getSourceId(item)
        val ampUrl = item.ampUrl
        // The AMP URL is preferred when present, otherwise the source URL; if both are null, uri
        // is null.
        val redirectUrl = if (ampUrl != null) ampUrl else item.sourceUrl
        val uri = redirectUrl?.toUri()

        // Open the item in a custom tab
        CustomTabsHelper.openCustomTab(
            activity, customTabsIntent, uri, sourceId,
            fun(context: Context, uri: Uri?) {
                openShareLink(
                    item, section, index, activity, newTask, sourceView, navFrom, context, uri
                )
            })
    }

    private fun getShareIntent(
        activity: FlipboardActivity,
        item: PostItem<FeedItem>, section: Section, navFrom: String?
    ): PendingIntent {
        // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent before this one is
        // created, and FLAG_IMMUTABLE stops the receiver from altering its intent; the three
        // intents target different activities, so sharing one request code does not make them
        // replace each other.
        return PendingIntent.getActivity(
            activity.applicationContext, REQUEST_CODE_SOCIAL_ACTION,
            IntentShareActivity.getIntent(activity, section, item, navFrom),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun openShareLink(
        item: PostItem<FeedItem>, section: Section, index: Int,
        activity: FlipboardActivity, newTask: Boolean, sourceView: View?,
        navFrom: String, context: Context, uri: Uri?
    ) {
        // Opens the same item, section and position that the custom tab was opened for, through
        // the in-app navigator.
        SectionItemNavigator.openItem(item, section, index, null, activity, newTask, sourceView, navFrom)
    }

    private const val REQUEST_CODE_SOCIAL_ACTION = 7777

    /** Creates a [PendingIntent] to invoke [CommentsActivity]. Used in Custom Tab menu items.  */
    private fun getCommentsPendingIntent(
        activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String?,
        filter: UsageEvent.Filter?
    ): PendingIntent {
        val intent = CommentsActivity.createIntent(activity, section, item, navFrom, false, filter)
        return PendingIntent.getActivity(
            activity.applicationContext, REQUEST_CODE_SOCIAL_ACTION, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun getFlipPendingIntent(
        activity: FlipboardActivity,
        url: String?
    ): PendingIntent {
        // The URL travels in EXTRA_TEXT like a plain text share, and the two string-keyed extras
        // mark the origin as the detail view and a custom tab.
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        intent.putExtra("flipboard.extra.navigating.from", UsageEvent.NAV_FROM_DETAIL)
        intent.putExtra("flipboard.extra.from.custom.tab", true)
        return PendingIntent.getActivity(
            activity.applicationContext, REQUEST_CODE_SOCIAL_ACTION, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Rasterizes the drawable at its intrinsic size into an ARGB_8888 bitmap for the tab builder's
     * icons; createBitmap throws if either intrinsic dimension is not positive, such as the -1
     * that drawables without a size report.
     */
    private fun loadVectorBitmap(context: Context, drawableId: Int): Bitmap {
        val vectorDrawable: Drawable = ViewUtils.loadDrawable(context, drawableId)
        val vectorBitmap = Bitmap.createBitmap(
            vectorDrawable.getIntrinsicWidth(),
            vectorDrawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(vectorBitmap)
        // Bounds default to an empty rectangle, so they must be set to the full bitmap before draw
        // or nothing would be painted.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
        vectorDrawable.draw(canvas)
        return vectorBitmap
    }
}
