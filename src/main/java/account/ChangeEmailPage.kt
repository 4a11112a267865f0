/*
 * Runs a change-email screen inside a generic activity: it shows the address from the "flipboard"
 * account, checks the new address and password as they are typed, and keeps the submit button
 * enabled only while both fields are filled in and free of errors. Submitting by button or
 * keyboard action sends the update through the flap client. On success it stores the returned
 * services and, when an EmailHelper exists, verifies the old address before saving the new
 * credentials, then finishes the activity. A failed response shows a toast; an error only stops
 * the button's loading state.
 */
package account

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import credentials.EmailHelper
import credentials.EmailHelperFactory
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericActivity
import flipboard.gui.IconButton
import flipboard.gui.TextWatcherAdapter
import flipboard.service.FlipboardManager
import observers.EmptyObserver
import res.R
import util.ViewUtils

class ChangeEmailPage(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override val trackingName = "change_email"
    override val title = activity.getString(R.string.change_email)

    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.change_email, null)
    private val currentEmailText = contentView.findViewById<TextView>(R.id.change_email_current)
    private val newEmailLayout = contentView.findViewById<TextInputLayout>(R.id.change_email_new_input_layout)
    private val newEmailEditText = contentView.findViewById<TextView>(R.id.change_email_new)
    private val passwordLayout = contentView.findViewById<TextInputLayout>(R.id.change_email_password_input_layout)
    private val passwordEditText = contentView.findViewById<TextView>(R.id.change_email_password)
    private val submitButton = contentView.findViewById<IconButton>(R.id.change_email_button)
    /**
     * These four colors are only read by setButtonEnabled.
     */
    private val disabledTintColor = ViewUtils.getColor(activity, R.color.twitter_blue_disabled)
    private val enabledTintColor = ViewUtils.getColor(activity, R.color.twitter_blue)
    private val enabledTextColor = ViewUtils.getColor(activity, R.color.white)
    private val disabledTextColor = ViewUtils.getColor(activity, R.color.transparent_white)
    /**
     * Null when the factory reports no support; every later use checks for null first.
     */
    private val helper: EmailHelper? = if (EmailHelperFactory.isSupported(activity)) EmailHelper(activity) else null
    /**
     * Read once at construction, so after a successful change this still holds the old address.
     */
    private val currentEmail: String? = FlipboardManager.instance.currentUser.getAccount("flipboard")?.displayName

    init {
        currentEmailText.setText(currentEmail)

        val reasonRequired = activity.getString(R.string.fl_account_reason_required)
        val reasonInvalidEmail = activity.getString(R.string.fl_account_reason_invalid_email)
        newEmailEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(editable: Editable) {
                val s = editable.toString()
                // Checks run in order and the first match wins: "  " gives the required message,
                // "abc" the invalid one, and a valid address equal to the current one is also
                // reported as invalid.
                newEmailLayout.error = when {
                    s.isBlank() -> reasonRequired
                    !Patterns.EMAIL_ADDRESS.matcher(s).matches() -> reasonInvalidEmail
                    s == currentEmail -> reasonInvalidEmail
                    else -> null
                }
            }
        })
        passwordEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                passwordLayout.error = if (s.toString().isBlank()) reasonRequired else null
            }
        })
        // Registered after the two error watchers, and TextView calls watchers in registration
        // order, so this one sees the errors already updated for the same edit.
        val enableWatcher = object : TextWatcherAdapter() {
            override fun afterTextChanged(editable: Editable) {
                val hasValue = !newEmailEditText.text.isBlank() && !passwordEditText.text.isBlank()
                val hasNoErrors = newEmailLayout.error == null && passwordLayout.error == null
                setButtonEnabled(hasValue && hasNoErrors)
            }
        }
        newEmailEditText.addTextChangedListener(enableWatcher)
        passwordEditText.addTextChangedListener(enableWatcher)

        // Repeats the button's checks because a keyboard action reaches here whatever the button
        // state; it returns true, consuming the event, only when it submits on Done or an Enter
        // key event.
        val editorListener = TextView.OnEditorActionListener { view, actionId, event ->
            val hasValue = !newEmailEditText.text.isBlank() && !passwordEditText.text.isBlank()
            val hasNoErrors = newEmailLayout.error == null && passwordLayout.error == null
            if (hasValue && hasNoErrors && (actionId == EditorInfo.IME_ACTION_DONE ||
                            event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                submit()
                true
            } else {
                false
            }
        }
        newEmailEditText.setOnEditorActionListener(editorListener)
        passwordEditText.setOnEditorActionListener(editorListener)

        submitButton.setOnClickListener { submit() }

        // Both fields start empty, so the button starts disabled.
        setButtonEnabled(false)
    }

    override fun createView(): View = contentView

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are forwarded only when a helper exists.
        helper?.onActivityResult(requestCode, resultCode, data)
    }

    private fun submit() {
        // Both the button and the keyboard path end here, so this check covers both.
        if (!submitButton.isClickable) {
            return
        }
        ViewUtils.hideKeyboard(activity, contentView)
        submitButton.startLoading(activity.getString(R.string.button_updating))
        // Read before the request because the same password is passed to saveCredentials once the
        // request has succeeded.
        val password = passwordEditText.text.toString()
        // Nothing runs until subscribe; all result handling is in doOnNext and doOnError.
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(
                FlipboardManager.instance.flapClient.client.updateUserEmail(newEmailEditText.text.toString(), password)))
                .doOnNext { info ->
                    if (info.success) {
                        FlipboardManager.instance.currentUser.apply {
                            setServices(info.myServices)
                            // Read after setServices, so this is the new address from the
                            // response.
                            val email = getAccount("flipboard")?.displayName
                            // This is the address captured at construction, so verifyEmail gets
                            // the old address while saveCredentials gets the new one.
                            val currentEmail = currentEmail
                            // If any of the three is missing, the activity finishes without
                            // touching stored credentials.
                            if (helper != null && !currentEmail.isNullOrBlank() && !email.isNullOrBlank()) {
                                helper.verifyEmail(currentEmail) { verified ->
                                    if (verified) {
                                        helper.saveCredentials(activity, email, password, 3000, object : () -> Unit {
                                            override fun invoke() {
                                                activity.finish()
                                            }
                                        })
                                    } else {
                                        // Not verified: finish without saving credentials.
                                        activity.finish()
                                    }
                                }
                            } else {
                                activity.finish()
                            }
                        }
                    } else {
                        val errorMessage = info.errormessage
                        // Lack of a connection takes priority over any server message; when
                        // connected, a blank or null server message falls back to the generic
                        // failure title.
                        val message = if (!FlipboardManager.instance.networkManager.isConnected) {
                            activity.getString(R.string.network_not_available)
                        } else if (errorMessage.isNullOrBlank()) {
                            activity.getString(R.string.updateaccount_failed_title)
                        } else {
                            errorMessage
                        }
                        activity.toaster.show(message)
                        // Only the failure paths stop loading; on success the button stays in its
                        // loading state until the activity finishes.
                        submitButton.stopLoading()
                    }
                }
                .doOnError { e ->
                    submitButton.stopLoading()
                }
                .subscribe(EmptyObserver())
    }

    /**
     * Sets enabled state, text color and background tint together, so the button's look matches
     * its state.
     */
    private fun setButtonEnabled(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledTintColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledTintColor)
        }
    }
}
