/*
 * Decides when a paged feed should fetch and place advertisements, and reports clicks, impressions
 * and metrics for them. The host calls reinitialize to reset counters and read whether ads are on,
 * then onPageLanded as each page lands and getNextAdToPlace when building pages. onPageLanded
 * counts pages since the last ad and, once pacing allows, calls requestAdForPage, which gathers
 * brand safety keys from upcoming groups and asks either Flint through AdRequests or DFP directly
 * through NativeAdHelper. Results arrive on the main thread in the observer from createAdCallback,
 * which stores a display ad in nextAd or hands a native ad to the listener as unseenAd. One
 * request runs at a time: pendingRequest is set while a fetch is live and cleared in doFinally,
 * and the static log methods feed usage events, Flint, tracking URLs and analytics.
 */
package flipboard.service;

import ads.AdHelper;
import ads.BrandSafetyKeys2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import dialogs.AlertDialogBuilder;
import dialogs.AlertDialogListener;

import kotlin.jvm.functions.Function1;

import app.experiments.ExperimentFlags;

import app.feed.CrashReporter;
import app.feed.NativeAdHelper;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.Floater;
import flipboard.gui.MessageBar;
import flipboard.gui.section.Group;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.Ad;
import flipboard.model.AdHints;
import flipboard.model.AdUnit;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.util.AdLinkOpener;
import flipboard.util.ImageManager;
import flipboard.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import oh.AdFlags;

import reactive.AdSubject;
import reactive.EmptyObserver;

import res.DimenRes;
import res.StringRes;

import routing.UrlRouter;

import io.reactivex.rxjava3.core.Observable;

import kotlin.Unit;

import toolbox.FileUtil;
import toolbox.IntentUtil;
import toolbox.StringFormatter;

import app.usage.UsageEvents;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

/**
 * The logic for getting, tracking, and discarding Advertisements.
 */
public class AdManager {
    public static final Logger log = Logger.create("admanager");
    /**
     * Collects clicked ads: logAdClick adds every non-null clicked ad, and logAdMetric adds the ad
     * when tapped is true and a section id is present.
     */
    public static final AdSubject<Ad> adTracker = new AdSubject<>();
    /**
     * Read once from the accessibility service on the first reinitialize and kept for the process;
     * null means not yet read. While true, reinitialize turns ads off.
     */
    private static Boolean touchExplorationEnabled;
    /**
     * Pacing in pages used when there is no section id or no pacing list for the section key.
     */
    private static int defaultAdPacing = 7;

    private final String sectionId;
    private final FeedItem feedItem;

    /**
     * The page index last landed on.
     */
    private volatile int currentPageIndex;
    /**
     * When true, onPageLanded never starts a fetch, though it still counts pages and logs
     * impressions.
     */
    public Boolean placementDisabled = false;
    /**
     * Request flags chosen by the factory methods and passed unchanged to every NativeAdHelper
     * call.
     */
    private final AdFlags adRequestOptions;

    /*
     * The fetched ad which hasn't been placed yet.
     */
    volatile PlacedAd nextAd;

    /**
     * Count of new pages landed since the last ad or reset; compared with an ad's
     * min_pages_before_shown to decide placement. reinitialize seeds it with pagesSpanned.
     */
    private volatile int pagesShownSinceLastAd;

    /**
     * Estimate of how many items were shown since the last ad, summed from the items added per page.
     */
    private volatile int itemsShownSinceLastAd;

    /**
     * The last ad that was placed.
     */
    volatile Ad lastPlacedAd;
    /**
     * Subscription for the fetch in flight, or null. While set, new requests are refused;
     * doFinally and clearPendingRequest set it back to null, and discardAd disposes it.
     */
    volatile Disposable pendingRequest;

    /**
     * Source of the screen size in pixels, used for ad dimensions and for choosing the best asset.
     */
    private ScreenSizeProvider screenSizeProvider;

    /**
     * Created only in reinitialize, so it is null until that first call.
     */
    private PlacedAdMap placedAds;
    /**
     * Counts ads passed through placement in onPageLanded; it selects the entry in the pacing list
     * and is sent as pageCounter + 1 with requests.
     */
    private int pageCounter;
    /**
     * Set by getNextAdToPlace when it hands out an ad carrying brand safety keys; while true
     * getNextAdToPlace returns null until setAdPaused(false).
     */
    private boolean adPaused = false;

    /**
     * Index of the last page shown.
     */
    private volatile int lastPageIndexShown;
    /**
     * Set when a fetch is due but too few pages have passed since the landed ad; a later
     * onPageLanded fires the fetch once pagesShownSinceLastAd reaches minPagesShownToFetchAd.
     */
    private boolean fetchPending = false;

    /**
     * Native ad handed to the listener but not yet landed on. While set, onPageLanded starts no
     * fetch and requestDfpAd refuses; landing on that exact ad object clears it.
     */
    public Ad unseenAd;
    /** A fetch was skipped while waiting for CCPA or GDPR consent; the consent listeners retry it. */
    public boolean pendingConsent = false;
    /**
     * Forwarded unchanged to AdHelper and NativeAdHelper with each request.
     */
    private boolean allowAdPlacement = true;

    /**
     * Page index of the last placed ad.
     */
    volatile int lastAdPageIndex;
    /**
     * False until reinitialize reads the preference and touch exploration state; onPageLanded,
     * getNextAdToPlace, hasAdReadyToPlace and discardAd return early while it is false.
     */
    private boolean adsEnabled;
    /**
     * Invoked on the main thread with each accepted ad from createAdCallback.
     */
    private Function1<PlacedAd, Object> adListener;

    /**
     * Private; callers use createForFeedItem or createForSection, which pick the AdFlags. Counters
     * keep their Java defaults until reinitialize runs.
     */
    private AdManager(String sectionId, FeedItem feedItem, AdFlags adRequestOptions, ScreenSizeProvider screenSizeProvider, Function1<PlacedAd, Object> adListener) {
        this.sectionId = sectionId;
        this.feedItem = feedItem;
        this.adRequestOptions = adRequestOptions;
        this.screenSizeProvider = screenSizeProvider;
        this.adListener = adListener;
    }

    /**
     * Starts one asynchronous Flint ad query and stores its subscription in pendingRequest. ad_key
     * and ad_event describe the previous ad's impression and are forwarded with the request
     * together with a timestamp. The query runs on the io scheduler, each returned Ad gets its
     * loading time, and the list is resolved by NativeAdHelper before the result reaches
     * createAdCallback on the main thread.
     */
    private synchronized void requestAdFromFlint(boolean skipPageCountingForFirst,
                                                 int ad_pos,
                                                 String ad_key,
                                                 int pages_since,
                                                 AdEvent2 ad_event,
                                                 List<String> trackingUrls,
                                                 List<String> renderTrackingUrls, BrandSafetyKeys2 brandSafetyKeys, boolean isBrandSafetyEnabled) {
        // Only one request at a time; a second call is reported as a non-fatal error and dropped,
        // so the call is a no-op while a fetch is in flight.
        if (pendingRequest != null) {
            RuntimeException error = new RuntimeException("Tried to get an ad when there was already a request in progress");
            error.printStackTrace();
            CrashReporter.logNonFatal(error, null);
            return;
        }
        long startTime = System.currentTimeMillis();
        log.info("[AD-REQUEST-START] Requesting ad from Flint...");
        // Partner id and service are only known for a manager built for a feed item; section
        // managers send null for both.
        String partnerId = feedItem != null ? feedItem.getPartnerID() : null;
        Account serviceAccount = feedItem != null ? FlipboardManager.getInstance().getCurrentUser().getAccount(feedItem.getService()) : null;
        String service = serviceAccount != null ? serviceAccount.getServiceId() : null;
        final Section section = FlipboardManager.getInstance().getCurrentUser().getSectionById(sectionId);
        // Only boards that have a root topic contribute one; every other section sends null.
        String rootTopic = (section != null && section.isBoard() && !section.isBoardWithNoRootTopic()) ? section.getMeta().getRootTopic() : null;
        // When neither key nor event is given, key, event and timestamp are all sent as null.
        // Example: ad_key set and ad_event null sends the key, a null event and the current time.
        boolean hadAdInfo = ad_key != null || ad_event != null;

        final Pair<Integer, Integer> adDimensions = getAdDimensions();
        final int width = adDimensions.first;
        final int height = adDimensions.second;

        AdHints adHints = section != null ? section.getMeta().getAdHints() : null;
        AdUnit dfpAdUnit = adHints != null ? NativeAdHelper.findDfpAdUnit(adHints) : null;
        // With pageCounter 0 after reinitialize, the first request passes 1 as its page count.
        Map<String, Object> targeting = AdHelper.buildAdRequestParams(false, false, this.pageCounter + 1, allowAdPlacement, dfpAdUnit, brandSafetyKeys, isBrandSafetyEnabled);
        // pages_since of 0 or less is sent as null, and skipPageCountingForFirst false is sent as
        // null rather than false.
        pendingRequest = AdRequests.fetchAdQuery(sectionId, partnerId, renderTrackingUrls, ad_pos, hadAdInfo ? ad_key : null,
                hadAdInfo && ad_event != null ? ad_event.key : null, hadAdInfo ? System.currentTimeMillis() : null,
                pages_since > 0 ? pages_since : null, service, rootTopic, skipPageCountingForFirst ? skipPageCountingForFirst : null, false, false, targeting, allowAdPlacement, null)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doOnNext(new Consumer<FlintObject>() {
                    @Override
                    public void accept(FlintObject flintObject) {
                        // An empty or missing ads list becomes an error, which ends in the
                        // callback's onError log and clears pendingRequest through doFinally.
                        if (flintObject.ads == null || flintObject.ads.isEmpty()) {
                            throw new RuntimeException("No ad key in result object:");
                        }
                    }
                })
                .flatMap(new Function<FlintObject, Observable<PlacedAd>>() {
                    @Override
                    public Observable<PlacedAd> apply(FlintObject flintObject) {
                        Ad adFirst = null;
                        // adFirst is the first ad that is not a dfp_redirect; every ad, redirects
                        // included, gets the elapsed time since the request started.
                        for (Ad ad : flintObject.ads) {
                            if (adFirst == null && !"dfp_redirect".equals(ad.sub_type)) {
                                adFirst = ad;
                            }

                            long loadingTime = System.currentTimeMillis() - startTime;
                            ad.setLoadingTime(loadingTime);
                        }
                        // A priced first ad, one with flcpm, goes through getSingleAdObservable;
                        // otherwise all ads go to getNetworkAdsObservable.
                        if (adFirst != null && adFirst.flcpm != null) {
                            return NativeAdHelper.getSingleAdObservable(flintObject.ads, width, height, false, allowAdPlacement, false, adRequestOptions, section, feedItem, pageCounter + 1, brandSafetyKeys, isBrandSafetyEnabled);
                        } else {
                            return NativeAdHelper.getNetworkAdsObservable(flintObject.ads, width, height, false, allowAdPlacement, false, adRequestOptions, section, feedItem, pageCounter + 1, brandSafetyKeys, isBrandSafetyEnabled);
                        }
                    }
                })
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(new io.reactivex.rxjava3.functions.Action() {
                    @Override
                    public void run() {
                        // doFinally runs on completion, error and disposal alike, so a failed or
                        // cancelled request never blocks the next one.
                        pendingRequest = null;
                    }
                })
                .subscribeWith(createAdCallback());
        // The previous ad's impression tracking URLs fire only for an IMPRESSION event, right
        // after the request starts, without waiting for its result.
        if (ad_event == AdEvent2.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
            fireTrackingUrls(trackingUrls);
        }
    }

    /**
     * Returns an integer pair representing the range (inclusive) that the Brand Safety data should be gathered.
     *
     * @return Return a null instance if no Brand Safety should be collected.
     */
    private Pair<Integer, Integer> getAdInsertionRange(Boolean justStartedFlipping) {
        int pacing = getAdPacing2();

        int resultMin = Math.max(lastAdPageIndex + pacing, lastPageIndexShown) + 1;
        if (justStartedFlipping) {
            resultMin = lastPageIndexShown + AdHelper.getAdPrepFlipping() + 1;
        }
        if (AdHelper.isBrandSafetyEnabled(false)) {
            return new Pair<>(Integer.valueOf(resultMin), resultMin + AdHelper.getAdInsertionRangeFlipping() - 1);
        }
        return null;
    }

    /**
     * Compute the "pacing" - how many pages the AdManager should wait before placing the next ad.
     */
    private int getAdPacing2() {
        boolean isArticle = feedItem != null;

        return getAdPacingForSection(sectionId, pageCounter, false, isArticle);
    }

    /**
     * Compute the "pacing" - how many pages the AdManager should wait before placing the next ad.
     */
    public static int getAdPacingForSection(String sectionId, int pageCounter, boolean fullscreen, boolean isArticle) {
        if (sectionId == null) {
            return defaultAdPacing;
        }

        String sectionKey = getPacingSectionKey(sectionId, isArticle);

        final Map<String, List<Integer>> pacing;
        if (fullscreen) {
            pacing = AppConfig.getConfigSetting().getAdPacingNGL();
        } else {
            pacing = AppConfig.getConfigSetting().getAdPacing();
        }

        List<Integer> pacingSection;

        // Override if the ad pacing override experiments are set.
        Integer overrideMin = ExperimentFlags.INSTANCE.getAdPacingOverrideMin();
        Integer overrideMax = ExperimentFlags.INSTANCE.getAdPacingOverrideMax();
        if (overrideMin != null && overrideMax != null) {
            pacingSection = FileUtil.asList(overrideMin, overrideMax);
        } else {
            pacingSection = pacing.get(sectionKey);
        }

        // A section key missing from the config falls back to defaultAdPacing.
        if (pacingSection == null) {
            return defaultAdPacing;
        } else {
            if (pageCounter >= pacingSection.size()) {
                pageCounter = pacingSection.size() - 1;
            }
            return pacingSection.get(pageCounter);
        }
    }

    /**
     * Gets the key in the prefs used for this section
     */
    private static String getPacingSectionKey(String sectionId, boolean isArticle) {
        String sectionKey;
        if ("auth/flipboard/coverstories".equals(sectionId)) {
            sectionKey = "homefeed";
        } else if (isArticle) {
            sectionKey = "article";
        } else {
            sectionKey = "feed";
        }
        return sectionKey;
    }

    /**
     * Creates the observer that receives fetched ads.
     *
     * @return {@link EmptyObserver<PlacedAd>}
     */
    private EmptyObserver<PlacedAd> createAdCallback() {
        return new EmptyObserver<PlacedAd>() {
            @Override
            public void onError(Throwable error) {
                log.error("QUERY FAIL %s", error.getMessage());
            }

            @Override
            public void onNext(PlacedAd placedAd) {
                // Pacing is stamped onto the ad on arrival, so both minimum counts use the value
                // current at receipt, not at request time.
                int pacing = getAdPacing2();
                placedAd.ad.min_items_before_shown = pacing;
                placedAd.ad.min_pages_before_shown = pacing;

                boolean adAccepted = false;
                Ad.Asset bestAsset = null;
                // The lock pairs with the synchronized request and placement methods, so nextAd is
                // claimed only while it is empty.
                synchronized (AdManager.this) {
                    if (placedAd.ad != null && nextAd == null) {
                        placedAd.ad.setTime(System.currentTimeMillis());
                        // Only display ads become nextAd with a chosen asset; native ads are
                        // accepted without touching nextAd.
                        if (!placedAd.ad.isNative()) {
                            Point point = screenSizeProvider.getScreenSize();
                            // A zero dimension from the provider falls back to the device screen
                            // size from IntentUtil.
                            if (point.x == 0 || point.y == 0) {
                                point.set(IntentUtil.getScreenWidth(), IntentUtil.getScreenHeight());
                            }
                            placedAd.asset = placedAd.ad.getBestAssetToDisplay(point.x, point.y, false);
                            nextAd = placedAd;
                            bestAsset = placedAd.asset;
                        }
                        adAccepted = true;
                    }
                }
                log.info("[AD-RECEIVED] Got an Ad: ad type=" + placedAd.ad.ad_type + ", min_pages_before_shown=" + placedAd.ad.min_pages_before_shown);
                if (adAccepted) {
                    // A native ad is delivered only when no earlier native ad is still unseen;
                    // otherwise it is logged as UNPLACED and dropped.
                    if (placedAd.ad.isNative()) {
                        if (unseenAd == null) {
                            lastPlacedAd = placedAd.ad;
                            unseenAd = placedAd.ad;
                            adListener.invoke(placedAd);
                        } else {
                            AdManager.logImpression(placedAd.ad.getImpressionValue(), AdEvent2.UNPLACED, placedAd.ad.impression_tracking_urls, false, placedAd.ad, null);
                        }
                    } else {
                        adListener.invoke(placedAd);
                    }
                } else if (placedAd.ad != null) {
                    AdManager.logImpression(placedAd.ad.getImpressionValue(), AdEvent2.UNPLACED, placedAd.ad.impression_tracking_urls, false, placedAd.ad, null);
                }

                // The chosen display asset is loaded as bytes at once and the result discarded, so
                // the image is fetched before its page is built.
                if (bestAsset != null) {
                    Observable<?> prefetch = ImageManager.create(FlipboardManager.getInstance().getContext()).loadUrl(bestAsset.url).loadBytes();
                    if (prefetch != null) {
                        prefetch.subscribe(new EmptyObserver<Object>());
                    }
                }
            }
        };
    }

    /**
     * Width and height come back in dp via IntentUtil.pxToDp, with the status bar height taken off
     * the pixel height first.
     */
    private Pair<Integer, Integer> getAdDimensions() {
        Point size = this.screenSizeProvider.getScreenSize();
        Context context = FlipboardManager.getInstance().getContext();
        int statusBarHeight = FlipboardManager.getInstance().getResources().getDimensionPixelSize(DimenRes.STATUS_BAR_HEIGHT);
        int width = IntentUtil.pxToDp(size.x, context);
        int height = IntentUtil.pxToDp(size.y - statusBarHeight, context);
        return new Pair<>(width, height);
    }

    /**
     * Collects tags, keywords, adjacent topics and source URLs from every item in the groups of
     * the insertion range, marking each visited group isBrandSafetyOk. When brand safety is off,
     * or the groups don't reach the end of the range, all four sets come back empty. Null source
     * URLs are dropped.
     */
    private BrandSafetyKeys2 gatherBrandSafetyTags(List<Group> groups, Boolean justStartedFlipping) {
        Set<String> brandSafetyTagsSet = new HashSet<>();
        Set<String> brandSafetyKeywordsSet = new HashSet<>();
        Set<String> brandSafetyAdjacentTopicSet = new HashSet<>();
        Set<String> brandSafetyUrls = new HashSet<>();

        Pair<Integer, Integer> range = getAdInsertionRange(justStartedFlipping);
        log.d("[REQUEST-PREPARE] Gathering Brand Safety Tags, groupedItems " + (groups != null ? groups.size() : 0));
        // shouldFetchForRange guarantees groups has more than range.second entries, which keeps
        // every get below in bounds.
        if (shouldFetchForRange(groups, justStartedFlipping) && range != null) {
            log.d("Brand Safety Ad insertion range {" + range.first + " , " + range.second + "}");

            // The loop starts one page before the range start, so range 11 to 13 reads groups 10
            // through 13.
            int i = 0;
            if (range.first > 0) {
                i = range.first - 1;
            }

            for (; i <= range.second; i++) {
                Group nextGroup = groups.get(i);
                nextGroup.isBrandSafetyOk = true;
                for (FeedItem item : nextGroup.getItems()) {
                    brandSafetyTagsSet.addAll(item.getBrandSafetyTags());
                    brandSafetyKeywordsSet.addAll(item.getBrandSafetyKeywords());
                    brandSafetyAdjacentTopicSet.addAll(item.getBrandSafetyAdjacentTopics());
                    brandSafetyUrls.add(item.getSourceURL());
                    log.d(">>> Brand Safety page index " + i + " item: " + item.getStrippedTitle());
                }
            }
        }
        return new BrandSafetyKeys2(brandSafetyTagsSet, brandSafetyKeywordsSet, brandSafetyAdjacentTopicSet,
                brandSafetyUrls.stream().filter(Objects::nonNull).collect(Collectors.<String>toSet()));
    }


    /**
     * True when brand safety is off and there is no range, or when enough groups exist to cover
     * the whole range. Example: range end 13 needs at least 14 groups, and a null list fails.
     */
    private boolean shouldFetchForRange(List<Group> groups, Boolean justStartedFlipping) {
        Pair<Integer, Integer> range = getAdInsertionRange(justStartedFlipping);
        return range == null || groups != null && groups.size() > range.second;
    }

    /**
     * Get the index at which the last ad was shown.
     */
    public int getLastAdPageIndex() {
        return lastAdPageIndex;
    }

    public int getLastPageIndexShown() {
        return lastPageIndexShown;
    }

    public int getPagesShownSinceLastAd() {
        return pagesShownSinceLastAd;
    }

    /**
     * Routes a click URI: deep links and market URIs open as a VIEW intent; flipboard URIs open a
     * section, offer to add one, or go to the URL handler; web URLs go through UrlRouter when it
     * accepts them. Each fallback opens the link with AdLinkOpener. A null URI, or one matching
     * none of these, does nothing.
     */
    public static void handleAdClick(final FlipboardActivity activity, final Section section, final Ad ad, final String uri) {
        if (uri != null) {
            if (ad.deeplink_clicks || uri.startsWith("market:")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                if (section != null) {
                    intent.putExtra("extra_origin_section_id", section.getSectionId());
                }
                intent.putExtra("flipboard_nav_from", "advertisement");
                activity.startActivity(intent);
            } else if (uri.startsWith("flipboard:")) {
                final Uri flipboardUri = Uri.parse(uri);
                // The last path segment is taken as the section id, while the URI host selects the
                // action.
                String host = flipboardUri.getLastPathSegment();
                if ("showSection".equalsIgnoreCase(flipboardUri.getHost())) {
                    if (!TextUtils.isEmpty(host)) {
                        final String title = flipboardUri.getQueryParameter("title");
                        final String artUrl = flipboardUri.getQueryParameter("imageURL");
                        String ref = flipboardUri.getQueryParameter("referrer");
                        // Without a referrer query parameter the navigation is attributed to
                        // advertisement.
                        if (TextUtils.isEmpty(ref)) {
                            ref = "advertisement";
                        }
                        SectionNavigator.fromSectionIdWithAd(host, null, title, "flipboard", artUrl, ad, section).openSection(activity, ref);
                    }
                } else if ("addsection".equalsIgnoreCase(flipboardUri.getHost())) {
                    if (!TextUtils.isEmpty(host)) {
                        AlertDialogBuilder builder = new AlertDialogBuilder();
                        builder.setTitle(activity.getString(StringRes.ADD_SECTION_TITLE));
                        String title = flipboardUri.getQueryParameter("title");
                        if (TextUtils.isEmpty(title)) {
                            builder.setMessage(activity.getString(StringRes.ADD_SECTION_MESSAGE));
                        } else {
                            builder.setMessage(StringFormatter.format(activity.getString(StringRes.ADD_SECTION_MESSAGE_WITH_TITLE), title));
                        }
                        builder.setPositiveButton(StringRes.ADD_SECTION_POSITIVE);
                        builder.setNegativeButton(StringRes.ADD_SECTION_NEGATIVE);
                        // The section is added only after the user confirms, by handing the
                        // original URI to FlipboardUrlHandler.
                        builder.setListener(new AlertDialogListener() {
                            @Override
                            public void onConfirm(androidx.fragment.app.DialogFragment fragment) {
                                FlipboardUrlHandler.handleUri(activity, flipboardUri);
                            }
                        });
                        builder.show(activity, "ad_follow_section");
                    }
                } else if (!FlipboardUrlHandler.tryHandleUri(activity, flipboardUri, "advertisement", null)) {
                    AdLinkOpener.openLink(activity, uri, ad, section);
                }
            } else if (Patterns.WEB_URL.matcher(uri).matches()) {
                // UrlRouter receives a callback that opens the link with AdLinkOpener.
                if (UrlRouter.canHandle(uri, false, null, null, false, false, false, true)) {
                    UrlRouter.handle(uri, activity, section, null, "advertisement", false, false, () -> {
                        AdLinkOpener.openLink(activity, uri, ad, section);
                        return null;
                    });
                } else {
                    AdLinkOpener.openLink(activity, uri, ad, section);
                }
            }
        }
    }

    /**
     * Formats one asset as key : text for the non-fatal report built in logAdImpression.
     */
    private static String formatCustomFormatField(NativeCustomFormatAd ad, String key) {
        return String.format("%s : %s", key, ad.getText(key));
    }

    private void clearPendingRequest() {
        pendingRequest = null;
    }

    /**
     * Native ads use the landed index as their page, other ads their stored page. The ad is placed
     * only if that page is at least two past lastAdPageIndex, which then advances, to one less for
     * a no-ad. Example: lastAdPageIndex 4 and page 6 places it and sets 6, or 5 for a no-ad; page
     * 5 does nothing.
     */
    private void placeAdIfPastPage(Ad ad, int index, Function1<Ad, Unit> placeAd) {
        final int page = ad.isNative() ? index : ad.getPage();

        if (page > lastAdPageIndex + 1) {
            if (placeAd != null) {
                placeAd.invoke(ad);
            }
            lastAdPageIndex = ad.isNoAd() ? page - 1 : page;
        }
    }

    /**
     * Logs an analytics event for an ad event.
     */
    private static void logAnalyticsEvent(Ad ad, AdEvent2 adEvent2) {
        String impressionEvent = null;
        switch (adEvent2) {
            case IMPRESSION:
                impressionEvent = "see_ad";
                break;
            case SKIPPED:
                impressionEvent = "skipped_ad";
                break;
            case UNPLACED:
                impressionEvent = "unplaced_ad";
                break;
        }
        Bundle eventBundle = new Bundle();
        eventBundle.putString("content_type", ad.ad_type);
        FlipboardManager.getInstance().getAnalytics().logEvent(impressionEvent, eventBundle);
    }

    /**
     * Each non-empty URL is fetched once through the sync manager for the current user; empty
     * entries are skipped. The list itself must not be null.
     */
    public static void fireTrackingUrls(List<String> trackingUrls) {
        for (String url : trackingUrls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            FlipboardManager.getInstance().getSyncManager().fetchUrl(FlipboardManager.getInstance().getCurrentUser(), url);
        }
    }

    /**
     * The custom-format ad records its own click for the asset key on the main thread, then the
     * normal click logging runs.
     */
    public static void logAdClickWithCallback(final String sectionId, final List<String> clickTrackingUrls, final Ad ad, final NativeCustomFormatAd nativeAd, String key, boolean launchAd) {
        if (nativeAd != null) {
            IntentUtil.runOnMain(new Runnable() {
                @Override
                public void run() {
                    nativeAd.performClick(key);
                }
            });
        }
        logAdClick(sectionId, clickTrackingUrls, ad, launchAd);
    }

    /**
     * Reports one click to usage events, to Flint when the config allows and a section id is
     * present, to the click tracking URLs, to adTracker and to analytics. The Flint call runs on
     * io and only logs failures.
     */
    public static void logAdClick(final String sectionId, final List<String> clickTrackingUrls, final Ad ad, boolean launchAd) {
        log.info("logging ad click");

        UsageEvents.submitAdClick(ad);

        if (AppConfig.getConfigSetting().getSendAdUsageEventsToFlint() &&
                !TextUtils.isEmpty(sectionId)) {
            AdRequests.trackAdClick(sectionId, System.currentTimeMillis(), launchAd)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .subscribe(new EmptyObserver<FlintObject>() {
                        @Override
                        public void onError(Throwable error) {
                            log.warning("ad click request failed with error: %s", error.getMessage());
                        }
                    });

        }

        if (clickTrackingUrls != null && !clickTrackingUrls.isEmpty()) {
            fireTrackingUrls(clickTrackingUrls);
        }

        if (ad != null) {
            adTracker.add(ad);
        }

        Bundle eventBundle = new Bundle();
        if (ad != null) {
            eventBundle.putString("content_type", ad.ad_type);
        }

        FlipboardManager.getInstance().getAnalytics().logEvent("click_ad", eventBundle);
    }

    /**
     * Logs at most once per ad, returning early when impressionLogged is set. For an IMPRESSION of
     * a custom-format ad it records the impression on the UI thread and, except for one excluded
     * format id, starts open measurement on the view. Usage, Flint and render tracking run only
     * when sectionId is non-null.
     */
    private static void logAdImpression(final String sectionId, final long impressionMs, final AdEvent2 adEvent, final List<String> renderTrackingUrls, boolean launchAd, final Ad ad, final View adView) {
        if (ad.impressionLogged) {
            return;
        }
        if (ad.item != null && ad.item.getDfpNativeCustomTemplateAd() != null && adEvent == AdEvent2.IMPRESSION) {
            ad.impressionLogged = true;
            final NativeCustomFormatAd nativeCustomFormatAd = ad.item.getDfpNativeCustomTemplateAd();
            FlipboardManager.getInstance().runOnUi(new Runnable() {
                @Override
                public void run() {
                    ad.item.getDfpNativeCustomTemplateAd().recordImpression();
                }
            });
            if (nativeCustomFormatAd != null && !"11863818".equals(nativeCustomFormatAd.getCustomFormatId())) {
                NativeCustomFormatAd.DisplayOpenMeasurement openMeasurement = null;
                try {
                    openMeasurement = nativeCustomFormatAd.getDisplayOpenMeasurement();
                } catch (Exception e) {
                    List<String> availableAssets = nativeCustomFormatAd.getAvailableAssetNames();
                    String fields = availableAssets.stream().map(key -> formatCustomFormatField(nativeCustomFormatAd, key))
                            .collect(Collectors.joining("-"));
                    CrashReporter.logNonFatal(e, String.format("%s - %s", fields, nativeCustomFormatAd.getCustomFormatId()));
                }
                // Measurement needs a view; a null adView still logs the impression without it.
                if (openMeasurement != null && adView != null) {
                    openMeasurement.setView(adView);
                    openMeasurement.start();
                }
            }
        }

        if (sectionId != null) {
            ad.impressionLogged = true;
            // The context comes from the ad view when there is one, else from the app.
            Context context = adView != null ? adView.getContext() : FlipboardManager.getInstance().getContext();
            UsageEvents.submitAdImpression(ad, sectionId, adEvent, context);

            if (AppConfig.getConfigSetting().getSendAdUsageEventsToFlint()) {
                AdRequests.trackAdImpression(sectionId, adEvent != null ? adEvent.key : null,
                        impressionMs, launchAd, ad.impressionReason).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                        .subscribe(new EmptyObserver<FlintObject>() {
                            @Override
                            public void onError(Throwable error) {
                                log.error("IMPRESSION FAIL %s", error.getMessage());
                            }
                        });

            }

            // Render tracking URLs fire only for real impressions, not for skipped or unplaced
            // events.
            if (adEvent == AdEvent2.IMPRESSION && renderTrackingUrls != null && !renderTrackingUrls.isEmpty()) {
                fireTrackingUrls(renderTrackingUrls);
            }
        }

        // A SKIPPED or UNPLACED event with a null sectionId leaves impressionLogged false, so no
        // analytics event is sent.
        if (ad.impressionLogged) {
            logAnalyticsEvent(ad, adEvent);
        }
    }

    /**
     * Stamps the current time and delegates.
     */
    public static void logImpression(String sectionId, AdEvent2 adEvent2, List<String> renderTrackingUrls, boolean launchAd, Ad ad, View adView) {
        logAdImpression(sectionId, System.currentTimeMillis(), adEvent2, renderTrackingUrls, launchAd, ad, adView);
    }

    /**
     * Sends a metric to Flint only when the section id is non-empty, passing autoScanned as 1, 0
     * or null. Tapped ads go to adTracker only inside that same check.
     */
    private static void logAdMetric(String sectionId, long timeMs, long viewTime, Integer debugTapped, Ad ad, boolean tapped, Integer macroIndex, Boolean autoScanned, boolean openedAd) {
        if (!TextUtils.isEmpty(sectionId)) {
            log.info("logging ad metric: " + sectionId);

            AdRequests.trackAdMetric(sectionId, viewTime, timeMs, debugTapped, macroIndex, autoScanned != null ? (autoScanned ? 1 : 0) : null, openedAd)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .subscribe(new EmptyObserver<FlintObject>() {
                        @Override
                        public void onError(Throwable error) {
                            log.error("IMPRESSION FAIL %s", error.getMessage());
                        }
                    });

            if (tapped && ad != null) {
                adTracker.add(ad);
            }
        }
    }

    public static void logAdMetricForAd(String sectionId, long val, Ad ad, boolean tapped, Boolean autoScanned, boolean openedAd) {
        logAdMetric(sectionId, System.currentTimeMillis(), val, null, ad, tapped, null, autoScanned, openedAd);
    }

    /**
     * Same as logAdMetricForAd with a view time of 0.
     */
    public static void logAdMetricNoTime(String sectionId, Ad ad, boolean tapped, Boolean autoScanned, boolean openedAd) {
        logAdMetric(sectionId, System.currentTimeMillis(), 0, null, ad, tapped, null, autoScanned, openedAd);
    }


    /**
     * autoScanned is unknown here and is sent as null.
     */
    public static void logAdMetricSimple(String sectionId, Ad ad, boolean tapped, boolean openedAd) {
        logAdMetricNoTime(sectionId, ad, tapped, null, openedAd);
    }

    /**
     * Gathers brand safety keys, then asks DFP directly on phones with the direct-request
     * preference, or Flint otherwise. With Flint, a last seen ad whose impression is not yet
     * logged has its impression value, tracking URLs and the given event attached, and is marked
     * logged here so that impression is not reported twice.
     */
    private synchronized void requestAdForPage(boolean skipPageCountingForFirst,
                                               int ad_pos,
                                               Ad lastSeenAd,
                                               int pages_since,
                                               AdEvent2 ad_event,
                                               List<String> trackingUrls,
                                               List<Group> groups, Boolean justStartedFlipping) {
        BrandSafetyKeys2 brandSafetyKeys = gatherBrandSafetyTags(groups, justStartedFlipping);

        log.d("Brand Safety Tags " + brandSafetyKeys.getTags().toString() + " Keywords:" + brandSafetyKeys.getKeywords().toString() + " Adjacent topics:" + brandSafetyKeys.getAdjacentTopics().toString());

        String lastimpression = null;
        AdEvent2 event = null;
        List<String> lastAdTrackingUrls = null;
        boolean requestDirect = FlipboardManager.getInstance().getPrefs().getBoolean("pref_key_enable_dfp_direct_request", false);
        // On the direct DFP path, lastSeenAd, ad_event and both tracking URL lists are not used.
        if (FlipboardManager.getInstance().isPhone() && requestDirect) {
            requestDfpAd(brandSafetyKeys, justStartedFlipping);
        } else {
            if (lastSeenAd != null && !lastSeenAd.impressionLogged) {
                lastimpression = lastSeenAd.getImpressionValue();
                lastAdTrackingUrls = lastSeenAd.impression_tracking_urls;
                lastSeenAd.impressionLogged = true;
                event = ad_event;
            }

            requestAdFromFlint(skipPageCountingForFirst, ad_pos, lastimpression, pages_since, event, lastAdTrackingUrls, trackingUrls, brandSafetyKeys, justStartedFlipping);
        }
    }

    /**
     * index goes in the debugTapped argument and dismissType in macroIndex, with no ad and no tap.
     */
    public static void logAdMetricWithInteger(String sectionId, long val, Integer index, Integer dismissType, boolean openedAd) {
        logAdMetric(sectionId, System.currentTimeMillis(), val, index, null, false, dismissType, null, openedAd);
    }

    /**
     * Manager for ads inside an article: keeps the feed item for partner, service and pacing, and
     * uses non-content-card flags.
     */
    public static AdManager createForFeedItem(String sectionId, FeedItem feedItem, ScreenSizeProvider screenSizeProvider, Function1<PlacedAd, Object> adListener) {
        final boolean contentCard = false;
        AdFlags adRequestOptions = new AdFlags(contentCard, false, true, false);
        return new AdManager(sectionId, feedItem, adRequestOptions, screenSizeProvider, adListener);
    }

    /**
     * Manager for a section feed with no feed item, so pacing uses the feed or homefeed list, with
     * content-card flags.
     */
    public static AdManager createForSection(String sectionId, ScreenSizeProvider screenSizeProvider, Function1<PlacedAd, Object> adListener) {
        final boolean contentCard = true;
        AdFlags adRequestOptions = new AdFlags(contentCard, true, true, true);
        return new AdManager(sectionId, null, adRequestOptions, screenSizeProvider, adListener);
    }

    /**
     * Builds one placeholder native ad of sub type dfp_redirect and lets NativeAdHelper resolve
     * it, feeding the result into createAdCallback. Refuses, with a non-fatal report, while a
     * request is pending or a native ad is unseen.
     */
    private synchronized void requestDfpAd(BrandSafetyKeys2 brandSafetyKeys, boolean justStartedFlipping) {
        if (pendingRequest != null || unseenAd != null) {
            RuntimeException error = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            error.printStackTrace();
            CrashReporter.logNonFatal(error, null);
            return;
        }

        log.info("[AD-REQUEST-START] Requesting Ad from DFP...");
        final Section section = FlipboardManager.getInstance().getCurrentUser().getSectionById(sectionId);

        final Pair<Integer, Integer> adDimensions = getAdDimensions();
        final int width = adDimensions.first;
        final int height = adDimensions.second;
        List<Ad> ads = new ArrayList<>();
        Ad ad = new Ad();
        ad.ad_type = "native";
        ad.sub_type = "dfp_redirect";
        FeedItem item = new FeedItem();
        item.setType("dfp-redirect");
        ad.item = item;
        ads.add(ad);

        pendingRequest = NativeAdHelper.getNetworkAdsObservable(ads, width, height, false, allowAdPlacement, false, adRequestOptions, section, feedItem, pageCounter + 1, brandSafetyKeys, justStartedFlipping)
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doFinally(() -> AdManager.this.clearPendingRequest())
                .subscribeWith(createAdCallback());
    }

    /**
     * Called anytime a page lands. IF there is an ad for the page then it will be paced accordingly.
     */
    public void onPageLanded(int index, Ad adForPage, int itemsAddedToPage, final FlipboardActivity activity, List<String> renderTrackingUrls, List<Group> groups, Function1<Ad, Unit> placeAd) {
        if (!adsEnabled) {
            return;
        }
        boolean fetchNextAd = false;

        // Ads on pages flipped over between currentPageIndex and index are logged as SKIPPED, and
        // each bumps pageCounter, which moves pacing along its list.
        for (PlacedAd placedAd : placedAds.getAdsBetweenPages(currentPageIndex, index)) {
            placeAdIfPastPage(placedAd.ad, index, placeAd);
            AdManager.logImpression(placedAd.ad.getImpressionValue(), AdEvent2.SKIPPED, placedAd.ad.impression_tracking_urls, false, placedAd.ad, null);
            pageCounter++;
        }
        // The ad on the landed page also advances pageCounter, but only when a placeAd callback is
        // supplied.
        if (placeAd != null && adForPage != null) {
            placeAdIfPastPage(adForPage, index, placeAd);
            pageCounter++;
        }
        Ad prevAdLanded = null;
        int pagesSinceLastAdAtLastAdPage = -1;
        int minPagesShownToFetchAd;
        int pacing = getAdPacing2();
        // The fetch threshold is pacing minus ad prep, clamped to 0..pacing, or 0 when ad prep is
        // -1. Example: pacing 7 and prep 3 give 4; prep 10 clamps to 0.
        int adPrepFlipping = AdHelper.getAdPrepFlipping();
        if (adPrepFlipping == -1) {
            minPagesShownToFetchAd = 0;
        } else {
            minPagesShownToFetchAd = FileUtil.clamp(pacing - adPrepFlipping, 0, pacing);
        }
        synchronized (this) {
            currentPageIndex = index;
            // Identity comparison: only the exact object handed out as unseenAd counts.
            boolean hasLandedOnLastAd = adForPage != null && adForPage == unseenAd;
            if (hasLandedOnLastAd) {
                unseenAd = null;
                log.d("landed on ad, making it no longer unseen: %s", adForPage);
            }
            if (adForPage != null) {
                prevAdLanded = adForPage;
                // True when nothing has been shown since reset, or the ad's page lies past every
                // page shown so far. Landing again on an ad already passed does not start a
                // fetch.
                boolean landedOnLastAdForFirstTime = lastPlacedAd != null && (lastPageIndexShown == -1 || index > lastPageIndexShown);
                // A fetch starts only when nothing is queued, in flight, unseen or already
                // pending.
                if (nextAd == null && pendingRequest == null && landedOnLastAdForFirstTime && unseenAd == null && !fetchPending) {
                    log.info("landed last ad at index %s, minPagesShownToFetchAd %s", index, minPagesShownToFetchAd);
                    if (minPagesShownToFetchAd == 0) {
                        fetchNextAd = true;
                    } else { // Wait for a later page to do the request
                        fetchPending = true;
                    }
                    // restart page counting from the landed ad
                    pagesShownSinceLastAd = 0;
                    itemsShownSinceLastAd = 0;
                    lastPageIndexShown = index;
                }
            } else {
                // Only forward moves onto unseen pages count; flipping back to a seen page changes
                // nothing.
                if (lastPageIndexShown < 0 || index > lastPageIndexShown) {
                    pagesShownSinceLastAd += 1;
                    itemsShownSinceLastAd += itemsAddedToPage;
                    lastPageIndexShown = index;
                }
                if (nextAd == null && pendingRequest == null && unseenAd == null) {
                    // Before any ad was placed, the first non-ad page fetches at once unless the
                    // config disables render-rate flips before the first ad.
                    if (lastPlacedAd == null && !AppConfig.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd()) {
                        fetchNextAd = true;
                        log.info("landed on first flip");
                    } else if (!fetchPending) {
                        // Flipped past the last ad: restart page counting
                        if (lastPlacedAd != null && index >= lastPlacedAd.getPage()) {
                            log.info("resetting page counting because we skipped past last ad, page index %s, minPagesShownToFetchAd=%s", index, minPagesShownToFetchAd);
                            // The current page counts as the first page since the ad, so the
                            // threshold test is <= 1 and Flint is told 0 pages since.
                            pagesShownSinceLastAd = 1;
                            lastPageIndexShown = index;
                            itemsShownSinceLastAd = itemsAddedToPage;
                            if (minPagesShownToFetchAd <= 1) {
                                fetchNextAd = true;
                            } else {
                                fetchPending = true;
                            }
                            pagesSinceLastAdAtLastAdPage = 0;
                        }
                    } else {
                        // A pending fetch fires once enough pages have passed since the landed ad.
                        // Example: threshold 4, set pending on the ad page; the fourth new page
                        // triggers it.
                        if (pagesShownSinceLastAd >= minPagesShownToFetchAd) {
                            fetchNextAd = true;
                        }
                    }
                }
            }
            // Even a due fetch is cancelled when placement is disabled or, with brand safety on,
            // the groups don't yet cover the insertion range; fetchPending then stays set.
            if (fetchNextAd && !placementDisabled) {
                fetchNextAd = shouldFetchForRange(groups, false);
            } else {
                fetchNextAd = false;
            }
        }
        log.info("landed on page index=%s landedOnAd=%s, fetchNextAd=%s, pendingFetchAd=%s, pagesShownSinceLastAd=%s lastPageIndexShown=%s, groupedItems %s, itemsShownSinceLastAd=%s unseenNativeAd=%s nextAdToPlace=%s",
            index, adForPage != null, fetchNextAd, fetchPending, pagesShownSinceLastAd, lastPageIndexShown, groups != null ? groups.size() : 0, itemsShownSinceLastAd, this.unseenAd != null ? "true" : "false", nextAd != null ? nextAd.ad : null);

        final AdEvent2 event = AdEvent2.IMPRESSION;
        boolean addImpressionTracker = true;
        // For VAST, MRAID and custom-format ads this method attaches or logs no impression.
        if (adForPage != null && adForPage.item != null && (adForPage.item.getVAST() != null || adForPage.item.isMraidAd() || adForPage.item.isMraidAdx() || adForPage.item.getDfpNativeCustomTemplateAd() != null)) {
            addImpressionTracker = false;
        }
        if (fetchNextAd) {
            fetchPending = false;
            // Unless the skipped-past-ad branch set it to 0, Flint is told the current
            // pagesShownSinceLastAd.
            if (pagesSinceLastAdAtLastAdPage < 0) {
                pagesSinceLastAdAtLastAdPage = pagesShownSinceLastAd;
            }
            // When landing on a trackable ad, its impression is passed with the new request and
            // the analytics event is logged here.
            if (prevAdLanded != null && addImpressionTracker) {
                requestAdForPage(false, index, adForPage, pagesSinceLastAdAtLastAdPage, event, renderTrackingUrls, groups, false);
                AdManager.logAnalyticsEvent(adForPage, event);
            } else {
                requestAdForPage(false, index, null, pagesSinceLastAdAtLastAdPage, event, renderTrackingUrls, groups, false);
            }
            // Debug preference, off by default, that shows the fetch counts in a message bar.
            if (FlipboardManager.getInstance().getPrefs().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
                MessageBar.show(activity, "Fetching next ad after " + pagesShownSinceLastAd + " pages since last ad, Ad Prep=" + adPrepFlipping + " Ad Pacing=" + pacing);
            }
        } else if (prevAdLanded != null && addImpressionTracker) {
            logImpression(adForPage.getImpressionValue(), event, adForPage.impression_tracking_urls, false, adForPage, null);
        }
    }

    /**
     * Returns the next ad if it is ready to be placed, null otherwise
     */
    public synchronized PlacedAd getNextAdToPlace(int index, List<String> renderTrackingUrls, List<Group> groupedItems) {
        if (!adsEnabled || adPaused) {
            return null;
        }
        log.d("next ad %s, currentPageIndex=%s", nextAd != null, index);
        // an ad has been loaded and we have reached the required number of pages
        if (hasAdReadyToPlace()) {
            PlacedAd nextAdToPlace = nextAd;
            Ad unplacedAd = null;
            int expectedNextAdPageIndex = Math.max(index, lastPageIndexShown) + 1;
            if (nextAdToPlace != null) {
                unplacedAd = nextAdToPlace.ad;
                long now = System.currentTimeMillis();
                // check that we are not past any hard deadline
                if (unplacedAd.isExpired(now)) {
                    nextAd = null;
                    log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - unplacedAd.getTime());
                } else {
                    // place the ad once enough pages have been shown and its page has been reached
                    if (pagesShownSinceLastAd >= unplacedAd.min_pages_before_shown && unplacedAd.getPage() <= expectedNextAdPageIndex) {
                        log.info("next ad at page index=%s lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s", expectedNextAdPageIndex, lastPageIndexShown, pagesShownSinceLastAd, itemsShownSinceLastAd);
                        unplacedAd.setPage(expectedNextAdPageIndex);
                        // An ad with brand safety keys is handed out but stays in nextAd with
                        // placement paused; markAdPlaced or handleBrandSafetyDrop clear nextAd
                        // later.
                        if (nextAdToPlace.brandSafetyKeys != null) {
                            setAdPaused(true);
                        } else {
                            nextAd = null;
                            lastPlacedAd = unplacedAd;
                            placedAds.putPlacedAd(expectedNextAdPageIndex, nextAdToPlace);
                        }
                        return nextAdToPlace;
                    } else {
                        unplacedAd = null;
                    }
                }
            }
            // an expired ad was just discarded - fetch a new ad
            if (unplacedAd != null) {
                log.d("No unplaced ad, trying to get a new one");
                requestAdForPage(false, index, unplacedAd, pagesShownSinceLastAd, AdEvent2.UNPLACED, renderTrackingUrls, groupedItems, false);
            }
        }
        return null;
    }

    /**
     * Resets the ad state and reads again whether ads are enabled.
     *
     * @param index
     * @param pagesSpanned
     * @param itemsSpanned
     */
    public void reinitialize(int index, int pagesSpanned, int itemsSpanned, List<String> renderTrackingUrls, List<Group> groups) {
        discardUnplacedAds();
        log.d("Reinit ad manager");
        nextAd = null;
        unseenAd = null;
        fetchPending = false;
        pagesShownSinceLastAd = pagesSpanned;
        itemsShownSinceLastAd = itemsSpanned;
        lastPageIndexShown = -1;
        lastPlacedAd = null;
        lastAdPageIndex = -1;
        pendingRequest = null;
        currentPageIndex = -1;
        pageCounter = 0;
        placedAds = new PlacedAdMap();
        adsEnabled = FlipboardManager.getInstance().getPrefs().getBoolean("pref_key_enable_ads", true);
        // The accessibility state is read only on the first call in the process; later changes are
        // not picked up here.
        if (touchExplorationEnabled == null) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) FlipboardManager.getInstance().getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            touchExplorationEnabled = accessibilityManager.isTouchExplorationEnabled();
        }
        // Disable ads while touch exploration is enabled
        adsEnabled &= !touchExplorationEnabled;
        if (adsEnabled && AppConfig.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd()) {
            requestAdForPage(true, index, null, pagesSpanned, null, renderTrackingUrls, groups, false);
        }
    }

    public synchronized void setAdPaused(boolean adPaused) {
        this.adPaused = adPaused;
    }

    /**
     * Returns whether there is an ad ready to be placed in the current stream. Returns true
     * when the next ad has expired or enough pages have been flipped since the last ad.
     */
    public boolean hasAdReadyToPlace() {
        if (!adsEnabled) {
            return false; // not enabled
        }
        PlacedAd placedAd = nextAd;
        if (placedAd == null) {
            return false; // no next ad
        }

        long now = System.currentTimeMillis();
        if (placedAd.ad.isExpired(now) || pagesShownSinceLastAd >= placedAd.ad.min_pages_before_shown) {
            return true;
        }
        return false;
    }

    /**
     * Records a placed ad at its stored page and clears nextAd; unlike getNextAdToPlace it does
     * not check adsEnabled, and it needs the map created by reinitialize.
     */
    public void markAdPlaced(PlacedAd placedAd) {
        nextAd = null;
        lastPlacedAd = placedAd.ad;
        placedAds.putPlacedAd(lastPlacedAd.getPage(), placedAd);
    }


    @SuppressLint("CheckResult")
    public void handleBrandSafetyDrop(PlacedAd ad, int index, List<Group> groups) {
        String method = null;
        unseenAd = null;
        nextAd = null;
        if (ad.backupAd != null) {
            // The placed Ad was not approved by Brand Safety and there is a Flint backup Ad.
            log.d("> Replacing it with the Flint backup Ad");
            method = "brand_safety_flint_ad";
            ad.backupAd.impressionReason = "brand_safety_flint_ad";
            List<Ad> ads = new ArrayList<>();
            ads.add(ad.backupAd);

            NativeAdHelper.getNetworkAdsObservable(ads, 0, 0, false, allowAdPlacement, false, adRequestOptions, null, feedItem, pageCounter + 1, null, false)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(createAdCallback());
        } else {
            if ("brand_safety_retry".equals(ad.ad.impressionReason)) {
                // Already a retry ad, so replace it with a no-ad.
                log.d("> Replacing it with a no-ad, this is already a retry ad");
                method = "brand_safety_dropped";
                List<Ad> ads = new ArrayList<>();
                // The rejected ad object itself becomes the no-ad, so its type, item and reason
                // change in place.
                Ad no_ad = ad.ad;
                no_ad.ad_type = "no-ad";
                no_ad.item = null;
                no_ad.impressionReason = "brand_safety_dropped";
                ads.add(no_ad);

                NativeAdHelper.getNetworkAdsObservable(ads, 0, 0, false, allowAdPlacement, false, adRequestOptions, null, feedItem, pageCounter + 1, null, false)
                        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeWith(createAdCallback());
            } else {
                // Request a new ad right away.
                log.d("> Replace it with a new Ad, fetch a new ad right away ...");
                method = "brand_safety_retry";
                // Passing true as justStartedFlipping moves the brand safety range start to
                // lastPageIndexShown plus the ad prep distance plus one.
                requestAdForPage(false, index, null, pagesShownSinceLastAd, null, null, groups, true);
            }
        }

        final Bundle bundle = new Bundle();
        bundle.putString("content", ad.ad.sub_type);
        bundle.putString("content_type", ad.ad.item != null ? ad.ad.item.getType() : "");
        bundle.putString("method", method);
        FlipboardManager.getInstance().getAnalytics().logEvent("brand_safety_ad_dropped", bundle);
    }

    /**
     * Discards without replacement; index -1 is never used because no request is made.
     */
    public void discardUnplacedAds() {
        discardAd(-1, false, null);
    }

    /**
     * Under the lock, takes the waiting ad or, if none, disposes the request in flight. A taken ad
     * is either reported UNPLACED or, with replace, sent as the last seen ad of a new request; a
     * disposed request is restarted only when replace is set.
     */
    public void discardAd(int index, boolean replace, List<String> renderTrackingUrls) {
        if (!adsEnabled) {
            return;
        }
        PlacedAd nextAdToDiscard = null;
        boolean currentlyRequestingAd = false;
        synchronized (this) {
            if (nextAd != null) {
                nextAdToDiscard = nextAd;
                nextAd = null;
            } else if (pendingRequest != null) {
                currentlyRequestingAd = true;
                // Disposing runs the chain's doFinally, which clears pendingRequest so the
                // replacement request below is not refused.
                pendingRequest.dispose();
            }
        }
        if (nextAdToDiscard != null) {
            log.d("Discarding unplaced ad, replacing: " + replace);
            if (replace) {
                requestAdForPage(false, index, nextAdToDiscard.ad, pagesShownSinceLastAd, AdEvent2.UNPLACED, renderTrackingUrls, null, false);
            } else {
                AdManager.logImpression(nextAdToDiscard.ad.getImpressionValue(), AdEvent2.UNPLACED, nextAdToDiscard.ad.impression_tracking_urls, false, nextAdToDiscard.ad, null);
            }
        } else if (replace && currentlyRequestingAd) { // request ad if ad was currently loading
            log.info("discarding in progress ad");
            requestAdForPage(false, index, null, pagesShownSinceLastAd, AdEvent2.UNPLACED, renderTrackingUrls, null, false);
        } else {
            log.d("no ad to discard");
        }
    }

    /**
     * Ad lifecycle events; key is the lowercase string sent to Flint with requests and
     * impressions.
     */
    public enum AdEvent2 {
        IMPRESSION("impression"), SKIPPED("skipped"), UNPLACED("unplaced");
        public final String key;

        AdEvent2(String key) {
            this.key = key;
        }
    }

    /**
     * Supplies the screen size in pixels; a zero width or height makes createAdCallback fall back
     * to IntentUtil.
     */
    public interface ScreenSizeProvider {
        Point getScreenSize();
    }

    /**
     * Sorted by doubled page index so two ads can share one page.
     */
    static class PlacedAdMap {
        private TreeMap<Integer, PlacedAd> adsByPage = new TreeMap<>();

        /** Get all ads between  start and end page indices */
        public Collection<PlacedAd> getAdsBetweenPages(int start, int end) {
            SortedMap<Integer, PlacedAd> sublist;
            // Both bounds are exclusive and their order doesn't matter. Example: pages 2 and 5
            // cover keys 5 to 9, that is ads on pages 3 and 4 plus an asset-less ad on page 5.
            if (end > start) {
                sublist = adsByPage.subMap(start * 2, false, end * 2, false);
            } else {
                sublist = adsByPage.subMap(end * 2, false, start * 2, false);
            }
            return sublist.values();
        }

        public void putPlacedAd(int index, PlacedAd placedAd) {
            // Keys are doubled page indices, so an ad without an asset sorts just before one with an asset on the same page.
            if (placedAd.asset == null) {
                // Example: page 4 stores an asset ad at key 8 and an asset-less one at key 7; a
                // second ad of the same kind on that page replaces the first.
                adsByPage.put(index * 2 - 1, placedAd);
            } else {
                adsByPage.put(index * 2, placedAd);
            }
        }
    }

    /**
     * Holds a fetched ad with its chosen asset, plus the views and brand safety data attached as
     * it moves toward placement.
     */
    public static class PlacedAd {
        public final Ad ad;
        public View adView;
        public Floater<? extends View> adViewHolder;
        public Ad.Asset asset;
        /**
         * Non-null makes getNextAdToPlace pause placement instead of recording the ad.
         */
        public BrandSafetyKeys brandSafetyKeys;
        /**
         * Used by handleBrandSafetyDrop as the replacement when the ad is rejected.
         */
        public Ad backupAd;
        public Ad flintWinAd;
        /** The loaded MRAID view of an MRAID ad, made before the ad is placed. */
        public View mraidAdItemView;

        public PlacedAd(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        /**
         * Chooses the asset again for new dimensions with the last flag true, while
         * createAdCallback passes false.
         */
        public void updateBestAsset(int screenWidth, int screenHeight) {
            asset = ad.getBestAssetToDisplay(screenWidth, screenHeight, true);
        }

        /**
         * Leaves asset null, so PlacedAdMap files the ad one key before the page's asset slot.
         */
        public PlacedAd(Ad ad) {
            this.ad = ad;
        }
    }
}
