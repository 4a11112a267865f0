/*
 * Builds a plain-text send intent from the title and link extras, starts the system chooser with
 * it and then finishes, all inside onCreate, so the activity never shows its own screen. The
 * extras are written by getIntent under the private keys in the companion object. The share event
 * is submitted after the chooser is started and only when both the section and the item can still
 * be found by id.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Offers the system's share chooser for an item's title and link, from places outside the app's
 * own screens (a custom tab's action button), then closes. The share is reported with the
 * section and item when the section is still loaded.
 */
class IntentShareActivity : FlipboardActivity() {

    override fun getPageName(): String = "intent_share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing link leaves nothing to share, so the activity closes without showing the
        // chooser.
        val url = intent.getStringExtra(EXTRA_URL)
        if (url == null) {
            finish()
            return
        }
        val title = intent.getStringExtra(EXTRA_TITLE)
        // The shared text is the link alone when the title is null or empty; otherwise the title
        // and the link joined by a space, so title "Rain" and link L give "Rain L".
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, if (title.isNullOrEmpty()) url else "$title $url")
        startActivity(Intent.createChooser(send, getString(R.string.share_button)))

        // A missing section id, or a section the user no longer has, makes section null, which
        // also makes item null and skips the event.
        val section = intent.getStringExtra(EXTRA_SECTION_ID)?.let { FlipboardManager.instance.user.findSectionById(it) }
        val item = section?.findItem(intent.getStringExtra(EXTRA_ITEM_ID))
        if (item != null) {
            // The package argument is null because the chooser is started without asking for a
            // result, so the app the user picks is not known here.
            UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null).apply {
                set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra(EXTRA_NAV_FROM))
            }.submit(true)
        }
        // Finishing right away is fine because the chooser runs as its own activity.
        finish()
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val EXTRA_NAV_FROM = "flipboard.extra.navigating.from"

        @JvmStatic
        fun getIntent(context: Context, section: Section, item: PostItem<FeedItem>, navFrom: String?): Intent =
            Intent(context, IntentShareActivity::class.java)
                .putExtra(EXTRA_URL, item.sourceUrl)
                .putExtra(EXTRA_TITLE, item.title)
                .putExtra(EXTRA_SECTION_ID, section.remoteId)
                .putExtra(EXTRA_ITEM_ID, item.legacyItem.id)
                .putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
