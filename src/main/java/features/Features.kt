package features

import android.content.SharedPreferences
import app.experiments.ExperimentManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object Experiments {
    /** Loads the experiments stored in [prefs], the ones the app then runs with. */
    @JvmStatic
    fun init(prefs: SharedPreferences) = ExperimentManager.loadExperiments(prefs)

    /**
     * What flipping past the last page of a section does, from remote config: "disabled" puts a
     * load-more page there; unset or any other value leaves a plain end page.
     */
    @JvmStatic
    fun endOverflipMode(): String = FirebaseRemoteConfig.getInstance().getString("end_overflip_mode")
}

/** How web views are set up, from the app's preferences (both off unless set). */
object WebViewConfig {
    private fun prefs(): SharedPreferences = flipboard.service.FlipboardManager.instance.sharedPreferences

    /** Whether whole-document drawing waits for a web-authenticated account. */
    @JvmStatic
    fun isAccountGated(): Boolean = prefs().getBoolean("pref_key_webview_account_gated", false)

    /** Whether whole-document drawing is kept off. */
    @JvmStatic
    fun isSlowDrawDisabled(): Boolean = prefs().getBoolean("pref_key_webview_slow_draw_disabled", false)
}
