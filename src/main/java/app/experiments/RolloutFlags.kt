package app.experiments

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Staged rollouts switched from remote config. A key without a remote value is off.
 */
object RolloutFlags {
    @JvmStatic
    fun isNglRolloutEnabled(): Boolean {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        return !remoteConfig.getString("ngl_rollout_enabled").isNullOrBlank() && remoteConfig.getBoolean("ngl_rollout_enabled")
    }
}
