/*
 * Shows one feed item full screen and measures how it is read. onCreate resolves the item from the
 * section or from saved state, then picks one page: a metering roadblock, a page built by
 * createWebDetailPage, createSectionDetailPage or createPage. When hasDetailView is false the page
 * is wrapped in a FlipView that can gain related-item pages and ads; otherwise the page's own view
 * becomes the content. For paged flipmag content, flip events drive updateAdPage and
 * tryInsertAdPage, which share adLoader, adsByPage and pagesSinceLastAd. onResume, onPause and
 * onDestroy add up viewing time for the item-viewed event, and finish returns pagesSinceLastAd to
 * the caller.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import experiments.ExperimentSettings;

import flipboard.app.flipping.FlipMonitor;
import flipboard.app.flipping.FlipPage;
import flipboard.app.flipping.FlipView;
import flipboard.app.flipping.FlippingContainer;
import flipboard.app.flipping.ViewFlipPage;
import flipboard.gui.FLWebView;
import flipboard.gui.RoadBlock;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.ToastHelper;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.FlipSettingsProvider;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.ImageDetailView;
import flipboard.gui.item.RelatedItemsView;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.gui.section.SectionViewTracker;
import flipboard.gui.section.ItemTextFormatter;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.NoContentSectionView;
import flipboard.json.JsonConverter;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.AdManager;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.AppConfig;
import flipboard.service.FeedItemResolver;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.DebugTrace;
import flipboard.util.MeteringHelper;
import flipboard.util.Logger;
import flipboard.util.MeteringView;
import flipboard.util.WebViewEvents;

import app.feed.CrashReporter;
import app.feed.HappyUserTracker;
import app.feed.HttpCache;
import app.feed.ImageSaver;
import app.feed.SocialHelper;
import app.feed.VideoLauncherUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import res.R;

import rx.EmptyObserver;
import rx.LifecycleBinder;
import rx.Result;

import io.reactivex.rxjava3.core.Observable;

import toolbox.IntentUtil;

import app.usage.UsageEvents;

/**
 * Fields used here without being declared, such as section, sectionItem, sectionItemId,
 * launchedFromApp, showNavLabel and flipGesturesEnabled, are inherited from FeedActivity's
 * hierarchy.
 */
public class DetailActivity extends FeedActivity {
    private static final Logger log = Logger.create("detail-tab");

    /**
     * When a section load finishes in createSectionDetailPage, the resolved section item replaces
     * this value. onSaveInstanceState also saves it as JSON so onCreate can restore it.
     */
    FeedItem item; // item shown in this detail view
    /**
     * Set to true when the chosen page becomes the content view by itself. Flipmag items created
     * in onCreate leave it false, so they are wrapped in flipView. It also gates pinch-to-close in
     * dispatchTouchEvent and chooses which page onBackPressed asks to go back.
     */
    private boolean hasDetailView;
    /**
     * Created in onCreate when hasDetailView is false, or in showPage for a flipmag page that
     * arrives late. Otherwise it stays null, and adSizeProvider, updateAdPage and onPause check
     * for that.
     */
    FlipView flipView;
    /**
     * Holds the page chosen in onCreate. onBackPressed and handleSwipeToExit look at its view type
     * to decide how to react.
     */
    private FlipPage currentDetailView;
    /**
     * Set for image pages. finish then fades the window out. The pinch-to-close path sets it as
     * well, so that exit also fades.
     */
    private boolean isImageDetail;
    /**
     * Set by createPage only for metered magazine items. It selects the orientation rule, enables
     * swipe-to-exit and makes onCreate wrap the page in flipView.
     */
    private boolean isFlipmag;
    /**
     * Holds the most recently created web page wrapper. onPause and onResume forward the lifecycle
     * to its client, and logItemViewed subtracts the client's own time from the reported time.
     */
    private WebDetailView webView;
    /**
     * Comes from the extra_launched_by_sstream extra. Together with originSection, it makes
     * updateToolbar add a back button to the social bar or toolbar.
     */
    private boolean launchedBySStream;
    boolean sectionLoaded;
    /**
     * Requires metering to be enabled and the item's content service to equal the section's
     * service.
     */
    private boolean meteringBlocking;
    /**
     * Also true in the full version when the metering roadblock applies everywhere for the item's
     * service. If either metering flag is set and a RoadBlock is showing, onPause closes the
     * screen.
     */
    private boolean meteringShouldBlock;
    /**
     * Adds up each foreground interval, measured from resumeTimeMs to the next onPause.
     * logItemViewed reports it and resets it.
     */
    private long timeSpentMs;
    private long resumeTimeMs;
    private float touchStartY;
    /**
     * Set in onCreate to 120 dp upward and 14 dp downward, converted to pixels, for
     * handleSwipeToExit.
     */
    private float swipeUpThreshold;
    private float swipeDownThreshold;
    private boolean openedFromBriefing = false;
    /**
     * Two-finger distance taken when the second pointer goes down. A value of 0 means no pinch is
     * in progress.
     */
    private double pinchScale;
    /**
     * Highest pointer count seen since the last ACTION_DOWN, so a gesture that ever used three
     * fingers never closes the screen.
     */
    private int pointerCountMax;
    private Section originSection;
    private String flipboardButtonTitle;
    boolean fetchSectionNew;
    NoContentSectionView sectionDetailView;
    public String navFrom;
    public UsageEvent.Filter filter;

    /**
     * Guards creation and replacement of adLoader in updateAdPage.
     */
    private final Object adLock = new Object();
    AdManager adLoader;
    /**
     * Counts pages shown since the last ad. It is read from the launch extras, updated after each
     * landed page and returned in finish, so ad spacing continues across screens.
     */
    int pagesSinceLastAd;
    /**
     * Reports flipView's current size to the ad manager. Before flipView exists it reports 0 by 0.
     */
    private final AdManager.ScreenSizeProvider adSizeProvider = new AdManager.ScreenSizeProvider() {
        @Override
        public Point getScreenSize() {
            Point size = new Point();
            if (flipView != null) {
                size.set(flipView.getWidth(), flipView.getHeight());
            }
            return size;
        }
    };
    /**
     * Ads keyed by the flipmag page index where they were inserted. A landed page looks up its ad
     * here. The highest key sets the spacing base for the pending video ad in tryInsertAdPage.
     */
    SparseArray<Ad> adsByPage = new SparseArray<>();
    /**
     * Defaults to -1 when the carousel extra is missing. It is passed unchanged into the entry,
     * link and item-viewed usage events.
     */
    private int positionInCarousel = -1;
    private boolean promotedItem = false;
    String detailImageUrl;
    /**
     * Becomes true once the last flipmag page has been landed on. It is reset after each
     * item-viewed event.
     */
    boolean atLastPage = false;
    /**
     * Starts at 1 to count the first page and grows by one per completed flip. logItemViewed
     * resets it to 1.
     */
    int flipCount = 1;

    @Override
    public String getSourceType() {
        return "item";
    }

    @Override
    public List<FeedItem> getCurrentItems() {
        // A detail screen always reports exactly one current item. That item is still null if it
        // could not be resolved.
        return Collections.singletonList(item);
    }

    /**
     * Chooses the page type for an item. A metered magazine item becomes a FlipmagDetailView, and
     * an image becomes an ImageDetailView that closes on a single tap. A video becomes an inflated
     * VideoDetailView with a play handler. Everything else, AMP included, becomes a WebDetailView.
     * Returns null only for a null item.
     */
    FlipPage createPage(FeedItem feedItem) {
        if (feedItem == null) {
            return null;
        }
        // The meter status decides whether a magazine URL is shown as a flipmag. With status NONE,
        // the item falls through to the image, video and web branches.
        MeteringHelper.MeterStatus meterStatus = MeteringHelper.getMeterStatus(this, feedItem);

        FlipPage pageView = null;
        if (feedItem.getSourceMagazineURL() != null && meterStatus != MeteringHelper.MeterStatus.NONE) {
            // It's a FlipMag item!
            String sourceDomain = section != null ? section.getRemoteId() : null;
            pageView = new FlipmagDetailView(this, feedItem, sourceDomain);
            isFlipmag = true;
        } else if (feedItem.isImage()) {
            // Show an image view
            flipGesturesEnabled = false;
            // Flipping was turned off just above, so pan and zoom gestures reach the image view
            // instead of the flip view.
            ImageDetailView imageView = new ImageDetailView(this, section, feedItem);
            imageView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            pageView = new ViewFlipPage(imageView);
            isImageDetail = true;
        } else if (feedItem.isVideo()) {
            VideoDetailView detailView = (VideoDetailView) View.inflate(this, R.layout.video_detail_view, null);
            detailView.setItem(feedItem);
            // The play button opens the item's media through openItemMedia. That method ignores
            // taps made while a touch is still active.
            detailView.findViewById(R.id.play_button).setOnClickListener(view -> onVideoClick(feedItem, view));
            pageView = new ViewFlipPage(detailView);
        } else if (feedItem.isAMP()) {
            webView = new WebDetailView(this, feedItem, createWebViewListener(this));
            pageView = new ViewFlipPage(webView);
        } else {
            // Show a web view
            webView = new WebDetailView(this, feedItem, createWebViewListener(this));
            pageView = new ViewFlipPage(webView);
        }
        if (openedFromBriefing) {
            // Leave the detail view after repeated top/bottom signals from the web view
            if (webView != null) {
                webView.getWebView().scrollListener = new FLWebView.ScrollListener() {
                    // Counts consecutive top or bottom signals, and any ordinary scroll resets it.
                    // For example, four signals and then a scroll start again from 0, while five
                    // signals in a row leave the screen.
                    private int count = 0;

                    @Override
                    public void onScroll(int x, int y, boolean isLoading, boolean isTopBottomSignal) {
                        if (isTopBottomSignal) {
                            count++;
                            if (count >= 5) {
                                // A y of 0 means the page is at its top, so the exit slides out
                                // downward as when leaving from the top. Any other y slides it out
                                // upward.
                                finishWithTransition(y == 0);
                            }
                        } else {
                            count = 0;
                        }
                    }
                };
            }
        }

        // Any page layout that contains an exit button gets a handler that navigates up.
        View exitButton = pageView.getView().findViewById(R.id.exit_button);
        if (exitButton != null) {
            exitButton.setOnClickListener(view -> onFlipmagExitClick(view));
        }
        return pageView;
    }

    /**
     * Fills the toolbar menu from the section item when one exists. The last flag passed is false
     * when the screen was opened from the briefing or the nav label is shown. The reader-mode item
     * is then shown in every case, and the method always returns true.
     */
    private static boolean setupToolbarActions(FLToolbar toolbar, final DetailActivity activity) {
        if (activity.sectionItem != null) {
            ItemFromServer item = activity.sectionItem.getPrimaryItem();
            boolean openedFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.updateMenu(activity.section, activity.sectionItem, true, item.getCanReply(), activity.sectionItem, "detail", !openedFromBriefing && !activity.showNavLabel);
        }
        toolbar.showReaderModeItem();
        return true;
    }

    /**
     * Called after updateToolbar when a web page loads, so any toolbar in that view shows the
     * reader-mode item again.
     */
    private static void resetToolbar(View view) {
        if (view.findViewById(R.id.toolbar) != null) {
            ((FLToolbar) view.findViewById(R.id.toolbar)).showReaderModeItem();
        }
    }

    /**
     * If the view has a social bar and the item has an id, shows that bar, preferring the
     * section's stored copy of the item when it is an album. Otherwise it sets up the toolbar with
     * either section-item actions or a save-image action for a bare image URL, then navigation and
     * an optional back button to the origin section. activity.section must be non-null in the
     * social bar branch.
     */
    public static void updateToolbar(View view, FeedItem feedItem, DetailActivity activity) {
        if (feedItem != null && feedItem.getId() != null && view.findViewById(R.id.social_bar_tablet) != null) {
            SocialBarTablet socialBarTablet = (SocialBarTablet) view.findViewById(R.id.social_bar_tablet);
            socialBarTablet.setVisibility(View.VISIBLE);

            FeedItem storedItem = activity.section.findItem(feedItem.getId());
            FeedItem resolvedItem = storedItem != null && storedItem.isAlbum() ? storedItem : feedItem;
            boolean openedFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            socialBarTablet.setItem(resolvedItem, activity.section, !openedFromBriefing && !activity.showNavLabel);
            if (activity.launchedBySStream && activity.originSection != null) {
                socialBarTablet.addBackButton(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        } else if (view.findViewById(R.id.toolbar) != null) {
            FLToolbar toolbar = (FLToolbar) view.findViewById(R.id.toolbar);
            Menu toolbarMenu = toolbar.getMenu();
            if (activity.sectionItem != null) {
                setupToolbarActions(toolbar, activity);
            } else if (activity.detailImageUrl != null) {
                // The save action reuses the magazine item id, and the listener below recognises
                // it by that id.
                toolbarMenu.add(0, FLToolbar.MAGAZINE_ITEM_ID, 0, R.string.save_image);
                toolbar.addMenuItemListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == FLToolbar.MAGAZINE_ITEM_ID) {
                            // A synthetic item carries only the image URL, as both image and
                            // source. This lets the image saver work without a real feed item.
                            FeedItem fakeFeedItem = new FeedItem("synthetic-client-unknown-item-type");
                            fakeFeedItem.setImage(new Image(null, null, null, activity.detailImageUrl, null, null, 0, 0, null, null, null, true));
                            fakeFeedItem.setSourceURL(activity.detailImageUrl);
                            ImageSaver.saveImageWithPermission(activity, fakeFeedItem, activity.section);
                            return true;

                        }
                        return false;
                    }
                });
            }

            // The nav label is passed only when showNavLabel is set. Reader mode counts as on
            // whenever the activity was not launched from within the app.
            String navLabel = activity.showNavLabel ? activity.navFrom : null;
            boolean isReaderModeOn = !activity.launchedFromApp;
            toolbar.setNavigation(true, isReaderModeOn, navLabel);
            if (activity.launchedBySStream && activity.originSection != null) {
                toolbar.addBackButton(activity.originSection, activity.navFrom, activity.flipboardButtonTitle);
            }
        }
    }

    /**
     * Creates a detail page that waits for the section to load, then shows the item.
     */
    private FlipPage createSectionDetailPage() {
        // The observer is registered before the refresh at the end of this method, so the
        // END_UPDATE from that refresh reaches it.
        section.addObserver(new toolbox.Observer<Section, Section.SectionMessage, Object>() {
            // Counts END_UPDATE messages across all retries. It caps retries at 40.
            int updateCount = 0;

            @Override
            public void update(Section s, Section.SectionMessage msg, Object arg) {
                switch (msg) {
                    case IN_PROGRESS: {
                        flipboardManager.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // Loading is shown only when the message argument is Boolean TRUE.
                                // A null or false argument leaves the view as it is.
                                boolean show = Boolean.TRUE.equals(arg);
                                if (sectionDetailView != null && show) {
                                    sectionDetailView.showLoading();
                                }
                            }
                        });
                        break;
                    }
                    case END_UPDATE: {
                        updateCount += 1;
                        // The observer removes itself on each END_UPDATE and adds itself back only
                        // when it schedules a retry. This way it is never registered twice.
                        section.removeObserver(this);
                        fetchSectionNew = false;
                        if (section.hasItems()) {
                            sectionItem = section.getItem(sectionItemId);
                            sectionItem = FeedItemResolver.resolve(sectionItem);
                            if (sectionItem != null) {
                                item = sectionItem;
                                // isFinishing is checked here and again inside the posted
                                // runnable, because the activity can finish between posting and
                                // running.
                                if (isFinishing()) {
                                    return;
                                }
                                flipboardManager.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            // Albums are handed to a separate item detail screen
                                            // and this one closes. Other items get a page built
                                            // and shown through showPage in place of the loading
                                            // view.
                                            if (sectionItem.isAlbum()) {
                                                SocialHelper.openItemDetail(sectionItem, DetailActivity.this, navFrom);
                                                finish();
                                            } else {
                                                FlipPage pageView = createPage(sectionItem);
                                                enforceOrientation();
                                                showPage(pageView);
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            Logger.main.warning("Section has no items in detailview");
                        }
                        if (sectionItem == null) {
                            // Retry while the section is still empty
                            if (section.hasItems() && updateCount < 40 && !section.isEndOfFeed()) {
                                // A retry needs items in the section, fewer than 40 updates and
                                // more feed to load. Each retry re-registers the observer and
                                // refreshes after 50 ms. For example, on the 40th END_UPDATE
                                // without the item, updateCount is 40, so the loading view is
                                // hidden instead.
                                fetchSectionNew = true;
                                section.addObserver(this);
                                flipboardManager.postOnMainDelayed(50L, new Runnable() {
                                    @Override
                                    public void run() {
                                        FeedUpdater.refreshSectionDefault(section, false, false);
                                    }
                                });
                            } else {
                                Logger.main.warning("DetailView is null after section load, showing no-content view instead");
                                if (isFinishing()) {
                                    return;
                                }
                                flipboardManager.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sectionDetailView != null) {
                                            sectionDetailView.hideLoading();
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
        // Starts the first load. The returned page shows the no-content view in its loading state
        // until the observer shows the real item.
        FeedUpdater.refreshSectionDefault(section, false, false);
        sectionDetailView = new NoContentSectionView(this, section, null, navFrom, false);
        sectionDetailView.showLoading();
        return new ViewFlipPage(sectionDetailView);
    }

    private void onExitButtonClick(View view) {
        exitDetail();
    }

    private void onVideoClick(FeedItem feedItem, View view) {
        openItemMedia(feedItem);
    }

    private void onFlipmagExitClick(View view) {
        exitDetail();
    }

    /**
     * Both exit-button handlers route here, so exiting always navigates up rather than finishing
     * the activity directly.
     */
    private void exitDetail() {
        navigateUp();
    }

    /**
     * Ignored while a touch is active or down, so a tap that is part of a flip or drag opens
     * nothing. Images open in a new item screen and videos in the video launcher. Any other item
     * type does nothing.
     */
    private void openItemMedia(FeedItem feedItem) {
        if (!FlipboardManager.getInstance2().isTouchActive() && !FlipboardManager.getInstance2().isTouchDown()) {
            if (feedItem.isImage()) {
                startActivity(flipboard.util.IntentUtil.createItemIntent(this, feedItem.getId(), section.getSectionId(), true, "detail", filter));
            } else if (feedItem.isVideo()) {
                VideoLauncherUtil.launchVideo(this, section.getSectionId(), null, null, feedItem, feedItem.getVideoUrl(), "detail", false, false, null, null);
            }
        }
    }

    /**
     * Flipmag pages follow the base class's orientation rule except on one device model, which is
     * held in portrait. Every other page allows the user's rotation.
     */
    @Override
    protected void enforceOrientation() {
        if (isFlipmag) {
            // The Kindle Fire (kftt) is locked to portrait
            if (!Build.MANUFACTURER.toLowerCase().contains("amazon") || !Build.MODEL.toLowerCase().equals("kftt")) {
                super.enforceOrientation();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Returns the flip view's current page view. Returns null when there is no flip view or the
     * index is past the page count.
     */
    private View currentPageView() {
        return flipView != null && flipView.getCurrentViewIndex() < flipView.getNumberOfPages() ?
                flipView.getPageView(flipView.getCurrentViewIndex()) : null;
    }

    /**
     * Back first steps back in web history, then removes the top back-stack fragment. Only after
     * both does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        // A standalone web page is asked directly. Otherwise the flip view's current page is
        // asked, and with no flip view that page is null and nothing happens.
        if (hasDetailView && currentDetailView != null && currentDetailView.getView() instanceof WebDetailView) {
            boolean goingBack = ((WebDetailView) currentDetailView.getView()).goBack();
            if (goingBack) {
                return;
            }
        } else {
            if (currentPageView() instanceof WebDetailView) {
                if (((WebDetailView) currentPageView()).goBack()) {
                    return;
                }
            }
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The top entry's fragment is found by the entry id, removed, and then the stack is
            // popped. If no fragment matches, the default back behaviour runs.
            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            Fragment backStackFragment = getSupportFragmentManager().findFragmentById(backEntry.getId());
            if (backStackFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(backStackFragment).commit();
                getSupportFragmentManager().popBackStack();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Places at most one ad into the current flipmag view per call. It needs flipView and adLoader
     * to exist. It asks adLoader for the next placement near the current page, then inserts a
     * downloaded page ad, a full-bleed MRAID view or the pending video ad. It runs from the
     * ad-received callback and after each idle flip.
     */
    void tryInsertAdPage() {
        DebugTrace.mark("tryInsertAdPage");
        // While any flip is running, the insert is left for the next FLIPS_IDLE event.
        if (flipView.getRunningFlips() != 0) {
            return;
        }
        View currentView = flipView.getCurrentView().getChild();
        if (!(currentView instanceof FlipmagDetailView)) {
            return;
        }

        FlipmagDetailView detailView = (FlipmagDetailView) currentView;
        int currentPage = detailView.getCurrentPage();

        // Each branch below records its ad in adsByPage under the page index where it is inserted.
        AdManager.PlacedAd placedAd = adLoader.getNextAdToPlace(currentPage, FeedItemResolver.getAdContext(item), null);
        if (placedAd != null) {
            final int adPage = placedAd.ad.getPage();

            if (placedAd.asset != null) {
                // Page based ad
                int pageCount = detailView.getPageCount();
                // Once related items have been added, an ad aimed at or past the page count is
                // dropped. For example, with 8 pages an ad for page 8 is skipped. Before that,
                // such ads are not rejected here.
                if (sectionLoaded && adPage >= pageCount) {
                    return;
                }
                (placedAd.asset.url != null ?
                        HttpCache.fetch(placedAd.asset.url)
                                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).compose(LifecycleBinder.bind(this)).doOnNext(new io.reactivex.rxjava3.functions.Consumer<Result<Pair<byte[], String>>>() {
                                    @Override
                                    public void accept(Result<Pair<byte[], String>> adData) {
                                        // A download with no value is turned into an error, so
                                        // onFailure discards the ad instead of inserting a blank
                                        // page. With no asset URL, an empty stream takes the place
                                        // of the download.
                                        if (adData.getValue() == null) {
                                            throw new RuntimeException("unsuccessful download of ad");
                                        }
                                    }
                                }) : Observable.<Result<Pair<byte[], String>>>empty()
                ).subscribe(new EmptyObserver<Result<Pair<byte[], String>>>() {
                    @Override
                    public void onDone() {
                        // The ad is recorded by page before insertion so that onPageLanded can
                        // report it when that page is reached.
                        adsByPage.put(adPage, placedAd.ad);
                        // The ad page is bound to the section and the current item, then inserted
                        // at the ad's own page index.
                        AdItemView adItemView = (AdItemView) View.inflate(DetailActivity.this, R.layout.ad_page_item_view, null);
                        adItemView.setAd(section, placedAd);
                        adItemView.setVideoInfo(placedAd.ad);

                        adItemView.bind(null, section, item);
                        detailView.insertPage(adPage, adItemView);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        AdManager.log.error(t);
                        // A failed download releases that page's placement in the loader.
                        adLoader.discardAd(adPage, true, null);
                    }
                });
            } else if (placedAd.ad.item != null && placedAd.adView != null && placedAd.ad.item.isMraidFullBleed()) {
                // Full-bleed MRAID ads already carry a ready view, so they are inserted directly
                // with no download.
                adsByPage.put(adPage, placedAd.ad);
                detailView.insertPage(adPage, placedAd.adView);
            }
        } else if (adLoader.unseenAd != null) {
            Ad ad = adLoader.unseenAd;

            // Video ad - only if no other ad is about to be shown
            int previousPage = 0;
            if (adsByPage.size() > 0) {
                previousPage = adsByPage.keyAt(adsByPage.size() - 1);
            }
            int currentLowerBound = detailView.getCurrentPage() + 1;
            // The video ad goes after the last placed ad plus its minimum spacing, but never
            // before the page after the current one. For example, with the last ad on page 2,
            // min_pages_before_shown 3 and current page 4, max(5, 5) = 5. The ad is inserted only
            // if that page is also no later than the next page and is inside the page count.
            int adInsertPage = Math.max(previousPage + ad.min_pages_before_shown, currentLowerBound);
            if (adInsertPage < detailView.getPageCount() &&  adInsertPage <= currentLowerBound && ad.item != null && ad.item.isVideoAd()) {
                adsByPage.put(adInsertPage, ad);
                VideoAdItemView videoAdItemView = (VideoAdItemView) LayoutInflater.from(this).inflate(R.layout.video_ad_page_item_view, detailView, false);
                videoAdItemView.bind(null, section, ad.item);
                detailView.insertPage(adInsertPage, videoAdItemView);
                // Clearing unseenAd makes sure this video ad is inserted at most once.
                adLoader.unseenAd = null;
            }
        }
    }

    /**
     * Creates adLoader when it is missing, or replaces it when force is set, and reinitializes
     * only a new loader. It then reports the page currently shown and refreshes pagesSinceLastAd.
     * It does nothing until both item and flipView exist.
     */
    void updateAdPage(int startIndex, boolean force) {
        FeedItem item = this.item;
        if (item != null && flipView != null) {
            boolean create = false;
            if (adLoader == null) {
                synchronized (adLock) {
                    // The null test is repeated inside the lock, so concurrent callers create only
                    // one loader.
                    if (adLoader == null) {
                        adLoader = AdManager.createForFeedItem(section.getSectionId(), item, adSizeProvider, adReceivedCallback);
                        create = true;
                    }
                }
            } else if (force) {
                synchronized (adLock) {
                    // Unplaced ads from the old loader are discarded before it is replaced.
                    adLoader.discardUnplacedAds();
                    adLoader = AdManager.createForFeedItem(section.getSectionId(), item, adSizeProvider, adReceivedCallback);
                    create = true;
                }
            }

            if (create) {
                // reinitialize runs only for a newly created loader and carries over pagesSinceLastAd, so
                // ad spacing continues across screens.
                adLoader.reinitialize(startIndex, pagesSinceLastAd, 0, FeedItemResolver.getAdContext(item), null);
            }

            View currentView = flipView.getCurrentView().getChild();
            if (currentView instanceof FlipmagDetailView) {
                int currentPage = ((FlipmagDetailView) currentView).getCurrentPage();
                Ad ad = adsByPage.get(currentPage);
                // Passes the landed page together with the ad recorded for it, or null when no ad
                // was placed there.
                adLoader.onPageLanded(currentPage, ad, 0, this, FeedItemResolver.getAdContext(item), null, null);
                pagesSinceLastAd = adLoader.getPagesShownSinceLastAd();
            }
        }
    }

    /**
     * Called by the ad manager when an ad arrives. Because tryInsertAdPage touches views, it is
     * posted to the UI thread. The return value is always null.
     */
    private kotlin.jvm.functions.Function1<AdManager.PlacedAd, Object> adReceivedCallback = new kotlin.jvm.functions.Function1<AdManager.PlacedAd, Object>() {
        @Override
        public Object invoke(AdManager.PlacedAd placedAd) {
            AdManager.log.info("AD_RECEIVED callback with offset %s", placedAd.ad.min_pages_before_shown);
            FlipboardManager.getInstance2().runOnUi(new Runnable() {
                @Override
                public void run() {
                    tryInsertAdPage();
                }
            });
            return null;
        }
    };

    /**
     * Submits the item-viewed event with the flip count, the flipmag page count, whether the last
     * page was reached and the time spent. It then resets those counters and restarts the resume
     * clock, so a later call measures only new time.
     */
    private void logItemViewed(FeedItem feedItem, View currentView) {
        if (feedItem == null) {
            return;
        }
        int articlesPageViewed = currentView instanceof FlipmagDetailView ? ((FlipmagDetailView) currentView).getPageCount() : 0;
        long webViewTime = webView != null && webView.getFlWebViewClient() != null ? webView.getFlWebViewClient().getTimeSpent() : 0;
        // Time reported by the web client is subtracted. For example, 90,000 ms on screen with
        // 30,000 ms in the web client reports 60,000 ms.
        long timeSpent = timeSpentMs - webViewTime;
        // Anything over 12 hours (43,200,000 ms) or below zero is reported as a non-fatal error
        // and sent as 0.
        if (timeSpent > (1000 * 60 * 60 * 12) || timeSpent < 0) {
            // Discard implausible durations
            CrashReporter.report(new IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=" + timeSpent);
            timeSpent = 0;
        }
        boolean isProcessViewUrl = getUsageTracker() != null ? getUsageTracker().isEngaged() : false;
        UsageEvents.submitItemViewed(feedItem, section, atLastPage, flipCount, articlesPageViewed, timeSpent, navFrom, null, isProcessViewUrl, positionInCarousel, promotedItem, filter);
        atLastPage = false;
        flipCount = 1;
        timeSpentMs = 0;
        resumeTimeMs = SystemClock.elapsedRealtime();
    }

    private void markItemRead(View currentView, FeedItem feedItem, Section section) {
        // Don't do anything if we don't have the feed item or the item can't be read
        if (feedItem == null || !feedItem.getCanRead() || feedItem.isRead()) {
            return;
        }

        // The item is marked read first. A second call with a null item follows it on the same
        // manager method.
        FlipboardManager.getInstance2().markItemRead(section, feedItem);
        FlipboardManager.getInstance2().markItemRead(section, null);
    }

    /**
     * On flip-view screens with pinch-to-close enabled, this handles a pinch. The two-finger
     * distance when the second pointer goes down is the baseline, and the content shrinks to the
     * current-to-baseline ratio, capped at 1. Lifting a finger near or below the baseline closes
     * the screen. Standalone pages instead toggle flip gestures for horizontal web scrolling.
     * Every event then goes to swipe-to-exit and to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (FlipboardManager.getInstance2().isPinchToCloseEnabled() && !hasDetailView) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                pointerCountMax = ev.getPointerCount();
            } else {
                pointerCountMax = Math.max(ev.getPointerCount(), pointerCountMax);
            }

            int action = ev.getAction();
            if (ev.getPointerCount() == 2) {
                float dx = Math.abs(ev.getX(0) - ev.getX(1));
                float dy = Math.abs(ev.getY(0) - ev.getY(1));

                double dist = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                ViewGroup container = (ViewGroup) getContentContainer();
                if (container == null || container.getChildCount() == 0) {
                    // Without content to scale, the event is consumed as unhandled and skips
                    // normal dispatch.
                    return false;
                }
                View item = container.getChildAt(0);

                // ratio of how much we've already zoomed out
                if (pinchScale > 0) {
                    // For example, a 400 px baseline pinched to 300 px scales the content to 0.75,
                    // while spreading to 500 px stays at 1.0.
                    float dragScale = (float) (dist / pinchScale);
                    dragScale = Math.min(1.0f, dragScale);
                    item.setScaleX(dragScale);
                    item.setScaleY(dragScale);
                }


                // ACTION_DOWN is 0, so the combined value equals ACTION_POINTER_2_DOWN. The
                // baseline is taken when the second pointer lands.
                if (action == MotionEvent.ACTION_DOWN || action == (MotionEvent.ACTION_DOWN | MotionEvent.ACTION_POINTER_2_DOWN)) {
                    pinchScale = dist;
                }

                // Exiting?
                if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                    // Closing needs a baseline, a final distance of at most 1.1 times it, and
                    // exactly two pointers throughout. For example, with a 400 px baseline,
                    // releasing at 440 px or less closes the screen.
                    if (pinchScale > 0 && dist <= pinchScale * 1.1 && pointerCountMax == 2) {
                        if (launchedFromApp) {
                            // Setting isImageDetail makes finish fade this screen out.
                            isImageDetail = true;
                            finish();
                        } else {
                            navigateUp();
                        }
                        return true;
                    }
                    // Any other lift clears the baseline, so the next pinch starts fresh.
                    pinchScale = 0;
                }
            }
        } else {
            // Lock the main flipPager's move when the webview is scrolling horizontally
            if (webView != null) {
                // Flipping stays enabled only while the web page is scrolled fully left, the inner
                // web view is absent, or more than one finger is down.
                flipGesturesEnabled = webView.getWebView() == null || webView.getWebView().getScrollX() == 0 || ev.getPointerCount() > 1;
            }
        }

        handleSwipeToExit(ev);

        try {
            // An IllegalArgumentException from normal dispatch is logged and the event reported as
            // unhandled instead of crashing the activity.
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger.main.error(e);
        }
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Eat trackball events
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // Eat trackball events
        return true;
    }

    /**
     * Applies only to flipmags opened from the briefing. A downward drag past swipeDownThreshold
     * on the first page, or an upward drag past swipeUpThreshold on the last page, closes the
     * screen. For example, dragging 20 dp down on page 0 passes the 14 dp threshold and exits from
     * the top.
     */
    private void handleSwipeToExit(MotionEvent ev) {
        if (openedFromBriefing && isFlipmag && currentDetailView instanceof FlipmagDetailView) {
            FlipmagDetailView flipmagDetailView = (FlipmagDetailView) currentDetailView;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartY = ev.getY();
            } else if (flipmagDetailView.getCurrentPage() == 0 && ev.getY() - touchStartY > swipeDownThreshold) {
                finishWithTransition(true);
            } else if (flipmagDetailView.getCurrentPage() == flipmagDetailView.getPageCount() - 1 &&
                    touchStartY - ev.getY() > swipeUpThreshold) {
                finishWithTransition(false);
            }
        }
    }

    /**
     * finish runs first and the override follows it, so this pair replaces any fade set inside
     * finish. The old screen holds while this one slides out.
     */
    private void finishWithTransition(boolean fromTop) {
        finish();
        if (fromTop) {
            // Exiting from top of flipmag
            overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
        } else {
            // Exiting from bottom of flipmag
            overridePendingTransition(R.anim.hold, R.anim.slide_out_top);
        }
    }

    /**
     * Before finishing, posts the section's active time: its stored time plus the running interval
     * since the last resume. It also returns pagesSinceLastAd as result code 3, so the caller
     * keeps the ad spacing.
     */
    @Override
    public void finish() {
        Intent i = new Intent();
        if (section != null) {
            long sectionActiveMillis = getStartTimeSpent();
            if (getStartResumeTimestamp() > 0) {
                // A resume timestamp of 0 or less means nothing is running, so only the stored
                // time is posted.
                sectionActiveMillis += System.currentTimeMillis() - getStartResumeTimestamp();
            }
            SectionViewTracker.bus.post(new SectionKey(section.getSectionId(), sectionActiveMillis));
        }
        i.putExtra("pages_since_last_ad", pagesSinceLastAd);
        this.setResult(3, i);
        super.finish();

        // Image pages fade out when they exit.
        if (isImageDetail) {
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    /**
     * Prefers the item's article URL. It falls back to the base class when the item, article or
     * URL is missing.
     */
    @Override
    protected String getSourceUrl() {
        if (this.item != null && this.item.getArticle() != null && this.item.getArticle().url != null) {
            return this.item.getArticle().url;
        }
        return super.getSourceUrl();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is refreshed after every configuration change, such as a rotation.
        refreshLayout();
    }

    /**
     * Validates the launch, resolves the item, records the entry, chooses one page and builds the
     * screen around it. The item must be resolved before metering, usage events and page creation.
     * The page must be chosen before deciding between flipView and a standalone view. Ad tracking
     * is wired only when both a section item and a flip view exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity. In that case nothing else is set
        // up.
        if (isFinishing()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        String itemId = null;

        // Without a section, an intent with at most one extra is treated as unusable and the
        // activity closes.
        if (section == null && (extras == null || extras.size() <= 1)) {
            Logger.main.info("exiting, no section present");
            finish();
            return;
        }
        if (!FlipboardManager.getInstance2().getNetworkManager().isOnWifi()) {
            final String service = FlipboardManager.getInstance2().getNetworkManager().getMobileData();
            // Off Wi-Fi, a mobile data setting of "disabled" shows a message and closes the screen
            // before anything is built.
            if (service != null && service.equals("disabled")) {
                ToastHelper.show(this, getResources().getString(R.string.mobile_data_disabled_message));
                finish();
                return;
            }
        }
        setDetailMode(true);

        openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", openedFromBriefing);

        swipeDownThreshold = IntentUtil.dpToPx(this, 14.0f);
        swipeUpThreshold = IntentUtil.dpToPx(this, 120.0f);
        pagesSinceLastAd = extras.getInt("pages_since_last_ad");

        promotedItem = extras.getBoolean("extra_item_promoted");
        positionInCarousel = extras.getInt("position_in_round_up_item_carousel", -1);

        boolean openedFromWidget = extras.getBoolean("extra_opened_from_widget", false);
        // Opening from the widget counts as not launched from the app. That later leads to widget
        // usage logging and section.onDetailOpened.
        launchedFromApp = launchedFromApp && !openedFromWidget;
        if (sectionItem != null) {
            // section is dereferenced here, so a section item must come with a section.
            boolean itemServiceUserIsMe = sectionItem.getContentService() != null && sectionItem.getContentService().equals(section.getService());
            meteringBlocking = sectionItem.getMeteringEnabled() && itemServiceUserIsMe;
            meteringShouldBlock = sectionItem.getMeteringEnabled() && (itemServiceUserIsMe || FlipboardManager.getInstance2().isFullVersion() && FlipboardManager.getInstance2().isMeteringRoadblockEverywhere(sectionItem.getContentService()));
        }

        // The saved item id wins over the launch extra, so a recreated activity shows the item it
        // last displayed.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_current_item")) {
            itemId = savedInstanceState.getString("extra_current_item");
        } else {
            itemId = extras.getString("extra_current_item");
        }

        if (section != null) {
            this.item = section.getItem(itemId);
            this.item = FeedItemResolver.resolve(this.item);

            if (this.item == null) {
                if (savedInstanceState != null) {
                    // Fall back to the copy of the item kept in the saved state
                    final String serializedItem = savedInstanceState.getString("state_item_json");
                    if (serializedItem != null) {
                        this.item = JsonConverter.fromJson(serializedItem, FeedItem.class);

                        if (section != null && item != null) {
                            // The restored item is inserted at index 0 of the section, so later
                            // lookups by id find it.
                            section.insertItems(0, Collections.singletonList(this.item));
                        }
                    }
                }
            }

            if (!launchedFromApp) {
                if (openedFromWidget) {
                    Intent intent = getIntent();
                    UsageEvents.submitWidgetEvent(intent, section.getSectionId(), itemId, item);
                }

                section.onDetailOpened();
            }
        }
        navFrom = extras.getString("flipboard_nav_from");
        filter = (UsageEvent.Filter) extras.getSerializable("flipboard_filter");

        FeedItem previewItem;
        // previewItem feeds read marking and the entry usage event even when the real item could
        // not be found.
        if (item != null) {
            previewItem = item;
            FlipboardManager.getInstance().getCrashInfo().lastItemId = item.getId();
            FlipboardManager.getInstance().getCrashInfo().lastItemSourceUrl = item.getSourceURL();
            app.viewhistory.ViewHistoryHelper.INSTANCE.addToHistory(item);
        } else {
            previewItem = new FeedItem("synthetic-client-unknown-item-type");
            previewItem.setId(itemId);
            // If referring ad info is present, then construct ad holder and add it to preview item
            int referringAdId = extras.getInt("extra_referring_ad_id");
            // extra_referring_ad_id reads as 0 when absent, so only a positive id builds an ad
            // holder.
            if (referringAdId > 0) {
                Ad ad = new Ad();
                ad.ad_id = String.valueOf(referringAdId);
                ad.ad_type = extras.getString("extra_referring_ad_type");
                previewItem.setAdHolder(new AdManager.PlacedAd(ad));
            }
        }

        markItemRead(null, previewItem, section);

        String socialMethod = null;
        int key = IntentUtil.getOrientation(this);
        UsageEvents.createItemEnterEvent(previewItem, section, navFrom, socialMethod, positionInCarousel, promotedItem, filter).submit(true);

        MeteringHelper.MeterStatus meterStatus = MeteringHelper.getMeterStatus(this, sectionItem);
        FlipPage restrictedBlock = null;
        // The roadblock replaces the content when metering should block and the meter reports
        // NONE. Its buttons call onLogoClick and open the service's subscription or sign-in path.
        if (meteringShouldBlock && meterStatus == MeteringHelper.MeterStatus.NONE) {
            final RoadBlock roadblock = (RoadBlock) View.inflate(this, R.layout.section_view_roadblock, null);
            final String contentService = sectionItem.getContentService();
            roadblock.setService(contentService);
            roadblock.setLogoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLogoClick(contentService);
                }
            });
            roadblock.setSubscribeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogin(roadblock, contentService, true);
                }
            });

            roadblock.setSignInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogin(roadblock, contentService, false);
                }
            });

            restrictedBlock = new ViewFlipPage(roadblock);
            // hasDetailView makes the roadblock the content view with no flip view around it.
            hasDetailView = true;
        } else {
            // Outside the roadblock, the page is chosen in this order: an image URL, an open URL,
            // a pending section fetch, then the resolved item.
            if (extras.getBoolean("section_fetch_new", false)) {
                fetchSectionNew = true;
            }
            launchedBySStream = extras.getBoolean("extra_launched_by_sstream", false);
            if (launchedBySStream) {
                flipboardButtonTitle = extras.getString("extra_flipboard_button_title");
                String originSectionId = getIntent().getStringExtra("extra_origin_section_id");
                if (originSectionId != null) {
                    originSection = flipboardManager.getUser().getSection(originSectionId);
                    // An unknown origin section is created and added to the user, so the back
                    // button has a section to return to.
                    if (originSection == null) {
                        originSection = new Section(originSectionId, null, null, null, null, false);
                        flipboardManager.getUser().addSection(originSection);
                    }
                } else {
                    originSection = section;
                }
            }

            if (extras.containsKey("detail_image_url")) {
                FlipPage page = createWebDetailPage(extras);
                restrictedBlock = page;
                hasDetailView = true;
            } else if (extras.containsKey("detail_open_url")) {
                // createWebDetailPage checks its own keys in order. If flipmag_show_html is also
                // present, that HTML is loaded instead of this URL.
                FlipPage page = createWebDetailPage(extras);
                restrictedBlock = page;
                hasDetailView = true;
            } else if (sectionItem == null && fetchSectionNew) {
                // A fetch needs a section. Without one, the failure is reported and the fetch flag
                // cleared, which leads to the exit below.
                if (section != null) {
                    FlipPage page = createSectionDetailPage();
                    restrictedBlock = page;
                    hasDetailView = true;
                } else {
                    CrashReporter.report(new IllegalStateException("Section null from sstream"), null);
                    fetchSectionNew = false;
                }
            } else if (item != null) {
                restrictedBlock = createPage(item);

                // The view is counted against the meter once the item page has been created.
                MeteringHelper.recordView(this, item);

                // Only flipmag items are wrapped in the flip view, which is where related-items
                // pages and ads are added.
                if (isFlipmag) {
                    hasDetailView = false;
                } else {
                    hasDetailView = true;
                }
            }
        }

        if (restrictedBlock == null && !fetchSectionNew) {
            // We have no valid item and we're not fetching from network
            Logger.main.info("exiting, can't find a fitting detailview");
            String context="section is "+section+", item id is "+sectionItemId+", extras: "+extras;
            CrashReporter.report(new IllegalStateException("can't find a fitting detailview"), context);

            // A widget launch reopens the app's launch screen on a cleared task before this one
            // closes.
            if (openedFromWidget) {
                Intent closingIntent = LaunchActivity.createIntent(this, navFrom);
                closingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(closingIntent);
            }
            finish();
            return;
        }

        if (!hasDetailView) {
            // This flip view keeps the default cancel distance, turns off flip-to-refresh and asks
            // for 4 textures.
            flipView = new FlipView(this, FlipSettingsProvider.INSTANCE.createFlipSettings()) {
                @Override
                protected int getCancelDistance() {
                    return defaultCancelDistance;
                }

                @Override
                protected boolean canFlipToRefresh() {
                    return false;
                }

                @Override
                protected void onFlipToRefresh() {
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }
            };
            flipView.setShouldHaveFlipToRefresh(false);
            // Counts nearly completed flips for the item-viewed event and logs the page position
            // after each finished flip. The subscription ends with the activity lifecycle.
            FlipMonitor.events().filter(new io.reactivex.rxjava3.functions.Predicate<FlipMonitor.FlipEvent>() {
                @Override
                public boolean test(FlipMonitor.FlipEvent msg) {
                    return msg.view == flipView &&
                            (msg.type == FlipMonitor.EventType.FLIP_WILL_COMPLETE || msg.type == FlipMonitor.EventType.FLIP_FINISHED);
                }
            }).compose(LifecycleBinder.bind(this)).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlipMonitor.FlipEvent>() {
                @Override
                public void accept(FlipMonitor.FlipEvent msg) {
                    if (msg.type == FlipMonitor.EventType.FLIP_WILL_COMPLETE) {
                        flipCount++;
                    } else if (msg.type == FlipMonitor.EventType.FLIP_FINISHED) {
                        log.info("Number of pages: %d, current index: %d", flipView.getNumberOfPages(), flipView.getCurrentViewIndex());
                    }
                }
            }).subscribe();

            flipView.addInitialPage(restrictedBlock, null);
            setFlipView(flipView);

            if (FlipboardManager.getInstance2().isFullVersion()) {
                // loadRelatedItems casts the flip view's current page to FlipmagDetailView.
                // Related items are loaded only in the full version.
                loadRelatedItems();
            }

            this.setContentView(flipView);
            currentDetailView = restrictedBlock;
        } else {
            currentDetailView = restrictedBlock;
            if (restrictedBlock != null) {
                this.setContentView(restrictedBlock.getView());
            }
        }

        if (sectionItem != null && flipView != null) {
            final int startIndex = flipView.getCurrentViewIndex();
            // An empty stream bound to the lifecycle schedules updateAdPage on the main thread
            // rather than calling it inline. force is set, so a fresh loader is created.
            Observable.empty().compose(LifecycleBinder.bind(this)).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(new io.reactivex.rxjava3.functions.Action() {
                @Override
                public void run() {
                    updateAdPage(startIndex, true);
                }
            }).subscribe(new EmptyObserver<>());

            // Each idle or nearly completed flip creates the loader if it is still missing. Idle
            // events also record whether the last page was reached, report the landed page with
            // its ad, and then try to insert the next ad.
            FlipMonitor.events().filter(new io.reactivex.rxjava3.functions.Predicate<FlipMonitor.FlipEvent>() {
                @Override
                public boolean test(FlipMonitor.FlipEvent msg) {
                    return msg.view == flipView &&
                            (msg.type == FlipMonitor.EventType.FLIPS_IDLE || msg.type == FlipMonitor.EventType.FLIP_WILL_COMPLETE);
                }
            }).compose(LifecycleBinder.bind(this)).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).map(new io.reactivex.rxjava3.functions.Function<FlipMonitor.FlipEvent, FlipMonitor.FlipEvent>() {
                @Override
                public FlipMonitor.FlipEvent apply(FlipMonitor.FlipEvent msg) {
                    FlippingContainer container = msg.container;
                    if (container != null) {
                        View view = container.getChild();
                        if (view instanceof FlipmagDetailView) {
                            FlipmagDetailView detailView = (FlipmagDetailView) view;
                            if (adLoader == null) {
                                updateAdPage(startIndex, false);
                            }
                            if (msg.type == FlipMonitor.EventType.FLIPS_IDLE) {
                                int currentPage = detailView.getCurrentPage();
                                // atLastPage stays true once set. For example, landing on index 7
                                // of 8 pages sets it, and flipping back keeps it.
                                atLastPage = atLastPage || currentPage == detailView.getPageCount() - 1;
                                if (adLoader != null) {
                                    Ad ad = adsByPage.get(currentPage);
                                    adLoader.onPageLanded(currentPage, ad, 0, DetailActivity.this, FeedItemResolver.getAdContext(item), null, null);
                                    pagesSinceLastAd = adLoader.getPagesShownSinceLastAd();
                                }
                            }
                        }
                    }
                    return msg;
                }
            }).filter(new io.reactivex.rxjava3.functions.Predicate<FlipMonitor.FlipEvent>() {
                @Override
                public boolean test(FlipMonitor.FlipEvent msg) {
                    return msg.type == FlipMonitor.EventType.FLIPS_IDLE;
                }
            }).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlipMonitor.FlipEvent>() {
                @Override
                public void accept(FlipMonitor.FlipEvent msg) {
                    tryInsertAdPage();
                }
            }).subscribe(new EmptyObserver<>());
        }

        HappyUserTracker.INSTANCE.incrementDetailViews();
        ExperimentSettings.trackScreen(DetailActivity.this, "detail");
    }

    /**
     * Builds the callbacks for web pages: link-enter and link-view usage events for the current
     * item, a toolbar refresh when a page loads, and web menu updates. They read activity fields
     * at call time, so they see the item and web view current then.
     */
    private WebViewEvents.Listener createWebViewListener(DetailActivity activity) {
        return new WebViewEvents.Listener() {

            @Override
            public void onLinkEntered() {
                if (item != null) {
                    UsageEvent eventLink = UsageEvents.createItemEnterEvent(item, section, navFrom, null, positionInCarousel, promotedItem, null);
                    eventLink.event_category = UsageEvent.EventCategory.general;
                    eventLink.event_action = UsageEvent.EventAction.link_webenter;
                    eventLink.submit();
                }
            }

            @Override
            public void onPageLoaded() {
                updateToolbar(activity.webView, activity.item, activity);
                resetToolbar(activity.webView);
            }

            @Override
            public void onMenuUpdate() {
                ((FLToolbar) activity.findViewById(R.id.toolbar)).updateWebMenu(activity.webView, section, "detail");
            }

            @Override
            public void onLinkViewed(long timeSpent) {
                if (item != null) {
                    UsageEvent eventLink = UsageEvents.createItemEnterEvent(item, section, navFrom, null, positionInCarousel, promotedItem, null);
                    eventLink.event_category = UsageEvent.EventCategory.general;
                    eventLink.event_action = UsageEvent.EventAction.link_webview;
                    // time_spent carries the duration the web client passes in for this link.
                    eventLink.set(UsageEvent.CommonEventData.time_spent, timeSpent);
                    eventLink.submit();
                }
            }
        };
    }

    /**
     * Builds a standalone page from launch extras, checked in order: an image URL, inline flipmag
     * HTML, then a URL to open. The wide viewport defaults to true for that URL. Any exit button
     * in the page navigates up.
     */
    private FlipPage createWebDetailPage(Bundle extras) {
        View webPage = null;
        if (extras.containsKey("detail_image_url")) {
            // Flip gestures are turned off and the image URL kept, so updateToolbar can offer to
            // save that image.
            flipGesturesEnabled = false;
            detailImageUrl = extras.getString("detail_image_url");

            ImageDetailView imageView = new ImageDetailView(this, detailImageUrl, null);
            imageView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            webPage = imageView;
            isImageDetail = true;
        } else if (extras.containsKey("flipmag_show_html")) {
            webView = new WebDetailView(this, createWebViewListener(this));
            webPage = webView;
            webView.loadHtml(extras.getString("flipmag_show_html"));
        } else if (extras.containsKey("detail_open_url")) {
            webView = new WebDetailView(this, createWebViewListener(this));
            webPage = webView;
            webView.loadUrl(extras.getString("detail_open_url"), extras.getBoolean("use_wide_viewport", true));
        }

        if (webPage != null) {
            View exitButton = webPage.findViewById(R.id.exit_button);
            if (exitButton != null) {
                exitButton.setOnClickListener(view -> onExitButtonClick(view));
            }
        }
        return new ViewFlipPage(webPage);
    }

    /**
     * Fetches related stories once the current flipmag's pages have loaded. If at least three
     * usable stories remain, it appends a related-items page after the flipmag. It also sets
     * sectionLoaded, which makes tryInsertAdPage drop ads past the end.
     */
    private void loadRelatedItems() {
        FlipmagDetailView detailView = (FlipmagDetailView) flipView.getCurrentView().getChild();
        FlipboardManager.getInstance2().getFlapClient().getRelatedStories(item, detailView.getPageLoadObservable()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.rxjava3.functions.Consumer<FeedItem>() {
            @Override
            public void accept(FeedItem albumItem) {
                List<FeedItem> children = albumItem.getItems();
                List<FeedItem> relatedItems = new ArrayList<>();

                FlipboardManager.getInstance2().getUser();

                // i holds the remaining slots out of five, and a lead item picked from the
                // children takes one. Children are skipped if they are the lead, not posts,
                // untitled or already in the section. For example, a lead plus four posts fills
                // all five, while two usable posts with no lead are too few and nothing is added.
                int i = 5;
                FeedItem largeItem = ItemTextFormatter.pickLeadItem(children, 20);
                if (largeItem != null) {
                    relatedItems.add(largeItem);
                    i = 4;
                }
                for (FeedItem child : children) {
                    if (i <= 0) {
                        break;
                    }

                    if (child == largeItem || !child.isPost() ||
                            TextUtils.isEmpty(child.getTitle()) || section.containsItem(child)) {
                        continue;
                    }
                    relatedItems.add(child);
                    i--;
                }

                if (relatedItems.size() >= 3) {
                    RelatedItemsView relatedStack = RelatedItemsView.create(DetailActivity.this, albumItem.getTitle(), relatedItems, section, item, navFrom);
                    flipView.addPage(relatedStack, null);

                    // The flipmag is still the current page after the append, so it is told that
                    // related items were added.
                    FlippingContainer olderStub = flipView.getCurrentView();
                    View child = olderStub.getChild();
                    if (child instanceof FlipmagDetailView) {
                        ((FlipmagDetailView) child).onRelatedItemsAdded();
                    }
                    sectionLoaded = true;
                }
            }
        }).compose(LifecycleBinder.bind(this)).subscribe(new EmptyObserver<>());
    }

    @Override
    public void onDestroy() {
        // Releases unplaced ads, logs the item-viewed event against the page shown, and replaces
        // the web content with a blank page.
        super.onDestroy();

        if (adLoader != null) {
            adLoader.discardUnplacedAds();
        }

        View view = null;
        if (flipView != null) {
            int currentViewIndex = flipView.getCurrentViewIndex();
            // The index is checked against the page count before the view is read. With no flip
            // view, a null view is passed.
            if (flipView.getNumberOfPages() > currentViewIndex) {
                view = flipView.getPageView(currentViewIndex);
            }
        }
        logItemViewed(item, view);

        if (webView != null && webView.getWebView() != null) {
            webView.getWebView().loadUrl("about:blank");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adds this foreground interval to timeSpentMs. onResume restarts the clock.
        this.timeSpentMs += SystemClock.elapsedRealtime() - resumeTimeMs;

        if (this.webView != null && this.webView.getFlWebViewClient() != null) {
            this.webView.getFlWebViewClient().onPause();
        }

        // When a metering flag is set and a RoadBlock page is showing, leaving the screen closes
        // it instead of keeping it in the background.
        if (this.flipView != null && this.flipView.getNumberOfPages() > 0 && (this.meteringBlocking || meteringShouldBlock)) {
            if (this.flipView.getPageView(this.flipView.getCurrentViewIndex()) instanceof RoadBlock) {
                finish();
            }
        }

        // Leave a crash report trail for debug users
        FlipboardManager fm = FlipboardManager.getInstance2();
        // Only for users listed as debug users in the app config. It logs an offline state and
        // files a non-fatal report.
        if (AppConfig.get().getDebugUsers().contains(fm.getUser().uid)) {
            if (!fm.getNetworkManager().isConnected()) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("Detail Activity - Device is offline");
            }
            CrashReporter.report(new RuntimeException("Pausing Detail Activity"), "Check the breadcrumbs");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.resumeTimeMs = SystemClock.elapsedRealtime();
        if (this.webView != null && this.webView.getFlWebViewClient() != null) {
            this.webView.getFlWebViewClient().onResume();
        }

        // Captures the flip view's index now, or 0 when there is no flip view, for the deferred ad
        // update.
        final int startIndex = this.flipView != null ? this.flipView.getCurrentViewIndex() : 0;
        // Runs on the main thread without forcing, so an existing loader and its placements are
        // kept.
        Observable.empty().compose(LifecycleBinder.bind(this)).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(new io.reactivex.rxjava3.functions.Action() {
            @Override
            public void run() {
                updateAdPage(startIndex, false);
            }
        }).subscribe(new EmptyObserver<>());
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item id is saved only when there is a flip view. The item JSON is saved whenever
        // there is an item, which lets onCreate rebuild an item missing from the section.
        if (flipView != null && item != null && item.getId() != null) {
            bundle.putString("extra_current_item", item.getId());
        }
        if (item != null) {
            bundle.putString("state_item_json", JsonConverter.toJson(item));
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Browsable flipmag:// links are not opened from here
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) &&
                intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE) &&
                (intent.getDataString() != null && intent.getDataString().contains("flipmag://"))) {
            // Such links are dropped with no error and no fallback.
            return;
        }
        super.startActivity(intent);
    }

    /**
     * For a subscribe request, first tries the service's subscription web link through the URL
     * handler. If there is no link or it is not handled, it opens the service login screen with
     * the nav origin and records the exit path on the metering view. It then closes this screen.
     */
    void openLogin(MeteringView view, String serviceId, boolean subscribe) {
        boolean handled = false;
        String nav = view.getViewType().toString();
        if (subscribe) {
            // Try handling subscriptions with the service's subscription web link
            ConfigService service = FlipboardManager.getInstance2().getConfigService(serviceId);
            if (service != null && !TextUtils.isEmpty(service.subscribeWebLink)) {
                Uri subscribeUri = Uri.parse(service.subscribeWebLink);
                handled = FlipboardUrlHandler.handleUri(this, subscribeUri, nav, null);
            }
        }
        if (!handled) {
            Intent loginIntent = new Intent(this, ServiceLoginActivity.class);
            loginIntent.putExtra("service", serviceId);
            loginIntent.putExtra("extra_nav_from", nav);

            if (subscribe) {
                loginIntent.putExtra("subscribe", true);
                view.setExitPath(MeteringHelper.ExitPath.subscribe);
            } else {
                view.setExitPath(MeteringHelper.ExitPath.signIn);
            }
            loginIntent.putExtra("extra_usage_login_opened_from", nav);
            startActivity(loginIntent);
            finish();
        }
    }

    public void onLogoClick(String service) {
    }

    /**
     * Shows a page that arrives after a section load. A flipmag page gets a new flip view that
     * counts completed flips. Any other page replaces the content view directly.
     */
    void showPage(FlipPage page) {
        if (page instanceof FlipmagDetailView) {
            flipView = new FlipView(this, FlipSettingsProvider.INSTANCE.createFlipSettings()) {
                @Override
                protected int getCancelDistance() {
                    return defaultCancelDistance;
                }

                @Override
                protected boolean canFlipToRefresh() {
                    return false;
                }

                @Override
                protected void onFlipToRefresh() {
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }
            };
            FlipMonitor.events().filter(new io.reactivex.rxjava3.functions.Predicate<FlipMonitor.FlipEvent>() {
                @Override
                public boolean test(FlipMonitor.FlipEvent msg) {
                    return msg.view == flipView && msg.type == FlipMonitor.EventType.FLIP_WILL_COMPLETE;
                }
            }).compose(LifecycleBinder.bind(this)).doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlipMonitor.FlipEvent>() {
                @Override
                public void accept(FlipMonitor.FlipEvent msg) {
                    flipCount++;
                }
            }).subscribe(new EmptyObserver<FlipMonitor.FlipEvent>(){
                @Override
                public void onFailure(Throwable e) {
                }
            });

            flipView.setShouldHaveFlipToRefresh(false);
            flipView.addInitialPage(page, null);
            setFlipView(flipView);

            this.setContentView(flipView);
        } else {
            this.setContentView(page.getView());
        }
    }
}
