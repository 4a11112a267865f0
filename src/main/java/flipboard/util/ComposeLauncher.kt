package flipboard.util

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.gui.ToastHelper
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import res.R

/**
 * Writes a post into a section the user contributes to (a magazine or a group): a box for the
 * text over the section's screen, whose text is then posted to the section. The caller hears the
 * outcome as an activity result under its request code: RESULT_OK once the post went through,
 * RESULT_CANCELED when the user backed out or the post failed.
 */
object ComposeLauncher {

    /**
     * Opens the compose box for the section [sectionId]; [profileSectionLink] is the section's
     * profile, which titles the box and, for a section that is not one of the user's magazines,
     * names the service to post with.
     */
    @JvmStatic
    fun launch(
        activity: FlipboardActivity,
        profileSectionLink: FeedSectionLink?,
        sectionId: String,
        requestCode: Int,
        onResult: (Int, Int, Intent?) -> Unit
    ) {
        val input = EditText(activity)
        input.setHint(R.string.compose_post_hint)
        MaterialAlertDialogBuilder(activity)
            .setTitle(profileSectionLink?.title)
            .setView(input)
            .setNegativeButton(R.string.cancel_button) { _, _ -> onResult(requestCode, Activity.RESULT_CANCELED, null) }
            .setOnCancelListener { onResult(requestCode, Activity.RESULT_CANCELED, null) }
            .setPositiveButton(R.string.compose_post_button) { _, _ ->
                post(activity, profileSectionLink, sectionId, input.text.toString(), requestCode, onResult)
            }
            .show()
    }

    private fun post(
        activity: FlipboardActivity,
        profileSectionLink: FeedSectionLink?,
        sectionId: String,
        message: String,
        requestCode: Int,
        onResult: (Int, Int, Intent?) -> Unit
    ) {
        // A section among the user's magazines is posted to through its magazine target.
        val magazine = FlipboardManager.instance.user.findMagazine(sectionId)
        val service = magazine?.service ?: profileSectionLink?.service ?: "flipboard"
        FlipboardManager.instance.flapClient.client.compose(message, service, null, sectionId, listOfNotNull(magazine?.magazineTarget), null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (!result.success) {
                    ToastHelper.showErrorToast(activity, activity.getString(R.string.generic_error_message))
                }
                onResult(requestCode, if (result.success) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }, {
                ToastHelper.showErrorToast(activity, activity.getString(R.string.generic_error_message))
                onResult(requestCode, Activity.RESULT_CANCELED, null)
            })
    }
}
