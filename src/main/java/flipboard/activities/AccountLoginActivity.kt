/*
 * Runs an account sign-in and sign-up flow with three pages: SSO and email buttons, an email or
 * username entry with a password phase, and a profile details page. Buttons lead either to
 * LoginHelper, whose tokens come back through startServiceSignIn into AccountSignInManager, or to
 * the email path. The email path runs through startSmartLockSignIn, checkAccountInput (a server
 * lookup that picks an AuthInputMode), submitSignIn and, for new accounts, showDetailsInputScreen
 * and submitDetails. Page, mode and completion live in LoginViewModel so they outlast activity
 * recreation. A shared preference flag marks accounts still missing details, and finishWithResult
 * plus the companion's launch helpers carry the outcome back to the caller.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.TextWatcherAdapter
import flipboard.gui.UsernameEditText
import flipboard.gui.bindActivityView
import flipboard.gui.lazyColor
import flipboard.gui.lazyInteger
import flipboard.gui.lazyString
import flipboard.gui.section.bindLegalInfo
import flipboard.model.UserInfo
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.AdPageView
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInManager
import flipboard.util.LinkOpener
import login.LoginHelper
import login.LoginOrigin
import login.LoginHelperListener
import login.SmartLockHelper
import extensions.StringFormatter
import extensions.ViewUtils
import extensions.observeOnMain
import extensions.subscribeOnIo
import observers.EmptyObserver
import account.ListItem
import common.LoginResult
import account.TabStateViewModel
import app.feed.FirstLaunchController
import app.feed.FirstLaunchSetup
import firstlaunch.bindToActivity
import firstlaunch.setUpperTitle
import core.R
import validation.RegexValidator
import validation.Validator
import events.ExperimentSettings
import events.ExistingUserEvent
import events.NewUserEvent
import dialogs.AlertDialogBuilder

/**
 * Main UI for the login flow. This Activity's layout contains multiple screens which can be displayed in different
 * combinations using `ViewFlipper`, depending on the user's progress and the available sign-in options.
 *
 * @see [AccountSignInManager]
 */
class AccountLoginActivity : FlipboardActivity(), AccountSignInManager.SignInListener, LoginHelperListener {
    /**
     * Obtained from ViewModelProvider, so the same instance survives configuration changes;
     * created on first access, which happens inside onCreate.
     */
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }
    /**
     * Used only for the slide-in and slide-out translation animations; page switching goes through
     * viewFlipper, which is bound to the same view id.
     */
    private val contentLayout by bindActivityView<View>(R.id.view_flipper)
    private val viewFlipper by bindActivityView<ViewFlipper>(R.id.view_flipper)
    private val buttonsViewStub by bindActivityView<ViewStub>(R.id.signin_buttons_layout)
    private val buttonsViewStubNew by bindActivityView<ViewStub>(R.id.signin_buttons_layout_new)
    private val skipButton by bindActivityView<View>(R.id.button_skip)
    private val buttonsHeaderTextView by bindActivityView<TextView>(R.id.header_textview)
    private val buttonsSubheaderTextView by bindActivityView<TextView>(R.id.subheader_textview)
    private val emailButton by bindActivityView<IconButton>(R.id.email_signin_button)
    /**
     * Each SSO button is hidden in onCreate when LoginHelper reports that provider as unavailable,
     * so only usable options stay on the buttons page.
     */
    private val googleSsoButton by bindActivityView<View>(R.id.google_signin_button)
    private val facebookSsoButton by bindActivityView<View>(R.id.facebook_signin_button)
    private val twitterSsoButton by bindActivityView<View>(R.id.twitter_signin_button)
    private val samsungSsoButton by bindActivityView<View>(R.id.samsung_signin_button)
    private val tosAndPrivacyTextView by bindActivityView<TextView>(R.id.tos_and_privacy_textview)
    private val emailHeaderTextView by bindActivityView<TextView>(R.id.title_textview)
    private val emailSubheaderTextView by bindActivityView<TextView>(R.id.message_textview)
    private val usernameOrEmailInputLayout by bindActivityView<TextInputLayout>(R.id.username_or_email_layout)
    private val usernameOrEmailEditText by bindActivityView<EditText>(R.id.username_or_email_edittext)
    private val avatarImageView by bindActivityView<ImageView>(R.id.avatar_imageview)
    private val fullNameEditText by bindActivityView<FLEditText>(R.id.full_name_edittext)
    private val usernameEditText by bindActivityView<UsernameEditText>(R.id.username_edittext)
    private val passwordInputLayout by bindActivityView<TextInputLayout>(R.id.password_layout)
    private val passwordEditText by bindActivityView<EditText>(R.id.password_edittext)
    private val helpLinkTextView by bindActivityView<TextView>(R.id.help_link_textview)
    private val emailNextButton by bindActivityView<IconButton>(R.id.email_next_button)
    private val detailsNextButton by bindActivityView<IconButton>(R.id.details_next_button)
    /**
     * Rejects blank text; it is the first of three checks attached to the full-name field.
     */
    private val emptyFieldValidator by lazy {
        NotBlankValidator(emptyFieldError)
    }
    /**
     * checkAccountInput uses this to route input: text it accepts goes to the email lookup, and
     * anything else is treated as a username rather than rejected.
     */
    private val emailValidator by lazy {
        RegexValidator(invalidEmailError, Patterns.EMAIL_ADDRESS.pattern())
    }
    /**
     * The pattern is built only from characters other than @, and it is attached to the full-name
     * field, not to usernameEditText.
     */
    private val usernameValidator by lazy {
        RegexValidator(invalidUsernameError, "[^@]+")
    }
    /**
     * Built in onCreate because it needs the activity and the first-launch flag; onActivityResult
     * forwards every result to it.
     */
    private lateinit var loginHelper: LoginHelper
    /**
     * Built in onCreate; its callback moves focus to the first empty details field.
     */
    private lateinit var avatarChooserComponent: AvatarChooserComponent
    private val fullNameMaxLength by lazyInteger(R.integer.full_name_max_length)
    private val enabledTextColor by lazyColor(R.color.white_86)
    private val disabledTextColor by lazyColor(R.color.white_50)
    private val emptyFieldError by lazyString(R.string.error_empty)
    private val invalidEmailError by lazyString(R.string.error_invalid_email)
    private val invalidUsernameError by lazyString(R.string.error_invalid_username)
    /**
     * Formatted from AppConfig's passwordMinLength at first use, so the message shows the same
     * number that the password watcher compares against.
     */
    private val passwordLengthError by lazy {
        getString(R.string.minimum_password_length_format, AppConfig.get().passwordMinLength)
    }
    private val fullNameLengthError by lazyString(R.string.error_too_long_name)
    private val loginButtonText by lazyString(R.string.sign_in_button)
    private val signUpButtonText by lazyString(R.string.sign_up)
    /**
     * The email page's starting mode, which is the name-only phase with no password. Many checks
     * compare inputState to it to tell that phase from a password phase. onCreate assigns its
     * final value after the text watchers are registered but before the first setInputState call.
     */
    private var initialInputState: AuthInputMode = AuthInputMode.INPUT_EMAIL
    /**
     * Tag passed to analytics, the legal text and the help link; it stays "unknown" when the
     * intent has no extra_nav_from.
     */
    private var navFrom = "unknown"
    /**
     * Read from the intent in onCreate. Login-only mode changes the header texts, the initial
     * input mode and how checkEmail responses are read.
     */
    private var isLoginOnly = false
    private var isInFirstLaunch = false
    private var isInitializedFromBriefing = false
    public override fun getPageName(): String = "account_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shouldFinishOnSignOut = false
        setContentView(R.layout.account_login_activity)
        isLoginOnly = intent.getBooleanExtra("extra_is_login_only", false)
        isInFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        isInitializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false)
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom
        // The stub is inflated before any of the sign-in button views are accessed below.
        buttonsViewStub.inflate()
        // The skip button works only when the launcher asked for it (showSkipButton in
        // startLoginForResultFrom); otherwise it is removed from the layout.
        if (intent.getBooleanExtra("extra_show_skip_button", false)) {
            skipButton.setOnClickListener { view ->
                onSkipClicked(view)
            }
        } else {
            skipButton.visibility = View.GONE
        }
        tosAndPrivacyTextView.bindLegalInfo(navFrom)
        // The flag argument is true when the screen was opened from a briefing action or during
        // the app's first launch. This activity is also passed as the listener for the helper's
        // callbacks.
        loginHelper = LoginHelper(this, isInitializedFromBriefing || FlipboardManager.instance.isFirstLaunch(), this)
        // The numeric arguments here and below are passed to LoginHelper unchanged.
        if (!loginHelper.isGoogleEnabled(131)) {
            googleSsoButton.visibility = View.GONE
        }
        if (!loginHelper.isFacebookEnabled) {
            facebookSsoButton.visibility = View.GONE
        }
        if (!loginHelper.isTwitterEnabled) {
            twitterSsoButton.visibility = View.GONE
        }
        if (!loginHelper.isSamsungEnabled(133, 134)) {
            samsungSsoButton.visibility = View.GONE
        }
        // Briefing extras from startLoginFromBriefing or from startLoginForResultFrom with an
        // action; -1 means none was given and selects the regular texts.
        val actionType = intent.getIntExtra("briefing_action_type", -1)
        val actionTopicName = intent.getStringExtra("briefing_topic_name")

        // Title example: type 1 with a topic name gives the follow-topic title formatted with that
        // name, and type 1 without a name gives the generic follow title. Type 2 always uses the
        // favorite title. Any other type picks the login or sign-up title by isLoginOnly.
        buttonsHeaderTextView.text = when (actionType) {
            1 -> {
                if (actionTopicName != null) {
                    StringFormatter.format(getString(R.string.follow_topic_login_title), actionTopicName)
                } else {
                    getString(R.string.converted_follow_login_title)
                }
            }
            2 -> {
                getString(R.string.converted_favorite_login_title)
            }
            else -> {
                getString(if (isLoginOnly) R.string.header_login else R.string.title)
            }
        }
        // The subheader treats types 1 and 2 alike: with a topic name it formats the follow-topic
        // description, and without one it uses the converted-follow body. A favorite action with a
        // name therefore gets the follow-topic description.
        buttonsSubheaderTextView.text = when (actionType) {
            1, 2 -> {
                if (actionTopicName != null) {
                    StringFormatter.format(getString(R.string.follow_topic_login_description), actionTopicName)
                } else {
                    getString(R.string.converted_follow_login_body)
                }
            }
            else -> {
                getString(if (isLoginOnly) R.string.message_login else R.string.message)
            }
        }
        // Next starts disabled; buttonTextWatcher enables it once the field errors clear.
        emailNextButton.isEnabled = false
        // Any real change to the name or email sends the page back to its initial mode, which
        // hides and clears the password. A password phase chosen for the previous name no longer
        // applies. The emailInput comparison keeps the mode when the same text is set again.
        usernameOrEmailEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                val username = s.toString()
                if (loginViewModel.emailInput != username) {
                    loginViewModel.emailInput = username
                    setInputState(initialInputState)
                }
                // Blank input gets the empty error. Text that matches neither the email pattern
                // nor UsernameEditText.lenientPattern gets the invalid-username error. Otherwise
                // the error is cleared, and buttonTextWatcher reads the result right after.
                usernameOrEmailInputLayout.error =
                    when {
                        username.isBlank() -> emptyFieldError
                        !Patterns.EMAIL_ADDRESS.matcher(username).matches() &&
                        !UsernameEditText.lenientPattern.matcher(username).matches() -> invalidUsernameError
                        else -> null
                    }
            }
        })
        // Added to each field after that field's validating watcher, so it reads errors that were
        // just updated. In the initial mode only the name error counts; in a password mode both
        // errors must be clear.
        val buttonTextWatcher = object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                emailNextButton.isEnabled = if (loginViewModel.inputState == initialInputState) {
                    usernameOrEmailInputLayout.error == null
                } else {
                    usernameOrEmailInputLayout.error == null && passwordInputLayout.error == null
                }
                emailNextButton.setTextColor(if (emailNextButton.isEnabled) enabledTextColor else disabledTextColor)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(buttonTextWatcher)
        // Blank is always an error. In modes with enforcePasswordCharacterLimit, a password
        // shorter than AppConfig's minimum is an error too: with a minimum of 6, "abc12" (5
        // characters) shows passwordLengthError. Without that limit, any non-blank password
        // passes.
        passwordEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()
                passwordInputLayout.error =
                    when {
                        password.isBlank() -> emptyFieldError
                        loginViewModel.inputState.enforcePasswordCharacterLimit && password.length < AppConfig.get().passwordMinLength -> passwordLengthError
                        else -> null
                    }
            }
        })
        passwordEditText.addTextChangedListener(buttonTextWatcher)
        // The details button is enabled only when both fullNameEditText and usernameEditText
        // report valid. This is rechecked on every full-name edit and on every username state
        // change.
        detailsNextButton.isEnabled = false
        fullNameEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                updateDetailsButton()
            }
        })
        usernameEditText.onStateChanged = {
            updateDetailsButton()
        }
        // Full-name checks in the order added: not blank, the no-@ pattern, then at most
        // fullNameMaxLength characters.
        fullNameEditText
            .addValidator(emptyFieldValidator)
            .addValidator(usernameValidator)
            .addValidator(object : Validator(fullNameLengthError) {
                override fun validate(text: CharSequence, emptyInputOk: Boolean): Boolean {
                    return text.length <= fullNameMaxLength
                }
            })
        usernameEditText.allowEmptyInput = true
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView) {
            focusFirstEmptyInput()
        }
        // The pending-details flag is written once a new account exists and cleared by
        // submitDetails. When it is set and no user is logged in, the flow goes straight to the
        // details page and is marked completed, so onDestroy reports no exit. Otherwise an enter
        // event is recorded for the current step.
        val prefs = FlipboardManager.instance.prefs
        if (!FlipboardManager.instance.currentUser.isLoggedIn &&
            prefs.getBoolean("pref_pending_account_details", false)
        ) {
            loginViewModel.completed = true
            showDetailsInputScreen()
        } else {
            FirstLaunchController.submitEnterEvent(isInFirstLaunch, loginViewModel.flowStep.usageName, navFrom)
        }
        // Assigned before the view model's one-time initialization, so a fresh model starts in the
        // matching mode.
        initialInputState =
            if (isLoginOnly) {
                AuthInputMode.INPUT_EMAIL_LOGIN_ONLY
            } else {
                AuthInputMode.INPUT_EMAIL
            }
        // The block runs only for a new view-model instance, so a retained model keeps its page
        // and mode. The two calls after it redraw the views from whatever the model holds.
        loginViewModel.initialize {
            inputState = initialInputState
        }
        setFlowStep(loginViewModel.flowStep)
        setInputState(loginViewModel.inputState)
        emailButton.setOnClickListener { view ->
            onEmailButtonClicked(view)
        }
        googleSsoButton.setOnClickListener { view ->
            onGoogleClicked(view)
        }
        facebookSsoButton.setOnClickListener { view ->
            onFacebookClicked(view)
        }
        twitterSsoButton.setOnClickListener { view ->
            onTwitterClicked(view)
        }
        samsungSsoButton.setOnClickListener { view ->
            onSamsungClicked(view)
        }
        helpLinkTextView.setOnClickListener { view ->
            onHelpClicked(view)
        }
        emailNextButton.setOnClickListener { view ->
            onNextClicked(view)
        }
        detailsNextButton.setOnClickListener { view ->
            onDetailsNextClicked(view)
        }
        usernameOrEmailEditText.setOnEditorActionListener { v, actionId, event ->
            onEmailEditorAction(v, actionId, event)
        }
        passwordEditText.setOnEditorActionListener { v, actionId, event ->
            onPasswordEditorAction(v, actionId, event)
        }
        // Posted so the layout has been measured and contentLayout.height is known when the
        // slide-in starts.
        contentLayout.post {
            animateInButtons()
        }
    }

    /**
     * Every result is forwarded so that activities started by LoginHelper report back to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * On the email page, back first leaves a password phase, returning to the initial mode with
     * the name selected for editing. A second back returns to the buttons page with a reversed
     * slide. On any other page back uses the default handling.
     */
    override fun onBackPressed() {
        if (loginViewModel.flowStep === FlowStep.EMAIL_INPUT) {
            val inputState = loginViewModel.inputState
            if (inputState !== initialInputState) {
                setInputState(initialInputState)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_left)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right)
                setFlowStep(FlowStep.BUTTONS)
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * If no success and no pending-details shortcut set completed, an exit event is recorded for
     * the current step. Its final argument is 0, where the success paths pass 1.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!loginViewModel.completed) {
            FirstLaunchController.submitExitEvent(
                isInFirstLaunch,
                loginViewModel.flowStep.usageName,
                navFrom,
                null,
                false,
                null,
                0
            )
        }
    }

    override fun getTabStateViewModel(): TabStateViewModel {
        return loginViewModel
    }

    /**
     * Closing is delayed: the content slides down by its own height over 300 ms, and the real
     * finish runs in onAnimationEnd. onSkipClicked and finishWithResult both close through here.
     */
    override fun finish() {
        contentLayout.animate()
            .translationY(contentLayout.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super@AccountLoginActivity.finish()
                }
            })
    }

    /**
     * Reached from AccountSignInManager after SSO or SmartLock sign-in, since this activity is
     * passed as the listener there. Existing accounts close at once. New accounts get the full
     * name prefilled from the account record, the pending-details flag set so an interrupted flow
     * resumes on the details page, and the details page shown.
     */
    override fun onSuccess(signInMethod: AccountSignInManager.SignInMethod, loggedIntoExistingAccount: Boolean, credential: AccountSignInManager.UserCredential?) {
        loginViewModel.completed = true
        FirstLaunchController.submitExitEvent(isInFirstLaunch, loginViewModel.flowStep.usageName, navFrom, signInMethod, loggedIntoExistingAccount, credential, 1)
        FirstLaunchSetup.redirecting = loggedIntoExistingAccount
        dismissProgressDialog()
        if (loggedIntoExistingAccount) {
            finishWithResult(true)
        } else {
            val flipboardAccount = FlipboardManager.instance.currentUser.getAccount("flipboard")
            fullNameEditText.setText(flipboardAccount?.name)
            val edit = FlipboardManager.instance.prefs.edit()
            edit.putBoolean("pref_pending_account_details", true)
            edit.apply()
            showDetailsInputScreen()
        }
    }

    /**
     * Shows a non-cancelable progress dialog that stays until onSuccess or onError dismisses it,
     * then exchanges the provider token for a sign-in.
     */
    override fun startServiceSignIn(serviceName: String, token: String, oauthToken: String?, oauthVerifier: String?) {
        showLoading(true)
        AccountSignInManager.signInWithSsoToken(serviceName, token, oauthToken, oauthVerifier, isLoginOnly, this)
    }

    /**
     * Always uses the dialog form with a help button. A failing SmartLock credential is also
     * deleted through LoginHelper.
     */
    override fun onError(errorMessage: String?, credential: AccountSignInManager.UserCredential?) {
        dismissProgressDialog()
        showErrorDialog(true, errorMessage)
        credential?.takeIf { it.isSmartLock }?.let { loginHelper.deleteCredential(it) }
    }

    override fun onSignInCancelled(signInMethod: AccountSignInManager.SignInMethod) {
        AccountSignInManager.trackError(UsageEvent.EventDataType.user_cancelled.name, signInMethod, isLoginOnly)
    }

    /**
     * Maps the service name to a sign-in method for tracking, then reuses onError with no
     * credential, so nothing is deleted.
     */
    override fun onSignInError(serviceName: String, errorMessage: String?, errorDataType: String?) {
        AccountSignInManager.trackError(errorDataType, AccountSignInManager.signInMethodFor(serviceName), isLoginOnly)
        onError(errorMessage, null)
    }

    /**
     * Closes with RESULT_OK but without the logged_into_existing_account extra. For a user who is
     * not logged in, the startLoginForResultFrom callback therefore sees OK true, the third field
     * true and the existing-account flag false.
     */
    private fun onSkipClicked(view: View?) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Each SSO handler passes its method and the flow context to LoginHelper; the outcome comes
     * back through startServiceSignIn or the error callbacks.
     */
    private fun onGoogleClicked(view: View?) {
        loginHelper.startSignIn(AccountSignInManager.SignInMethod.google, isInFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onFacebookClicked(view: View?) {
        loginHelper.startSignIn(AccountSignInManager.SignInMethod.facebook, isInFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onTwitterClicked(view: View?) {
        loginHelper.startSignIn(AccountSignInManager.SignInMethod.twitter, isInFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onSamsungClicked(view: View?) {
        loginHelper.startSignIn(AccountSignInManager.SignInMethod.samsung, isInFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onHelpClicked(view: View?) {
        openHelp()
    }

    /**
     * One button with two jobs: in the initial mode it looks up the name, and in a password mode
     * it submits.
     */
    private fun onNextClicked(v: View?) {
        if (loginViewModel.inputState === initialInputState) {
            checkAccountInput()
        } else {
            submitSignIn()
        }
    }

    private fun onDetailsNextClicked(v: View?) {
        submitDetails()
    }

    /**
     * The keyboard Next action or a hardware Enter on the name field runs the lookup and consumes
     * the event.
     */
    private fun onEmailEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_NEXT || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
            checkAccountInput()
            return true
        }
        return false
    }

    /**
     * Done or Enter submits only when the password has no error; otherwise the event is left
     * unhandled by returning false.
     */
    private fun onPasswordEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (passwordInputLayout.error == null) {
                submitSignIn()
                return true
            }
        }
        return false
    }

    private fun onEmailButtonClicked(v: View?) {
        startSmartLockSignIn()
    }

    /**
     * The help dialog's negative button opens the same account help URL as openHelp.
     */
    private fun onHelpDialogClicked(dialog: DialogInterface?, which: Int) {
        LinkOpener.openUrl(this, null, FlipboardManager.instance.expandUrl(AppConfig.get().accountHelpURLString), navFrom)
    }

    private fun openHelp() {
        LinkOpener.openUrl(this, null, FlipboardManager.instance.expandUrl(AppConfig.get().accountHelpURLString), navFrom)
    }

    /**
     * Puts the content one full height below its place and slides it up over 300 ms, the reverse
     * of the exit animation in finish.
     */
    private fun animateInButtons() {
        contentLayout.translationY = contentLayout.height.toFloat()
        contentLayout.animate()
            .translationY(0f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
    }

    /**
     * Focuses the full name when it is blank, otherwise the username. Clearing focus first makes
     * the request a real focus change even when the view already had focus.
     */
    private fun focusFirstEmptyInput() {
        val view =
            if (fullNameEditText.text.isNullOrBlank()) {
                fullNameEditText
            } else {
                usernameEditText
            }
        view.clearFocus()
        view.requestFocus()
    }

    /**
     * Chooses which password phase follows the name entry. When offline, it records a no_network
     * error and stops. Text that passes emailValidator is checked with checkEmail, and any other
     * text with checkUsernameAvailability. doFinally hides the button progress in both branches.
     */
    private fun checkAccountInput() {
        if (FirstLaunchController.showNoNetworkIfOffline(this)) {
            AccountSignInManager.trackError(
                UsageEvent.EventDataType.no_network.name, AccountSignInManager.SignInMethod.flipboard, isLoginOnly)
            return
        }
        emailNextButton.setLabel(null)
        val inputUsernameOrEmail = usernameOrEmailEditText.text.toString()
        // Email case: in login-only mode, or when the address is already taken, only errorcode
        // 3109 moves to password login and any other code marks the field invalid. A free address
        // in sign-up mode moves to password sign-up.
        if (emailValidator.validate(inputUsernameOrEmail, false)) {
            FlipboardManager.instance.flapClient.client.checkEmail(inputUsernameOrEmail)
                .subscribeOnIo()
                .filter { response ->
                    // drop the result if the input changed while the request was running
                    usernameOrEmailEditText.text.toString() == inputUsernameOrEmail
                }
                .observeOnMain()
                .doOnNext { response ->
                    if (isLoginOnly || !response.available) {
                        if (response.errorcode == 3109) {
                            setInputState(AuthInputMode.INPUT_PASSWORD_LOGIN)
                        } else {
                            usernameOrEmailInputLayout.error = invalidUsernameError
                        }
                    } else {
                        setInputState(AuthInputMode.INPUT_PASSWORD_SIGNUP)
                    }
                }
                .doFinally {
                    emailNextButton.hideProgress()
                }
                .subscribe(EmptyObserver())
        } else {
            // Username case, which can only log in: an available name means no account has it, so
            // the field is marked invalid, while a taken name moves to password login.
            FlipboardManager.instance.flapClient.client.checkUsernameAvailability(inputUsernameOrEmail)
                .subscribeOnIo()
                .filter { response ->
                    // drop the result if the input changed while the request was running
                    usernameOrEmailEditText.text.toString() == inputUsernameOrEmail
                }
                .observeOnMain()
                .doOnNext { response ->
                    if (response.available) {
                        usernameOrEmailInputLayout.error = invalidUsernameError
                    } else {
                        setInputState(AuthInputMode.INPUT_PASSWORD_LOGIN)
                    }
                }
                .doFinally {
                    emailNextButton.hideProgress()
                }
                .subscribe(EmptyObserver())
        }
    }

    /**
     * Records the tap, then offers saved SmartLock credentials through LoginHelper. When debug is
     * enabled or trySmartLock returns false, the email page opens empty through
     * restoreCredentialFields(null).
     */
    private fun startSmartLockSignIn() {
        FirstLaunchController.submitTapActionEvent(isInFirstLaunch, navFrom, AccountSignInManager.SignInMethod.flipboard)
        val smartLockListener = object : SmartLockHelper.SmartLockCallback {
            override fun onCancelled(signInMethod: AccountSignInManager.SignInMethod) {
                AccountSignInManager.trackError(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, true)
            }

            // A chosen credential signs in immediately with the activity as listener, ending in
            // onSuccess or onError.
            override fun onCredentialSelected(credential: AccountSignInManager.UserCredential) {
                showLoading(true)
                AccountSignInManager.login2(credential, true, this@AccountLoginActivity)
            }

            // A rejected credential, which may be null, still leads to the email page, filled from
            // it when present.
            override fun onCredentialRejected(credential: AccountSignInManager.UserCredential?) {
                restoreCredentialFields(credential)
            }
        }

        if (!FlipboardManager.debugEnabled && loginHelper.trySmartLock(true, 128, 130, smartLockListener)) {
            return
        }
        restoreCredentialFields(null)
    }

    /**
     * Fills or empties the credential fields, then moves to the email page with a forward slide
     * and an enter event if it was not already there. A non-blank name is looked up at once; a
     * blank one just gets focus.
     */
    private fun restoreCredentialFields(credential: AccountSignInManager.UserCredential?) {
        if (credential != null) {
            loginViewModel.fullName = credential.smartLockIdToken
            usernameOrEmailEditText.setText(credential.email)
            passwordEditText.setText(credential.password)
            fullNameEditText.setText(credential.fullName)
        } else {
            loginViewModel.fullName = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }
        // Cleared after the setText calls because the text watchers have just set errors, for
        // example the empty error for null text.
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null
        val flowStep = loginViewModel.flowStep
        if (flowStep !== FlowStep.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_right)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left)
            setFlowStep(FlowStep.EMAIL_INPUT)
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, FlowStep.EMAIL_INPUT.usageName)
                .set(
                    UsageEvent.CommonEventData.method, if (isInFirstLaunch)
                        UsageEvent.MethodEventData.unknown
                    else
                        FirstLaunchController.getMethodEventData())
                .submit()
        }
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            checkAccountInput()
        }
    }

    /**
     * INPUT_PASSWORD_LOGIN signs in with signIn, and any other password mode creates an account
     * with connect2. Results go to the local listener below, not to the activity's own onSuccess
     * and onError.
     */
    private fun submitSignIn() {
        val loginOnlyInput = (loginViewModel.inputState === AuthInputMode.INPUT_PASSWORD_LOGIN)
        if (FirstLaunchController.showNoNetworkIfOffline(this)) {
            AccountSignInManager.trackError(
                UsageEvent.EventDataType.no_network.name, AccountSignInManager.SignInMethod.flipboard, loginOnlyInput)
            return
        }
        if (!emailNextButton.isClickable) {
            return
        }
        emailNextButton.setLabel(if (loginOnlyInput) loginButtonText else signUpButtonText)
        val username = usernameOrEmailEditText.text.toString()
        // Only the name is trimmed; the password is sent exactly as typed.
        val normalizedUsername = username.trim()
        val password = passwordEditText.text.toString()
        val loginListener = object : AccountSignInManager.SignInListener {
            override fun onSuccess(signInMethod: AccountSignInManager.SignInMethod, loggedIntoExistingAccount: Boolean, credential: AccountSignInManager.UserCredential?) {
                loginViewModel.completed = true
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, FlowStep.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (loggedIntoExistingAccount)
                        UsageEvent.MethodEventData.existing_user
                    else
                        UsageEvent.MethodEventData.new_user)
                    .set(UsageEvent.CommonEventData.success, 1)
                    .submit()
                FirstLaunchController.submitExitEvent(isInFirstLaunch, loginViewModel.flowStep.usageName, navFrom, signInMethod, loggedIntoExistingAccount, credential, 1)
                // Only sign-up submissions change redirecting; a login submission leaves it as it
                // was.
                if (!loginOnlyInput) {
                    FirstLaunchSetup.redirecting = loggedIntoExistingAccount
                }
                // resolveSignIn receives the credential before the flow moves on. Existing
                // accounts then close, and new ones set the pending-details flag, show the details
                // page and stop the button progress.
                loginHelper.resolveSignIn(credential, 129, {
                    if (loggedIntoExistingAccount) {
                        finishWithResult(true)
                    } else {
                        FlipboardManager.instance.prefs.edit()
                            .putBoolean("pref_pending_account_details", true)
                            .apply()
                        showDetailsInputScreen()
                        emailNextButton.hideProgress()
                    }
                })
            }

            // Login failures get the dialog with a help button; sign-up failures get the plain
            // alert.
            override fun onError(errorMessage: String?, credential: AccountSignInManager.UserCredential?) {
                emailNextButton.hideProgress()
                showErrorDialog(loginOnlyInput, errorMessage)
            }
        }
        if (loginOnlyInput) {
            AccountSignInManager.signIn(normalizedUsername, password, loginViewModel.fullName, true, loginListener)
        } else {
            AccountSignInManager.connect2(normalizedUsername, password, null, loginViewModel.fullName, loginListener)
        }
    }

    /**
     * Sends the trimmed full name, the selected avatar and the untrimmed username. Completion and
     * error both close with loggedIntoExistingAccount false. Only completion logs the details exit
     * and clears the pending flag, so after an error the flag stays set.
     */
    private fun submitDetails() {
        val fullName = fullNameEditText.text.toString().trim()
        val avatar = avatarChooserComponent.selectedAvatar
        val username = usernameEditText.text.toString()
        FlipboardManager.instance.updateUserProfile(fullName, avatar, null, username)
            .observeOnMain()
            .bindToActivity(this)
            .subscribe(object : EmptyObserver<UserInfo>() {
                override fun onError(e: Throwable) {
                    finishWithResult(false)
                }

                override fun onComplete() {
                    UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, FlowStep.DETAILS_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                    FlipboardManager.instance.prefs.edit()
                        .putBoolean("pref_pending_account_details", false).apply()
                    finishWithResult(false)
                }
            })
    }

    /**
     * Always slides forward, records an enter event for the details step and focuses the first
     * empty field.
     */
    private fun showDetailsInputScreen() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_right)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left)
        val flowStep = FlowStep.DETAILS_INPUT
        setFlowStep(flowStep)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, flowStep.usageName)
            .submit()
        focusFirstEmptyInput()
    }

    /**
     * The only place that changes the displayed page, so the model's flowStep and the ViewFlipper
     * stay in step as long as every page change goes through here.
     */
    private fun setFlowStep(flowStep: FlowStep) {
        loginViewModel.flowStep = flowStep
        viewFlipper.displayedChild = flowStep.index
    }

    /**
     * Applies a mode's header, subheader and button texts and resets the password. The password
     * field shows only outside the initial mode, where it takes focus. The help link shows only in
     * INPUT_PASSWORD_LOGIN.
     */
    private fun setInputState(inputState: AuthInputMode) {
        loginViewModel.inputState = inputState
        emailHeaderTextView.setText(inputState.headerTextResId)
        emailSubheaderTextView.setText(inputState.subheaderTextResId)
        emailNextButton.setText(inputState.buttonTextResId)
        passwordEditText.setText(null)
        // Needed after the setText above, because clearing the text fires the password watcher,
        // which sets the empty error.
        passwordInputLayout.error = null
        if (inputState === initialInputState) {
            passwordInputLayout.visibility = View.GONE
        } else {
            passwordInputLayout.visibility = View.VISIBLE
            passwordEditText.requestFocus()
        }
        helpLinkTextView.visibility = if (inputState === AuthInputMode.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    private fun updateDetailsButton() {
        detailsNextButton.isEnabled = fullNameEditText.isValid() && usernameEditText.isValid()
        detailsNextButton.setTextColor(if (detailsNextButton.isEnabled) enabledTextColor else disabledTextColor)
    }

    /**
     * A null or blank message falls back to the try-again text. When inputIsDialog is true, an
     * alert with OK and a help button is shown; otherwise AdPageView.showAlert shows a plain
     * error.
     */
    private fun showErrorDialog(inputIsDialog: Boolean, errorMessage: String?) {
        val message =
            if (errorMessage.isNullOrBlank()) {
                getString(R.string.please_try_again_later)
            } else {
                errorMessage
            }
        if (inputIsDialog) {
            val loginError = AlertDialogBuilder(this).apply {
                setUpperTitle(R.string.generic_login_err_title)
                setPositiveButton(R.string.dialog_ok_button, null)
                setNegativeButton(R.string.help_title) { dialog, which ->
                    onHelpDialogClicked(dialog, which)
                }
                setMessage(message)
            }
            showDialog(loginError)
        } else {
            AdPageView.showAlert(this, getString(R.string.error), message, false)
        }
    }

    /**
     * Both callers in this class pass true, so the message is the sign-in text. The dialog cannot
     * be cancelled and stays until dismissProgressDialog.
     */
    private fun showLoading(isLogin: Boolean) {
        createProgressDialog()
            .setMessage(if (isLogin) R.string.sign_in_button else R.string.sign_up)
            .setCancelable(false)
            .show()
    }

    /**
     * Sets RESULT_OK with the existing-account flag and logs the matching experiment event.
     * finish() here only starts the exit animation, so the steps after it still run. Those steps
     * call logOut when extra_setup_account_after_login is set, and restart LaunchActivity when
     * extra_launch_main_activity_after_login is set.
     */
    private fun finishWithResult(loggedIntoExistingAccount: Boolean) {
        ViewUtils.setResultCompleted(this)
        setResult(RESULT_OK, Intent().putExtra("logged_into_existing_account", loggedIntoExistingAccount))
        ExperimentSettings.get().log(if (loggedIntoExistingAccount) {
            ExistingUserEvent()
        } else {
            NewUserEvent()
        })
        finish()
        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            AccountSignInManager.logOut(loggedIntoExistingAccount, navFrom)
        }
        if (intent.getBooleanExtra("extra_launch_main_activity_after_login", false)) {
            val launchActivityIntent = LaunchActivity.createIntent(this, "firstlaunch")
            // NEW_TASK together with CLEAR_TASK clears the current task, so LaunchActivity starts
            // as its only activity.
            launchActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(launchActivityIntent)
        }
    }

    /**
     * Holds flow progress in the view model so recreation does not restart the flow.
     */
    protected class LoginViewModel : TabStateViewModel() {
        var flowStep: FlowStep = FlowStep.BUTTONS
        var inputState: AuthInputMode = AuthInputMode.INPUT_EMAIL
        /**
         * Last name or email text seen by the watcher; a change against it triggers the mode
         * reset.
         */
        var emailInput = ""
        /**
         * Set on any success and by the pending-details shortcut; when true, onDestroy skips its
         * exit event.
         */
        var completed = false
        /**
         * Passed as the name argument to signIn and connect2; restoreCredentialFields sets it from
         * the credential or clears it.
         */
        var fullName: String? = null
        private var initialized = false

        /**
         * onCreate calls this on every creation, and the initialized flag makes the block run only
         * the first time for this instance.
         */
        fun initialize(initialization: LoginViewModel.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }
    }

    companion object LoginIntents {

        /**
         * Packs the basic extras. The skip button, briefing action and relaunch extras are added
         * by the helpers below.
         */
        fun createIntent(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFrom: String?,
            initializedFromBriefing: Boolean = false,
            setupAccountAfterLogin: Boolean = false
        ): Intent {
            return Intent(context, AccountLoginActivity::class.java).apply {
                putExtra("extra_is_login_only", isLoginOnly)
                putExtra("in_first_launch", inFirstLaunch)
                putExtra("extra_initialized_from_briefing", initializedFromBriefing)
                putExtra("extra_nav_from", navFrom)
                putExtra("extra_setup_account_after_login", setupAccountAfterLogin)
            }
        }

        /**
         * Briefing entry point: forces both after-login extras on and passes the action type and
         * id so onCreate picks the matching headers.
         */
        @JvmStatic
        fun startLoginFromBriefing(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFrom: String,
            action: ListItem
        ) {
            val intent = createIntent(context, isLoginOnly, inFirstLaunch, navFrom)
            intent.putExtra("extra_setup_account_after_login", true)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("briefing_action_type", action.type)
            intent.putExtra("briefing_topic_name", action.id)
            context.startActivity(intent)
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }

        /**
         * Asks for a login before an action that needs an account ([origin] names it) and reports
         * how the login screen ended.
         */
        @JvmStatic
        fun startLogin(activity: FlipboardActivity, navFrom: String?, origin: LoginOrigin, callback: (LoginResult) -> Unit) {
            // Every other option keeps its default: not login-only, no skip button, account setup
            // after login, and request code 2421.
            startLoginForResultFrom(activity, navFrom, callback = callback)
        }

        /**
         * Turns the activity result into a LoginResult with the raw code, whether it was
         * RESULT_OK, whether it was RESULT_OK while no user is logged in (for example after skip),
         * and the logged_into_existing_account extra. That extra reads as false when data is null.
         */
        @JvmStatic
        fun startLoginForResultFrom(
            activity: FlipboardActivity,
            navFrom: String?,
            action: ListItem? = null,
            isLoginOnly: Boolean = false,
            inFirstLaunch: Boolean = false,
            initializedFromBriefing: Boolean = false,
            showSkipButton: Boolean = false,
            setupAccountAfterLogin: Boolean = true,
            requestCode: Int = 2421,
            callback: (LoginResult) -> Unit
        ) {
            val intent = createIntent(
                activity,
                isLoginOnly = isLoginOnly,
                inFirstLaunch = inFirstLaunch,
                initializedFromBriefing = initializedFromBriefing,
                navFrom = navFrom,
                setupAccountAfterLogin = setupAccountAfterLogin
            )
            if (action != null) {
                intent.putExtra("briefing_action_type", action.type)
                intent.putExtra("briefing_topic_name", action.id)
            }
            intent.putExtra("extra_show_skip_button", showSkipButton)
            activity.launchForResult(intent, requestCode) { _, resultCode, data ->
                callback(
                    LoginResult(
                        resultCode,
                        resultCode == Activity.RESULT_OK,
                        resultCode == Activity.RESULT_OK && !FlipboardManager.instance.currentUser.isLoggedIn,
                        data != null && data.getBooleanExtra("logged_into_existing_account", false)
                    )
                )
            }
            // Suppresses the window transition, because onCreate slides the content in itself.
            activity.overridePendingTransition(0, 0)
        }
    }
}
