package app.feed

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.service.AppConfig
import kotlin.math.abs

const val MIN_FULL_BLEED_IMAGE_WIDTH_FACTOR = 2.5f
const val MIN_FULL_BLEED_IMAGE_HEIGHT_FACTOR = 2.5f

object FullBleedChecker {
    /**
     * Use this method to determine whether an item is qualified to be a full-bleed.
     */
    fun isFullBleedSuitable(
        item: ValidItem<FeedItem>,
        image: ValidImage?,
        screenWidth: Int,
        screenHeight: Int
    ): Boolean {

        // Sensitive content should never be translated to a full-bleed
        val nsfw = item.legacyItem.nsfw
        if (nsfw > 0) return false

        // If there is no image, there is nothing to full bleed
        if (image == null) return false

        // If the image is not suitable for full-bleed, no full-bleed
        if (!image.isSuitableForFullPage) return false

        // If the image is too small, no full-bleed
        if (image.originalWidth * MIN_FULL_BLEED_IMAGE_WIDTH_FACTOR < screenWidth) return false
        // The image may be up to 2.5x smaller than the screen on each side. Example: a 1080x1920
        // screen needs at least 432x768.
        if (image.originalHeight * MIN_FULL_BLEED_IMAGE_HEIGHT_FACTOR < screenHeight) return false

        // If the image is not close enough to the intended aspect ratio, no full-bleed
        val screenRatio = screenWidth.toFloat() / screenHeight.toFloat()
        // This value is the largest allowed gap between the image and screen aspect ratios.
        val minRatioDifference = AppConfig.instance.imageMaxFullBleedRatioDifference
        // The comparison is strict. Example: a 1080x1920 screen has ratio 0.5625, and an image
        // with ratio 0.6 passes only if the gap of 0.0375 is under the configured value.
        if (abs(image.aspectRatio() - screenRatio) < minRatioDifference) return true

        return false
    }
}
