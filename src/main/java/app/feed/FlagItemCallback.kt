/*
 * Handles the answer to a flag-item dialog. On confirmation it may record the item as flagged and
 * posts a FLAGGED_ITEM event. It then sends a flag request on an IO thread, for either the
 * magazine or the single item, and calls the optional positive listener. Negative and neutral
 * answers both call the negative listener. The companion methods only log the outcome.
 */
package app.feed

import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.util.Logger
import dialogs.AlertDialogListener
import observers.EmptyObserver
import io.reactivex.rxjava3.schedulers.Schedulers

class FlagItemCallback internal constructor(
    private val hideItem: Boolean,
    private val item: FeedItem,
    private val section: Section,
    private val reason: String,
    private val onPositiveListener: View.OnClickListener?,
    private val onNegativeListener: View.OnClickListener?
) : AlertDialogListener() {
    override fun onPositive(dialog: DialogFragment) {
        // hideItem decides whether the item joins the user's flagged items; the event below is
        // posted either way.
        if (hideItem) {
            FlipboardManager.instance.currentUser.addFlaggedItem(item)
        }
        FlipboardManager.instance.currentUser.eventStream.post(User.UserEvent(User.EventType.FLAGGED_ITEM, item))
        // The item's own report section id is used first, and the section's tocRemoteId only when
        // that is null.
        val tocRemoteId = item.sectionIdToReportWhenFlagged ?: section.tocRemoteId
        val itemRemoteId = item.feedItemSocialId
        val flap = FlipboardManager.instance.flapClient.client
        // Section covers flag the whole magazine by its toc id. Other items are flagged by social
        // id and source URL, and community sections send reportGroupPost instead of the chosen
        // reason.
        val request = if (item.isSectionCover) {
            flap.flagMagazine(tocRemoteId, reason)
        } else {
            flap.flagItem(itemRemoteId, tocRemoteId, item.sourceURL, if (section.isCommunity) "reportGroupPost" else reason)
        }
        request
                .subscribeOn(Schedulers.io())
                .doOnNext { res -> onFlagResponse(itemRemoteId, res) }
                .doOnError { t -> onFlagError(itemRemoteId, t) }
                .subscribe(EmptyObserver())
        // Runs right after subscribing, without waiting for the server response.
        onPositiveListener?.onClick(null)
    }

    override fun onNegative(dialog: DialogFragment) {
        onNegativeListener?.onClick(null)
    }

    override fun onNeutral(dialog: DialogFragment) {
        onNegativeListener?.onClick(null)
    }

    companion object {
        private fun onFlagResponse(itemRemoteId: String, result: FlipboardBaseResponse) {
            if (result.success) {
                val log = SocialHelper.logger
                if (log.isEnabled) {
                    Log.i(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "successfully flagged item $itemRemoteId")
                }
            } else if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "failed to flag $itemRemoteId")
            }
        }

        private fun onFlagError(itemRemoteId: String, t: Throwable) {
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "failed to flag $itemRemoteId")
            }
        }
    }
}
