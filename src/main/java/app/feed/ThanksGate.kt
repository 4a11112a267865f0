/*
 * Decides whether the Thanks feature is available. The decision uses remote config, the device
 * language and model, an experiment flag and the current user's thanks account.
 */
package app.feed

import android.os.Build
import app.experiments2.FtvHomeExperiment
import flipboard.service.Account
import flipboard.service.AppConfig
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager
import java.util.Locale

object ThanksGate {


    @JvmStatic
    fun isThanksEnabled(): Boolean {
        return shouldShowThanks() && FtvHomeExperiment.shouldShowFtvHomeTab()
    }

    // Returns the Account for Thanks if it currently exists or null otherwise
    private fun thanksAccount(): Account? {
        return FlipboardManager.instance.currentUser.getAccount("thanks")
    }

    @JvmStatic
    fun shouldShowThanks(): Boolean {
        // Needs config showThanks and a device language equal to US English's. It also needs
        // either showThanksForNonSamsungDevices or the device model in the thanks service's
        // whitelisted names. A missing service or list counts as not listed.
        return (AppConfig.current().showThanks &&
                Locale.getDefault().language == Locale.US.language
                && (AppConfig.current().showThanksForNonSamsungDevices
                || ConfigServiceRegistry.services.get("thanks")?.whitelistedDeviceNames?.contains(Build.MODEL) ?: false))
    }

    fun hasAllThanksAccess(): Boolean {
        return thanksAccount()?.accessLevel == "all"
    }

}
