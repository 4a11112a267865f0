/*
 * Runs one MediaPlayer per video url through a TextureView's surface and publishes each state
 * change to subscribers. setVideoUrl releases any old player and, with auto-prepare, creates a new
 * one that prepares asynchronously. Calling play before preparation only sets playWhenPrepared.
 * The prepared callback then applies volume, size and any pending seek, and starts playback. The
 * surface and the player can appear in either order, so whichever comes second attaches the
 * surface. While playing, a runnable posted on the view reports progress every 250 ms, and a watch
 * clock adds up play time across pauses.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * An inline video in a page: a {@link TextureView} fed by a {@link MediaPlayer}. The video is
 * prepared once a url is set (unless auto-prepare is off) and plays when asked, or by itself when
 * auto-play is on and the page it sits on is active. Every state change is published on
 * {@link #getVideoStateObservable()}; while playing, the progress in percent is reported to the
 * duration callback (100 when playback completes).
 */
public class FLFlippableVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public enum State {
        Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error
    }

    /** The same states, under the name most callers use. */
    public static final class VideoState {
        public static final State Preparing = State.Preparing;
        public static final State Prepared = State.Prepared;
        public static final State Buffering = State.Buffering;
        public static final State Buffered = State.Buffered;
        public static final State Playing = State.Playing;
        public static final State Paused = State.Paused;
        public static final State Stopped = State.Stopped;
        public static final State Error = State.Error;

        private VideoState() {
        }
    }

    public static class VideoStateMessage {
        private final State state;

        public VideoStateMessage(State state) {
            this.state = state;
        }

        public State getState() {
            return state;
        }
    }

    /** Receives the playback progress in percent of the duration. */
    public interface DurationCallback {
        void onDurationChanged(int percent);
    }

    /**
     * Progress is checked four times a second, but the callback only hears of a change of whole
     * percent.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final TextureView textureView;
    /**
     * A new subscriber first receives the latest message, then the ones after it. The field starts
     * as Stopped, which is never emitted, so nothing is sent until the state first changes.
     */
    private final BehaviorSubject<VideoStateMessage> videoStates = BehaviorSubject.create();
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String videoUrl;
    private State state = State.Stopped;
    /**
     * True only from the current player's prepared callback until its release or error. Getters
     * and seeks read the player only while it holds.
     */
    private boolean prepared;
    private boolean playWhenPrepared;
    private boolean autoPrepare = true;
    private boolean autoPlay;
    private boolean pageActive;
    private boolean looping;
    private boolean muted;
    private boolean cropToFit;
    private int videoWidth;
    private int videoHeight;
    private int scaledHeight;
    private int loopCount;
    /**
     * -1 means no seek is waiting. A seek asked for before preparation is stored and applied in
     * the prepared callback, and the latest one wins.
     */
    private int pendingSeek = -1;
    /**
     * -1 lets the first report through, since any real percent differs from it.
     */
    private int lastReportedPercent = -1;
    /**
     * 0 means the watch clock is not running.
     */
    private long playStartedAt;
    private long totalWatchedTime;
    private DurationCallback durationCallback;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;

    /**
     * The reporter stops rescheduling itself as soon as the state is no longer Playing, for
     * example during buffering.
     */
    private final Runnable progressReporter = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                reportProgress(getCurrentPosition());
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public FLFlippableVideoView(Context context) {
        this(context, null);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public Observable<VideoStateMessage> getVideoStateObservable() {
        return videoStates;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /** Sets the video to show; a new url releases the old player and prepares the new one. */
    public void setVideoUrl(String url) {
        // The same url, including null for both, keeps the current player and state.
        if (url == null ? videoUrl == null : url.equals(videoUrl)) {
            return;
        }
        // The old player is released before the url changes, so its callbacks fail the
        // current-player check.
        releasePlayer();
        videoUrl = url;
        if (url != null && autoPrepare) {
            prepare();
        }
    }

    public void setAutoPrepare(boolean autoPrepare) {
        this.autoPrepare = autoPrepare;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        updateAutoPlay();
    }

    /** Whether the page holding this view is the one on screen. */
    public void setPageActive(boolean active) {
        this.pageActive = active;
        updateAutoPlay();
    }

    /**
     * Without auto-play, page changes are ignored. With it, an active page plays and an inactive
     * one pauses, which also cancels a wait for preparation.
     */
    private void updateAutoPlay() {
        if (!autoPlay) {
            return;
        }
        if (pageActive) {
            play();
        } else {
            pause();
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        // A live player is updated here; a later player gets the value in prepare.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // Muting sets both channels to 0; unmuting restores full volume.
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public boolean isCropToFit() {
        return cropToFit;
    }

    /** Crop the video to fill the view (true) or fit it inside, keeping its aspect ratio. */
    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
        requestLayout();
    }

    public void setVideoDimensions(int width, int height) {
        setVideoSize(width, height);
    }

    /** The video's size, used for its aspect ratio before the player knows it. */
    public void setVideoSize(int width, int height) {
        // An unchanged size skips the relayout.
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    /** The height the video is shown at, inside this view. */
    public int getScaledHeight() {
        return scaledHeight;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    /** Milliseconds played so far, including the current run. */
    public long getTotalWatchedTime() {
        long total = totalWatchedTime;
        // For example, with 5000 ms banked and 2000 ms into the current run, this returns 7000.
        if (state == State.Playing && playStartedAt > 0) {
            total += System.currentTimeMillis() - playStartedAt;
        }
        return total;
    }

    public void setDurationCallback(DurationCallback callback) {
        this.durationCallback = callback;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        this.bufferingUpdateListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(listener);
        }
    }

    public int getDuration() {
        // This returns 0 until the current player is prepared.
        return prepared && mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (prepared && mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        } else {
            pendingSeek = position;
        }
    }

    public void startPlayback() {
        play();
    }

    public void pausePlayback() {
        pause();
    }

    public void resume() {
        play();
    }

    /** Starts playback, preparing the video first when needed. */
    public void play() {
        if (videoUrl == null) {
            return;
        }
        // Before preparation, playback is only requested. A new player is created only when none
        // is preparing, which also covers the player released on detach.
        if (!prepared) {
            playWhenPrepared = true;
            if (mediaPlayer == null) {
                prepare();
            }
            return;
        }
        // A call while already playing neither restarts the clock nor publishes a state.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            playStartedAt = System.currentTimeMillis();
            setState(State.Playing);
            // Removing first keeps a single reporter chain running.
            removeCallbacks(progressReporter);
            post(progressReporter);
        }
    }

    public void pause() {
        // Clearing the request stops a pending preparation from starting playback, unless
        // auto-play on an active page asks again.
        playWhenPrepared = false;
        if (prepared && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            stopWatchClock();
            setState(State.Paused);
        }
    }

    private void stopWatchClock() {
        // The elapsed run is added to the total and the clock is marked idle.
        if (playStartedAt > 0) {
            totalWatchedTime += System.currentTimeMillis() - playStartedAt;
            playStartedAt = 0;
        }
        removeCallbacks(progressReporter);
    }

    private void prepare() {
        // Only one player exists at a time, and none without a url.
        if (videoUrl == null || mediaPlayer != null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        prepared = false;
        setState(State.Preparing);
        player.setLooping(looping);
        player.setOnBufferingUpdateListener(bufferingUpdateListener);
        player.setOnPreparedListener(mp -> {
            // A callback from a player that was already replaced or released is ignored.
            if (mp != mediaPlayer) {
                return;
            }
            prepared = true;
            applyVolume();
            if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            }
            if (pendingSeek >= 0) {
                mp.seekTo(pendingSeek);
                pendingSeek = -1;
            }
            setState(State.Prepared);
            // Playback starts after an explicit request, or by itself when auto-play is on and the
            // page is active.
            if (playWhenPrepared || (autoPlay && pageActive)) {
                playWhenPrepared = false;
                play();
            }
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                // While buffering, the state is not Playing, so the progress reporter stops.
                setState(State.Buffering);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(State.Buffered);
                // After buffering ends, a player that is still playing returns to Playing, and the
                // reporter is restarted.
                if (mp.isPlaying()) {
                    setState(State.Playing);
                    removeCallbacks(progressReporter);
                    post(progressReporter);
                }
            }
            // Returning false leaves the info unhandled.
            return false;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> setVideoSize(width, height));
        player.setOnCompletionListener(mp -> {
            // A looping player never completes; each completion is one full play.
            loopCount++;
            stopWatchClock();
            // Reporting the full duration gives min(100, 100) = 100 percent when the duration is
            // known.
            reportProgress(getDuration());
            setState(State.Stopped);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            stopWatchClock();
            // Fields are cleared only when the failing player is the current one; a stale player
            // is just released.
            if (mp == mediaPlayer) {
                mediaPlayer = null;
                prepared = false;
            }
            mp.release();
            setState(State.Error);
            // Returning true marks the error handled, so the player does not call the completion
            // listener as well.
            return true;
        });
        try {
            player.setDataSource(videoUrl);
            // Without a surface yet, onSurfaceTextureAvailable attaches one later.
            if (surface != null) {
                player.setSurface(surface);
            }
            player.prepareAsync();
        } catch (Exception e) {
            mediaPlayer = null;
            player.release();
            setState(State.Error);
        }
    }

    private void releasePlayer() {
        stopWatchClock();
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        // This is reset so the next video's first percent is reported even if it equals the last
        // one.
        lastReportedPercent = -1;
        if (player != null) {
            // Stopped is published only when a player was actually released.
            player.release();
            setState(State.Stopped);
        }
    }

    private void reportProgress(int position) {
        int duration = getDuration();
        if (durationCallback == null || duration <= 0) {
            return;
        }
        // The product is computed as a long. For example, 30000 ms of 120000 ms gives 25, and a
        // position past the duration is capped at 100.
        int percent = Math.min(100, (int) (position * 100L / duration));
        if (percent != lastReportedPercent) {
            lastReportedPercent = percent;
            durationCallback.onDurationChanged(percent);
        }
    }

    private void setState(State newState) {
        // Repeated states are not published again, except Error, which is sent every time.
        if (state != newState || newState == State.Error) {
            state = newState;
            videoStates.onNext(new VideoStateMessage(newState));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // When the height is free, it follows the width. For example, a width of 1080 with a
            // 1920x1080 video wants 607, capped by an AT_MOST bound.
            if (heightMode == MeasureSpec.UNSPECIFIED || (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.EXACTLY)) {
                int wanted = width * videoHeight / videoWidth;
                height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
            }
            // The texture keeps the video's aspect ratio: filling the view when cropping to fit,
            // inside it otherwise.
            float scale = cropToFit
                    ? Math.max(width / (float) videoWidth, height / (float) videoHeight)
                    : Math.min(width / (float) videoWidth, height / (float) videoHeight);
            // With a 1080x607 view and a 1920x1080 video, fitting uses min(0.5625, 0.562) and
            // gives a 1079x607 texture. Cropping uses 0.5625 and gives 1080x608.
            int textureWidth = Math.round(videoWidth * scale);
            int textureHeight = Math.round(videoHeight * scale);
            // When cropping, the texture can be taller than the view, so the shown height is
            // capped at the view's height.
            scaledHeight = Math.min(textureHeight, height);
            textureView.measure(MeasureSpec.makeMeasureSpec(textureWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(textureHeight, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
            // Children other than the texture fill the whole view.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != textureView) {
                    measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            }
        } else {
            // Until the video size is known, children are measured as a plain FrameLayout would
            // measure them.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            scaledHeight = getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Every child is centred. A cropped texture larger than the view gets negative offsets
            // and extends past both edges equally.
            int x = (width - childWidth) / 2;
            int y = (height - childHeight) / 2;
            child.layout(x, y, x + childWidth, y + childHeight);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The url is kept after detach, so a later play prepares a new player.
        releasePlayer();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The surface is kept for players created later.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player lets go of the surface before the surface is released.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
