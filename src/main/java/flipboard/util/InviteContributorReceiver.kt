/*
 * createIntent packs the contributor name, cover image URL, invite link and source screen into
 * extras of an intent aimed at this receiver, and onReceive reads those same keys back to report a
 * share through MagazineActions. Both sides use the one set of key constants, so a key renamed on
 * one side only would quietly stop every report.
 */
package flipboard.util

import ads.MagazineActions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

/**
 * Told by the system share chooser that a target was picked for a contributor invitation, and
 * reports the invitation as shared.
 */
class InviteContributorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the contributor name or invite link reports nothing. The cover image
        // may be null, and a missing source screen is reported as "unknown".
        val contributorName = intent.getStringExtra(EXTRA_CONTRIBUTOR_NAME) ?: return
        val inviteLink = intent.getStringExtra(EXTRA_INVITE_LINK) ?: return
        MagazineActions.trackInviteContributor(UsageEvent.EventAction.share, contributorName,
            intent.getStringExtra(EXTRA_COVER_IMAGE_URL), inviteLink, intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown")
    }

    companion object {
        private const val EXTRA_CONTRIBUTOR_NAME = "extra_contributor_name"
        private const val EXTRA_COVER_IMAGE_URL = "extra_cover_image_url"
        private const val EXTRA_INVITE_LINK = "extra_invite_link"
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun createIntent(context: Context, contributorName: String, coverImageURL: String?, inviteLink: String, navFrom: String): Intent =
            Intent(context, InviteContributorReceiver::class.java)
                .putExtra(EXTRA_CONTRIBUTOR_NAME, contributorName)
                .putExtra(EXTRA_COVER_IMAGE_URL, coverImageURL)
                .putExtra(EXTRA_INVITE_LINK, inviteLink)
                .putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
