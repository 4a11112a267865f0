/*
 * Holds one ad as the ad server describes it, plus per-client placement and timing state. The type
 * checks compare ad_type and sub_type with fixed strings. The video, VAST and MRAID checks also
 * read the attached FeedItem and return false while it is null. isExpired measures age from the
 * time set through setTime, so that must be set when the ad arrives: with time left at 0, an ad
 * with a positive ttl_ms counts as expired once now passes ttl_ms. getBestAssetToDisplay picks a
 * creative by its area.
 */
package flipboard.model;

import flipboard.service.AdManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ad as the ad server sends it. Field names are the JSON keys.
 */
public class Ad {

    /** Short names of the mediation adapters, for usage reporting. */
    public static final Map<String, String> MEDIATION_ADAPTER_CLASS_NAMES = new HashMap<>();

    static {
        // Keys are fully qualified adapter class names; looking up any other name returns null.
        MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.ads.mediation.facebook.FacebookMediationAdapter", "facebook");
        MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.ads.mediation.admob.AdMobAdapter", "admob");
        MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.android.gms.ads.mediation.customevent.CustomEventAdapter", "custom_event");
    }

    /** One creative of the ad, with its size. */
    public static class Asset {
        public String url;
        /**
         * Width and height are compared directly with the screen width and height passed to
         * getBestAssetToDisplay, and multiplied together as the asset's area.
         */
        public int width;
        public int height;
        public String click_value;
        public List<String> click_tracking_urls;
        public String impression_value;
    }

    /** An ad shown beside this one. */
    public static class CompanionAd {
        public Ad companion_ad;
        public int index;
        public boolean isOutsideCarousel;
    }

    public String ad_id;
    public String ad_type;
    public String sub_type;
    public String flint_ad_id;
    public String orderId;
    public String lineItemId;
    public String queryId;
    /**
     * Boxed, so it can be null when no value is set.
     */
    public Float flcpm;
    public String flint_bidder;
    public String placement_id;
    public String click_value;
    public List<String> click_tracking_urls;
    public String impression_value;
    public List<String> impression_tracking_urls;
    public String brandsafety;
    public boolean deeplink_clicks;
    public boolean opensdk_preembedded;
    public boolean full_page;
    public List<Asset> assets;
    public List<CompanionAd> companion_ads;
    public List<VendorVerification> vendor_verification_scripts;
    public AdMetricValues metricValues;
    /**
     * isVast, isDfpVideoAd, isDfpPersistentVideo and the MRAID size checks all return false while
     * this is null.
     */
    public FeedItem item;
    public int min_items_before_shown;
    public int min_pages_before_shown;
    public int page;
    /** Time to live in milliseconds; 0 means the ad does not expire. */
    public long ttl_ms;
    public String franchiseId;
    public String franchiseType;

    // Client-side state, not part of the JSON.
    public transient boolean impressionLogged;
    public transient String impressionReason;
    public transient int placementIndex;
    public transient String sectionId;
    public transient Integer adDrift;
    public transient long loadingTime;
    public transient String mediationAdapterClassName;
    public transient AdManager.PlacedAd dfp_companion_ad;
    private transient int position;
    /**
     * The start time isExpired measures from; it is 0 until setTime is called.
     */
    private transient long time;

    public boolean isNative() { return "native".equals(ad_type); }
    public boolean isNoAd() { return "no-ad".equals(ad_type); }
    /**
     * Example: ad_type "native" with no item and an empty asset list is invalid. A null ad_type is
     * invalid whatever else is set. "no-ad" is valid with nothing else set.
     */
    public boolean isValid() { return ad_type != null && (isNoAd() || item != null || (assets != null && !assets.isEmpty())); }
    public boolean isFullPage() { return full_page; }
    public boolean isVast() { return item != null && item.getVAST() != null; }
    public boolean isFacebookAd() { return "facebook".equals(sub_type); }
    public boolean isDfpRedirect() { return "dfp_redirect".equals(sub_type); }
    public boolean isThirdPartyNetworkAd() { return isFacebookAd() || isDfpRedirect(); }
    public boolean isDfpVideoAd() { return isDfpRedirect() && item != null && item.isVideoAd(); }
    /**
     * isDfpVideoAd has already checked item for null, so this call on item cannot throw.
     */
    public boolean isDfpPersistentVideo() { return isDfpVideoAd() && item.getRefersTo() != null; }
    public boolean is300x250Mraid() { return isMraidOfSize(300, 250); }
    public boolean is300x600Mraid() { return isMraidOfSize(300, 600); }

    private boolean isMraidOfSize(int width, int height) {
        if (item == null || !(item.isMraidAd() || item.isMraidAdx())) return false;
        flipboard.model.ads.AdSize size = item.getSize();
        // An explicit size on the item decides; the DFP size list is read only when that size is
        // null.
        if (size != null) return size.getWidth() == width && size.getHeight() == height;
        List<DfpAdSize> sizes = item.getDfp_ad_sizes();
        // The list must hold exactly one size. [300x250] matches is300x250Mraid, while [300x250,
        // 300x600] matches neither check.
        return sizes != null && sizes.size() == 1 && sizes.get(0).getWidth() == width && sizes.get(0).getHeight() == height;
    }

    public String getImpressionValue() { return impression_value; }
    public AdMetricValues getMetricValues() { return metricValues; }

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public void setLoadingTime(long loadingTime) { this.loadingTime = loadingTime; }

    /**
     * A ttl_ms of 0 or less never expires. Example: with time 1000 and ttl_ms 500, the ad is still
     * live at now 1500 and expired at 1501.
     */
    public boolean isExpired(long now) { return ttl_ms > 0 && now - time > ttl_ms; }

    /**
     * The asset that best fits the screen: the largest that fits in it, else (unless it must fit)
     * the smallest of those that do not.
     */
    public Asset getBestAssetToDisplay(int screenWidth, int screenHeight, boolean mustFit) {
        // An empty list also returns null, since neither candidate is ever set.
        if (assets == null) return null;
        Asset best = null;
        Asset smallestTooBig = null;
        for (Asset asset : assets) {
            if (asset.width <= screenWidth && asset.height <= screenHeight) {
                // Only a strictly larger area replaces best, so the first of several fitting
                // assets with equal area wins. An asset exactly the screen's size counts as
                // fitting.
                if (best == null || asset.width * asset.height > best.width * best.height) best = asset;
            } else if (smallestTooBig == null || asset.width * asset.height < smallestTooBig.width * smallestTooBig.height) {
                // Assets larger than the screen on either side compete for the smallest area,
                // again keeping the earlier one on ties.
                smallestTooBig = asset;
            }
        }
        // Example: screen 320x480 with assets 300x250, 320x50 and 728x90 returns 300x250, since
        // area 75000 beats 16000. With only 728x90, mustFit gives null and otherwise 728x90.
        return best != null || mustFit ? best : smallestTooBig;
    }
}
