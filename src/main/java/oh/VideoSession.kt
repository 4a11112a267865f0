/*
 * Wraps a native video ad session and forwards playback milestones and player-state changes to
 * OMID media events. Instances come only from create, which returns null while OMID is inactive or
 * if construction throws. loadMedia reports the loaded event once and shares the loaded flag with
 * trackImpression. Every forwarding method logs exceptions and returns null instead of throwing.
 * After finish the media events are dropped, so later milestone and state calls do nothing and
 * return null.
 */
package oh

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.media.MediaEvents
import com.iab.omid.library.flipboard.adsession.media.PlayerState
import com.iab.omid.library.flipboard.adsession.media.Position
import com.iab.omid.library.flipboard.adsession.media.VastProperties
import flipboard.model.VendorVerification

/**
 * Passes true so the parent sets up a VIDEO creative whose video events are natively owned.
 */
class VideoSession private constructor(nativeAdView: View, adContext: Context, vendorVerificationEntries: List<VendorVerification>) : NativeAdSession(nativeAdView, adContext, vendorVerificationEntries, true) {

    /**
     * Created after the parent constructor has built session; an exception here propagates out of
     * the constructor to create.
     */
    private var mediaEvents: MediaEvents? = MediaEvents.createMediaEvents(session)

    override fun finish(): Unit? {
        return try {
            mediaEvents = null

            super.finish()
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    fun complete(): Unit? {
        return try {
            mediaEvents?.complete()
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    fun firstQuartile(): Unit? {
        return try {
            mediaEvents?.firstQuartile()
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    // marks the media as loaded once, as non-skippable standalone media
    fun loadMedia(isAutoPlay: Boolean): Unit? {
        return try {
            if (!getLoaded()) {

                // Example: loadMedia(true) reports autoplay, non-skippable media in standalone
                // position; a second call skips this because loaded is already true.
                val vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(isAutoPlay, Position.STANDALONE)

                adEvents.loaded(vastProperties)

                setLoaded(true)
            }
            // Returns Unit on success even when nothing was sent, so null means only that an
            // exception was logged.
            Unit
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    fun midpoint(): Unit? {
        return try {
            mediaEvents?.midpoint()
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    fun pause(): Unit? {
        return try {
            mediaEvents?.pause()
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    fun collapse(): Unit? {
        return try {
            // Collapse and expand both report through playerStateChange, differing only in the
            // PlayerState passed.
            mediaEvents?.playerStateChange(PlayerState.COLLAPSED)
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    fun expand(): Unit? {
        return try {
            mediaEvents?.playerStateChange(PlayerState.EXPANDED)
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }


    fun resume(): Unit? {
        return try {
            mediaEvents?.resume()
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    // duration in seconds and player volume between 0 and 1
    fun start(duration: Float, videoPlayerVolume: Float): Unit? {
        return try {
            mediaEvents?.start(duration, videoPlayerVolume)
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    fun thirdQuartile(): Unit? {
        return try {
            mediaEvents?.thirdQuartile()
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    // returns null when Omid is not active or the session could not be created
    companion object VideoSessionFactory {
        fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>): VideoSession? {
            return try {
                if (OmidManager.isActive())
                    // Reached only while OMID is active; failures creating the session or media
                    // events land in the catch below.
                    VideoSession(nativeAdView, adContext, scripts)
                else null
            } catch (e: Exception) {
                OmidManager.logger(e, null)
                null
            }
        }
    }
}
