package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import flipboard.gui.MagazinePickerSheet
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Flips a link into one of the user's magazines: the magazine picker is shown as a sheet over an
 * empty screen, which closes once the flip is done or the sheet is dismissed.
 *
 * Extras: [Intent.EXTRA_TEXT] the link (required), "extra_section_id" the section it was found in,
 * "flipboard.extra.navigating.from" where the user came from.
 */
class ShareActivity : FlipboardActivity() {

    override fun getPageName(): String = "share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (url == null) {
            finish()
            return
        }
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "share"
        val section = intent.getStringExtra(EXTRA_SECTION_ID)?.let { FlipboardManager.instance.user.getSectionById(it) }
        val item = FeedItem("post").apply { sourceURL = url }

        setContentView(View(this))
        val sheet = MagazinePickerSheet(this, section, item, null, navFrom, { finish() }, false)
        bottomSheetLayout.addOnSheetDismissedListener { finish() }
        bottomSheetLayout.post {
            if (isAlive) {
                bottomSheetLayout.showWithSheetView(sheet.view)
            }
        }
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_NAV_FROM = "flipboard.extra.navigating.from"
    }
}
