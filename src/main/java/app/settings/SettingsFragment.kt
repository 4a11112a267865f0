/*
 * Builds the main settings screen in code and keeps some row summaries in step with stored
 * preferences. onCreatePreferences points the preference manager at a named file and adds sections
 * in a fixed order, with developer tools shown only in internal builds. A row either opens a
 * sub-fragment, starts an activity or runs a click handler that shows a dialog or starts a flow.
 * Between onCreate and onDestroy, a single listener watches both global preference stores. For a
 * few keys it finds a row by its key and rewrites that row's summary, so those rows need the keys
 * the add methods give them.
 */
package app.settings

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceFragmentCompat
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
import util.bindTo

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners, so an
     * inline lambda could be collected and stop firing. onDestroy also needs this same instance to
     * unregister.
     */
    private val prefsListener =
            SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences, key: String? -> onSharedPreferenceChanged(sharedPreferences, key) }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any row is created. Persistent rows such as the "fullscreen" checkbox then
        // read and write their values in this named file.
        getPreferenceManager().setSharedPreferencesName("flipboard_settings")
        // Sections appear in the order of these calls. Each add method appends its category to the
        // screen before it fills the category.
        val screen = getPreferenceManager().createPreferenceScreen(requireContext())
        addAccountSection(screen)
        addNotificationSettings(screen)
        addDisplaySettings(screen)
        addSocialSettings(screen)
        addDataAndCacheSettings(screen)
        addAboutSettings(screen)
        addDeveloperSettings(screen)
        setPreferenceScreen(screen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate runs onCreatePreferences, so the keyed rows already exist before any
        // change can reach onSharedPreferenceChanged. The same listener goes on both stores, and
        // the handler switches only on the key, not on which store changed.
        getGlobalSharedPrefs().registerOnSharedPreferenceChangeListener(prefsListener)
        getGlobalUserSharedPrefs().registerOnSharedPreferenceChangeListener(prefsListener)
    }

    override fun onDestroy() {
        // Both stores registered in onCreate must be released here, or changes would still reach
        // onSharedPreferenceChanged after this point.
        getGlobalSharedPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener)
        getGlobalUserSharedPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onDestroy()
    }

    /**
     * Anonymous users get signup, login and reset rows, but only when isBoxer is false. Otherwise
     * their category stays empty and shows only its divider. Signed-in users get an account
     * sub-screen row and an edit-account row.
     */
    private fun addAccountSection(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context)
        category.showDivider = true
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        if (AppManager.instance.currentUser.isAnonymous()) {
            if (!AppManager.instance.isBoxer) {
                val signupPreference = Preference(context)
                signupPreference.setTitle(R.string.settings_signup)
                signupPreference.setSummary(R.string.settings_signup_subtext)
                // Signup and login both go through startLogin and differ only in its flag.
                signupPreference.setOnPreferenceClickListener { preference: Preference? ->
                    onSignupPressed(this, preference)
                }
                signupPreference.setIconSpaceReserved(false)
                category.addPreference(signupPreference)

                // Login option
                val loginPreference = Preference(context)
                loginPreference.setTitle(R.string.settings_login_text)
                loginPreference.setSummary(R.string.settings_login_subtext)
                loginPreference.setOnPreferenceClickListener { preference: Preference? ->
                    onLoginPressed(this, preference)
                }
                loginPreference.setIconSpaceReserved(false)
                category.addPreference(loginPreference)

                // Tapping this row clears nothing. It opens the confirmation dialog built in
                // onResetDataClicked.
                val resetPreference = Preference(context)
                resetPreference.setTitle(R.string.reset_data_and_settings_text)
                resetPreference.setOnPreferenceClickListener { preference: Preference? ->
                    onResetDataClicked(context, this, preference)
                }
                resetPreference.setIconSpaceReserved(false)
                category.addPreference(resetPreference)
            }
        } else {
            val accountPreference = Preference(context)
            accountPreference.setTitle(R.string.account_preference_title)
            // The row stores only the fragment class name. Opening that screen is left to the
            // preference library's fragment navigation.
            accountPreference.setFragment(AccountSettingsFragment::class.java.name)
            accountPreference.setIconSpaceReserved(false)
            category.addPreference(accountPreference)
            val updateAccountPreference = Preference(context)
            updateAccountPreference.setTitle(R.string.edit_your_account)
            updateAccountPreference.setIntent(Intent(context, UpdateAccountActivity::class.java))
            updateAccountPreference.setIconSpaceReserved(false)
            category.addPreference(updateAccountPreference)
        }
    }

    /**
     * Logs an enter event as soon as the dialog opens and an exit event whenever it is dismissed,
     * whichever button or gesture closes it.
     */
    private fun onResetDataClicked(context: Context, fragment: SettingsFragment, preference: Preference?): Boolean {
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
        enterEvent.submit(true)
        // Both lambdas below capture this flag. The reset button sets it and the dismiss listener reads
        // it, so the exit event reports success 1 only after a reset and 0 otherwise, e.g. after
        // Cancel.
        var positiveButtonTapped = false
        val builder = MaterialAlertDialogBuilder(context)

        builder.setTitleFromResource(R.string.reset_data_and_settings_dialog_title)
        builder.setMessage(R.string.reset_data_and_settings_dialog_text)
        builder.setPositiveButton(R.string.reset_data_and_settings_dialog_reset_button) { dialog: DialogInterface?, which: Int ->
            positiveButtonTapped = true
            // Sets the flag before calling logoutAndRestart, so the dismiss listener already sees
            // true when it runs for this close.
            AppManager.instance.logoutAndRestart(fragment.getActivity())
        }
        // Cancel has no handler of its own. Closing the dialog still fires the dismiss listener,
        // which then reports success 0.
        builder.setNegativeButton(R.string.cancel, null)
        builder.setOnDismissListener { dialog: DialogInterface? ->
            val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
            exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
            exitEvent.set(UsageEvent.CommonEventData.success, if (positiveButtonTapped) 1 else 0)
            exitEvent.submit(true)
        }
        builder.show()
        // Returns true at once. The dialog's outcome arrives later through its listeners.
        return true
    }

    /**
     * The push row needs both a grouped push config and an account. The widget row is always
     * added. At most one of the CCPA row and the secondary-app row is added.
     */
    private fun addNotificationSettings(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context)
        category.showDivider = true
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        // When either part of this check fails, for example an anonymous user with no account, the
        // push row is left out and the widget row comes first.
        if (AppConfig.getConfig().pushNotificationSettingsGrouped != null && AppManager.instance.currentUser.getAccount() != null) {
            val pushPreference = FLPreference(context)
            pushPreference.setTitle(R.string.push_notification_header)
            pushPreference.setFragment(PushNotificationSettingsFragment::class.java.name)
            pushPreference.value = "537"
            pushPreference.setIconSpaceReserved(false)
            category.addPreference(pushPreference)
        }
        val widgetPreference = Preference(context)
        widgetPreference.setTitle(R.string.widget_settings)
        widgetPreference.setFragment(WidgetSettingsFragment::class.java.name)
        widgetPreference.setIconSpaceReserved(false)
        category.addPreference(widgetPreference)
        // Because of the else-if, CCPA wins. When CcpaConsent.isSettingAvailable() is true, the
        // AppState row is never added, even if its setting is available.
        if (CcpaConsent.isSettingAvailable()) {
            val primaryAppPreference = Preference(context)
            primaryAppPreference.setTitle(R.string.settings_ccpa)
            primaryAppPreference.setOnPreferenceClickListener { preference: Preference? ->
                onPrimaryAppSettingsClicked(this, preference)
            }
            primaryAppPreference.setIconSpaceReserved(false)
            category.addPreference(primaryAppPreference)
        } else if (AppState.isSettingAvailable()) {
            val secondaryAppPreference = Preference(context)
            secondaryAppPreference.setTitle(R.string.secondary_app)
            secondaryAppPreference.setOnPreferenceClickListener { preference: Preference? ->
                onSecondaryAppSettingsClicked(this, preference)
            }
            secondaryAppPreference.setIconSpaceReserved(false)
            category.addPreference(secondaryAppPreference)
        }
    }

    /**
     * The as? cast yields null when there is no activity or the activity is not a
     * FlipboardActivity. Then nothing is shown, but the click still counts as handled.
     */
    private fun onPrimaryAppSettingsClicked(fragment: SettingsFragment, preference:Preference?): Boolean {
        val activity = fragment.getActivity() as? FlipboardActivity
        if (activity != null) {
            CcpaConsent.showSettings(activity)
        }
        return true
    }


    /**
     * Follows the same pattern as onPrimaryAppSettingsClicked but opens AppState's settings.
     */
    private fun onSecondaryAppSettingsClicked(fragment: SettingsFragment, preference:Preference?): Boolean {
        val activity = fragment.getActivity() as? FlipboardActivity
        if (activity != null) {
            AppState.showSettings(activity)
        }
        return true
    }

    private fun addDisplaySettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext())
        category.setTitle(R.string.settings_display)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        // The reader display-mode row is left out on tablets and when isBoxer is set. The
        // onSharedPreferenceChanged lookup for this key then returns null.
        if (!AppManager.instance.isBoxer && !AppManager.instance.isTablet) {
            val displayModePreference = Preference(requireContext())
            // The key exists so onSharedPreferenceChanged can find this row. With
            // setPersistent(false), the row never writes a value under that key itself.
            displayModePreference.setKey("pref_key_display_mode")
            displayModePreference.setPersistent(false)
            displayModePreference.setTitle(R.string.display_mode)
            // The summary is read once here. Later changes arrive through the
            // "pref_key_ngl_toggle" case of onSharedPreferenceChanged.
            displayModePreference.setSummary(ReaderModeSettingsFragment.getCurrentModeNameResId())
            displayModePreference.setFragment(ReaderModeSettingsFragment::class.java.name)
            displayModePreference.setIconSpaceReserved(false)
            category.addPreference(displayModePreference)
        }

        val displayThemePreference = Preference(requireContext())
        displayThemePreference.setKey("pref_key_display_theme")
        displayThemePreference.setPersistent(false)
        displayThemePreference.setTitle(R.string.display_theme_title)
        // Refreshed later by the "pref_key_day_night_mode" case of onSharedPreferenceChanged. The
        // summary therefore follows theme changes made in DisplayThemeFragment.
        displayThemePreference.setSummary(DayNightManager.currentMode.displayNameResId)
        displayThemePreference.setFragment(DisplayThemeFragment::class.java.name)
        displayThemePreference.setIconSpaceReserved(false)
        category.addPreference(displayThemePreference)

        val context = requireContext()
        val fullscreenPreference = FLCheckBoxPreference(context)
        // Unlike the summary rows, this one is persistent. It stores a boolean under "fullscreen",
        // default false, in the file named in onCreatePreferences.
        fullscreenPreference.setKey("fullscreen")
        fullscreenPreference.setTitle(R.string.fullscreen_mode_title)
        fullscreenPreference.setDefaultValue(false)
        fullscreenPreference.value = "549"
        // The handler only asks the host activity to reapply fullscreen mode. Returning true stops
        // further click handling by the library.
        fullscreenPreference.setOnPreferenceClickListener { preference: Preference? -> onFullscreenToggled(this, preference) }
        fullscreenPreference.setIconSpaceReserved(false)
        category.addPreference(fullscreenPreference)
    }

    private fun onFullscreenToggled(fragment: SettingsFragment, preference: Preference?): Boolean {
        val activity = fragment.getActivity() as? FlipboardActivity
        // Does nothing when the host is not a FlipboardActivity.
        activity?.updateFullscreenMode()
        return true
    }

    /**
     * Both rows are non-persistent and keyed only so onSharedPreferenceChanged can refresh their
     * summaries. The autoplay row updates on "mobile_data", and the cache row on "cache_size" or
     * "cache_location".
     */
    private fun addDataAndCacheSettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext())
        category.setTitle(R.string.data_and_cache)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        val context = requireContext()
        val reduceDataPreference = Preference(context)
        reduceDataPreference.setKey("pref_key_reduce_data_usage")
        reduceDataPreference.setPersistent(false)
        reduceDataPreference.setTitle(R.string.setting_autoplay_header)
        reduceDataPreference.setSummary(AutoPlaySettingsFragment.getSelectedOptionResId())
        reduceDataPreference.setFragment(AutoPlaySettingsFragment::class.java.name)
        reduceDataPreference.setIconSpaceReserved(false)
        category.addPreference(reduceDataPreference)
        val cacheSizePreference = FLPreference(context)
        cacheSizePreference.setKey("pref_key_content_cache")
        cacheSizePreference.setPersistent(false)
        cacheSizePreference.setTitle(R.string.content_cache_size)
        cacheSizePreference.setSummary(CacheSettingsFragment.getSummary())
        cacheSizePreference.setFragment(CacheSettingsFragment::class.java.name)
        cacheSizePreference.value = "550"
        cacheSizePreference.setIconSpaceReserved(false)
        category.addPreference(cacheSizePreference)
    }

    private fun addSocialSettings(screen: PreferenceScreen) {
        val context = requireContext()
        val category = PreferenceCategory(requireContext())
        category.setTitle(R.string.section_social)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        // Muted users preference
        val mutedUsersPreference = Preference(context)
        mutedUsersPreference.setTitle(R.string.muted_users_pref_title)
        // The count is read now and read again when MuteActivity returns, through the callback set
        // up in onMuteAuthorsClicked.
        mutedUsersPreference.setSummary(getMutedAuthorsSummary(this))
        // Passes this row to the handler so the result callback can rewrite its summary.
        mutedUsersPreference.setOnPreferenceClickListener { preference: Preference? -> onMuteAuthorsClicked(this, context, mutedUsersPreference, preference) }
        mutedUsersPreference.setIconSpaceReserved(false)
        category.addPreference(mutedUsersPreference)
        val blockedUsersPreference = Preference(context)
        blockedUsersPreference.setTitle(R.string.manage_blocked_users)
        blockedUsersPreference.setIntent(Intent(context, ManageBlockedUsersActivity::class.java))
        blockedUsersPreference.setIconSpaceReserved(false)
        category.addPreference(blockedUsersPreference)

        // Both checks must pass for the location row to appear, which means it can be missing even
        // in a FlipboardActivity.
        if (getActivity() is FlipboardActivity) {
            if (LocationPrompts.isLocationMonitoringEnabled()) {
                val openSettingsPreference = Preference(context)
                openSettingsPreference.setTitle(R.string.open_location_settings_title)
                openSettingsPreference.setOnPreferenceClickListener { preference: Preference? ->
                    openSettingsPage(this, preference)
                }
                openSettingsPreference.setIconSpaceReserved(false)
                category.addPreference(openSettingsPreference)
            }
        }
        // Content guide edition
        val contentGuidePreference = FLPreference(context)
        contentGuidePreference.setTitle(R.string.content_guide_preference_title)
        contentGuidePreference.value = "394"
        // Passes the row in so the picker callback can rewrite its summary after a choice.
        contentGuidePreference.setOnPreferenceClickListener { preference: Preference -> onContentGuideClicked(context, contentGuidePreference, this, preference) }
        // Nothing in this method sets an initial summary. The summary comes only from doOnNext on
        // each emission, delivered on the main thread, and from the picker callback. EmptyObserver
        // just starts the chain.
        ViewUtils
                .observeOnMain(ContentGuideManager.getContentGuideObservable())
                .doOnNext { event -> refreshContentGuideSummary(contentGuidePreference, this, event) }
                .bindTo(this)
                .subscribe(EmptyObserver())
        contentGuidePreference.setIconSpaceReserved(false)
        category.addPreference(contentGuidePreference)
    }

    /**
     * The count picks the string. For example, 0 muted authors gives the none string, 1 gives the
     * singular format with 1, and 5 gives the plural format with 5.
     */
    private fun getMutedAuthorsSummary(fragment: SettingsFragment): String {
        val mutedSize = AppManager.instance.currentUser.getMutedAuthors().size
        return when (mutedSize) {
            0 -> {
                fragment.getString(R.string.settings_muted_authors_none)
            }
            1 -> {
                fragment.getString(R.string.settings_muted_authors_singular_format, 1)
            }
            else -> {
                fragment.getString(R.string.settings_muted_authors_plural_format, mutedSize)
            }
        }
    }

    private fun onMuteAuthorsClicked(
            fragment: SettingsFragment, context: Context, mutedUsersPreference: Preference, preference: Preference?): Boolean {
        val activity = fragment.getActivity() as? FlipboardActivity
        // The callback ignores requestCode, resultCode and data and recounts muted authors
        // whenever it is invoked.
        activity?.launchForResult(Intent(context, MuteActivity::class.java), 1338) { requestCode: Int, resultCode: Int, data: Intent? ->
            refreshMutedAuthorsSummary(mutedUsersPreference, fragment, requestCode, resultCode, data)
        }
        return true
    }

    /**
     * Only the preference and fragment are used. The result arguments are accepted to match the
     * launchForResult callback.
     */
    private fun refreshMutedAuthorsSummary(
            preference: Preference, fragment: SettingsFragment, requestCode: Int, resultCode: Int, data: Intent?) {
        preference.setSummary(getMutedAuthorsSummary(fragment))
    }

    private fun openSettingsPage(fragment: SettingsFragment, preference: Preference?): Boolean {
        val activity = fragment.getActivity()
        // Unchecked cast. It holds only because addSocialSettings adds this row just when getActivity() is
        // a FlipboardActivity.
        LocationPrompts.showLocationPrompt(activity as FlipboardActivity, "settings")
        // Unlike the other click handlers, this one returns false, so the preference library
        // treats the click as not handled.
        return false
    }

    private fun getContentGuideSummary(fragment: SettingsFragment): String {
        // Falls back to the none string when currentEdition is null.
        return ContentGuideManager.currentEdition?.displayName ?: fragment.getString(R.string.settings_content_guide_none)
    }

    private fun onContentGuideClicked(
            context: Context, contentGuidePreference: FLPreference, fragment: SettingsFragment, preference: Preference): Boolean {
        // The callback recomputes the summary from ContentGuideManager.currentEdition instead of
        // receiving the chosen edition.
        ContentGuideManager.showEditionPickerDialog(
                context
        ) { contentGuidePreference.setSummary(getContentGuideSummary(fragment)) }
        return true
    }

    /**
     * The event is not read. Any emission triggers a fresh lookup of the current edition.
     */
    private fun refreshContentGuideSummary(contentGuidePreference: FLPreference, fragment: SettingsFragment, event: Any?) {
        contentGuidePreference.setSummary(getContentGuideSummary(fragment))
    }

    private fun addAboutSettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext())
        category.setTitle(R.string.settings_section_about)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        val help = Preference(requireContext())
        help.setTitle(R.string.help)
        help.setOnPreferenceClickListener { preference: Preference? ->
            onHelpClicked(this, preference)
        }
        help.setIconSpaceReserved(false)
        category.addPreference(help)
        val about = Preference(requireContext())
        about.setTitle(R.string.settings_about)
        // Reads as the version label, a space, versionName, a comma and a space, then
        // minorVersion. It is built once, when the screen is created.
        about.setSummary("${getString(R.string.version)} ${AppManager.instance.versionName}, ${AppManager.instance.minorVersion}")
        about.setIntent(Intent(about.getContext(), AboutActivity::class.java))
        about.setIconSpaceReserved(false)
        category.addPreference(about)
        val privacy = Preference(requireContext())
        privacy.setTitle(R.string.privacy_policy_title)
        privacy.setOnPreferenceClickListener { preference: Preference? ->
            onPrivacyClicked(privacy, this, preference)
        }
        privacy.setIconSpaceReserved(false)
        category.addPreference(privacy)
    }

    private fun onHelpClicked(fragment: SettingsFragment, preference: Preference?): Boolean {
        val activity = fragment.getActivity()
        // HelpshiftHelper is called only when getActivity() is non-null. The click returns true either way.
        if (activity != null) {
            HelpshiftHelper.showFaqs(activity)
        }
        return true
    }

    private fun onPrivacyClicked(privacy: Preference, fragment: SettingsFragment, preference: Preference?): Boolean {
        // The privacy title doubles as the page title. The URL is read from the app config at
        // click time, not when the row was built.
        LinkOpener.openUrl(privacy.getContext(), fragment.getString(R.string.privacy_policy_title), AppConfig.getConfig().privacyPolicyURLString, "settings")
        return true
    }

    private fun addDeveloperSettings(screen: PreferenceScreen) {
        // Returns before adding anything unless isInternalBuild is true, so the debugging category
        // and its six sub-screen rows exist only in internal builds.
        if (!AppManager.instance.isInternalBuild) {
            return
        }
        val category = PreferenceCategory(requireContext())
        category.setTitle(R.string.debugging)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)
        val toolsPreference = Preference(requireContext())
        // These debug titles are literal strings, not resources, unlike the rest of the screen.
        toolsPreference.setTitle("Tools")
        toolsPreference.setFragment(DebugSettingsFragment::class.java.name)
        toolsPreference.setIconSpaceReserved(false)
        category.addPreference(toolsPreference)
        val eduPreference = Preference(requireContext())
        eduPreference.setTitle("Edu & Hints")
        eduPreference.setFragment(ResetEduFragment::class.java.name)
        eduPreference.setIconSpaceReserved(false)
        category.addPreference(eduPreference)
        val adsPreference = Preference(requireContext())
        adsPreference.setTitle("Ads")
        adsPreference.setFragment(AdSettingsFragment::class.java.name)
        adsPreference.setIconSpaceReserved(false)
        category.addPreference(adsPreference)
        val labsPreference = Preference(requireContext())
        labsPreference.setTitle("Labs")
        labsPreference.setFragment(GeneralSettingsFragment::class.java.name)
        labsPreference.setIconSpaceReserved(false)
        category.addPreference(labsPreference)
        val experimentsPreference = Preference(requireContext())
        experimentsPreference.setTitle("Experiments")
        experimentsPreference.setFragment(ExperimentOverridesFragment::class.java.name)
        experimentsPreference.setIconSpaceReserved(false)
        category.addPreference(experimentsPreference)
        val logPreference = Preference(requireContext())
        logPreference.setTitle("Debug Logs")
        logPreference.setFragment(LogTogglesFragment::class.java.name)
        logPreference.setIconSpaceReserved(false)
        category.addPreference(logPreference)
    }

    /**
     * A null key returns early. For every other key, each case finds its row and uses ?. to skip a
     * row that was never added, such as the display-mode row on tablets. Keys not listed are
     * ignored.
     */
    private fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == null) {
            return
        }
        when (key) {
            "pref_key_day_night_mode" -> {
                val preference: Preference? = findPreference("pref_key_display_theme")
                preference?.setSummary(DayNightManager.currentMode.displayNameResId)
            }
            "mobile_data" -> {
                val preference: Preference? = findPreference("pref_key_reduce_data_usage")
                preference?.setSummary(AutoPlaySettingsFragment.getSelectedOptionResId())
            }
            "cache_size", "cache_location" -> {
                val preference: Preference? = findPreference("pref_key_content_cache")
                preference?.setSummary(CacheSettingsFragment.getSummary())
            }
            "pref_key_ngl_toggle" -> {
                val preference: Preference? = findPreference("pref_key_display_mode")
                preference?.setSummary(ReaderModeSettingsFragment.getCurrentModeNameResId())
            }
        }
    }

    /**
     * isLogin picks login when true and signup when false. When the activity is not a
     * FlipboardActivity, nothing starts.
     */
    private fun startLogin(isLogin: Boolean) {
        val activity = getActivity() as? FlipboardActivity
        activity?.let {
            AccountLoginActivity.startLoginForResultFrom(it, "settings", null, isLogin, false, false, false, false, 1337) { loginResult ->
                val context = requireContext()
                // Only a successful result relaunches the app. A failed or cancelled flow leaves
                // the settings screen as it was.
                if (context != null && loginResult.isSuccessful()) {
                    val intent = LaunchActivity.createIntent(context, "settings")
                    // NEW_TASK together with CLEAR_TASK clears the existing task before
                    // LaunchActivity starts, so pressing back cannot return to these settings.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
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
