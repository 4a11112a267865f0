/*
 * Stores the onboarding state as an int in the app's shared preferences and reads it back with a
 * default of 1.
 */
package app.feed

import flipboard.service.FlipboardManager

object OnboardingState {
    @JvmStatic
    fun setOnboardingState(state: Int) {
        putPrefInt(PREF_KEY_ONBOARDING_STATE, state)
    }

    @JvmStatic
    val onboardingState: Int
        get() {
            var onboardingState = getPrefInt(PREF_KEY_ONBOARDING_STATE, DEFAULT_ONBOARDING_STATE)
            // Negative stored values are reset to 1 and written back; a missing key yields 1
            // without writing.
            if (onboardingState <= -1) {
                onboardingState = DEFAULT_ONBOARDING_STATE
                putPrefInt(PREF_KEY_ONBOARDING_STATE, onboardingState)
            }
            return onboardingState
        }

    @JvmStatic
    fun clearOnboardingState() {
        removePref(PREF_KEY_ONBOARDING_STATE)
    }
}

private fun putPrefInt(key: String, value: Int) {
    // apply writes to disk asynchronously, but a read right after already sees the new value in
    // memory.
    FlipboardManager.instance.prefs.edit().putInt(key, value).apply()
}

private fun getPrefInt(key: String, defaultValue: Int): Int {
    return FlipboardManager.instance.prefs.getInt(key, defaultValue)
}

private fun removePref(key: String) {
    FlipboardManager.instance.prefs.edit().remove(key).apply()
}

private const val DEFAULT_ONBOARDING_STATE = 1

private const val PREF_KEY_ONBOARDING_STATE = "flipboard.app.PREF_KEY_ONBOARDING_STATE"
