/*
 * Reads feature switches and IDs from Firebase Remote Config, falling back to a built-in default
 * when a key has no non-blank value. fetchRemoteConfig starts a fetch and activates the result
 * only when it succeeds, so the getters keep returning the previously active values until then.
 */
package app.experiments

import app.util.nullIfEmpty
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Facade to check status of feature flags
 */
object FeatureFlags {
    /**
     * Returns default when the key's string value is blank, otherwise the typed value from Remote
     * Config. Checking the string first tells an unset key apart from a real 0 or false.
     */
    private fun Long(key: String, default: Long): Long {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val firebaseValue = remoteConfig.getString(key)
        return if (firebaseValue.isNullOrBlank()) default else remoteConfig.getLong(key)
    }
    /**
     * Same blank-string fallback as Long, for boolean keys.
     */
    private fun Boolean(key: String, default: Boolean): Boolean {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val firebaseValue = remoteConfig.getString(key)
        return if (firebaseValue.isNullOrBlank()) default else remoteConfig.getBoolean(key)
    }

    @JvmStatic
    fun fetchRemoteConfig() {
        // Fetched values stay inactive until onFetchComplete activates them after a successful
        // task.
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(::onFetchComplete)
    }

    @JvmStatic
    private fun onFetchComplete(task: Task<*>) {
        if (task.isSuccessful) {
            FirebaseRemoteConfig.getInstance().activate()
        }
    }

    fun getSimilarArticleDelaySeconds(): Long {
        return Long("insert_similar_article_delay_seconds", -1)
    }

    @JvmStatic
    fun shouldOpenPopupInOriginalWebView(): Boolean {
        return Boolean("open_popup_in_original_web_view", true)
    }

    fun isFlipmagDisabledIfPossible(): Boolean {
        return Boolean("disable_flipmag_if_possible", true)
    }

    fun isFlipmagDisabled(): Boolean {
        return Boolean("disable_all_flipmag", false)
    }

    fun useButtonSdk(): Boolean {
        return Boolean("use_button_sdk", true)
    }

    fun getFlipboardAppId(): String {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // When nullIfEmpty gives null for an empty value, the literal placeholder string is
        // returned instead.
        return remoteConfig.getString("button_sdk_flipboard_app_id").nullIfEmpty() ?: "YOUR_BUTTON_SDK_APP_ID"
    }

    fun getBriefingAppId(): String {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        return remoteConfig.getString("button_sdk_briefing_app_id").nullIfEmpty() ?: "YOUR_BUTTON_SDK_BRIEFING_APP_ID"
    }

    fun shouldShowPersistentVideoAds(): Boolean {
        return Boolean("briefing_show_persistent_video_ads", true)
    }

    fun isAdsPartnerSettingsEnabled(): Boolean {
        return Boolean("enable_ads_partner_settings", true)
    }

    fun isNglEnabledForEditorialFeeds(): Boolean {
        return Boolean("enable_ngl_for_editorial_feeds", true)
    }
}
