/*
 * Plays one video full-window with a control bar, a list of further videos from a section, and
 * usage reporting. Extras written by buildIntent are read in readIntentExtras, which resolves the
 * sections and feed item; loadVideo then binds the player and asks PrerollAdManager for a preroll
 * decision before playback is resumed. The control bar calls back through controlCallback, whose
 * play and pause switch layouts or request an orientation, and an OrientationEventListener
 * releases those requests once the device is physically turned. The flags landscapeRequested,
 * orientationPending and controlsTouched are shared by these paths. A new intent resets the
 * per-video state, reports time for the old video and reruns the read-and-load sequence.
 */
package flipboard.activities

import account.SectionVideoList
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import app.feed.VideoLauncherUtil
import app.tv.home.HomeScreen
import app.usage.UsageEvents
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.gui.FLBusyView
import flipboard.gui.InlineVideoPlayer
import flipboard.gui.TvPlayerControlView
import flipboard.gui.bindActivityView
import flipboard.gui.section.SectionKey
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.service.FeedItemResolver
import flipboard.service.FlipboardManager
import flipboard.service.PrerollAdManager
import flipboard.service.PrerollInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import observers.EmptyObserver
import res.R
import toolkit.ColorFilterUtil
import toolkit.IntentUtil
import toolkit.applySchedulers
import kotlin.math.abs

class TvVideoActivity : FlipboardActivity() {
    companion object {
        /**
         * Only the video URL, navFrom and the filter are always written; a null section id, feed
         * item id or start method leaves that extra absent, so readIntentExtras reads null and
         * falls back. With singleTop, FLAG_ACTIVITY_SINGLE_TOP lets an instance already at the top
         * receive onNewIntent instead of a new instance being created.
         */
        fun buildIntent(context: Context, videoUrl: String, navFrom: String, originSectionId: String?,
                        moreVideosSectionId: String?, feedItemId: String?, singleTop: Boolean, startMethod: String?,
                        usageFilter: UsageEvent.Filter?): Intent {
            return Intent(context, TvVideoActivity::class.java).apply {
                putExtra(INTENT_EXTRA_VIDEO_URL, videoUrl)
                originSectionId?.let {
                    putExtra(INTENT_EXTRA_ORIGIN_SECTION_ID, originSectionId)
                }
                moreVideosSectionId?.let {
                    putExtra(INTENT_EXTRA_MORE_VIDEOS_SECTION_ID, moreVideosSectionId)
                }
                feedItemId?.let {
                    putExtra(INTENT_EXTRA_FEED_ITEM_ID, feedItemId)
                }
                putExtra(INTENT_EXTRA_NAV_FROM, navFrom)
                // This key is a literal rather than a constant, and readIntentExtras reads the
                // same literal.
                putExtra("flipboard_filter", usageFilter)
                if (singleTop) {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startMethod?.let {
                    putExtra(INTENT_EXTRA_START_METHOD, it)
                }
            }
        }

        /**
         * These keys must match the reads in readIntentExtras.
         */
        private const val INTENT_EXTRA_VIDEO_URL = "extra_video_url"
        private const val INTENT_EXTRA_ORIGIN_SECTION_ID = "extra_origin_section_id"
        private const val INTENT_EXTRA_MORE_VIDEOS_SECTION_ID = "extra_more_videos_section_id"
        private const val INTENT_EXTRA_FEED_ITEM_ID = "extra_feed_item_id"
        private const val INTENT_EXTRA_NAV_FROM = "extra_nav_from"
        private const val INTENT_EXTRA_START_METHOD = "extra_start_method"
    }

    /**
     * Set by readIntentExtras before loadVideo binds it to the player.
     */
    private lateinit var videoUrl: String

    private var originSection: Section? = null
    private var moreVideosSection: Section? = null
    /**
     * Section used for previous and next navigation; the more-videos section wins over the origin
     * section when both resolve.
     */
    private var currentSection: Section? = null
    private var feedItem: FeedItem? = null
    private lateinit var navFrom: String
    private var usageFilter: UsageEvent.Filter? = null
    /**
     * Set by play or pause when SENSOR_PORTRAIT is requested; the orientation listener keeps that
     * lock until it sees a portrait reading, which clears this flag.
     */
    private var landscapeRequested = false
    /**
     * Set by play when SENSOR_LANDSCAPE is requested; the listener keeps that lock until it sees a
     * landscape reading, which clears this flag.
     */
    private var orientationPending = false
    /**
     * Starts at 0, which is Configuration.ORIENTATION_UNDEFINED, so the first real orientation
     * reported to onConfigurationChanged counts as a change.
     */
    private var lastOrientation = 0
    private var orientationListener: OrientationEventListener? = null

    /**
     * Set by play and cleared by pause and by an orientation change; it feeds isFullscreenLayout.
     */
    private var controlsTouched = false

    /**
     * Five flags handed to submitQuartiles on each progress change; onSessionEnded reports the
     * last true index, or -1 when none is set.
     */
    private var playedFlags = BooleanArray(5)
    private lateinit var videoComponent: InlineVideoPlayer
    /**
     * Last percent seen, used to skip repeated progress callbacks with the same value.
     */
    private var playbackProgress = 0f
    /**
     * While true, the controller reports the duration as the current position.
     */
    private var playbackFinished = false

    private var sectionVideoView: SectionVideoList? = null

    private var startMethod: String? = null
    /**
     * Passed to submitPlayback, set when playNext or playPrevious launches another video, and
     * cleared in onNewIntent.
     */
    private var startReported = false
    /**
     * True while a preroll decision is outstanding; onResume does not resume the player during
     * that time, and onPrerollReady clears it.
     */
    private var prerollPending = false

    private val log = Logger.create("tv_video_activity")

    private val loadingView: FLBusyView by bindActivityView(R.id.video_loading_view)
    private val playerView: PlayerView by bindActivityView(R.id.video_player_view)
    private val playerControlView: TvPlayerControlView by bindActivityView(R.id.video_player_control_view)
    private val titleViewFullscreen: TextView by bindActivityView(R.id.video_title_text_view)
    private val backButton: View by bindActivityView(R.id.video_back_button)
    private val backTitleGroup: Group by bindActivityView(R.id.video_back_group)
    private val feedContainer: ViewGroup by bindActivityView(R.id.video_feed_parent)

    // True when the screen orientation value is 9 or 1
    private fun isLandscapeDevice(): Boolean {
        val orientation = IntentUtil.getScreenOrientation(this)
        return orientation == 9 || orientation == 1
    }

    override fun usageName(): String {
        return "video"
    }

    override fun setDefaultOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    /**
     * Constraints are cloned from one of two layout resources and applied to the root view that
     * onCreate inflated, so the views stay and only their positions change. In the fullscreen case
     * the group holds the title and the back button, so both follow the control bar's visibility;
     * otherwise it holds only the back button.
     */
    private fun updateLayoutConstraints() {
        val constraintLayout: ConstraintLayout = findViewById(R.id.tv_video_main)
        if (isFullscreenLayout()) {
            val constraint = ConstraintSet().apply {
                clone(this@TvVideoActivity, R.layout.activity_tv_video)
            }
            constraint.applyTo(constraintLayout)
            backTitleGroup.referencedIds = intArrayOf(R.id.video_title_text_view, R.id.video_back_button)
        } else {
            val constraint = ConstraintSet().apply {
                clone(this@TvVideoActivity, R.layout.activity_tv_video_portrait)
            }
            constraint.applyTo(constraintLayout)
            backTitleGroup.referencedIds = intArrayOf(R.id.video_back_button)
        }
    }

    /**
     * Gets the original feed section, more videos section, and the correct feed item.
     */
    private fun readIntentExtras(intent: Intent) {
        // requireNotNull throws IllegalArgumentException if the URL extra is missing; buildIntent
        // always writes it.
        videoUrl = requireNotNull(intent.getStringExtra(INTENT_EXTRA_VIDEO_URL))
        val originSectionIdFromIntent = intent.getStringExtra(INTENT_EXTRA_ORIGIN_SECTION_ID)
        originSection = originSectionIdFromIntent?.let {
            // Looks the id up among the current user's sections first, then by remoteId among
            // HomeScreen.shownSections; the result is null if neither has it.
            FlipboardManager.instance.currentUser.findSectionById(it) ?: HomeScreen.shownSections.firstOrNull { s -> s.remoteId == it }
        }
        val moreVideosSectionIdFromIntent: String? = intent.getStringExtra(INTENT_EXTRA_MORE_VIDEOS_SECTION_ID)
        moreVideosSection = moreVideosSectionIdFromIntent?.let {
            FlipboardManager.instance.currentUser.findSectionById(it) ?: HomeScreen.shownSections.firstOrNull { s -> s.remoteId == it }
        }
        // For example, if a more-videos id was passed but matched no section, navigation falls
        // back to the origin section.
        currentSection = moreVideosSection ?: originSection

        val feedItemIdFromIntent: String? = intent.getStringExtra(INTENT_EXTRA_FEED_ITEM_ID)
        // item in more videos section or origin section
        val feedItemFromIntent: FeedItem? = moreVideosSection?.findItem(feedItemIdFromIntent) ?: originSection?.findItem(feedItemIdFromIntent)
        // The id may be null and either section may lack the item, so the value passed to
        // FeedItemResolver.resolve can be null.
        feedItem = FeedItemResolver.resolve(feedItemFromIntent)

        navFrom = intent.getStringExtra(INTENT_EXTRA_NAV_FROM) ?: "unknown"
        // Note: we pass a possibly null filter here
        usageFilter = intent.getSerializableExtra("flipboard_filter") as UsageEvent.Filter?

        startMethod = intent.getStringExtra(INTENT_EXTRA_START_METHOD)

        // Runs on create and on every new intent, so each video submits an item view; when no item
        // resolves, the title text is left as it was.
        feedItem?.let {
            UsageEvents.submitItemView(it, originSection,
                navFrom = navFrom, displayStyle = null, webviewUserAgent = null,
                filter = usageFilter)
            titleViewFullscreen.text = it.strippedTitle
        }
    }

    private fun isFullscreenLayout(): Boolean {
        // True whenever isLandscapeDevice is false; otherwise true only mid-playback after play
        // was pressed. Example: isLandscapeDevice true, fraction 0.4, play pressed gives true; a
        // later pause gives false.
        return !isLandscapeDevice() || (isPartiallyPlayed() && controlsTouched)
    }

    private fun isPartiallyPlayed(): Boolean {
        // Strictly between 0 and 1, so a video that has not started (0) or has ended (1) does not
        // count as partially played.
        return videoComponent.playedFraction() > 0f && videoComponent.playedFraction() < 1f
    }

    private fun recordSectionTime() {
        val section: Section? = originSection
        section?.let {
            // startTimeSpent and startResumeTimestamp come from FlipboardActivity. Time since the
            // last resume is added only when a resume timestamp is set: 3000 ms stored plus a
            // resume 2000 ms ago gives 5000 ms.
            val timeSpent = if (startResumeTimestamp > 0L) {
                startTimeSpent + (System.currentTimeMillis() - startResumeTimestamp)
            } else {
                startTimeSpent
            }
            // Posted to SectionViewTracker.bus keyed by the origin section's TOC remote id;
            // nothing is posted when no origin section resolved.
            SectionViewTracker.bus.post(SectionKey(it.getTocRemoteId(), timeSpent))
        }
    }

    private val controlCallback = object : TvPlayerControlView.MediaPlayerController {
        override fun isPlaying(): Boolean {
            // Returns the layout state from isFullscreenLayout, not the player's actual state.
            return isFullscreenLayout()
        }

        override val currentPosition: Long
            get() {
                // After playback reaches 100 percent, reporting the duration keeps the position at
                // the end instead of whatever the player now returns.
                return if (playbackFinished) {
                    videoComponent.duration()
                } else {
                    videoComponent.currentPosition()
                }
            }

        override val duration: Long
            get() = videoComponent.duration()

        override fun getCurrentItem(): FeedItem? {
            val item: FeedItem? = feedItem
            val section: Section? = currentSection
            if (item != null && section != null) {
                // Returns the next video-type item after the current one, not the current item.
                return section.findNextItemOfType(item, "video")
            }
            return null
        }

        override fun play() {
            controlsTouched = true
            // Mid-playback on a device where isLandscapeDevice is true, only the layout changes;
            // if isLandscapeDevice is false, portrait is locked until the listener sees portrait.
            // Before any playback or after the end, landscape is locked until the listener sees
            // landscape.
            when {
                isPartiallyPlayed() -> {
                    if (isLandscapeDevice()) {
                        updateLayoutConstraints()
                    } else {
                        landscapeRequested = true
                        orientationPending = false
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                }
                else -> {
                    landscapeRequested = false
                    orientationPending = true
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }
        }

        // When isLandscapeDevice is true, the layout is redone only mid-playback, because only
        // then does clearing controlsTouched change isFullscreenLayout; otherwise portrait is
        // requested the same way play does it.
        override fun pause() {
            controlsTouched = false
            if (isLandscapeDevice()) {
                if (isPartiallyPlayed()) {
                    updateLayoutConstraints()
                }
            } else {
                landscapeRequested = true
                orientationPending = false
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }

        override fun isPlaylistAvailable(): Boolean {
            // Elvis binds tighter than &&, so this is (isVideo or false) and a section is present.
            return feedItem?.isVideo ?: false && currentSection != null
        }

        override fun hasNext(): Boolean {
            val item: FeedItem? = feedItem
            val section: Section? = currentSection
            if (item != null && section != null) {
                // A next item counts only if it has an h264URL or a videoUrl to play.
                return section.findNextItemOfType(item, "video")?.let { it.h264URL ?: it.videoUrl } != null
            }
            return false
        }

        override fun playNext(method: UsageEvent.PlaybackStartMethodData) {
            val item: FeedItem = feedItem ?: return
            val section: Section = currentSection ?: return
            startReported = true
            // The next item's h264URL is preferred over its videoUrl, and the method name is
            // passed as the start method; if no next item is found, nothing is launched.
            section.findNextItemOfType(item, "video")?.let { nextItem ->
                VideoLauncherUtil.launchVideo(this@TvVideoActivity,
                    originSection?.getTocRemoteId(), moreVideosSection?.getTocRemoteId(),
                    nextItem.idString,
                    nextItem, nextItem.h264URL ?: nextItem.videoUrl, "media_player",
                    isAutoPlaying = true, isNewVideo = true, startMethod = method.name)
            }
        }

        override fun isPreviousAvailable(): Boolean {
            val item: FeedItem = feedItem ?: return false
            val section: Section = currentSection ?: return false
            // Same rule as hasNext, applied to the previous video item.
            return section.findPreviousItemOfType(item, "video")?.let { it.h264URL ?: it.videoUrl } != null
        }

        override fun playPrevious(method: UsageEvent.PlaybackStartMethodData) {
            val item: FeedItem = feedItem ?: return
            val section: Section = currentSection ?: return
            startReported = true
            section.findPreviousItemOfType(item, "video")?.let { previousItem ->
                VideoLauncherUtil.launchVideo(this@TvVideoActivity,
                    originSection?.getTocRemoteId(), moreVideosSection?.getTocRemoteId(),
                    previousItem.idString,
                    previousItem, previousItem.h264URL ?: previousItem.videoUrl, "media_player",
                    isAutoPlaying = true, isNewVideo = true, startMethod = method.name)
            }
        }
    }

    private val playbackListener = object : InlineVideoPlayer.PlayerCallbacks {
        override fun onAdEvent(event: AdEvent, actionSource: Boolean) {
            // Ad events go straight to PrerollAdManager with no local handling.
            PrerollAdManager.onAdEvent(event, actionSource)
        }

        override fun onBufferingComplete() {
            // Do nothing
        }

        override fun onProgress(percent: Float, durationMillis: Long) {
            // Skips callbacks that repeat the last percent; 100 marks playback finished and shows
            // the control bar.
            if (playbackProgress != percent) {
                playbackProgress = percent
                if (percent == 100f) {
                    playbackFinished = true
                    playerControlView.show()
                }

                // The percent is truncated for quartile reporting, so 37.8 is sent as 37.
                feedItem?.let { feedItem ->
                    UsageEvents.submitQuartiles(feedItem, originSection, percent.toInt(),
                        playedFlags, navFrom, usageFilter)
                }
            }
        }

        override fun onSessionEnded(totalDuration: Long, percentViewed: Int) {
            if (log.isEnabled()) {
                // The main logger uses the base tag; any other logger appends its own name after a
                // colon.
                Log.d(if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name,
                    "Video total play time $totalDuration ms")
            }
            feedItem?.let { feedItem ->
                UsageEvents.submitPlayback(feedItem, originSection, totalDuration,
                    playedFlags.lastIndexOf(true), percentViewed,
                    startMethod, startReported, videoComponent.isAdPlaying,
                    navFrom, videoComponent.playbackDetails(), usageFilter)
            }
        }

        override fun onPlayStateChanged(isPlaying: Boolean) {
            // The screen is kept on only while playing. Starting playback also clears
            // playbackFinished, so the controller again reports the live position after a replay.
            if (isPlaying) {
                playbackFinished = false
                playerControlView.updateAutoHideTimeout()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    private fun onPrerollReady(info: PrerollInfo) {
        // The ad tag and reason are applied on every call, including the no-preroll path from
        // loadVideo.
        videoComponent.setAdTagUri(info.adTagUri)
        videoComponent.setPrerollReason(info.reason)
        // The player is resumed only if it was held back for this decision and the activity is
        // running; if the activity is not running, clearing the flag lets onResume start playback
        // later.
        if (prerollPending) {
            if (isRunning) {
                videoComponent.resume()
            }
            prerollPending = false
        }
    }

    private fun loadVideo() {
        // The URL is bound before the preroll decision, so the ad settings from onPrerollReady are
        // applied to an already bound player.
        videoComponent.bind(videoUrl, playbackListener)

        val prerollAdManager = PrerollAdManager
        prerollAdManager.onVideoChanged()
        val originSection: Section? = originSection
        val feedItem: FeedItem? = feedItem
        // A preroll is asked for only when the origin section and the feed item both resolved and
        // the item allows preroll ads; otherwise onPrerollReady runs at once with
        // invalid_feed_item, and prerollPending is never set.
        if (originSection != null && feedItem != null && feedItem.adPreRollOk) {
            prerollPending = true
            prerollAdManager.subscribeLifecycle()
            prerollAdManager.decidePrerollAd(originSection, feedItem)
                    .applySchedulers()
                    .doOnNext { prerollInfo -> onPrerollReady(prerollInfo) }
                    .subscribe(EmptyObserver())
        } else {
            onPrerollReady(PrerollInfo(UsageEvent.PrerollReason.invalid_feed_item))
        }
    }

    /**
     * Uses the same time formula as recordSectionTime and reports the item as one flip on page 1;
     * nothing is sent without a feed item.
     */
    private fun logViewTime() {
        feedItem?.let { feedItem ->
            var viewTimeSpent = startTimeSpent
            if (startResumeTimestamp > 0L) {
                viewTimeSpent += System.currentTimeMillis() - startResumeTimestamp
            }
            if (log.isEnabled()) {
                Log.d(if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name,
                    "VideoActivity item viewed time spent: $viewTimeSpent ")
            }

            UsageEvents.submitItemViewed(item = feedItem, section = originSection,
                succeeded = true, flipCount = 1, pageNum = 1,
                timeSpent = viewTimeSpent, navFrom = navFrom, displayStyle = null,
                filter = usageFilter)
        }
    }

    override fun finish() {
        if (log.isEnabled()) {
            Log.d(if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name,
                "TvVideoActivity finish")
        }
        super.finish()
        // Section time is posted after super.finish, from the origin section still held.
        recordSectionTime()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Runs only when the orientation actually changes. The layout is recomputed before
        // controlsTouched is cleared, so that pass still uses the touch state from before the
        // rotation.
        if (lastOrientation != newConfig.orientation) {
            updateLayoutConstraints()
            controlsTouched = false
            lastOrientation = newConfig.orientation
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (log.isEnabled()) {
            Log.d(if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name,
                "TvVideoActivity onCreate")
        }
        super.onCreate(savedInstanceState)

        shouldFinishResume = false
        handleStatusBarColor(true)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        intent?.let {
            // The root is inflated from the portrait layout; updateLayoutConstraints swaps only
            // the constraints afterwards.
            setContentView(R.layout.activity_tv_video_portrait)

            // videoComponent is lateinit and is set only inside this block. It must exist before
            // updateLayoutConstraints, because isFullscreenLayout reads its played fraction.
            videoComponent = InlineVideoPlayer(playerView, loadingView, isInline = false, controlView = playerControlView)
            // Layout depends on usage of InlineVideoPlayer
            updateLayoutConstraints()

            // Runs after setContentView, because it sets the title view's text.
            readIntentExtras(it)
            loadingView.indeterminateDrawable.setColorFilter(ColorFilterUtil.create(Color.WHITE))

            // From here on the control bar queries and drives playback through controlCallback.
            playerControlView.mediaPlayerController = controlCallback
            // Add section video list
            originSection?.let { originSection ->
                SectionVideoList(this, originSection, moreVideosSection, "media_player", feedItem).let {
                    it.subscribe()
                    feedContainer.addView(it.recyclerView)
                    sectionVideoView = it
                }
            }
            backButton.setOnClickListener { finish() }
            // Each ACTION_DOWN toggles the control bar, and returning true consumes every touch
            // event on the player view.
            playerView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    if (playerControlView.isVisible()) {
                        playerControlView.hide()
                    } else {
                        playerControlView.show()
                    }
                }
                true
            }
            // Which views the group hides depends on the ids set by updateLayoutConstraints.
            playerControlView.showHideCallback = { visible ->
                backTitleGroup.visibility = if (visible) View.VISIBLE else View.GONE
            }

            val orientationListener = object : OrientationEventListener(this) {
                override fun onOrientationChanged(orientation: Int) {
                    // Acts only when system auto-rotate is on and one of the sensor locks from
                    // play or pause is in force.
                    if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                            // Readings within 5 degrees of 0 or 180 count as portrait and within 5
                            // of 90 or 270 as landscape; for example 3 or 178 is portrait, 88 or
                            // 272 is landscape, and 40 changes nothing.
                            if (abs(orientation) < 5 || abs(orientation - 180) < 5) {
                                // Portrait
                                if (landscapeRequested) {
                                    landscapeRequested = false
                                } else if (!orientationPending) {
                                    // Portrait seen with no lock awaiting confirmation, so control
                                    // goes back to the user's rotation setting.
                                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                                }
                            } else if (abs(orientation - 90) < 5 || abs(orientation - 270) < 5) {
                                // Landscape
                                if (orientationPending) {
                                    orientationPending = false
                                } else if (!landscapeRequested) {
                                    // Landscape seen with no lock awaiting confirmation, so
                                    // control goes back to the user's rotation setting.
                                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                                }
                            }
                        }
                    }
                }
            }
            orientationListener.enable()
            // Kept so that onDestroy can disable it.
            this.orientationListener = orientationListener

            // Loading runs last, after the extras, the controller and the listeners are in place.
            loadVideo()
        }
    }

    override fun onDestroy() {
        if (log.isEnabled()) {
            Log.d(if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name,
                "TvVideoActivity onDestroy")
        }
        super.onDestroy()
        // The player, the orientation listener and the video list subscription are released after
        // super.onDestroy.
        videoComponent.release()
        orientationListener?.disable()
        sectionVideoView?.unsubscribe()

        // View time is reported last, using the feed item and origin section still held.
        logViewTime()
    }

    override fun onNewIntent(newIntent: Intent) {
        if (log.isEnabled()) {
            Log.d(if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name,
                "TvVideoActivity onNewIntent")
        }
        super.onNewIntent(intent)
        // Replaces the activity's intent so the readIntentExtras call below reads the new extras.
        intent = newIntent
        // Per-video playback state is reset before the new video loads, so progress, quartile
        // flags and the finished state do not carry over.
        videoComponent.release()
        playbackFinished = false
        videoComponent.reset()
        playbackProgress = 0f
        playedFlags = BooleanArray(5)
        startReported = false

        // Time for the outgoing video is reported before readIntentExtras replaces feedItem and
        // originSection; the accumulated time is then zeroed so the next video starts counting
        // from 0.
        logViewTime()
        recordSectionTime()
        startTimeSpent = 0L

        readIntentExtras(intent)
        loadVideo()
        // Points the video list at the newly resolved item, which may be null.
        sectionVideoView?.setCurrentItem(feedItem)
    }

    override fun onPause() {
        if (log.isEnabled()) {
            Log.d(if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name,
                "TvVideoActivity onPause")
        }
        super.onPause()
        // Playback stops and the control bar is hidden whenever the activity leaves the
        // foreground.
        videoComponent.pause()
        playerControlView.hide()
    }

    override fun onResume() {
        // Fullscreen window flags are set again on every resume.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if (log.isEnabled()) {
            Log.d(if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name,
                "TvVideoActivity onResume")
        }
        super.onResume()
        // If we were pre-rolling before pause, we delay resuming playback until the ad starts playing.
        if (!prerollPending) {
            videoComponent.resume()
        }
    }
}
