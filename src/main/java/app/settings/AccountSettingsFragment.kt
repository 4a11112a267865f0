/*
 * Builds the account settings screen in code. onCreatePreferences creates an empty screen and
 * fills it first with an account category (sign in, sign up, privacy policy and a profile privacy
 * switch), then with a sign-out category, before installing it. Each row hands its work elsewhere:
 * it starts an activity, shows a dialog or relies on an attached intent. No row has a key, so the
 * preference framework stores nothing here.
 */
package app.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.core.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.feed.setUpperTitle
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceCategory
import flipboard.service.FlipboardManager
import flipboard.service.ServiceAlerts

class AccountSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        addAccountPreferences(screen)
        addSignOutPreferences(screen)
        preferenceScreen = screen
    }

    private fun addSignOutPreferences(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context)
        category.showDivider = true
        category.isIconSpaceReserved = false
        // The category joins the screen before any child is added, so each child is attached to
        // the same preference manager when it is added.
        screen.addPreference(category)
        val signOut = Preference(context)
        signOut.setTitle(R.string.sign_out)
        // Returning true marks the click as handled; the actual sign-out waits for the dialog's
        // positive button.
        signOut.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val dialog = MaterialAlertDialogBuilder(context)
            dialog.setUpperTitle(getString(R.string.confirm_sign_out_title_format, getString(R.string.flipboard_app_title)))
            dialog.setMessage(R.string.confirm_sign_out_message)
            dialog.setPositiveButton(R.string.sign_out) { dialog, which ->
                FlipboardManager.instance.logoutAndRestart(activity)
            }
            // A null listener leaves Cancel to simply dismiss the dialog.
            dialog.setNegativeButton(R.string.cancel, null)
            dialog.show()
            true
        }
        signOut.isIconSpaceReserved = false
        category.addPreference(signOut)
    }

    private fun addAccountPreferences(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context)
        category.showDivider = true
        category.isIconSpaceReserved = false
        screen.addPreference(category)
        val signIn = Preference(context)
        signIn.setTitle(R.string.sign_in)
        signIn.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Sign in and sign up open the same activity and differ only in the code passed: 1
            // here and 0 below.
            GenericActivity.start(context, 1)
            true
        }
        signIn.isIconSpaceReserved = false
        category.addPreference(signIn)
        val signUp = Preference(context)
        signUp.setTitle(R.string.sign_up)
        signUp.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            GenericActivity.start(context, 0)
            true
        }
        signUp.isIconSpaceReserved = false
        category.addPreference(signUp)
        val privacyPolicy = Preference(context)
        privacyPolicy.setTitle(R.string.privacy_policy)
        // With an intent and no click listener, the framework starts this activity itself when the
        // row is tapped.
        privacyPolicy.intent = GenericFragmentActivity.createIntent(
            context,
            getString(R.string.privacy_policy),
            2,
            "settings"
        )
        privacyPolicy.isIconSpaceReserved = false
        category.addPreference(privacyPolicy)
        val tracking = SwitchPreferenceCompat(context)
        // The switch starts out mirroring the current user's privateProfile flag rather than a
        // stored preference value.
        tracking.isChecked = FlipboardManager.instance.currentUser.privateProfile
        tracking.setTitle(R.string.tracking)
        tracking.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The state read here goes to the dialog, and the third callback sets the switch to
            // its opposite; the first two callbacks disable and re-enable the switch, letting the
            // dialog lock it for a while.
            val old = tracking.isChecked
            ServiceAlerts.showProfilePrivacyDialog(
                context,
                old,
                { tracking.isEnabled = false },
                { tracking.isEnabled = true },
                { tracking.isChecked = !old }
            )
            true
        }
        tracking.isIconSpaceReserved = false
        category.addPreference(tracking)
    }
}
