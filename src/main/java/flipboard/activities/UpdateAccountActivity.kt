/*
 * Edits the signed-in user's profile. It prefills name, screen name and bio from the flipboard
 * service account and the privacy switch from the user. Each edit reruns updateSaveButtonState, so
 * save is enabled only while all three fields pass. Saving sends the trimmed values to
 * updateUserProfile; on completion it copies them into the local account, broadcasts and returns
 * an intent with name and picture, and finishes, while an error shows a toast.
 * avatarChooserComponent is a lateinit set partway through onCreate, so submitProfileUpdate relies
 * on that setup having finished.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.app.R
import flipboard.dialog.AlertDialogListener
import flipboard.gui.LayoutNewUserName
import flipboard.gui.UsernameEditText
import flipboard.gui.bindActivityView
import flipboard.gui.lazyInteger
import util.bindToActivity
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.PrivacyHelper
import extensions.getColorCompat
import util.observeOnMainThread
import flipboard.util.FlipboardLog
import flipboard.util.FlipboardUtil
import flipboard.util.LinkOpener
import observers.EmptyObserver

class UpdateAccountActivity : FlipboardActivity() {

    private val nameEditText by bindActivityView<MaterialEditText>(R.id.update_account_name)
    private val usernameEditText by bindActivityView<UsernameEditText>(R.id.update_account_username)
    private val bioEditText by bindActivityView<MaterialEditText>(R.id.update_account_bio)
    private val privateToggleContainer by bindActivityView<View>(R.id.update_account_private_container)
    private val privateToggleSwitch by bindActivityView<CompoundButton>(R.id.update_account_private_switch)
    private val actionBarButton by bindActivityView<TextView>(R.id.update_account_save_button)

    /**
     * Assigned only after the flipboard account is found, since onCreate returns early without
     * one.
     */
    private lateinit var avatarChooserComponent: LayoutNewUserName
    /**
     * The real-name validator below also uses this username limit.
     */
    private val maxUsernameLength by lazyInteger(R.integer.max_username_length)
    private val maxBioLength by lazyInteger(R.integer.max_bio_length)

    /**
     * Closes the saving dialog and shows the no-network message when the network manager reports
     * disconnected, otherwise the generic update-failed message.
     */
    private fun showUpdateError(progress: AlertDialogListener, e: Throwable) {
        dismissAlertDialog(progress)
        val toastMessage = if (!FlipboardManager.instance.networkManager.isConnected) getString(R.string.network_not_available) else getString(R.string.updateaccount_failed_title)
        toaster.showError(toastMessage)
    }

    /**
     * The && chain short-circuits, so a failing name skips the username and bio checks on that
     * pass.
     */
    fun updateSaveButtonState() {
        val allValid = nameEditText.validate()
                && usernameEditText.isValid()
                && bioEditText.validate()

        // Enabled state and text color change together: highlight while valid, the disabled color
        // otherwise.
        actionBarButton.isEnabled = allValid
        actionBarButton.setTextColor(getColorCompat(
                this@UpdateAccountActivity,
                (if (allValid) R.color.highlight else R.color.disabled)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If finish was already requested, skip inflating and wiring the screen.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.update_account)

        // Every checked change opens the privacy dialog with the new value. The first callback
        // disables the row and switch, the second re-enables them, and the third calls toggle(),
        // which flips the switch back and re-enters this listener with the opposite value.
        privateToggleSwitch.setOnCheckedChangeListener { buttonView, checked ->
            if (checked) {
                PrivacyHelper.showProfilePrivacyDialog(this@UpdateAccountActivity,
                        true,
                        {
                            privateToggleContainer.isEnabled = false
                            privateToggleSwitch.isEnabled = false
                        },
                        {
                            privateToggleContainer.isEnabled = true
                            privateToggleSwitch.isEnabled = true
                        },
                        {
                            privateToggleSwitch.toggle()
                        })
            } else {
                PrivacyHelper.showProfilePrivacyDialog(this@UpdateAccountActivity,
                        false,
                        {
                            privateToggleContainer.isEnabled = false
                            privateToggleSwitch.isEnabled = false
                        },
                        {
                            privateToggleContainer.isEnabled = true
                            privateToggleSwitch.isEnabled = true
                        },
                        {
                            privateToggleSwitch.toggle()
                        })
            }
        }
        actionBarButton.setOnClickListener { submitProfileUpdate() }
        // Tapping anywhere in the row flips the switch, which fires the listener above.
        privateToggleContainer.setOnClickListener {
            privateToggleSwitch.toggle()
        }

        val service = "flipboard"
        // All prefilled values and the later local update come from this account.
        val sourceAccount = FlipboardManager.instance.user.getAccountByService(service)
        if (sourceAccount == null) {
            // No account? go back
            finish()
            FlipboardLog.handleMissingAccount(null, null, service, true)
            // finish() does not end onCreate, so this return keeps the setup below from running
            // without an account.
            return
        }

        // Avatar Component
        val avatarImageView: ImageView = findViewById(R.id.update_account_avatar)
        // LayoutNewUserName holds the avatar view and later supplies the picture URL used at save
        // time.
        avatarChooserComponent = LayoutNewUserName(this, avatarImageView)

        // Real name
        nameEditText.setText(sourceAccount.name)
        // Only afterTextChanged does work: each edit refreshes the save button.
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }

        })
        // Empty fails with the empty message; if the limit were 30, a 31-character name would fail
        // with the too-long message. errorMessage is set before returning false so the field shows
        // the matching reason.
        nameEditText.addValidator(object : METValidator("") {
            override fun isValid(s: CharSequence, empty: Boolean): Boolean {
                val mlen = s.length
                if (mlen == 0) {
                    errorMessage = getString(R.string.username_empty)
                    return false
                } else if (mlen > maxUsernameLength) {
                    errorMessage = getString(R.string.username_too_long)
                    return false
                }
                return true
            }
        })

        // Username/screen name
        usernameEditText.setText(sourceAccount.screenName)
        // The username field reports its own state changes, so it refreshes the button through
        // this callback instead of a TextWatcher and validator.
        usernameEditText.onStateChanged = { updateSaveButtonState() }

        // Bio
        bioEditText.setText(sourceAccount.userService().getDescription())
        bioEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }

        })
        // The bio may be empty; only a length above maxBioLength fails, and no error message is
        // set.
        bioEditText.addValidator(object : METValidator("") {
            override fun isValid(s: CharSequence, empty: Boolean): Boolean {
                return s.length <= maxBioLength
            }
        })

        // The initial privacy state comes from the user object, not from the account.
        privateToggleSwitch.isChecked = FlipboardManager.instance.user.isPrivate

        // The help URL from AppConfig is expanded through FlipboardManager before opening.
        findViewById<View>(R.id.update_account_help).setOnClickListener {
            LinkOpener.openUrl(this@UpdateAccountActivity, null,
                    FlipboardManager.instance.expandUrl(AppConfig.get().getAccountHelpURLString()),
                    "profile")
        }
    }

    private fun submitProfileUpdate() {
        // While isTouchActive reports true, save taps are ignored.
        if (FlipboardManager.instance.isTouchActive()) {
            return
        }

        // Values are trimmed after validation ran on the raw text, so a name typed as "  Ann " is
        // sent and stored as "Ann".
        val userName = nameEditText.text.toString().trim()
        val userScreenName = usernameEditText.text.toString().trim()
        val userBio = bioEditText.text.toString().trim()

        // The picture URL is read from the avatar component at submit time.
        val userPictureUrl = avatarChooserComponent.getPictureUrl()
        val progress = AlertDialogListener(this@UpdateAccountActivity,
                R.string.updateaccount_saving)
        // Cancelling only dismisses the progress dialog.
        progress.setOnCancelListener { dismissAlertDialog(it) }
        showDialog(progress)
        // The returned stream is observed on the main thread; completion runs the local update
        // below, errors go to showUpdateError, and EmptyObserver subscribes so those side effects
        // run.
        val sourceUser = FlipboardManager.instance
                .updateUserProfile(userName, userPictureUrl, userBio, userScreenName)

        // Once the update is complete, update the user locally
        sourceUser.observeOnMainThread()
                .doOnComplete {
                    // Mirrors the saved values into the local account; if it is gone by now, that
                    // copy is skipped, but the broadcast and finish still happen.
                    val sourceAccount = FlipboardManager.instance.user.getAccountByService("flipboard")
                    if (sourceAccount != null) {
                        sourceAccount.userService().screenname = userScreenName
                        sourceAccount.setName(userName)
                        sourceAccount.userService().setDescription(userBio)
                        sourceAccount.setImageUrl(userPictureUrl)
                    }

                    // Remove dialog
                    dismissAlertDialog(progress)

                    // Intent to let caller know something changed
                    val intent = Intent("flipboard.app.broadcast.SYNC_USER_UPDATE")
                    // The same intent is sent as a broadcast that only receivers holding
                    // BROADCAST_PERMISSION get, and also returned as the RESULT_OK result.
                    intent.putExtra("name", userName)
                    intent.putExtra("profile", userPictureUrl)
                    FlipboardManager.instance.appContext.sendBroadcast(intent,
                            FlipboardUtil.BROADCAST_PERMISSION)

                    // Send result to the parent activity
                    setResult(RESULT_OK, intent)
                    finish()
                    overrideExitTransition()
                }.doOnError { showUpdateError(progress, it) }
                .bindToActivity(this)
                .subscribe(EmptyObserver())
    }

    /**
     * Name reported for this screen.
     */
    override fun getPageName(): String {
        return "account_update"
    }
}
