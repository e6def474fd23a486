package com.meldelix.sdk.zap.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.meldelix.sdk.zap.ZapTestSupport;
import com.meldelix.sdk.zap.service.ApiCall;
import com.meldelix.sdk.zap.service.ApiToken;
import com.meldelix.sdk.zap.video.ZAPVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.AdEngineServer;
import standin.ContactsProvider;

/**
 * Drives MRAIDActivity through its web view client by hand. Reports go to a local AdEngineServer
 * and are read back from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public class MRAIDActivityTest {

    /**
     * The smallest creative: inline HTML whose only link is the close command.
     */
    static final String AD = "<html><body><a href='mraid://close'>x</a></body></html>";

    private AdEngineServer server;
    private Activity host;
    private final List<String> delegateCalls = new ArrayList<String>();
    private ActivityController<? extends MRAIDActivity> controller;
    private MRAIDActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * Records delegate calls in the order they arrive.
     */
    private final MRAIDActivity.MRAIDActivityDelegate delegate = new MRAIDActivity.MRAIDActivityDelegate() {
        public void onDisplayed() {
            delegateCalls.add("displayed");
        }

        public void onDismissed() {
            delegateCalls.add("dismissed");
        }

        public void onFailedToDisplay() {
            delegateCalls.add("failed");
        }

        public void credit(String payload, String signature) {
            delegateCalls.add("credit " + payload + " " + signature);
        }
    };

    @Before
    public void setUp() throws Exception {
        ZapTestSupport.resetSingletons();
        // The shadow's list is static, so it would otherwise carry URLs over from earlier tests.
        RecordingWebViewShadow.urls.clear();
        server = new AdEngineServer();
        // Reports must reach the local server for getEvents to see them.
        ApiCall.setDefaultURL(server.getURL());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MRAIDActivity.MRAIDReportParameters reportParameters() throws Exception {
        return new MRAIDActivity.MRAIDReportParameters((ApiToken) null, null, new JSONObject("{\"adSlot\":\"inter\"}"), 7);
    }

    /** Launches the ad as the host would and starts the activity that it asked for. */
    private void launch(String url, String html, boolean fullscreen, boolean closeOnClickThru) throws Exception {
        // The tests expect an unloaded page to fail after 5 seconds and the close button to appear
        // after 2 seconds.
        assertTrue(MRAIDActivity.launchActivity(host, url, html, "http://127.0.0.1/", 5, 2, closeOnClickThru, true,
                fullscreen, reportParameters(), true, delegate));
        // launchActivity only asks the host to start an intent. The test builds the activity from
        // that intent itself: full screen gives MRAIDActivity, otherwise the translucent variant.
        Intent started = shadowOf(host).getNextStartedActivity();
        if (fullscreen) {
            assertEquals(MRAIDActivity.class.getName(), started.getComponent().getClassName());
            controller = Robolectric.buildActivity(MRAIDActivity.class, started).setup();
        } else {
            assertEquals(MRAIDActivityTranslucent.class.getName(), started.getComponent().getClassName());
            controller = Robolectric.buildActivity(MRAIDActivityTranslucent.class, started).setup();
        }
        activity = controller.get();
        // The activity's web view is found through the shadow's last loader.
        webView = RecordingWebViewShadow.last;
        client = shadowOf(webView).getWebViewClient();
    }

    /** Plays the web engine: the page finishes loading. */
    private void showAd() throws Exception {
        launch(null, AD, true, false);
        // Robolectric does not run the page, so the load finish is fired by hand.
        client.onPageFinished(webView, "http://127.0.0.1/");
    }

    /** Plays the web engine: the page navigates to a command URL. */
    private boolean command(String url) {
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        // Runs work posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /**
     * Reports arrive from another thread, so this polls for up to 10 s. If fewer than atLeast
     * arrive it returns what came, and the assertion shows the list.
     */
    private List<String> reportedTypes(int atLeast) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        List<String> types = new ArrayList<String>();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            types.clear();
            for (JSONObject event : server.getEvents()) {
                types.add(event.getString("type"));
            }
            if (types.size() >= atLeast) {
                break;
            }
            Thread.sleep(5);
        }
        return types;
    }

    private View closeButton() {
        return find((ViewGroup) activity.getWindow().getDecorView(), ImageButton.class);
    }

    /**
     * Depth-first, in child order. Returns the first match, or null.
     */
    private static View find(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
                return find((ViewGroup) child, type);
            }
        }
        return null;
    }

    private String lastPageCallContaining(String text) {
        // Searches newest first, so a repeated call gives the latest URL.
        for (int i = RecordingWebViewShadow.urls.size() - 1; i >= 0; i--) {
            if (RecordingWebViewShadow.urls.get(i).contains(text)) {
                return RecordingWebViewShadow.urls.get(i);
            }
        }
        return null;
    }

    @Test
    public void adShowsThenClosesAfterTheDelay() throws Exception {
        showAd();
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("window.mraidbridge"));
        // The ready event must fire exactly once per load.
        assertEquals(1, RecordingWebViewShadow.urls.stream().filter(u -> u.contains("fireReadyEvent")).count());
        assertTrue(lastPageCallContaining("fireChangeEvent").contains("\"placementType\":\"interstitial\""));
        assertEquals(java.util.Arrays.asList("displayed"), delegateCalls);
        // Order matters: impression comes before displayedAd.
        assertEquals(java.util.Arrays.asList("impression", "displayedAd"), reportedTypes(2));
        assertEquals("inter", server.getEvents().get(0).getString("adSlot"));

        // Back is ignored until the 2-second close delay has run out.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, closeButton().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, closeButton().getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The lifecycle is run through destroy before checking for dismissed.
        controller.pause().stop().destroy();
        assertEquals(java.util.Arrays.asList("displayed", "dismissed"), delegateCalls);
        assertEquals("dismissedAd", reportedTypes(3).get(2));
    }

    @Test
    public void aPageThatDoesNotLoadInTimeFails() throws Exception {
        launch("http://127.0.0.1/ad.html", null, false, false);
        assertEquals("http://127.0.0.1/ad.html", shadowOf(webView).getLastLoadedUrl());
        // No onPageFinished is sent, so the 5-second limit runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(java.util.Arrays.asList("failed"), delegateCalls);
        List<String> types = reportedTypes(1);
        assertEquals(java.util.Arrays.asList("failedAd"), types);
        assertEquals("DISPLAY_FAILED", server.getEvents().get(0).getString("failureCause"));

        // closed by the creative before the page finished loading
        launch("http://127.0.0.1/ad.html", null, false, false);
        // A close before the page finished counts as a failure, not a dismissal.
        command("mraid://close");
        controller.pause().stop().destroy();
        assertEquals(java.util.Arrays.asList("failed", "failed"), delegateCalls);
        assertEquals(java.util.Arrays.asList("failedAd", "failedAd"), reportedTypes(2));
    }

    @Test
    public void launchRefusesMissingParts() throws Exception {
        // Refused: no URL with empty HTML, a null delegate, and null report parameters. Nothing is
        // started.
        assertFalse(MRAIDActivity.launchActivity(host, null, "", null, 5, 0, false, false, true, reportParameters(), false, delegate));
        assertFalse(MRAIDActivity.launchActivity(host, null, AD, null, 5, 0, false, false, true, reportParameters(), false, null));
        assertFalse(MRAIDActivity.launchActivity(host, null, AD, null, 5, 0, false, false, true, null, false, delegate));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void openReportsOneClickAndClosesWhenAsked() throws Exception {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/store"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Without a resolver the open command would have no activity to start.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(browse, browser);

        showAd();
        assertTrue(command("mraid://open?url=" + Uri.encode("http://127.0.0.1/store")));
        // Two opens give a single click report.
        assertTrue(command("mraid://open?url=" + Uri.encode("http://127.0.0.1/store")));
        assertEquals("http://127.0.0.1/store", shadowOf(activity).getNextStartedActivity().getDataString());
        // closeOnClickThru is false here, so the ad stays up.
        assertFalse(activity.isFinishing());
        assertEquals("http://127.0.0.1/store", reportedEvent("click").getString("url"));
        // Three reports: impression, displayedAd and click.
        assertEquals(1, reportedTypes(3).stream().filter(t -> t.equals("click")).count());

        launch(null, AD, true, true);
        client.onPageFinished(webView, "http://127.0.0.1/");
        command("mraid://open?url=" + Uri.encode("http://127.0.0.1/store"));
        // With closeOnClickThru the open also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the first event of that type, or null after 10 s.
     */
    private JSONObject reportedEvent(String type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject event : server.getEvents()) {
                if (event.getString("type").equals(type)) {
                    return event;
                }
            }
            Thread.sleep(5);
        }
        return null;
    }

    @Test
    public void creativeCommands() throws Exception {
        showAd();
        // Waits out the close delay so the toggles below have a visible button to hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        command("mraid://usecustomclose?shouldUseCustomClose=true");
        assertEquals(View.GONE, closeButton().getVisibility());
        command("mraid://usecustomclose?shouldUseCustomClose=false");
        assertEquals(View.VISIBLE, closeButton().getVisibility());

        command("mraidext://credit?payload=p1&signature=s1");
        command("mraidext://credit?payload=p2&signature=s2");
        // Every credit reaches the delegate, not only the first.
        assertTrue(delegateCalls.contains("credit p1 s1") && delegateCalls.contains("credit p2 s2"));
        command("mraidext://report?type=custom&params=" + Uri.encode("{\"step\":3}"));
        // The report's params land at the top level of the event.
        assertEquals(3, reportedEvent("custom").getInt("step"));
        assertEquals(1, reportedTypes(4).stream().filter(t -> t.equals("activityClientComplete")).count());

        // The message arrives URL-decoded.
        command("mraidext://toast?message=Well%20done&duration=3");
        assertEquals("Well done", ShadowToast.getTextOfLatestToast());

        command("mraidinternal://showfacebookrequestdialog?params=" + Uri.encode("{\"message\":\"join\"}") + "&callbackId=c4");
        // A delegate without request support answers with an error under the same callbackId.
        assertTrue(lastPageCallContaining("showFacebookRequestDialogCompleted")
                .contains("{\"callbackId\":\"c4\",\"data\":{\"error\":\"MRAIDDelegate does not support facebook requests\"}}"));
        // without params the dialog is skipped
        assertTrue(command("mraidinternal://showfacebookrequestdialog?callbackId=c6"));
        assertNull(lastPageCallContaining("c6"));

        command("mraidext://proceed");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishAndCloseCommandsCloseTheAd() throws Exception {
        showAd();
        command("mraidext://finish");
        assertTrue(activity.isFinishing());
        showAd();
        command("mraid://close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void internalCacheAndContacts() throws Exception {
        // Serves the contact data under the real Contacts authority.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.addContact(1, "Bea", new byte[] {1, 2, 3});
        contacts.addContact(2, "Al", null);
        contacts.addContact(3, "Cy", null);
        contacts.addPhone(1, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "555-0101");
        showAd();

        command("mraidinternal://cacheSet?key=level&value=7");
        command("mraidinternal://cacheGet?key=level&callbackId=c1");
        // The cache answer is built on a pool thread, so the pool is drained before the main
        // looper.
        ZapTestSupport.drainPool();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastPageCallContaining("cacheGetCompletedEvent").contains("{\"callbackId\":\"c1\",\"data\":\"7\"}"));
        command("mraidinternal://cacheRemove?key=level");
        command("mraidinternal://cacheGet?key=level&callbackId=c2");
        ZapTestSupport.drainPool();
        shadowOf(Looper.getMainLooper()).idle();
        // After the remove, the answer keeps its callbackId but has no data.
        assertTrue(lastPageCallContaining("cacheGetCompletedEvent").contains("{\"callbackId\":\"c2\"}"));

        // 2 of 3 contacts, so hasMore is true. Sorting by name gives Al, then Bea; Cy falls
        // outside.
        command("mraidinternal://getcontacts?maxContacts=2&offset=0&callbackId=c3");
        String page = lastPageCallContaining("getContactsCompleted");
        // Cuts the JSON argument out of the javascript: call, up to the closing parenthesis.
        JSONObject data = new JSONObject(page.substring(page.indexOf("{"), page.length() - 1)).getJSONObject("data");
        assertEquals(3, data.getInt("totalContacts"));
        assertTrue(data.getBoolean("hasMore"));
        assertEquals("Al", data.getJSONArray("contacts").getJSONObject(0).getString("name"));
        JSONObject bea = data.getJSONArray("contacts").getJSONObject(1);
        assertTrue(bea.getBoolean("hasPhoto"));
        assertEquals("{\"type\":\"mobile\",\"number\":\"555-0101\"}", bea.getJSONArray("numbers").getJSONObject(0).toString());

        // One answer per id, in request order. Contact 2 has no photo, so its answer holds only
        // the id.
        command("mraidinternal://getcontactphotos?contactIds=" + Uri.encode("[\"1\",\"2\"]") + "&callbackId=c5");
        List<String> photos = new ArrayList<String>();
        for (String url : RecordingWebViewShadow.urls) {
            if (url.contains("getContactPhotosCompleted")) {
                photos.add(url);
            }
        }
        assertEquals(2, photos.size());
        assertTrue(photos.get(0).contains("{\"id\":\"1\",\"photo\":\"AQID\"}"));
        assertTrue(photos.get(1).contains("{\"id\":\"2\"}"));
        // without contactIds there is nothing to answer
        assertTrue(command("mraidinternal://getcontactphotos?callbackId=c6"));
        assertNull(lastPageCallContaining("c6"));
    }

    @Test
    public void playVideoShowsTheVideoAndAnswersThePage() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Keeps each player's shadow so the test can fire completion and errors.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        showAd();
        for (String name : new String[] {"ok.mp4", "bad.mp4"}) {
            // Both URLs need media info or prepare fails. The error for bad.mp4 is fired by hand.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("http://127.0.0.1/" + name)),
                    new ShadowMediaPlayer.MediaInfo(8000, 0));
        }

        command("mraid://playvideo?url=" + Uri.encode("http://127.0.0.1/ok.mp4"));
        assertTrue(find((ViewGroup) activity.getWindow().getDecorView(), ZAPVideoView.class) != null);
        // The web view is hidden while the video plays and shown again on completion.
        assertEquals(View.GONE, webView.getVisibility());
        players.get(players.size() - 1).invokeCompletionListener();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(RecordingWebViewShadow.urls.contains("javascript:window.mraidbridge.fireVideoCompletedEvent()"));

        command("mraid://playvideo?url=" + Uri.encode("http://127.0.0.1/bad.mp4"));
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        assertTrue(RecordingWebViewShadow.urls.contains("javascript:window.mraidbridge.fireVideoCompletedEvent('Video failed to load')"));

        // An empty URL is answered with an error at once.
        command("mraid://playvideo?url=");
        assertTrue(RecordingWebViewShadow.urls.contains("javascript:window.mraidbridge.fireVideoCompletedEvent('URL was empty')"));
    }
}
