/*
 * Shows a video from a URI in a centered surface and reports its lifecycle and playback quartiles
 * to a delegate. The inner player view owns a MediaPlayer whose creation, surface attachment and
 * release follow the surface callbacks. Its prepared, error and completion listeners call back
 * into the outer view, which notifies the delegate. After load, a self-rescheduling runnable on
 * the main looper samples the position about every 100 ms and reports each quartile once, in
 * order, from 0 up to 4; completion reports any left over. Both classes share the quartile
 * counter, the handler, and the player's saved position and completion flag.
 */
package com.meldelix.sdk.zap.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class ZAPVideoView extends RelativeLayout {

    private final static String LOG_TAG = ZAPVideoView.class.getSimpleName();

    protected final ZAPVideoViewDelegate mDelegate;
    protected final VideoPlayerView mVideoView;

    /**
     * Next quartile index to report, 0 through 4; it reaches 5 once all are sent, which also
     * suppresses the stop report.
     */
    private int mQuartile;
    private Handler mHandler;

    public ZAPVideoView(Context context, final ZAPVideoViewDelegate delegate, Uri videoUri) {
        super(context);

        mDelegate = delegate;
        // Created before the player view because that view's constructor may post a load failure
        // through this handler.
        mHandler = new Handler(context.getMainLooper());
        mVideoView = new VideoPlayerView(context, videoUri);

            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.addView(mVideoView, lParams);
    }

    /**
     * Called once, on the first prepare. The runnable passes itself to onVideoProgress so that
     * method can repost it, forming the polling loop.
     */
    protected void onVideoLoad() {
        if (mDelegate != null) {
        	mDelegate.onVideoDidLoad(ZAPVideoView.this);
        }
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int pos = mVideoView.getCurrentPosition();
				onVideoProgress(this, pos);
			}
		}, 100);
    }

    protected void onVideoLoadFailed() {
    	if (mDelegate != null)
    		mDelegate.onVideoFailedToLoad(this);
    }

    /**
     * With a 20000 ms duration a quarter is 5000 ms, so position 10000 gives quartile 2 and, from
     * a counter of 0, reports 0, 1 and 2 at once; later ticks report nothing more until 15000. A
     * duration of 0, as before the player reports a size, skips reporting but keeps polling.
     */
    protected void onVideoProgress(final Runnable callback, int currentTime) {
    	if (mVideoView.getDuration() > 0) {
    		int quartile = currentTime / (mVideoView.getDuration() / 4);
    		while (mQuartile <= quartile) {
    			Log.d(LOG_TAG, "Report quartile " + mQuartile);
    			if (mDelegate != null)
    				mDelegate.videoReportQuartile(mQuartile);
    			mQuartile++;
    		}
    	}

    	// Handle next refresh.
		if (!mVideoView.mHasCompleted) {
	    	// Polling ends once the player has completed; otherwise the same runnable runs again
	    	// after 100 ms.
	    	mHandler.removeCallbacksAndMessages(this);
			mHandler.postDelayed(callback, 100);
    	}
    }

    /**
     * Reports every quartile not yet sent, so after 0 through 2 it sends 3 and 4, leaving the
     * counter at 5.
     */
    protected void onVideoCompleted() {
        if (mDelegate != null)
            mDelegate.onVideoDidComplete(this);
    	while (mQuartile <= 4) {
			Log.d(LOG_TAG, "Report quartile " + mQuartile);
			if (mDelegate != null)
				mDelegate.videoReportQuartile(mQuartile);
			mQuartile++;
    	}
    }

    /**
     * Delegates to the player view, which starts only once a start is pending, the player is
     * prepared and its surface is ready.
     */
    public void start() {
        this.mVideoView.start();
    }

    public void pause() {
        this.mVideoView.pause();
    }

    /**
     * A stop is reported only while quartile 4 has not been sent. Remaining time is duration minus
     * position, read before the player is stopped. Progress polling ends, and the saved position
     * is cleared unless the view was paused.
     */
    public void stop() {
    	if (mQuartile <= 4 && mDelegate != null) {
    		int currentTime = this.mVideoView.getCurrentPosition();
    		int duration = this.mVideoView.getDuration();
    		Log.d(LOG_TAG, "Report stop " + currentTime + "/" + duration);
    		mDelegate.videoReportStop(currentTime, duration - currentTime);
    	}
        this.mVideoView.stopPlayback();
        mHandler.removeCallbacksAndMessages(null);
        if (!this.mVideoView.isPaused()) {
        	this.mVideoView.mPausedPosition = 0;
        }
    }

    /**
     * SurfaceView hosting the MediaPlayer and the flags that decide when it may start: whether a
     * start is wanted, whether the surface exists, whether the player was prepared, whether the
     * user paused, and the video and surface sizes.
     */
    protected class VideoPlayerView extends SurfaceView implements
            MediaController.MediaPlayerControl {
        private final String VIEW_LOG_TAG = VideoPlayerView.class
                .getSimpleName();

        private final Uri mUrl;
        private int mCurrentBufferPercentage;
        private boolean mShouldStart;
        private MediaPlayer mMediaPlayer;

        private boolean mSurfaceCreated;
        private boolean mIsPaused;
        /**
         * Position in ms saved on pause or release and sought to on the next start; any successful
         * seek clears it.
         */
        private int mPausedPosition;
        /**
         * Set once completion is reported; afterwards the reported position is pinned to the
         * duration and the progress loop stops.
         */
        private boolean mHasCompleted;
        /**
         * True until the first prepare, which uses it to report the load exactly once.
         */
        private boolean mHasLoaded;
        private boolean mWasPrepared;
        /**
         * Set only from the video size change callback, so it stays 0 until the player reports a
         * size.
         */
        private int mDuration;
        private int mVideoWidth;
        private int mVideoHeight;
        private int mSurfaceWidth;
        private int mSurfaceHeight;

        public VideoPlayerView(Context context, Uri uri) {
            super(context);
            this.mShouldStart = false;
            this.mSurfaceCreated = false;
            this.mIsPaused = false;
            this.mHasCompleted = false;
            this.mHasLoaded = true;
            this.mWasPrepared = false;
            this.mPausedPosition = 0;
            this.mDuration = 0;
            this.mVideoWidth = 0;
            this.mVideoHeight = 0;
            this.mSurfaceWidth = 0;
            this.mSurfaceHeight = 0;
            this.mUrl = uri;

            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.requestFocus();

            SurfaceHolder holder = this.getHolder();
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            this.getHolder().addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                    Log.v(VIEW_LOG_TAG, "Surface Destroyed");
                    VideoPlayerView.this.mSurfaceCreated = false;

                    // Releasing keeps the current position in mPausedPosition; the player is then
                    // rebuilt without a display, which prepares it early only where
                    // canPrepareEarly allows.
                    VideoPlayerView.this.release();
                    VideoPlayerView.this.initializeMediaPlayer(VideoPlayerView.this.getContext(), null);
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.v(VIEW_LOG_TAG, "Surface Created");
                    VideoPlayerView.this.mSurfaceCreated = true;
                    // Attaches the new surface to an existing player or creates one with it, then
                    // tries to start.
                    VideoPlayerView.this.initializeMediaPlayer(VideoPlayerView.this.getContext(), holder);
                    shouldStart();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format,
                        int width, int height) {
                    Log.v(VIEW_LOG_TAG, "Surface Changed");
                    if (VideoPlayerView.this.mMediaPlayer != null
                            && !VideoPlayerView.this.mHasCompleted) {
                        // The surface size is compared against the video size in start, which
                        // waits until they match.
                        VideoPlayerView.this.mSurfaceWidth = width;
                        VideoPlayerView.this.mSurfaceHeight = height;
                        shouldStart();
                    }
                }
            });

            // Tries an early player with no display, so preparation can begin before the surface
            // exists.
            this.initializeMediaPlayer(context, null);
        }

        /**
         * On Froyo and the Honeycomb releases the player is not created until a surface holder is
         * available.
         */
        private boolean canPrepareEarly() {
            return Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB
                    && Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR1
                    && Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR2
                    && Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // Scales the resolved box to the video's aspect ratio: for a 1920x1080 video in a
            // 1000x1000 box, 1920*1000 exceeds 1080*1000, so height becomes 1080*1000/1920 = 562
            // and width stays 1000.
            int width = resolveAdjustedSize(mVideoWidth, widthMeasureSpec);
            int height = resolveAdjustedSize(mVideoHeight, heightMeasureSpec);

            if (mVideoWidth > 0 && mVideoHeight > 0) {

                if (mVideoWidth * height > mVideoHeight * width) {
                    height = mVideoHeight * width / mVideoWidth;
                } else if (mVideoWidth * height < mVideoHeight * width) {
                    width = mVideoWidth * height / mVideoHeight;
                }
            }

            setMeasuredDimension(width, height);
        }

        /**
         * Before the video size is known the desired size is 0, so the view measures 0 unless the
         * parent gives an exact size.
         */
        private int resolveAdjustedSize(int desiredSize, int measureSpec) {
            int result = desiredSize;
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);
            switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            }
            return result;
        }

        private void initializeMediaPlayer(Context context, SurfaceHolder holder) {
            // Without a holder this returns early on versions where canPrepareEarly is false, so
            // creation waits for surfaceCreated.
            if (!canPrepareEarly() && holder == null) {
                return;
            }

            // Cleared when the URI cannot be set, which switches the end of this method from
            // preparing to releasing and reporting failure.
            boolean dataSourceSet = true;
            // An existing player only gets the display attached; it is not prepared again.
            if (this.mMediaPlayer != null) {
                if (holder != null) {
                    this.mMediaPlayer.setScreenOnWhilePlaying(true);
                    this.mMediaPlayer.setDisplay(holder);
                }
            } else {
                Log.d(VIEW_LOG_TAG, "Initializing Media Player");

                this.mMediaPlayer = new MediaPlayer();
                this.mMediaPlayer.setLooping(false);
                this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    this.mMediaPlayer.setDataSource(context,
                            VideoPlayerView.this.mUrl);
                } catch (IOException e) {
                    Log.e(VIEW_LOG_TAG,
                            "Unable to set video URI: " + e.getMessage());
                    dataSourceSet = false;
                }

                this.mMediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer vmp) {
                                // The flag keeps completion reported once even if the listener
                                // fires again.
                                if (!ZAPVideoView.VideoPlayerView.this.mHasCompleted) {
                                    Log.d(VIEW_LOG_TAG, "onCompletion()");
                                    ZAPVideoView.this.onVideoCompleted();
                                    ZAPVideoView.VideoPlayerView.this.mHasCompleted = true;
                                }
                            }
                        });

                this.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d(VIEW_LOG_TAG,
                                "Encountered an error with the video (what:"
                                        + what + ", extra:" + extra + ")");
                        ZAPVideoView.this.onVideoLoadFailed();
                        VideoPlayerView.this.release();
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });

                this.mMediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            public void onPrepared(MediaPlayer mp) {
                                Log.v(VIEW_LOG_TAG, "Media Player Prepared");
                                VideoPlayerView.this.mWasPrepared = true;
                                VideoPlayerView.this.mVideoWidth = VideoPlayerView.this.mMediaPlayer
                                        .getVideoWidth();
                                VideoPlayerView.this.mVideoHeight = VideoPlayerView.this.mMediaPlayer
                                        .getVideoHeight();
                                // The surface buffer is sized to the video so the surface size can
                                // satisfy the size check in start.
                                if (VideoPlayerView.this.mVideoWidth > 0
                                        && VideoPlayerView.this.mVideoHeight > 0) {
                                    getHolder().setFixedSize(
                                            VideoPlayerView.this.mVideoWidth,
                                            VideoPlayerView.this.mVideoHeight);
                                }
                                shouldStart();
                                // After completion, a rebuilt player is moved to the stored
                                // duration, matching the position getCurrentPosition reports.
                                if (VideoPlayerView.this.mHasCompleted) {
                                    Log.d(VIEW_LOG_TAG, "seeking to "
                                            + VideoPlayerView.this.mDuration
                                            + " because we were complete");
                                    VideoPlayerView.this
                                            .seekTo(VideoPlayerView.this.mDuration);
                                }
                                // The flag is cleared before onVideoLoad so a later prepare of a
                                // rebuilt player does not report load again.
                                if (VideoPlayerView.this.mHasLoaded) {
                                	VideoPlayerView.this.mHasLoaded = false;
                                    ZAPVideoView.this.onVideoLoad();
                                }
                            }
                        });

                this.mMediaPlayer
                        .setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                            public void onVideoSizeChanged(MediaPlayer mp,
                                    int width, int height) {

                                VideoPlayerView.this.mVideoWidth = mp
                                        .getVideoWidth();
                                VideoPlayerView.this.mVideoHeight = mp
                                        .getVideoHeight();
                                // The only place the duration is read from the player.
                                VideoPlayerView.this.mDuration = VideoPlayerView.this.mMediaPlayer
                                        .getDuration();
                                if (VideoPlayerView.this.mVideoWidth > 0
                                        && VideoPlayerView.this.mVideoHeight > 0) {

                                    if ((VideoPlayerView.this.mVideoWidth != mSurfaceWidth)
                                            || (VideoPlayerView.this.mVideoHeight != mSurfaceHeight)) {

                                        getHolder().setFixedSize(
                                                VideoPlayerView.this.mVideoWidth,
                                                VideoPlayerView.this.mVideoHeight);
                                    }
                                }
                            }
                        });

                this.mMediaPlayer
                        .setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                            public void onBufferingUpdate(MediaPlayer mp,
                                    int percent) {
                                // Updates arriving before preparation are ignored.
                                if (isInitialized()) {
                                    VideoPlayerView.this.mCurrentBufferPercentage = percent;
                                }
                            }
                        });

                if (holder != null) {
                    this.mMediaPlayer.setDisplay(holder);
                    this.mMediaPlayer.setScreenOnWhilePlaying(true);
                }

                if (dataSourceSet) {
                    this.mMediaPlayer.prepareAsync();// could throw
                                                     // IllegalStateException
                } else {
                    this.release();
                    // Told on the main looper, once the caller holds the view.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ZAPVideoView.this.onVideoLoadFailed();
                        }
                    });
                }
            }
        }

        /**
         * Marks that playback is wanted and starts it now unless the user paused; if start's other
         * conditions fail, the flag remains for the next surface or prepare callback.
         */
        private void shouldStart() {
            if (this.mMediaPlayer != null) {
                this.mShouldStart = true;
                if (!this.mIsPaused) {
                    this.start();
                }
            }
        }

        /**
         * Clears the user pause, then starts only when a start is pending, the player is prepared
         * and idle, the surface exists and is shown, and the video size is unknown or equals the
         * surface size. A saved pause position is sought first, and a successful start clears the
         * pending flag.
         */
        public void start() {
            this.mIsPaused = false;
            if (this.mShouldStart && this.mMediaPlayer != null
                    && !this.mMediaPlayer.isPlaying() && this.mSurfaceCreated) {

                if (isShown() && this.mWasPrepared
                        && (this.mVideoWidth == 0 || this.mVideoHeight == 0 // We
                                                                            // don't
                                                                            // know
                                                                            // the
                                                                            // video
                                                                            // size
                                                                            // yet
                                // ...or the sizes match up
                                || (this.mVideoWidth == this.mSurfaceWidth && this.mVideoHeight == this.mSurfaceHeight))) {// check
                                                                                                                          // that
                                                                                                                          // it
                                                                                                                          // isn't
                                                                                                                          // just
                                                                                                                          // the
                                                                                                                          // old
                                                                                                                          // size

                    if (this.mPausedPosition > 0) {
                        Log.d(VIEW_LOG_TAG, "seeking to "
                                + this.mPausedPosition
                                + " because we were paused");
                        this.seekTo(this.mPausedPosition);
                    }
                    this.mMediaPlayer.start();
                    this.mShouldStart = false;
                }
            }
        }

        /**
         * Keeps a start pending so the next start resumes from the saved position.
         */
        public void pause() {
            if (this.isPlaying()) {
                this.mPausedPosition = this.mMediaPlayer.getCurrentPosition();
                this.mMediaPlayer.pause();
                this.mShouldStart = true;
                this.mIsPaused = true;
            }
        }

        /**
         * Saves the position only if playing; a player that was never prepared skips reset but is
         * still released. mIsPaused and the saved position survive, so a rebuilt player resumes
         * where it stopped.
         */
        private void release() {
            if (this.isPlaying()) {
                this.mPausedPosition = this.mMediaPlayer.getCurrentPosition();
            }

            if (this.isInitialized()) {
                this.mMediaPlayer.reset();
            }

            if (this.mMediaPlayer != null) {
                this.mMediaPlayer.release();
                this.mMediaPlayer = null;
                // A rebuilt player must be prepared and flagged again before it can start.
                this.mShouldStart = false;
                this.mWasPrepared = false;
            }
        }

        public void stopPlayback() {
            if (isInitialized()) {
                this.mMediaPlayer.stop();
            }
            this.release();
        }

        private boolean isInitialized() {
            return this.mMediaPlayer != null && this.mWasPrepared;
        }

        public int getDuration() {
            return this.mDuration;
        }

        /**
         * After completion it returns the duration; without a prepared player it returns the last
         * saved position.
         */
        public int getCurrentPosition() {
            if (this.mHasCompleted) {
                return this.mDuration;
            } else if (this.isInitialized()) {
                return this.mMediaPlayer.getCurrentPosition();
            } else {
                return this.mPausedPosition;
            }
        }

        /**
         * Ignored before preparation; a seek clears the saved pause position, so start does not
         * seek there again.
         */
        public void seekTo(int i) {
            if (this.isInitialized()) {
                this.mMediaPlayer.seekTo(i);
                this.mPausedPosition = 0; // let's treat this as no longer
                                          // paused
            }
        }

        public boolean isPlaying() {
            // Returns false until prepared, so pause and release save no position before
            // preparation.
            return this.isInitialized() ? this.mMediaPlayer.isPlaying() : false;
        }

        public boolean isPaused() {
            return this.mIsPaused;
        }

        public int getBufferPercentage() {
            return this.mMediaPlayer != null ? this.mCurrentBufferPercentage
                    : 0;
        }

        public boolean canPause() {
            return true;
        }

        public boolean canSeekBackward() {
            return false;
        }

        public boolean canSeekForward() {
            return false;
        }

        public int getAudioSessionId() {
            return this.mMediaPlayer != null ? this.mMediaPlayer
                    .getAudioSessionId() : 0;
        }
    }
}
