/*
 * Lets a user complete their profile (name, bio, avatar) and join a community section in one step.
 * The constructor fills the fields from the stored account. It wires text watchers and the avatar
 * picker to recompute whether join is enabled, and adds length validators. Pressing join validates
 * both fields and saves the profile; only after the save completes does it update the local
 * account and send the join request. A failed save stops there with a retry message. A successful
 * join reaches the caller through the joinSuccess callback, and each join attempt is logged as a
 * usage event.
 */
package app.community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.ProfileImagePicker
import flipboard.gui.TextWatcherAdapter
import flipboard.model.CommunityListResult
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import lifecycle.bindTo
import observer.EmptyObserver
import toolbox.StringFormatter
import toolbox.ViewUtils
import com.rengwuxian.materialedittext.validation.METValidator

/**
 * Displays the layout for completing the user's profile and joining a group
 */
class CommunityJoinView(
    private val activity: FlipboardActivity,
    private val section: Section,
    navFrom: String,
    private val joinSuccess: () -> Unit
) {

    val contentView: View
    private val titleView: TextView
    private val descriptionView: TextView
    private val avatarView: ImageView
    private val fullNameField: FLEditText
    private val bioField: FLEditText
    private val joinButton: IconButton

    /**
     * Each picked image triggers updateJoinButtonState; its imageUrl is both required to enable
     * join and the avatar sent on save.
     */
    private var avatarPicker: ProfileImagePicker

    /**
     * Read from integer resources; the validators compare trimmed text length against these
     * limits.
     */
    private val maxNameLength: Int
    private val maxBioLength: Int

    init {
        val inflater = LayoutInflater.from(activity)
        // Null parent: the caller attaches contentView to its own container.
        contentView = inflater.inflate(R.layout.community_group_join_view, null)

        titleView = contentView.findViewById<View>(R.id.community_group_join_title) as TextView
        descriptionView = contentView.findViewById<View>(R.id.community_group_join_description) as TextView
        avatarView = contentView.findViewById<View>(R.id.community_group_join_avatar) as ImageView
        fullNameField = contentView.findViewById<View>(R.id.community_group_join_full_name) as FLEditText
        bioField = contentView.findViewById<View>(R.id.community_group_join_bio) as FLEditText
        joinButton = contentView.findViewById<View>(R.id.community_group_join_button) as IconButton

        avatarPicker = ProfileImagePicker(activity, avatarView) { updateJoinButtonState() }

        maxNameLength = activity.resources.getInteger(R.integer.full_name_max_length)
        maxBioLength = activity.resources.getInteger(R.integer.community_bio_max_length)

        titleView.text = StringFormatter.format(activity.resources.getString(R.string.join_group_title), section.title)
        descriptionView.text = StringFormatter.format(activity.resources.getString(R.string.join_group_body), section.title)

        //refresh button state on EditText change
        val watcher = object : TextWatcherAdapter() {
            override fun afterTextChanged(editable: Editable) {
                updateJoinButtonState()
            }
        }

        //get user information
        val account = FlipboardManager.instance.user.getAccount("flipboard")

        //populate view with information
        fullNameField.setText(account?.name)
        // The watcher is added after setText, so the prefilled text does not fire it; the explicit
        // updateJoinButtonState call below sets the initial state instead.
        fullNameField.addTextChangedListener(watcher)
        fullNameField.addValidator(StringLengthValidator())

        // A missing account or user service leaves the bio empty, which keeps join disabled until
        // the user types one.
        val userServiceBio = account?.userService()?.description
        bioField.setText(userServiceBio)
        bioField.addTextChangedListener(watcher)
        bioField.addValidator(BioValidator())

        updateJoinButtonState()

        // navFrom is captured by this lambda rather than stored in a field.
        joinButton.setOnClickListener { saveProfileAndJoin(navFrom) }
    }

    private fun saveProfileAndJoin(navFrom: String) {

        val flipboardManager = FlipboardManager.instance
        // Without a stored account the tap does nothing, not even a loading state.
        val flipboardAccount = flipboardManager.user.getAccount("flipboard") ?: return
        // The non-short-circuit or runs both validators, so both fields show their errors at once
        // instead of stopping at the first.
        if (!fullNameField.validate() or !bioField.validate()) return

        //get text field information
        val name = fullNameField.text?.let { it.trim().toString() }
        // Values are trimmed before sending, matching the trimming the validators check against.
        val description = bioField.text?.let { it.trim().toString() }
        val avatarUrl = avatarPicker.imageUrl

        // The loading state is cleared later by onJoinComplete or onJoinFailure.
        joinButton.showLoading(activity.resources.getString(R.string.saving_profile))

        // The join only starts once the profile update completes; an error routes to onJoinFailure
        // and no join request is sent.
        ViewUtils.observeOnMain(flipboardManager.updateUserProfile(name, avatarUrl, description, flipboardAccount.userId))
                .bindTo(activity)
                .doOnComplete { onProfileSaved(flipboardAccount, name, description, avatarUrl, flipboardManager, this, navFrom) }
                .doOnError { this.onJoinFailure(this, it) }
                .subscribe(EmptyObserver())
    }

    private fun onProfileSaved(
        flipboardAccount: Account,
        name: String?,
        description: String?,
        avatarUrl: String?,
        flipboardManager: FlipboardManager,
        view: CommunityJoinView,
        navFrom: String
    ) {
        // Logged after the save completes, with a fixed nav_from rather than the caller's navFrom.
        val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.type, view.section.feedType)
        usage.set(UsageEvent.CommonEventData.method, "save_profile")
        usage.set(UsageEvent.CommonEventData.section_id, view.section.tocRemoteId)
        usage.set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
        usage.submit()

        //update the local user state
        flipboardAccount.setName(name)
        // The local account is changed only after the server accepted the profile; a null user
        // service skips the bio, but name and avatar still apply.
        val userService = flipboardAccount.userService()
        userService?.description = description
        flipboardAccount.setImageUrl(avatarUrl)

        //join group
        var success = 0
        // success is a local captured by the lambdas: doOnNext sets it to 1 after the callback,
        // and doFinally reads it, so onJoinComplete logs 1 after a result and 0 after an error.
        ViewUtils.observeOnMain(flipboardManager.flapClient.client.joinCommunityGroup(view.section.meta.joinTarget).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .bindTo(view.activity))
                .doOnNext {
                    this.onJoinSuccess(view, it)
                    success = 1
                }
                .doOnError { this.onJoinError(view, it) }
                .doFinally { onJoinComplete(view, success, navFrom) }
                .subscribe(EmptyObserver())

    }

    private fun onJoinSuccess(view: CommunityJoinView, notUsed: CommunityListResult) {
        // Runs on the main thread, since the stream is observed there.
        view.joinSuccess()
    }

    private fun onJoinError(view: CommunityJoinView, throwable: Throwable) {
        view.activity.toaster.showError(view.activity.resources.getString(R.string.network_error))
    }

    /**
     * Reached through doFinally for both outcomes, so the loading state is cleared after every
     * join attempt.
     */
    private fun onJoinComplete(view: CommunityJoinView, success: Int, navFrom: String) {
        view.joinButton.hideLoading()

        val usage = UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
        usage.set(UsageEvent.CommonEventData.type, view.section.feedType)
        usage.set(UsageEvent.CommonEventData.section_id, view.section.tocRemoteId)
        usage.set(UsageEvent.CommonEventData.success, success)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    /**
     * Only reached when the profile save fails; no join request was sent, so only a retry message
     * is shown.
     */
    private fun onJoinFailure(view: CommunityJoinView, throwable: Throwable) {
        view.joinButton.hideLoading()
        view.activity.toaster.showError(view.activity.resources.getString(R.string.please_try_again))
    }

    /**
     * Join is enabled only when name and bio are non-blank and an avatar URL exists. Example: a
     * typed name and bio with no picked avatar leave the button gray_400 and disabled. Length
     * limits are not checked here; the validators check them on tap.
     */
    private fun updateJoinButtonState() {
        val hasName = !fullNameField.text.isNullOrBlank()
        val hasBio = !bioField.text.isNullOrBlank()
        val hasAvatar = avatarPicker.imageUrl != null

        val isValid = hasName && hasBio && hasAvatar
        val buttonColorId = if (isValid) R.color.gray_900 else R.color.gray_400
        joinButton.setTextColor(ViewUtils.getColor(activity, buttonColorId))
        joinButton.setEnabled(isValid)
    }

    /**
     * The error text is set for each failure before returning false, so the field shows the
     * matching message. Text that is empty after trimming counts as too short, so "   " fails.
     */
    private inner class StringLengthValidator : METValidator("") {

        override fun isValid(charSequence: CharSequence, b: Boolean): Boolean {
            val text = charSequence.trim().toString()
            if (text.isEmpty()) {
                errorMessage = activity!!.resources.getString(R.string.full_name_error_too_short)
                return false
            } else if (text.length > maxNameLength) {
                errorMessage = activity!!.resources.getString(R.string.full_name_error_too_long)
                return false
            }
            return true
        }
    }

    /**
     * The same checks as the name validator, but against maxBioLength. For example, with a limit
     * of 10, a 12-character trimmed bio fails and a 10-character one passes.
     */
    private inner class BioValidator : METValidator("") {

        override fun isValid(charSequence: CharSequence, b: Boolean): Boolean {
            val text = charSequence.trim().toString()
            if (text.isEmpty()) {
                errorMessage = activity!!.resources.getString(R.string.full_name_error_too_short)
                return false
            } else if (text.length > maxBioLength) {
                errorMessage = activity!!.resources.getString(R.string.full_name_error_too_long)
                return false
            }
            return true
        }
    }
}
