package com.meldelix.sdk.zap.video;

/**
 * Told of a ZAPVideoView's playback: load, failure, completion, quartiles and the stop report.
 */
public interface ZAPVideoViewDelegate {
    void onVideoDidLoad(ZAPVideoView videoView);

    void onVideoFailedToLoad(ZAPVideoView videoView);

    void onVideoDidComplete(ZAPVideoView videoView);

    void videoReportQuartile(int quartile);

    void videoReportStop(long playedMs, long remainingMs);

    void onRedirectRequested(ZAPVideoView videoView);
}
