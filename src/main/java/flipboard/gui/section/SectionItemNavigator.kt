/*
 * Routes a tap on a feed item to the screen for its kind. openItem first sends non-flipmag post
 * items to the social-action sheet when custom tabs are in use; everything else goes to
 * dispatchItem. dispatchItem logs native ad clicks and either deep-links them or unwraps them to
 * the item inside. It then sends section links, albums, statuses, videos and tablet items down
 * their own exits. Remaining items go either to LinkOpener, when the layout-link settings allow,
 * or to openSectionWithIntent. launchWithIntent is the shared last step for intent routes: it adds
 * extras, makes sure the section holds the item, and starts the activity with a tablet or phone
 * transition.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import anim.AnimationIds
import app.feed.SocialHelper
import app.feed.VideoLauncherUtil
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AdManager
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentUtil
import links.LinkOpener

/**
 * Opens feed items: picks the screen for the item's kind and starts it.
 */
object SectionItemNavigator {
    /**
     * Same as openItem with no usage filter; here every argument is required, including
     * positionInRoundUp and promoted.
     */
    fun openItemFromFeed(item: ValidItem<FeedItem>
                , section: Section
                , pagesSinceLastAd: Int
                , positionInRoundUp: Int?
                , activity: FlipboardActivity
                , launchedByFlipboard: Boolean
                , view: View?
                , navFrom: String
                , promoted: Boolean
    ) {
        openItem( item
                , section
                , pagesSinceLastAd
                , positionInRoundUp
                , activity
                , launchedByFlipboard
                , view
                , navFrom
                , promoted
                , null
        )
    }

    fun openItem(item: ValidItem<FeedItem>,
                 section: Section,
                 pagesSinceLastAd: Int,
                 positionInRoundUp: Int? = null,
                 activity: FlipboardActivity,
                 launchedByFlipboard: Boolean,
                 view: View?,
                 navFrom: String,
                 promoted: Boolean = false,
                 filter: UsageEvent.Filter? = null) {
        // Only post items that aren't flipmag items can take the social-action path; when custom
        // tabs aren't in use they also fall through to dispatchItem.
        if (item is PostItem && !item.legacyItem.isFlipmagItem) {
            if (SocialActionHelper.isUsingCustomTabs) {
                SocialActionHelper.showSocialActions(item, section, pagesSinceLastAd, activity, launchedByFlipboard, view, navFrom, filter)
                return
            }
        }
        dispatchItem(item, section, pagesSinceLastAd, positionInRoundUp, activity, launchedByFlipboard, view, navFrom, promoted, filter)
    }

    /**
     * Each type branch returns after starting its screen, except roundups, which only log and then
     * continue to the shared path at the end.
     */
    private fun dispatchItem(
        item: ValidItem<FeedItem>,
        section: Section,
        pagesSinceLastAd: Int,
        positionInRoundUp: Int?,
        activity: FlipboardActivity,
        launchedByFlipboard: Boolean,
        view: View?,
        navFrom: String,
        promoted: Boolean,
        filter: UsageEvent.Filter?
    ) {
        // Type checks use the unwrapped ad item; everything else uses the original item
        var targetItem: ValidItem<*> = item
        // Set only when a native ad wraps an Ad; launchWithIntent relies on a non-null ad to know
        // the item was unwrapped.
        var ad: Ad? = null
        if (item is NativeAdItem) {
            val nativeAd = item
            val flintAd = nativeAd.flintAd
            if (flintAd is Ad) {
                // The click is logged before any navigation, so deep-link ads and unwrapped ads
                // are both counted here.
                AdManager.logAdClick(nativeAd.clickValue, nativeAd.clickTrackingUrls, flintAd, false)
                // Deep-link ads skip the in-app screens and hand sourceUrl to whatever app handles
                // a VIEW intent.
                if (flintAd.deeplink_clicks) {
                    activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(nativeAd.sourceUrl)))
                    return
                }
                // From here the wrapped item decides the branch; a native ad whose flintAd isn't
                // an Ad stays wrapped and takes the generic path.
                targetItem = nativeAd.item
                ad = flintAd
            }
        }
        // Cover items open nothing.
        if (targetItem is SectionCoverItem) {
            return
        } else if (targetItem is SectionLinkItem) {
            val item1 = targetItem
            val sectionLink = item1.sectionLink
            // Only the generic "layout" origin is renamed, to "section_item"; any other navFrom
            // passes through unchanged.
            val sectionNavFrom = if ("layout" == navFrom) "section_item" else navFrom
            // When ad is set, the linked section receives the ad's metrics and the current
            // section's id as its parent (see applyAdMetrics).
            val sectionOpener = SectionNavigator.fromValidLink(sectionLink, ad, section)
            sectionOpener.startActivity(activity, sectionNavFrom, section.getTocRemoteId(), item1.id, false, filter, null)
            return
        } else if (targetItem is AlbumItem) {
            // Albums open the item detail screen and statuses the comments screen; neither goes
            // through the item intent.
            SocialHelper.openItemDetail(item.legacyItem, activity, "item-album")
            return
        } else if (targetItem is StatusItem) {
            SocialHelper.openComments(item.legacyItem, section, activity, "layout_item", false, filter)
            return
        }

        // On tablets every non-video item, roundups included, opens via the item intent with
        // inline opening off. This skips the roundup log, the layout-link setting and the
        // launched-by extras.
        if (FlipboardManager.instance.isTablet && targetItem !is VideoItem) {
            val intent = IntentUtil.createItemIntent(activity, item.id, section.getTocRemoteId(), false, navFrom, filter)
            launchWithIntent(intent, item, ad, section, pagesSinceLastAd, positionInRoundUp, activity, view, promoted)
            return
        } else if (targetItem is VideoItem) {
            // The video player gets the current section as its origin and, if the item has one,
            // its more-stories section as a target.
            var fromSectionId: String? = section.getTocRemoteId()
            var sectionId: String? = null
            val moreStoriesSectionLink = item.moreStoriesSectionLink
            if (moreStoriesSectionLink != null) {
                sectionId = moreStoriesSectionLink.remoteId
                // Sections whose meta sets videoIcon drop the more-stories target, so the player
                // receives null.
                if (sectionId != null && section.meta.videoIcon) {
                    sectionId = null
                }
            }

            // The H.264 URL is preferred, and videoUrl is used when it is null.
            VideoLauncherUtil.launchVideo(activity, fromSectionId, sectionId, item.legacyItem.idString, item.legacyItem, item.legacyItem.h264URL ?: item.legacyItem.videoUrl, navFrom, true, false, filter = filter)
            return
        } else if (targetItem is RoundupItem) {
            // Roundups only log an entry event with index 0, then continue to the generic path
            // below.
            UsageEvents.submitStoryRoundupEnter(section, item.legacyItem, 0)
        }

        // Layout links go to LinkOpener when the setting is on and either it isn't limited to wifi
        // or the device is on wifi. For example, with the setting on and wifi-only set while on
        // cellular, the item falls through to openSectionWithIntent.
        if (AppConfig.instance.openLayoutLinksInButton && (!AppConfig.instance.openLayoutLinksInButtonOnWifiOnly || FlipboardManager.instance.networkManager.isOnWifi)) {
            val uri = item.legacyItem.sourceURL
            // The trailing lambda gives LinkOpener the item-screen route through
            // openSectionWithIntent, with a null filter.
            LinkOpener.openLayoutLink(uri, activity, section, item.legacyItem, navFrom, true, item.isInGroup() || item.legacyItem.parentGroup != null, section.isMagazine, section.isBundle, promoted, filter) { openSectionWithIntent(activity, section, item, ad, pagesSinceLastAd, positionInRoundUp, launchedByFlipboard, view, navFrom, promoted, null) }
            return
        }
        openSectionWithIntent(activity, section, item, ad, pagesSinceLastAd, positionInRoundUp, launchedByFlipboard, view, navFrom, promoted, filter)
    }

    /**
     * Builds the item intent for the non-tablet generic path; whether to open inline is decided
     * from the activity and the item.
     */
    private fun openSectionWithIntent(
        activity: FlipboardActivity,
        section: Section,
        item: ValidItem<FeedItem>,
        ad: Ad?,
        pagesSinceLastAd: Int,
        positionInRoundUp: Int?,
        launchedByFlipboard: Boolean,
        view: View?,
        navFrom: String,
        promoted: Boolean,
        filter: UsageEvent.Filter?
    ) {
        val intent = IntentUtil.createItemIntent(activity, item.id, section.getTocRemoteId(), IntentUtil.shouldOpenInline(activity, item.legacyItem), navFrom, filter)
        // These extras are added only when the caller says Flipboard launched the flow; the first
        // one copies the activity's own flag.
        if (launchedByFlipboard) {
            intent.putExtra("launched_by_flipboard_activity", activity.isLaunchedByFlipboard)
            intent.putExtra("opened_from_seneca", true)
        }
        launchWithIntent(intent, item, ad, section, pagesSinceLastAd, positionInRoundUp, activity, view, promoted)
    }


    /**
     * Shared last step for every item-intent route; the intent must already name the item and
     * section.
     */
    private fun launchWithIntent(
        intent: Intent,
        item: ValidItem<FeedItem>,
        ad: Ad?,
        section: Section,
        pagesSinceLastAd: Int,
        positionInRoundUp: Int?,
        activity: FlipboardActivity,
        view: View?,
        promoted: Boolean
    ) {
        // pages_since_last_ad is always written, while the roundup position is written only when
        // the caller supplied one.
        intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
        intent.putExtra("extra_item_promoted", promoted)
        if (positionInRoundUp != null) {
            intent.putExtra("position_in_round_up_item_carousel", positionInRoundUp.toInt())
        }
        // Adds the legacy item to the section only if its id isn't there yet, so the section holds
        // the item the intent names without a duplicate.
        if (section.findItem(item.id) == null) {
            section.addItems(listOf(item.legacyItem))
        }

        if (FlipboardManager.instance.isTablet && view != null) {
            // The scale-up starts from the tapped view's full bounds, from 0,0 to its width and
            // height.
            val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
            IntentUtil.startActivityForItemWithOptions(activity, item.legacyItem, section, intent, 20034, options.toBundle())
        } else {
            IntentUtil.startActivityForItem(activity, item.legacyItem, section, intent, 20034)
            // ad is non-null only when dispatchItem unwrapped the native ad, so the image check
            // looks at the same inner item.
            val targetItem: ValidItem<*> = if (item is NativeAdItem && ad != null) item.item else item
            // Image items get the enter animation and, if their ad metrics list tap-to-expand
            // URLs, a logged expand metric.
            if (targetItem is ImageItem) {
                activity.overridePendingTransition(AnimationIds.ENTER, 0)
                val adMetricValues = targetItem.adMetricValues
                if (adMetricValues != null) {
                    val tapToExpandUrls = adMetricValues.tapToExpand
                    if (tapToExpandUrls != null) {
                        AdManager.logAdMetricSimple(tapToExpandUrls, ad, true, false)
                    }
                }
            }
        }
    }
}
