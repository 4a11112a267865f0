package experiments

import android.app.Activity
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.subjects.BehaviorSubject
import json.JsonUtil

/**
 * What the first launch and the experiments of the app keep between screens: where the install
 * came from (referral section, landing and refer URLs), the first-launch configuration, the topics
 * picked before an account exists, and the screen the user is on. Values are kept in the app's
 * preferences.
 */
object ExperimentSettings {

    private fun prefs(): SharedPreferences = FlipboardManager.instance.sharedPreferences

    private fun getString(key: String): String? = prefs().getString(key, null)

    private fun putString(key: String, value: String?) {
        prefs().edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    /** Whether the experiment settings have been set up for this install. */
    object ExperimentSettingsStore {
        @JvmStatic
        fun isInitialized(): Boolean = FlipboardManager.instance.sharedPreferences.getBoolean("experiment_settings_initialized", false)

        @JvmStatic
        fun setInitialized(initialized: Boolean) {
            FlipboardManager.instance.sharedPreferences.edit().putBoolean("experiment_settings_initialized", initialized).apply()
        }
    }

    /** The result of lengthening the referral link the app was installed from, once it is known. */
    @JvmStatic
    val lengthenedSubject: BehaviorSubject<LengthenURLResponse> = BehaviorSubject.create()

    @Volatile
    private var currentScreen: String? = null

    /** Notes the screen the user is on, for the experiments that depend on it. */
    @JvmStatic
    fun trackScreen(activity: Activity, screenName: String) {
        currentScreen = screenName
    }

    @JvmStatic
    fun register(activity: Activity, screenName: String) = trackScreen(activity, screenName)

    @JvmStatic
    fun getCurrentScreen(): String? = currentScreen

    // ---- first launch ----

    @JvmStatic
    fun getFirstLaunchConfig(): ConfigFirstLaunch? = JsonUtil.fromJson(getString("experiment_first_launch_config"), ConfigFirstLaunch::class.java)

    @JvmStatic
    fun setFirstLaunchConfig(config: ConfigFirstLaunch?) = putString("experiment_first_launch_config", JsonUtil.toJson(config))

    @JvmStatic
    fun setFirstLaunchFlag(done: Boolean) {
        prefs().edit().putBoolean("experiment_first_launch_flag", done).apply()
    }

    @JvmStatic
    fun getFirstLaunchFlag(): Boolean = prefs().getBoolean("experiment_first_launch_flag", false)

    // ---- referral ----

    @JvmStatic fun getSectionId(): String? = getString("experiment_referral_section_id")
    @JvmStatic fun setSectionId(sectionId: String?) = putString("experiment_referral_section_id", sectionId)
    @JvmStatic fun getLandingUrl(): String? = getString("experiment_referral_landing_url")
    @JvmStatic fun setLandingUrl(url: String?) = putString("experiment_referral_landing_url", url)
    @JvmStatic fun getReferUrl(): String? = getString("experiment_referral_refer_url")
    @JvmStatic fun setReferUrl(url: String?) = putString("experiment_referral_refer_url", url)
    @JvmStatic fun getReferrer(): String? = getString("experiment_referral_referrer")
    @JvmStatic fun setReferrer(referrer: String?) = putString("experiment_referral_referrer", referrer)

    // ---- topics picked before an account exists ----

    /** The topics picked, by remote id; null when none are stored. */
    @JvmStatic
    fun loadTopics(): Map<String, TopicInfo>? =
        JsonUtil.fromJson<Map<String, TopicInfo>>(getString("experiment_picked_topics"), object : TypeToken<LinkedHashMap<String, TopicInfo>>() {}.type)

    /** Stores the topics picked (null removes them). */
    @JvmStatic
    fun storeTopics(topics: Map<String, TopicInfo>?) = putString("experiment_picked_topics", JsonUtil.toJson(topics))

    @JvmStatic
    fun markTopicsFollowed(followed: Boolean) {
        prefs().edit().putBoolean("experiment_picked_topics_followed", followed).apply()
    }
}
