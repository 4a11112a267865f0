/*
 * Builds a password change screen that a generic activity hosts as its presenter. Each field has
 * its own text watcher that sets that field's error, and a shared watcher then enables the submit
 * button only when both fields are non-blank and error-free. Submitting sends both passwords
 * through the flap client. A successful response calls IntentUtil.finishTask and, when the
 * password manager flag gives a credential helper, offers to save the new password before the
 * activity finishes. A failed response shows a toast and clears the button's loading state.
 */
package account

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.R
import com.google.android.material.textfield.TextInputLayout
import credentials.CredentialHelper
import credentials.FeatureFlags
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericActivity
import flipboard.gui.IconButton
import flipboard.gui.SectionRecord
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.configSetting
import observers.EmptyObserver
import util.IntentUtil
import util.getColor
import util.reexpose
import util.subscribe

/**
 * createView returns the view inflated once at construction, so every call yields the same view
 * instance.
 */
internal class ChangePasswordPage(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override fun createView(): View = contentView

    override val title: String = activity.getString(R.string.update_password)
    override val trackingName: String = "update_password"

    /**
     * Inflated without a parent, which the lint suppression covers. The findViewById lookups below
     * run in declaration order and need this view to exist first, so it must stay above them.
     */
    @SuppressLint("InflateParams")
    private val contentView =
        LayoutInflater.from(activity).inflate(R.layout.update_password, null)!!
    private val existingPasswordLayout =
        contentView.findViewById<TextInputLayout>(R.id.update_password_existing_input_layout)
    private val existingPasswordEditText =
        contentView.findViewById<EditText>(R.id.update_password_existing)
    private val newPasswordLayout = contentView.findViewById<TextInputLayout>(R.id.update_password_new_input_layout)
    private val newPasswordEditText = contentView.findViewById<EditText>(R.id.update_password_new)
    private val submitButton = contentView.findViewById<IconButton>(R.id.update_password_button)

    /**
     * The two color pairs are switched by setSubmitEnabled to show whether submitting is possible.
     */
    private val disabledBackgroundColor = getColor(activity, R.color.gray_e3)
    private val enabledBackgroundColor = getColor(activity, R.color.orange)
    private val enabledTextColor = getColor(activity, R.color.white)
    private val disabledTextColor = getColor(activity, R.color.gray_dark)

    /**
     * Null when the password manager flag is off, and every later use checks for null, so no
     * credential prompt appears then.
     */
    private val credentialHelper =
        if (FeatureFlags.passwordManager.isEnabled(activity)) CredentialHelper(activity) else null

    init {
        // form field validation
        val emptyPasswordInfo = activity.getString(R.string.fl_account_reason_required)
        // The minimum length from config is formatted into the message shown for a short new
        // password.
        val passwordLengthInfo = activity.getString(R.string.password_minimum_length_info_format, configSetting.passwordMinLength)

        existingPasswordEditText.addTextChangedListener(object : SectionRecord() {
            override fun afterTextChanged(s: Editable) {
                val value = s.toString()
                // The current password is checked only for blankness, with no length rule, so any
                // non-blank value clears its error.
                existingPasswordLayout.error = when {
                    value.isBlank() -> emptyPasswordInfo
                    else            -> null
                }
            }
        })

        newPasswordEditText.addTextChangedListener(object : SectionRecord() {
            override fun afterTextChanged(s: Editable) {
                val value = s.toString()
                newPasswordLayout.error = when {
                    value.isBlank()
                    -> emptyPasswordInfo

                    // Blankness is tested first. With a minimum of 8, "   " gets the empty message
                    // while "abc" gets the length message.
                    value.length < configSetting.passwordMinLength
                    -> passwordLengthInfo

                    else
                    -> null
                }
            }
        })

        // enable the submit button when both fields are filled and valid
        val textWatcher = object : SectionRecord() {
            // Added after each field's validator, so by the time this runs both error values
            // already reflect the latest text.
            override fun afterTextChanged(s: Editable) {
                setSubmitEnabled(
                    !existingPasswordEditText.text.isBlank()
                            && !newPasswordEditText.text.isBlank()
                            && existingPasswordLayout.error == null
                            && newPasswordLayout.error == null
                )
            }
        }
        existingPasswordEditText.addTextChangedListener(textWatcher)
        newPasswordEditText.addTextChangedListener(textWatcher)

        // bind user actions
        val editorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
            if ((actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER)
                    && existingPasswordLayout.error == null && newPasswordLayout.error == null) {
                // Done or Enter submits only when neither field has an error. submitPasswordChange
                // still checks the button's enabled state, which also needs non-blank text.
                submitPasswordChange()
                true
            } else false
        }
        existingPasswordEditText.setOnEditorActionListener(editorActionListener)
        newPasswordEditText.setOnEditorActionListener(editorActionListener)
        submitButton.setOnClickListener { submitPasswordChange() }
        // No text change has fired yet, so the button starts disabled until both fields pass
        // validation.
        setSubmitEnabled(false)
    }

    /**
     * Forwards activity results to the credential helper when one exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        credentialHelper?.onActivityResult(requestCode, resultCode, data)
    }

    private fun submitPasswordChange() {
        // Covers the keyboard path, which can reach here while the button is disabled.
        if (!submitButton.isEnabled) {
            return
        }

        submitButton.setLoadingText(activity.getString(R.string.submitting))
        // Captured now so the response handler saves exactly the password that was sent.
        val newPassword = newPasswordEditText.text.toString()
        val call = FlipboardManager.instance.flapClient.client.changePassword(existingPasswordEditText.text.toString(), newPassword)
        // The response and any error are routed to the two handlers below via doOnNext and
        // doOnError.
        call.reexpose().subscribe()
                .doOnNext { handlePasswordChangeResponse(newPassword, it) }
                .doOnError { handlePasswordChangeError(it) }
                .subscribe(EmptyObserver())
    }

    private fun handlePasswordChangeResponse(newPassword: String, response: FlipboardBaseResponse) {
        if (response.success) {
            IntentUtil.finishTask(activity)
            // Save new credentials
            val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
            // Credentials are offered for saving only when the account has a screen name and a
            // helper exists; otherwise the activity finishes at once.
            if (account?.screenName != null && credentialHelper != null) {
                credentialHelper.promptForUsername(account.screenName) { isUserName ->
                    val username = if (isUserName) account.screenName else account.email
                    credentialHelper.requestAccountChange(activity, username, newPassword, 129) {
                        activity.finish()
                    }
                }
            } else {
                activity.finish()
            }
        } else {
            var errormessage = response.errormessage
            val flipboardManager = FlipboardManager.instance
            // Being offline overrides any server message. Otherwise a null or blank message falls
            // back to the generic failure title.
            if (!flipboardManager.networkManager.isConnected) {
                errormessage = activity.getString(R.string.network_not_available)
            }
            else if (errormessage == null || errormessage.isBlank()) {
                errormessage = activity.getString(R.string.updateaccount_failed_title)
            }
            activity.toaster.show(errormessage)
            // Clearing the loading state lets the user retry with the same input.
            submitButton.stopLoading()
        }
    }

    /**
     * Only resets the button; no message is shown for a thrown error.
     */
    private fun handlePasswordChangeError(e: Throwable) {
        submitButton.stopLoading()
    }

    private fun setSubmitEnabled(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.backgroundTintColor = enabledBackgroundColor
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.backgroundTintColor = disabledBackgroundColor
        }
    }
}
