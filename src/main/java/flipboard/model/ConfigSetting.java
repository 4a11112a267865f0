/*
 * Holds the app-wide settings read from the server configuration as public fields, with a getter
 * for each, plus two small nested types for debug pins and grouped push notification keys.
 * Numeric, boolean and most string settings have no initializer, so each reads as 0, false or null
 * until assigned. Twelve collections start empty instead. pins, the three push notification
 * settings and the three topic lists start null, so callers must check those. The two usage hosts
 * are the only strings given a starting value, built from ServerConfig.getFlapUrl() when the
 * object is created.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's settings from the server's config.json. Field names are the JSON keys.
 */
public class ConfigSetting {
    public String AppRatingURL;
    public String AppRatingBriefingURL;
    public String accountHelpURLString;
    public String privacyPolicyURLString;
    public String termsOfUseURLString;
    public String appDownloadURL;
    /**
     * appLatestVersion and appMinimumVersion are plain strings; nothing in this class parses or
     * compares them, so their format is whatever the configuration sends.
     */
    public String appLatestVersion;
    public String appMinimumVersion;
    public String defaultMagazineImageURLString;
    /**
     * The minimum-app-version settings here and in the DFP group below are strings as well;
     * comparing them with the running version happens outside this class.
     */
    public String adBrandSafetyMinAppVersion;
    /**
     * Each ad setting with an NGL suffix is its own field with its own getter. Nothing here
     * derives one from the other, so both must be set for both to differ from 0.
     */
    public int adInsertionRange;
    public int adInsertionRangeNGL;
    public int adPlacementUsageEventPercentToLog;
    public int adPrep;
    public int adPrepNGL;
    /**
     * Starts as an empty HashMap, so getAdPacing returns a map, not null, unless the field is
     * reassigned. The Integer lists inside are returned as stored, and any element unboxed to int
     * must not be null.
     */
    public Map<String, List<Integer>> AdPacing = new java.util.HashMap<>();
    public Map<String, List<Integer>> AdPacingNGL = new java.util.HashMap<>();
    /**
     * These string-to-string maps start empty; get on a missing key returns null, not a fallback
     * version.
     */
    public Map<String, String> DFPMinAppVersionBanner = new java.util.HashMap<>();
    public Map<String, String> DFPMinAppVersionBannerBriefing = new java.util.HashMap<>();
    public String DFPMinAppVersionNative;
    public String DFPMinAppVersionNativeBriefing;
    public String DFPMinAppVersionFSACustomTemplate;
    public String DFPMinAppVersionNativeCustomTemplate;
    public String DFPMinAppVersionNativeCustomTemplateBriefing;
    public String DFPMinAppVersionPromotedCollectionCustomTemplate;
    public String DFPMinAppVersionPromotedStoryboardCustomTemplate;
    /**
     * This timeout is a long while the briefing MRAID and persistent video timeouts are ints; no
     * unit conversion happens here.
     */
    public long DfpMraidAdsTimeoutSeconds;
    public int BriefingMraidAdsTimeoutSeconds;
    public int ShowPersistentVideoTimeoutSeconds;
    /**
     * Starts as an empty list, so a lookup of any user fails until the list is filled.
     */
    public List<String> DebugUsers = new java.util.ArrayList<>();
    public boolean DisableAmazonTAM;
    public boolean DisableAmazonTAMBriefing;
    public boolean DisableOpenMeasurementSDK;
    public boolean DisableRenderRateFlipBeforeFirstAd;
    /**
     * Boolean switches default to false, so the effect of an unset key depends on the flag's
     * wording. A Disable flag left false keeps its feature on, while an Enable flag or a flag like
     * this one left false keeps its feature off.
     */
    public boolean SendAdUsageEventsToFlint;
    /** Where usage events are sent; internal builds use the beta host. Until config.json says otherwise, the API server. */
    public String usageV2Host = flipboard.service.ServerConfig.getFlapUrl() + "/usage";
    /**
     * Built with the same expression as usageV2Host but through a separate call, so the two
     * strings match until one is assigned. getFlapUrl is read once per instance, so a later change
     * in what it returns does not reach an existing ConfigSetting.
     */
    public String betaUsageV2Host = flipboard.service.ServerConfig.getFlapUrl() + "/usage";
    public boolean disableInMobiUnifiedId;
    public int MaxSavedItemCount;
    public boolean disableAdReportAttachmentUpload;
    public boolean disableAdReportButton;
    public boolean disableLocationMonitoring;
    public boolean disableNetworkingWhenPaused;
    public boolean disableWhitespaceTapsInDFPNativeAds;
    public boolean enableBrandSafetyPerformanceTracking;
    public boolean enableBriefingDfpPersistentVideoAds;
    public int feedFetchInitialItemCount;
    public int feedFetchLoadMoreItemCount;
    /**
     * Both content group lists start empty, so iterating them needs no null check unless the field
     * is reassigned.
     */
    public List<FlipboardTvContentGroup> flipboardTvHomeContents = new java.util.ArrayList<>();
    public List<FlipboardTvContentGroup> flipboardTvHomeContentsNoSub = new java.util.ArrayList<>();
    public String flipboardTvLocalRemoteId;
    /**
     * These five lists start empty, so their getters return an empty list, not null, unless the
     * field is reassigned. A contains check on an empty list is always false.
     */
    public List<String> allowedVideoFileExtensions = new java.util.ArrayList<>();
    public List<String> imageAttributionDomainBlacklist = new java.util.ArrayList<>();
    public List<String> photoSaveDomainBlacklist = new java.util.ArrayList<>();
    public List<String> locationAvailableLocales = new java.util.ArrayList<>();
    public List<String> readerLocaleBlacklist = new java.util.ArrayList<>();
    /**
     * A float that stays 0 until set; nothing here checks its range.
     */
    public float imageMaxFullBleedRatioDifference;
    public boolean invalidateSessionWhenUserLogsOut;
    public long locationIntervalMs;
    public boolean logUpdateFeedFailuresCausedByNetworkErrors;
    public int magazineFetchInterval;
    public int maxFavoritesCount;
    public long maxStateRestoreAgeSeconds;
    /**
     * The rate-me settings mix counts held as ints with times held as longs; with none set, every
     * threshold is 0.
     */
    public int maxTimesToDisplayRateMe;
    public int maxUpdateAlerts;
    public int minLaunchesToDisplayRateMe;
    public int minLaunchesToDisplayUpdate;
    public long minTimeToDisplayRateMe;
    public long minTimeToDisplayRateMeAfterRateLater;
    public boolean openLayoutLinksInButton;
    public boolean openLayoutLinksInButtonOnWifiOnly;
    public int passwordMinLength;
    /**
     * Two separate delay values with no unit conversion here; which one applies is chosen outside
     * this class.
     */
    public long pauseNetworkAfterBackgroundedDelay;
    public long pauseNetworkAfterBackgroundedDelayWifi;
    public int pingIntervalSeconds;
    /**
     * Has no initializer, so getPins returns null until set, unlike the empty lists above.
     */
    public List<Pin> pins;
    public int playerAutoPlayCountDownSeconds;
    public int prerollVideoAdMinContentDuration;
    public int prerollVideoAdPacingMinSecondsBetweenAds;
    public int prerollVideoAdPacingPercentToCallAd;
    public String prerollVideoAdTag;
    public String prerollVideoMinAppVersion;
    /**
     * pushNotificationSettings, its defaults map and the grouped form below all start null.
     */
    public List<String> pushNotificationSettings;
    /**
     * The values are boxed Booleans. get on an absent key returns null, and unboxing that into
     * boolean throws NullPointerException, so test for null first.
     */
    public Map<String,Boolean> pushNotificationSettingsDefaults;
    public PushNotificationSettingsGrouped pushNotificationSettingsGrouped;
    public boolean readerEduEnabled;
    public boolean readerEnabled;
    public int refetchSectionsAndConfigJSONBackgroundDuration;
    public boolean reregisterFcmTokenOnNewAppVersion;
    public boolean showThanks;
    public boolean showThanksForNonSamsungDevices;
    /**
     * The three topic lists start null, unlike the lists given initializers above.
     */
    public List<String> topicCountryCodes;
    public List<String> topicLanguageCodes;
    public List<String> topicLocales;
    public int undoScrollToTopThreshold;
    /**
     * The active-user and happy-user thresholds are ints that read 0 when unset, and a threshold
     * of 0 is met by any count of 0 or more.
     */
    public int activeUserMinimumAppUsesLastPeriod;
    public int activeUserMinimumAppUsesPeriod;
    public boolean happyUserHasOwnLocale;
    public int happyUserMinimumDaysSinceLastCrash;
    public int happyUserMinimumDetailViewsSinceLastCrash;

    /**
     * Each getter returns its field as it is. Collection getters hand out the same instance, so
     * changes made through them alter this settings object.
     */
    public String getAppRatingURL() { return AppRatingURL; }
    public String getAppRatingBriefingURL() { return AppRatingBriefingURL; }
    public String getAccountHelpURLString() { return accountHelpURLString; }
    public String getPrivacyPolicyURLString() { return privacyPolicyURLString; }
    public String getTermsOfUseURLString() { return termsOfUseURLString; }
    public String getAppDownloadURL() { return appDownloadURL; }
    public String getAppLatestVersion() { return appLatestVersion; }
    public String getAppMinimumVersion() { return appMinimumVersion; }
    public String getDefaultMagazineImageURLString() { return defaultMagazineImageURLString; }
    public String getAdBrandSafetyMinAppVersion() { return adBrandSafetyMinAppVersion; }
    public int getAdInsertionRange() { return adInsertionRange; }
    public int getAdInsertionRangeNGL() { return adInsertionRangeNGL; }
    public int getAdPlacementUsageEventPercentToLog() { return adPlacementUsageEventPercentToLog; }
    public int getAdPrep() { return adPrep; }
    public int getAdPrepNGL() { return adPrepNGL; }
    public Map<String, List<Integer>> getAdPacing() { return AdPacing; }
    public Map<String, List<Integer>> getAdPacingNGL() { return AdPacingNGL; }
    public Map<String, String> getDFPMinAppVersionBanner() { return DFPMinAppVersionBanner; }
    public Map<String, String> getDFPMinAppVersionBannerBriefing() { return DFPMinAppVersionBannerBriefing; }
    public String getDFPMinAppVersionNative() { return DFPMinAppVersionNative; }
    public String getDFPMinAppVersionNativeBriefing() { return DFPMinAppVersionNativeBriefing; }
    public String getDFPMinAppVersionFSACustomTemplate() { return DFPMinAppVersionFSACustomTemplate; }
    public String getDFPMinAppVersionNativeCustomTemplate() { return DFPMinAppVersionNativeCustomTemplate; }
    public String getDFPMinAppVersionNativeCustomTemplateBriefing() { return DFPMinAppVersionNativeCustomTemplateBriefing; }
    public String getDFPMinAppVersionPromotedCollectionCustomTemplate() { return DFPMinAppVersionPromotedCollectionCustomTemplate; }
    public String getDFPMinAppVersionPromotedStoryboardCustomTemplate() { return DFPMinAppVersionPromotedStoryboardCustomTemplate; }
    public long getDfpMraidAdsTimeoutSeconds() { return DfpMraidAdsTimeoutSeconds; }
    public int getBriefingMraidAdsTimeoutSeconds() { return BriefingMraidAdsTimeoutSeconds; }
    public int getShowPersistentVideoTimeoutSeconds() { return ShowPersistentVideoTimeoutSeconds; }
    public List<String> getDebugUsers() { return DebugUsers; }
    public boolean getDisableAmazonTAM() { return DisableAmazonTAM; }
    public boolean getDisableAmazonTAMBriefing() { return DisableAmazonTAMBriefing; }
    public boolean getDisableOpenMeasurementSDK() { return DisableOpenMeasurementSDK; }
    public boolean getDisableRenderRateFlipBeforeFirstAd() { return DisableRenderRateFlipBeforeFirstAd; }
    public boolean getDisableInMobiUnifiedId() { return disableInMobiUnifiedId; }
    public boolean getSendAdUsageEventsToFlint() { return SendAdUsageEventsToFlint; }
    /**
     * Each host getter returns its own field; choosing between the normal and beta host happens
     * outside this class.
     */
    public String getUsageV2Host() { return usageV2Host; }
    public String getBetaUsageV2Host() { return betaUsageV2Host; }
    public int getMaxSavedItemCount() { return MaxSavedItemCount; }
    public boolean getDisableAdReportAttachmentUpload() { return disableAdReportAttachmentUpload; }
    public boolean getDisableAdReportButton() { return disableAdReportButton; }
    public boolean getDisableLocationMonitoring() { return disableLocationMonitoring; }
    public boolean getDisableNetworkingWhenPaused() { return disableNetworkingWhenPaused; }
    public boolean getDisableWhitespaceTapsInDFPNativeAds() { return disableWhitespaceTapsInDFPNativeAds; }
    public boolean getEnableBrandSafetyPerformanceTracking() { return enableBrandSafetyPerformanceTracking; }
    public boolean getEnableBriefingDfpPersistentVideoAds() { return enableBriefingDfpPersistentVideoAds; }
    public int getFeedFetchInitialItemCount() { return feedFetchInitialItemCount; }
    public int getFeedFetchLoadMoreItemCount() { return feedFetchLoadMoreItemCount; }
    public List<FlipboardTvContentGroup> getFlipboardTvHomeContents() { return flipboardTvHomeContents; }
    public List<FlipboardTvContentGroup> getFlipboardTvHomeContentsNoSub() { return flipboardTvHomeContentsNoSub; }
    public String getFlipboardTvLocalRemoteId() { return flipboardTvLocalRemoteId; }
    public List<String> getAllowedVideoFileExtensions() { return allowedVideoFileExtensions; }
    public List<String> getImageAttributionDomainBlacklist() { return imageAttributionDomainBlacklist; }
    public List<String> getPhotoSaveDomainBlacklist() { return photoSaveDomainBlacklist; }
    public List<String> getLocationAvailableLocales() { return locationAvailableLocales; }
    public List<String> getReaderLocaleBlacklist() { return readerLocaleBlacklist; }
    public float getImageMaxFullBleedRatioDifference() { return imageMaxFullBleedRatioDifference; }
    public boolean getInvalidateSessionWhenUserLogsOut() { return invalidateSessionWhenUserLogsOut; }
    public long getLocationIntervalMs() { return locationIntervalMs; }
    public boolean getLogUpdateFeedFailuresCausedByNetworkErrors() { return logUpdateFeedFailuresCausedByNetworkErrors; }
    public int getMagazineFetchInterval() { return magazineFetchInterval; }
    public int getMaxFavoritesCount() { return maxFavoritesCount; }
    public long getMaxStateRestoreAgeSeconds() { return maxStateRestoreAgeSeconds; }
    public int getMaxTimesToDisplayRateMe() { return maxTimesToDisplayRateMe; }
    public int getMaxUpdateAlerts() { return maxUpdateAlerts; }
    public int getMinLaunchesToDisplayRateMe() { return minLaunchesToDisplayRateMe; }
    public int getMinLaunchesToDisplayUpdate() { return minLaunchesToDisplayUpdate; }
    public long getMinTimeToDisplayRateMe() { return minTimeToDisplayRateMe; }
    public long getMinTimeToDisplayRateMeAfterRateLater() { return minTimeToDisplayRateMeAfterRateLater; }
    public boolean getOpenLayoutLinksInButton() { return openLayoutLinksInButton; }
    public boolean getOpenLayoutLinksInButtonOnWifiOnly() { return openLayoutLinksInButtonOnWifiOnly; }
    public int getPasswordMinLength() { return passwordMinLength; }
    public long getPauseNetworkAfterBackgroundedDelay() { return pauseNetworkAfterBackgroundedDelay; }
    public long getPauseNetworkAfterBackgroundedDelayWifi() { return pauseNetworkAfterBackgroundedDelayWifi; }
    public int getPingIntervalSeconds() { return pingIntervalSeconds; }
    public List<Pin> getPins() { return pins; }
    public int getPlayerAutoPlayCountDownSeconds() { return playerAutoPlayCountDownSeconds; }
    public int getPrerollVideoAdMinContentDuration() { return prerollVideoAdMinContentDuration; }
    public int getPrerollVideoAdPacingMinSecondsBetweenAds() { return prerollVideoAdPacingMinSecondsBetweenAds; }
    public int getPrerollVideoAdPacingPercentToCallAd() { return prerollVideoAdPacingPercentToCallAd; }
    public String getPrerollVideoAdTag() { return prerollVideoAdTag; }
    public String getPrerollVideoMinAppVersion() { return prerollVideoMinAppVersion; }
    public List<String> getPushNotificationSettings() { return pushNotificationSettings; }
    public Map<String,Boolean> getPushNotificationSettingsDefaults() { return pushNotificationSettingsDefaults; }
    public PushNotificationSettingsGrouped getPushNotificationSettingsGrouped() { return pushNotificationSettingsGrouped; }
    public boolean getReaderEduEnabled() { return readerEduEnabled; }
    public boolean getReaderEnabled() { return readerEnabled; }
    public int getRefetchSectionsAndConfigJSONBackgroundDuration() { return refetchSectionsAndConfigJSONBackgroundDuration; }
    public boolean getReregisterFcmTokenOnNewAppVersion() { return reregisterFcmTokenOnNewAppVersion; }
    public boolean getShowThanks() { return showThanks; }
    public boolean getShowThanksForNonSamsungDevices() { return showThanksForNonSamsungDevices; }
    public List<String> getTopicCountryCodes() { return topicCountryCodes; }
    public List<String> getTopicLanguageCodes() { return topicLanguageCodes; }
    public List<String> getTopicLocales() { return topicLocales; }
    public int getUndoScrollToTopThreshold() { return undoScrollToTopThreshold; }
    public int getActiveUserMinimumAppUsesLastPeriod() { return activeUserMinimumAppUsesLastPeriod; }
    public int getActiveUserMinimumAppUsesPeriod() { return activeUserMinimumAppUsesPeriod; }
    public boolean getHappyUserHasOwnLocale() { return happyUserHasOwnLocale; }
    public int getHappyUserMinimumDaysSinceLastCrash() { return happyUserMinimumDaysSinceLastCrash; }
    public int getHappyUserMinimumDetailViewsSinceLastCrash() { return happyUserMinimumDetailViewsSinceLastCrash; }
    /** A hash of a pin that unlocks a debug feature. */
    public static class Pin {
        /**
         * Has no getter, so readers take the field directly; it is null when unset.
         */
        public String pin;
    }

    /** Push notification setting keys by group title. */
    public static class PushNotificationSettingsGrouped {
        /**
         * Maps a group title to its setting keys; it is null until set.
         */
        public Map<String, List<String>> groups;

        public List<String> getSettingsForGroup(String groupTitle) {
            // Returns null both when groups is unset and when the title is not a key, so callers
            // cannot tell these two cases apart.
            return groups != null ? groups.get(groupTitle) : null;
        }
    }

}
