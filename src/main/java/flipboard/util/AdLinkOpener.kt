package flipboard.util

import android.content.Intent
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.Section

/**
 * Opens the landing page of an ad in the app's own web detail screen, tagged with the ad it came from.
 */
object AdLinkOpener {

    /**
     * Shows [url] on the detail screen. The ad's id and type go along as the referring ad, and
     * [section], when given, is the section the ad was placed in.
     */
    @JvmStatic
    fun openLink(activity: FlipboardActivity, url: String, ad: Ad?, section: Section?) {
        val intent = Intent(activity, DetailActivity::class.java)
            .putExtra("detail_open_url", url)
            .putExtra("flipboard_nav_from", "advertisement")
        if (section != null) {
            intent.putExtra("extra_section_id", section.sectionId)
        }
        if (ad != null) {
            // The detail screen reads the referring ad id as a number.
            intent.putExtra("extra_referring_ad_id", ad.ad_id?.toIntOrNull() ?: 0)
            intent.putExtra("extra_referring_ad_type", ad.ad_type)
        }
        activity.startActivity(intent)
    }
}
