/*
 * Holds the placed ad given to setAd, which loads the asset image and keeps the section and the
 * ad's item. setVideoInfo picks the video URL and so decides whether the play button shows. bind
 * only fills gaps, keeping the earlier section and item when given null. Both click handlers need
 * a FlipboardActivity found from the context and a placed ad, and they hand the ad to AdManager
 * with different targets.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.util.ImageManager
import util.IntentUtil

/**
 * A full-page ad: the ad's image asset fills the page and a tap goes where the asset (or the ad)
 * points. A video ad shows a play button that opens its video.
 */
class AdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), ItemView {

    /**
     * FIT_CENTER keeps the whole asset visible on any page shape.
     */
    private val assetView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val playButton = ImageView(context).apply {
        setImageResource(R.drawable.ic_play_48dp)
        visibility = View.GONE
    }
    private var section: Section? = null
    private var placedAd: AdManager.PlacedAd? = null
    private var feedItem: FeedItem? = null
    private var videoUrl: String? = null

    init {
        addView(assetView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the asset so it draws on top, centred; it stays hidden until setVideoInfo
        // finds a URL.
        addView(playButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        assetView.setOnClickListener { onAdClick() }
        playButton.setOnClickListener { onPlayClick() }
    }

    /** Shows the placed ad's asset. */
    fun setAd(section: Section, placedAd: AdManager.PlacedAd) {
        this.section = section
        this.placedAd = placedAd
        feedItem = placedAd.ad.item
        val url = placedAd.asset?.url
        if (url != null) {
            ImageManager.create(context).loadUrl(url).into(assetView)
        }
    }

    /** Shows the play button when the ad carries a video. */
    fun setVideoInfo(ad: Ad) {
        val item = ad.item
        // For a DFP video ad, the video of the item it refers to comes first, then the item's own.
        // Other ads use only the item's own video. A null item gives no URL and hides the button.
        videoUrl = if (ad.isDfpVideoAd) item?.refersTo?.h264URL ?: item?.h264URL else item?.h264URL
        playButton.visibility = if (videoUrl != null) View.VISIBLE else View.GONE
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section != null) {
            // A null section keeps the one given to setAd.
            this.section = section
        }
        // Likewise, a null item keeps the ad's item from setAd.
        feedItem = item ?: feedItem
        // Without an asset, the ad item's own picture stands in.
        if (placedAd?.asset?.url == null) {
            item?.availableImage?.let { ImageManager.create(context).loadImage(it).into(assetView) }
        }
    }

    private fun activity(): FlipboardActivity? = IntentUtil.findActivity(context) as? FlipboardActivity

    private fun onAdClick() {
        val activity = activity() ?: return
        val ad = placedAd?.ad ?: return
        // The asset's click target wins over the ad's own.
        AdManager.handleAdClick(activity, section, ad, placedAd?.asset?.click_value ?: ad.click_value)
    }

    private fun onPlayClick() {
        val activity = activity() ?: return
        val ad = placedAd?.ad ?: return
        // Sends the video URL as the click target instead; the button only shows when that URL is
        // set.
        AdManager.handleAdClick(activity, section, ad, videoUrl)
    }
}
