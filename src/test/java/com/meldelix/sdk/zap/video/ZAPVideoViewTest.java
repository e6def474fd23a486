package com.meldelix.sdk.zap.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs ZAPVideoView on Robolectric's ShadowMediaPlayer. The delegate records every callback in
 * calls, so tests can assert the exact order of events.
 */
@RunWith(RobolectricTestRunner.class)
public class ZAPVideoViewTest {

    private final List<String> calls = new ArrayList<String>();
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private ZAPVideoView video;
    private Activity activity;
    private Uri uri;

    private final ZAPVideoViewDelegate delegate = new ZAPVideoViewDelegate() {
        public void onVideoDidLoad(ZAPVideoView videoView) {
            calls.add("load");
        }

        public void onVideoFailedToLoad(ZAPVideoView videoView) {
            calls.add("failed");
        }

        public void onVideoDidComplete(ZAPVideoView videoView) {
            calls.add("complete");
        }

        public void videoReportQuartile(int quartile) {
            calls.add("q" + quartile);
        }

        public void videoReportStop(long playedMs, long remainingMs) {
            calls.add("stop " + playedMs + " " + remainingMs);
        }

        public void onRedirectRequested(ZAPVideoView videoView) {
            calls.add("redirect");
        }
    };

    /** Loads an 8-second video; the media player reports the video's size as a device's would. */
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        uri = Uri.parse("http://127.0.0.1/clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // Every MediaPlayer created is kept, so player() returns the one made by the newest
        // ZAPVideoView.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        video = load(delegate);
    }

    private ZAPVideoView load(ZAPVideoViewDelegate listener) throws Exception {
        ZAPVideoView loaded = new ZAPVideoView(activity, listener, uri);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener the view set is read from MediaPlayer's private field and called by hand
        // with 640x360. A renamed field throws NoSuchFieldException here.
        Field sizeListener = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
        sizeListener.setAccessible(true);
        ((MediaPlayer.OnVideoSizeChangedListener) sizeListener.get(player())).onVideoSizeChanged(player(), 640, 360);
        return loaded;
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    @Test
    public void quartilesAsPlaybackPassesThemThenCompletion() {
        assertEquals(Arrays.asList("load"), calls);
        // 4500 of 8000 ms passes 0, 2000 and 4000 ms but not 6000, hence q0 to q2.
        shadowOf(player()).setCurrentPosition(4500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("load", "q0", "q1", "q2"), calls);

        // Completion gives "complete" first, and only then q3 and q4.
        shadowOf(player()).invokeCompletionListener();
        assertEquals(Arrays.asList("load", "q0", "q1", "q2", "complete", "q3", "q4"), calls);
        // A stop after completion adds no stop report.
        video.stop();
        assertEquals(7, calls.size());
    }

    @Test
    public void stoppingAfterPauseReportsPlayedAndRemainingTime() {
        player().start();
        shadowOf(player()).setCurrentPosition(3000);
        // A started player's position may advance during these 200 ms, hence the 3000 to 4000
        // bounds on played time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // as the activity does: paused when it leaves the screen, stopped when destroyed
        video.pause();
        video.stop();
        String stop = calls.get(calls.size() - 1);
        assertEquals(Arrays.asList("load", "q0", "q1"), calls.subList(0, 3));
        long played = Long.parseLong(stop.split(" ")[1]);
        long remaining = Long.parseLong(stop.split(" ")[2]);
        assertEquals(stop, true, played >= 3000 && played < 4000);
        assertEquals(8000, played + remaining);
    }

    @Test
    public void stoppingWhilePlayingReportsItsPositionAndEndsPolling() {
        player().start();
        shadowOf(player()).setCurrentPosition(3000);
        // With no idling, the report is exact: 3000 played and 8000 - 3000 = 5000 remaining.
        video.stop();
        assertEquals("stop 3000 5000", calls.get(calls.size() - 1));
        // ZERO means nothing is left scheduled on the main looper, so the polling was removed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aVideoThatCannotBeOpenedFails() {
        Uri missing = Uri.parse("http://127.0.0.1/missing.mp4");
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, missing), new java.io.IOException("not found"));
        new ZAPVideoView(activity, delegate, missing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed", calls.get(calls.size() - 1));
    }

    @Test
    public void playsThroughWithoutADelegate() throws Exception {
        ZAPVideoView quiet = load(null);
        shadowOf(player()).setCurrentPosition(4500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(player()).invokeCompletionListener();
        // There are no assertions; the test passes when playing through with a null delegate
        // throws nothing.
        quiet.stop();
    }
}
