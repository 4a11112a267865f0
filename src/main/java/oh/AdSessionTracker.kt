package oh

import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

// Tracks an OMID ad session. OMID errors are caught and reported
// through the OmidManager logger instead of being thrown.

sealed class AdSessionTracker {

    // by lazy to avoid accessing session before initialized
    protected val adEvents: AdEvents by lazy { AdEvents.createAdEvents(session) }
    private var loaded = false

    /**
     * Built by each subclass at construction, so adEvents must stay lazy until it is set.
     */
    abstract val session: AdSession

    /**
     * Each tracking call returns Unit on success and null after an OMID exception has been logged.
     */
    open fun finish(): Unit? {
        return try {
            session.finish()
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    fun trackImpression(): Unit? {
        return try {
            // The loaded event is sent at most once per tracker, before the first impression;
            // later calls only report impressions.
            if (!getLoaded()) {
                adEvents.loaded()
                setLoaded(true)
            }
            adEvents.impressionOccurred()
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    protected fun getLoaded(): Boolean {
        return loaded
    }

    protected fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    fun start(): Unit? {
        return try {
            session.start()
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }
}
