package app.settings

import a7.b_2
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.g_2
import app.R
import app.feed.HelpshiftHelper
import app.feed.LocationPrompts
import app.feed.setTitleFromResource
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.AppState
import flipboard.app.CcpaConsent
import flipboard.preference.AutoPlaySettingsFragment
import flipboard.preference.CacheSettingsFragment
import flipboard.preference.FLCheckBoxPreference
import flipboard.preference.FLPreference
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.ReaderModeSettingsFragment
import flipboard.service.AppConfig
import flipboard.service.AppManager
import flipboard.service.ContentGuideManager
import flipboard.service.getGlobalSharedPrefs
import flipboard.service.getGlobalUserSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.DayNightManager
import flipboard.util.LinkOpener
import reactive.EmptyObserver
import util.ViewUtils

class SettingsFragment : g_2() {
    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners, so an
     * inline lambda could be collected and stop firing. m2 also needs this same instance to
     * unregister.
     */
    private val prefsListener =
            SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences, key: String? -> onSharedPreferenceChanged(sharedPreferences, key) }

    override fun T3(savedInstanceState: Bundle?, rootKey: String?) {
        O3().r("flipboard_settings")
        val screen = O3().a(W0())
        addAccountSection(screen)
        addNotificationSettings(screen)
        addDisplaySettings(screen)
        addSocialSettings(screen)
        addDataAndCacheSettings(screen)
        addAboutSettings(screen)
        addDeveloperSettings(screen)
        Z3(screen)
    }

    override fun h2(savedInstanceState: Bundle?) {
        super.h2(savedInstanceState)
        // One listener serves both stores. onSharedPreferenceChanged never checks which store
        // fired, only the key.
        getGlobalSharedPrefs().registerOnSharedPreferenceChangeListener(prefsListener)
        getGlobalUserSharedPrefs().registerOnSharedPreferenceChangeListener(prefsListener)
    }

    override fun m2() {
        // Both stores registered in h2 must be released here, or changes would still reach
        // onSharedPreferenceChanged after this point.
        getGlobalSharedPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener)
        getGlobalUserSharedPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.m2()
    }

    private fun addAccountSection(screen: PreferenceScreen) {
        val context = j3()
        val category = FLPreferenceCategory(context)
        category.setShowDivider(true)
        category.z0(false)
        screen.U0(category)
        // Anonymous users get signup, login and reset rows, except on a Boxer build, where the
        // category stays empty. Signed-in users get the account and edit rows instead.
        if (AppManager.instance.currentUser.isAnonymous()) {
            if (!AppManager.instance.isBoxer) {
                val signupPreference = Preference(context)
                signupPreference.M0(R.string.settings_signup)
                signupPreference.J0(R.string.settings_signup_subtext)
                signupPreference.F0 { preference: Preference? ->
                    onSignupPressed(this, preference)
                }
                signupPreference.z0(false)
                category.U0(signupPreference)

                // Login option
                val loginPreference = Preference(context)
                loginPreference.M0(R.string.settings_login_text)
                loginPreference.J0(R.string.settings_login_subtext)
                loginPreference.F0 { preference: Preference? ->
                    onLoginPressed(this, preference)
                }
                loginPreference.z0(false)
                category.U0(loginPreference)

                val resetPreference = Preference(context)
                resetPreference.M0(R.string.reset_data_and_settings_text)
                resetPreference.F0 { preference: Preference? ->
                    onResetDataClicked(context, this, preference)
                }
                resetPreference.z0(false)
                category.U0(resetPreference)
            }
        } else {
            val accountPreference = Preference(context)
            accountPreference.M0(R.string.account_preference_title)
            accountPreference.w0(AccountSettingsFragment::class.java.name)
            accountPreference.z0(false)
            category.U0(accountPreference)
            val updateAccountPreference = Preference(context)
            updateAccountPreference.M0(R.string.edit_your_account)
            updateAccountPreference.A0(Intent(context, UpdateAccountActivity::class.java))
            updateAccountPreference.z0(false)
            category.U0(updateAccountPreference)
        }
    }

    /**
     * The enter event is submitted before the dialog is built. The matching exit event comes from
     * the handler passed to K.
     */
    private fun onResetDataClicked(context: Context, fragment: SettingsFragment, preference: Preference?): Boolean {
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
        enterEvent.submit(true)
        // Both lambdas below capture this flag. The reset button sets it and the K handler reads
        // it, so the exit event reports success 1 only after a reset and 0 otherwise, e.g. after
        // Cancel.
        var positiveButtonTapped = false
        val builder = b_2(context)

        builder.setTitleFromResource(R.string.reset_data_and_settings_dialog_title)
        builder.f(R.string.reset_data_and_settings_dialog_text)
        builder.setPositiveButton(R.string.reset_data_and_settings_dialog_reset_button) { dialog: DialogInterface?, which: Int ->
            positiveButtonTapped = true
            AppManager.instance.logoutAndRestart(fragment.t0())
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.K { dialog: DialogInterface? ->
            val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
            exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
            exitEvent.set(UsageEvent.CommonEventData.success, if (positiveButtonTapped) 1 else 0)
            exitEvent.submit(true)
        }
        builder.t()
        return true
    }

    private fun addNotificationSettings(screen: PreferenceScreen) {
        val context = j3()
        val category = FLPreferenceCategory(context)
        category.setShowDivider(true)
        category.z0(false)
        screen.U0(category)
        // The push row needs both a grouped push config and an account on the current user. If
        // either is null, the row is left out.
        if (AppConfig.getConfig().pushNotificationSettingsGrouped != null && AppManager.instance.currentUser.getAccount() != null) {
            val pushPreference = FLPreference(context)
            pushPreference.M0(R.string.push_notification_header)
            pushPreference.w0(PushNotificationSettingsFragment::class.java.name)
            pushPreference.setValue("537")
            pushPreference.z0(false)
            category.U0(pushPreference)
        }
        val widgetPreference = Preference(context)
        widgetPreference.M0(R.string.widget_settings)
        widgetPreference.w0(WidgetSettingsFragment::class.java.name)
        widgetPreference.z0(false)
        category.U0(widgetPreference)
        // At most one of these two rows appears. When CcpaConsent offers a setting, the AppState
        // row is skipped even if AppState.isSettingAvailable() is true.
        if (CcpaConsent.isSettingAvailable()) {
            val primaryAppPreference = Preference(context)
            primaryAppPreference.M0(R.string.settings_ccpa)
            primaryAppPreference.F0 { preference: Preference? ->
                onPrimaryAppSettingsClicked(this, preference)
            }
            primaryAppPreference.z0(false)
            category.U0(primaryAppPreference)
        } else if (AppState.isSettingAvailable()) {
            val secondaryAppPreference = Preference(context)
            secondaryAppPreference.M0(R.string.secondary_app)
            secondaryAppPreference.F0 { preference: Preference? ->
                onSecondaryAppSettingsClicked(this, preference)
            }
            secondaryAppPreference.z0(false)
            category.U0(secondaryAppPreference)
        }
    }

    private fun onPrimaryAppSettingsClicked(fragment: SettingsFragment, preference:Preference?): Boolean {
        // If the host is not a FlipboardActivity, the click does nothing but still returns true.
        val activity = fragment.t0() as? FlipboardActivity
        if (activity != null) {
            CcpaConsent.showSettings(activity)
        }
        return true
    }


    private fun onSecondaryAppSettingsClicked(fragment: SettingsFragment, preference:Preference?): Boolean {
        val activity = fragment.t0() as? FlipboardActivity
        if (activity != null) {
            AppState.showSettings(activity)
        }
        return true
    }

    private fun addDisplaySettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(W0())
        category.M0(R.string.settings_display)
        category.z0(false)
        screen.U0(category)

        // Display mode is not offered on Boxer builds or tablets, so a lookup of
        // "pref_key_display_mode" can return null there.
        if (!AppManager.instance.isBoxer && !AppManager.instance.isTablet()) {
            val displayModePreference = Preference(W0())
            // onSharedPreferenceChanged looks rows up by these keys. Renaming a key here but not
            // there leaves that row's summary stale.
            displayModePreference.B0("pref_key_display_mode")
            displayModePreference.H0(false)
            displayModePreference.M0(R.string.display_mode)
            // This is only the summary at build time. It is refreshed when "pref_key_ngl_toggle"
            // changes.
            displayModePreference.J0(ReaderModeSettingsFragment.getNglToggleSummary())
            displayModePreference.w0(ReaderModeSettingsFragment::class.java.name)
            displayModePreference.z0(false)
            category.U0(displayModePreference)
        }

        val displayThemePreference = Preference(W0())
        displayThemePreference.B0("pref_key_display_theme")
        displayThemePreference.H0(false)
        displayThemePreference.M0(R.string.display_theme_title)
        // Refreshed when "pref_key_day_night_mode" changes.
        displayThemePreference.J0(DayNightManager.getSavedMode().displayNameResId)
        displayThemePreference.w0(DisplayThemeFragment::class.java.name)
        displayThemePreference.z0(false)
        category.U0(displayThemePreference)

        val context = j3()
        val fullscreenPreference = FLCheckBoxPreference(context)
        fullscreenPreference.B0("fullscreen")
        fullscreenPreference.M0(R.string.fullscreen_mode_title)
        fullscreenPreference.s0(false)
        fullscreenPreference.setValue("549")
        fullscreenPreference.F0 { preference: Preference? -> onFullscreenToggled(this, preference) }
        fullscreenPreference.z0(false)
        category.U0(fullscreenPreference)
    }

    private fun onFullscreenToggled(fragment: SettingsFragment, preference: Preference?): Boolean {
        // Does nothing when the host is not a FlipboardActivity.
        val activity = fragment.t0() as? FlipboardActivity
        activity?.updateFullscreenMode()
        return true
    }

    private fun addDataAndCacheSettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(W0())
        category.M0(R.string.data_and_cache)
        category.z0(false)
        screen.U0(category)
        val context = j3()
        val reduceDataPreference = Preference(context)
        reduceDataPreference.B0("pref_key_reduce_data_usage")
        reduceDataPreference.H0(false)
        reduceDataPreference.M0(R.string.setting_autoplay_header)
        // Refreshed when "mobile_data" changes, through the same J0 setter.
        reduceDataPreference.J0(AutoPlaySettingsFragment.autoPlayEnablementSummary)
        reduceDataPreference.w0(AutoPlaySettingsFragment::class.java.name)
        reduceDataPreference.z0(false)
        category.U0(reduceDataPreference)
        val cacheSizePreference = FLPreference(context)
        cacheSizePreference.B0("pref_key_content_cache")
        cacheSizePreference.H0(false)
        cacheSizePreference.M0(R.string.content_cache_size)
        // This row sets its summary through K0, and the listener refreshes it with K0 on
        // "cache_size" or "cache_location". The two setters have to match.
        cacheSizePreference.K0(CacheSettingsFragment.cacheLocationSizeSummary)
        cacheSizePreference.w0(CacheSettingsFragment::class.java.name)
        cacheSizePreference.setValue("550")
        cacheSizePreference.z0(false)
        category.U0(cacheSizePreference)
    }

    private fun addSocialSettings(screen: PreferenceScreen) {
        val context = j3()
        val category = PreferenceCategory(W0())
        category.M0(R.string.section_social)
        category.z0(false)
        screen.U0(category)

        // Muted users preference
        val mutedUsersPreference = Preference(context)
        mutedUsersPreference.M0(R.string.muted_users_pref_title)
        // Computed once here and recomputed only when the MuteActivity callback runs.
        mutedUsersPreference.K0(getMutedAuthorsSummary(this))
        mutedUsersPreference.F0 { preference: Preference? -> onMuteAuthorsClicked(this, context, mutedUsersPreference, preference) }
        mutedUsersPreference.z0(false)
        category.U0(mutedUsersPreference)
        val blockedUsersPreference = Preference(context)
        blockedUsersPreference.M0(R.string.manage_blocked_users)
        blockedUsersPreference.A0(Intent(context, ManageBlockedUsersActivity::class.java))
        blockedUsersPreference.z0(false)
        category.U0(blockedUsersPreference)

        if (t0() is FlipboardActivity) {
            if (LocationPrompts.isLocationMonitoringEnabled()) {
                val openSettingsPreference = Preference(context)
                openSettingsPreference.M0(R.string.open_location_settings_title)
                openSettingsPreference.F0 { preference: Preference? ->
                    openSettingsPage(this, preference)
                }
                openSettingsPreference.z0(false)
                category.U0(openSettingsPreference)
            }
        }
        // Content guide edition
        val contentGuidePreference = FLPreference(context)
        contentGuidePreference.M0(R.string.content_guide_preference_title)
        contentGuidePreference.setValue("394")
        contentGuidePreference.F0 { preference: Preference -> onContentGuideClicked(context, contentGuidePreference, this, preference) }
        // Every event from the content guide observable recomputes the summary from the current
        // edition. The event value itself is ignored.
        ViewUtils
                .observeOnMain(ContentGuideManager.getContentGuideObservable())
                .D { event -> refreshContentGuideSummary(contentGuidePreference, this, event) }
                .a(EmptyObserver())
        contentGuidePreference.z0(false)
        category.U0(contentGuidePreference)
    }

    private fun getMutedAuthorsSummary(fragment: SettingsFragment): String {
        val mutedSize = AppManager.instance.currentUser.getUserState().state.muteCount
        // Example: 0 gives the "none" text, 1 the singular format, and 7 the plural format with 7.
        // Any other value, negative ones included, takes the plural branch.
        return when (mutedSize) {
            0 -> {
                fragment.z1(R.string.settings_muted_authors_none)
            }
            1 -> {
                fragment.A1(R.string.settings_muted_authors_singular_format, 1)
            }
            else -> {
                fragment.A1(R.string.settings_muted_authors_plural_format, mutedSize)
            }
        }
    }

    private fun onMuteAuthorsClicked(
            fragment: SettingsFragment, context: Context, mutedUsersPreference: Preference, preference: Preference?): Boolean {
        val activity = fragment.t0() as? FlipboardActivity
        // The callback refreshes the summary whatever the result, so a cancelled MuteActivity
        // still redraws it. If the host is not a FlipboardActivity, nothing opens.
        activity?.startForResult(Intent(context, MuteActivity::class.java), 1338) { requestCode: Int, resultCode: Int, data: Intent? ->
            refreshMutedAuthorsSummary(mutedUsersPreference, fragment, requestCode, resultCode, data)
        }
        return true
    }

    private fun refreshMutedAuthorsSummary(
            preference: Preference, fragment: SettingsFragment, requestCode: Int, resultCode: Int, data: Intent?) {
        // requestCode, resultCode and data are ignored. The count is read again from the current
        // user's state.
        preference.K0(getMutedAuthorsSummary(fragment))
    }

    private fun openSettingsPage(fragment: SettingsFragment, preference: Preference?): Boolean {
        val activity = fragment.t0()
        // Unchecked cast. It holds only because addSocialSettings adds this row just when t0() is
        // a FlipboardActivity.
        LocationPrompts.showLocationPrompt(activity as FlipboardActivity, "settings")
        return false
    }

    private fun getContentGuideSummary(fragment: SettingsFragment): String {
        // Falls back to the "none" text when no edition is current.
        return ContentGuideManager.getCurrentEdition()?.displayName ?: fragment.z1(R.string.settings_content_guide_none)
    }

    private fun onContentGuideClicked(
            context: Context, contentGuidePreference: FLPreference, fragment: SettingsFragment, preference: Preference): Boolean {
        // This callback refreshes the summary on its own, separately from the observable
        // subscription set up in addSocialSettings.
        ContentGuideManager.showEditionPickerDialog(
                context
        ) { contentGuidePreference.K0(getContentGuideSummary(fragment)) }
        return true
    }

    private fun refreshContentGuideSummary(contentGuidePreference: FLPreference, fragment: SettingsFragment, event: Any?) {
        contentGuidePreference.K0(getContentGuideSummary(fragment))
    }

    private fun addAboutSettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(W0())
        category.M0(R.string.settings_section_about)
        category.z0(false)
        screen.U0(category)
        val help = Preference(W0())
        help.M0(R.string.help)
        help.F0 { preference: Preference? ->
            onHelpClicked(this, preference)
        }
        help.z0(false)
        category.U0(help)
        val about = Preference(W0())
        about.M0(R.string.settings_about)
        // Example: versionName "4.2" and minorVersion 17 give the version label followed by "4.2,
        // 17".
        about.K0("${z1(R.string.version)} ${AppManager.instance.versionName}, ${AppManager.instance.minorVersion}")
        about.A0(Intent(about.o(), AboutActivity::class.java))
        about.z0(false)
        category.U0(about)
        val privacy = Preference(W0())
        privacy.M0(R.string.privacy_policy_title)
        privacy.F0 { preference: Preference? ->
            onPrivacyClicked(privacy, this, preference)
        }
        privacy.z0(false)
        category.U0(privacy)
    }

    private fun onHelpClicked(fragment: SettingsFragment, preference: Preference?): Boolean {
        val activity = fragment.t0()
        // HelpshiftHelper is called only when t0() is non-null. The click returns true either way.
        if (activity != null) {
            HelpshiftHelper.showFaqs(activity)
        }
        return true
    }

    private fun onPrivacyClicked(privacy: Preference, fragment: SettingsFragment, preference: Preference?): Boolean {
        // The URL is read from AppConfig at click time, so a changed config is used without
        // rebuilding the screen.
        LinkOpener.openUrl(privacy.o(), fragment.z1(R.string.privacy_policy_title), AppConfig.getConfig().privacyPolicyURLString, "settings")
        return true
    }

    private fun addDeveloperSettings(screen: PreferenceScreen) {
        // Every row below exists only on internal builds. Their titles are literal strings, not
        // resources.
        if (!AppManager.instance.isInternalBuild) {
            return
        }
        val category = PreferenceCategory(W0())
        category.M0(R.string.debugging)
        category.z0(false)
        screen.U0(category)
        val toolsPreference = Preference(W0())
        toolsPreference.N0("Tools")
        toolsPreference.w0(DebugSettingsFragment::class.java.name)
        toolsPreference.z0(false)
        category.U0(toolsPreference)
        val eduPreference = Preference(W0())
        eduPreference.N0("Edu & Hints")
        eduPreference.w0(ResetEduFragment::class.java.name)
        eduPreference.z0(false)
        category.U0(eduPreference)
        val adsPreference = Preference(W0())
        adsPreference.N0("Ads")
        adsPreference.w0(AdDebugSettingsFragment::class.java.name)
        adsPreference.z0(false)
        category.U0(adsPreference)
        val labsPreference = Preference(W0())
        labsPreference.N0("Labs")
        labsPreference.w0(GeneralSettingsFragment::class.java.name)
        labsPreference.z0(false)
        category.U0(labsPreference)
        val experimentsPreference = Preference(W0())
        experimentsPreference.N0("Experiments")
        experimentsPreference.w0(ExperimentOverridesFragment::class.java.name)
        experimentsPreference.z0(false)
        category.U0(experimentsPreference)
        val logPreference = Preference(W0())
        logPreference.N0("Debug Logs")
        logPreference.w0(LogTogglesFragment::class.java.name)
        logPreference.z0(false)
        category.U0(logPreference)
    }

    private fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key, which SharedPreferences sends on newer Android versions when a store is
        // cleared, matches no row.
        if (key == null) {
            return
        }
        // Stored keys differ from row keys, e.g. "pref_key_day_night_mode" updates the row keyed
        // "pref_key_display_theme". A row may be absent, such as display mode on tablets and Boxer
        // builds, hence the null-safe calls.
        when (key) {
            "pref_key_day_night_mode" -> {
                val preference: Preference? = p0("pref_key_display_theme")
                preference?.J0(DayNightManager.getSavedMode().displayNameResId)
            }
            "mobile_data" -> {
                val preference: Preference? = p0("pref_key_reduce_data_usage")
                preference?.J0(AutoPlaySettingsFragment.autoPlayEnablementSummary)
            }
            "cache_size", "cache_location" -> {
                val preference: Preference? = p0("pref_key_content_cache")
                preference?.K0(CacheSettingsFragment.cacheLocationSizeSummary)
            }
            "pref_key_ngl_toggle" -> {
                val preference: Preference? = p0("pref_key_display_mode")
                preference?.J0(ReaderModeSettingsFragment.getNglToggleSummary())
            }
        }
    }

    private fun startLogin(isLogin: Boolean) {
        val activity = t0() as? FlipboardActivity
        activity?.let {
            AccountLoginActivity.launch(it, "settings", null, isLogin, false, false, false, false, 1337) { loginResult ->
                val context = W0()
                if (context != null && loginResult.isSuccessful()) {
                    val intent = LaunchActivity.createIntent(context, "settings")
                    // FLAG_ACTIVITY_CLEAR_TASK together with FLAG_ACTIVITY_NEW_TASK drops every
                    // activity in the task, so LaunchActivity starts with no back stack.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    G3(intent)
                }
            }
        }
    }

    private fun onSignupPressed(fragment: SettingsFragment, preference: Preference?): Boolean {
        fragment.startLogin(false)
        return true
    }

    private fun onLoginPressed(fragment: SettingsFragment, preference: Preference?): Boolean {
        fragment.startLogin(true)
        return true
    }
}
