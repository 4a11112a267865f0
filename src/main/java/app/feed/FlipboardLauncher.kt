/*
 * Sends the user to one of three places, chosen by login state and whether the "flipboard.app"
 * package is installed: the installed Flipboard app, the store listing from buildPlayStoreIntent,
 * or this app's own screens through LaunchActivity, SectionNavigator or the share sheet. Each
 * public entry point checks the user's login first, then the package, then starts one intent.
 * Every direct startActivity call is followed by submitOpenUsage, which records the target and
 * navFrom as an open_flipboard event. The in-reader section paths and the logged-out share sheet
 * record nothing here.
 */
package app.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.TargetId
import resources.R
import util.isAppInstalled

/**
 * Opens the Flipboard app, the Play Store or the in-app screens, and records where the user was sent.
 * When the user is logged in, the Flipboard app is used if installed, else the Play Store.
 */
object FlipboardLauncher {

    /**
     * The campaign sits inside the single referrer parameter. For campaign "x" the referrer value
     * is "utm_source=briefing&utm_medium=briefing_plus&utm_campaign=x", and appendQueryParameter
     * encodes it so its "&" and "=" do not split the outer query.
     */
    private fun buildPlayStoreIntent(campaign: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details").buildUpon()
            .appendQueryParameter("id", "flipboard.app")
            .appendQueryParameter(
                "referrer",
                listOf(
                    "utm_source" to "briefing",
                    "utm_medium" to "briefing_plus",
                    "utm_campaign" to campaign
                ).joinToString("&") { "${it.first}=${it.second}" }
            )
            .build()
        // Setting the package limits resolution to the store app. NEW_TASK is needed because
        // openFlipboard may pass a non-Activity Context, and CLEAR_TASK clears any existing task
        // of the started activity.
        intent.setPackage("com.android.vending")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        return intent
    }

    @JvmStatic
    fun openFlipboard(context: Context, navFrom: String, campaign: String) {
        val intent: Intent
        val targetId: TargetId

        if (FlipboardManager.instance.user.isLoggedIn) {
            // Check if Flipboard is installed
            if (!context.packageManager.isAppInstalled("flipboard.app")) {
                intent = buildPlayStoreIntent(campaign)
                targetId = TargetId.play_store
            } else {
                intent = Intent().apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    setClassName(
                        "flipboard.app",
                        "flipboard.activities.LaunchActivityAlias"
                    )
                }
                targetId = TargetId.flipboard
            }
        } else {
            // Logged-out users stay in this app: they get LaunchActivity with navFrom, and the
            // usage target is briefing.
            intent = LaunchActivity.createIntent(context, navFrom)
            targetId = TargetId.briefing
        }

        context.startActivity(intent)
        // The event is submitted only after startActivity returns, so no usage is recorded if the
        // start throws.
        submitOpenUsage(targetId, navFrom)
    }

    /** Opens [sectionLink] in the Flipboard app when possible, else in the in-app section screen or the Play Store. */
    @JvmStatic
    fun openSectionLink(
        activity: Activity,
        sectionLink: ValidSectionLink,
        hasWebFallback: Boolean,
        navFrom: String,
        navFromTopic: String? = null,
        navFromSuggestion: String? = null,
        ad: Ad? = null,
        contextSection: Section? = null,
        campaign: String = "briefing_plus_unknown"
    ) {
        // If not logged in, open the section here. If logged in, open it in Flipboard when installed.
        if (!FlipboardManager.instance.user.isLoggedIn) {
            openSectionInReader(sectionLink, ad, contextSection, activity, navFrom, navFromTopic, navFromSuggestion)
        } else {
            // With hasWebFallback, a logged-in user without the app stays in the in-app reader
            // instead of going to the store, and no usage event is sent on that path.
            if (!activity.packageManager.isAppInstalled("flipboard.app")) {
                if (hasWebFallback) {
                    openSectionInReader(sectionLink, ad, contextSection, activity, navFrom, navFromTopic, navFromSuggestion)
                } else {
                    activity.startActivity(buildPlayStoreIntent(campaign))
                    submitOpenUsage(TargetId.play_store, navFrom)
                }
            } else {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // The deep link carries only sectionLink.remoteId, so ad, contextSection,
                    // navFromTopic and navFromSuggestion do not reach the external app.
                    data = Uri.parse("flipboard://showSection/${sectionLink.remoteId}")
                    setPackage("flipboard.app")
                }
                activity.startActivity(intent)
                submitOpenUsage(TargetId.flipboard, navFrom)
            }
        }
    }

    private fun openSectionInReader(
        link: ValidSectionLink,
        ad: Ad?,
        contextSection: Section?,
        activity: Activity,
        navFrom: String?,
        navFromTopic: String?,
        navFromSuggestion: String?,
    ) {
        // The navigator is built from the link plus the optional ad and contextSection, and the
        // decorator adds "extra_launched_from_samsung" set to true.
        val nav = SectionNavigator.Companion.fromValidLink(link, ad, contextSection)
        nav.open(
            activity,
            navFrom,
            navFromTopic,
            navFromSuggestion,
            decorator = { putExtra("extra_launched_from_samsung", true) }
        )
        // This runs after nav.open so the enter and exit animations replace the default transition
        // of the screen just opened.
        activity.overridePendingTransition(R.anim.enter, R.anim.exit)
    }

    private fun submitOpenUsage(id: TargetId, navFrom: String) {
        val event = UsageEvent.Companion.create(
            UsageEvent.EventAction.open_flipboard,
            UsageEvent.EventCategory.general
        )
        event.set(UsageEvent.CommonEventData.target_id, id)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    /**
     * A logged-in user shares through Flipboard, with the item's sourceURL sent as plain text to
     * ShareActivityAlias, or goes to the store if the app is missing. button and anchorView are
     * used only by the logged-out share sheet.
     */
    fun shareItem(activity: FlipboardActivity, item: FeedItem, button: View?, anchorView: View?, navFrom: String, campaign: String) {
        if (FlipboardManager.instance.user.isLoggedIn) {
            val intent: Intent
            val targetId: TargetId
            if (!activity.packageManager.isAppInstalled("flipboard.app")) {
                intent = buildPlayStoreIntent(campaign)
                targetId = TargetId.play_store
            } else {
                intent = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                    type = "text/plain"
                    setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                }
                targetId = TargetId.flipboard
            }
            activity.startActivity(intent)
            submitOpenUsage(targetId, navFrom)
        } else {
            SocialHelper.showShareSheet(activity, button, null, item, navFrom, null, anchorView)
        }
    }
}
