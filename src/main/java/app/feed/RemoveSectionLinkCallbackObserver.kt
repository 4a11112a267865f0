package app.feed

import flipboard.activities.FlipboardActivity
import flipboard.gui.MessageBar
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R

/**
 * Runs once [item] has been hidden: tells the user that it will no longer appear in [section].
 */
class RemoveSectionLinkCallbackObserver internal constructor(private val section: Section,
                                                             private val item: FeedItem,
                                                             private val activity: FlipboardActivity) : Runnable {
    override fun run() {
        MessageBar(activity).showSuccess(activity.getString(R.string.franchise_hidden_success_message_format, item.title.orEmpty(), section.title.orEmpty()))
    }
}
