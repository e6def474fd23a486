package com.meldelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.os.Looper;

import com.meldelix.sdk.zap.adengine.GetAttributesCall;
import com.meldelix.sdk.zap.adengine.GetAttributesResult;
import com.meldelix.sdk.zap.adengine.ReportCall;
import com.meldelix.sdk.zap.adengine.ReportResult;
import com.meldelix.sdk.zap.adengine.SelectAdsCall;
import com.meldelix.sdk.zap.adengine.SelectAdsResult;
import com.meldelix.sdk.zap.adengine.SetAttributesCall;
import com.meldelix.sdk.zap.adengine.SetAttributesResult;
import com.meldelix.sdk.zap.execution.CompletionBlock;
import com.meldelix.sdk.zap.model.AdEvent;
import com.meldelix.sdk.zap.model.AdSlotResult;
import com.meldelix.sdk.zap.model.LineItem;
import com.meldelix.sdk.zap.mraid.MRAIDActivity;
import com.meldelix.sdk.zap.service.ApiCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import standin.AdEngineServer;

/**
 * The ad library's caller: runs the ad-engine calls against the ad-engine stand-in and prints
 * what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLibraryExample {

    /**
     * Client id sent with every ad-engine call and with the MRAID report parameters, so the server
     * sees one client throughout.
     */
    static final int CLIENT_ID = 5001;

    static final String AD_SLOT = "{\"name\":\"interstitial_main\",\"height\":480,\"width\":320,\"type\":\"interstitial\","
            + "\"interstitialCloseDelay\":2,\"loadTimeout\":10,"
            + "\"lineItems\":[{\"id\":101,\"impressionId\":\"imp-101\","
            + "\"creatives\":[{\"id\":201,\"type\":\"RICH\",\"closeAdOnClickthrough\":true,"
            + "\"contents\":[{\"id\":301,\"payloadType\":\"HTML\",\"class\":\"content\","
            + "\"payload\":\"<html><body><a href='mraid://close'>Close</a></body></html>\"}]}]}]}";

    /** Runs the main looper until the call has answered. */
    static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // Returns only once the completion block has set a non-null answer. A call that completes
        // with null cannot be told apart from one still pending.
        while (answer.get() == null) {
            // Completion blocks posted to the main looper run only when it is idled under
            // Robolectric. The sleep gives work on other threads time to post its answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer.get();
    }

    /**
     * Completion block that stores the result for await. A null result leaves await waiting.
     */
    static <T> CompletionBlock<T> into(final AtomicReference<T> answer) {
        return new CompletionBlock<T>() {
            @Override
            public void onComplete(T result) {
                answer.set(result);
            }
        };
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdEngineServer server = new AdEngineServer();
        // Must be set before the first call, so that every call below goes to this server.
        ApiCall.setDefaultURL(server.getURL());
        server.loadAdSlot(new JSONObject(AD_SLOT));
        System.out.println("== Ad library against the ad-engine stand-in at " + server.getURL());

        AtomicReference<SelectAdsResult> selected = new AtomicReference<SelectAdsResult>();
        // banner_top has no slot loaded here, so its answer is expected to take the no-ad branch.
        new SelectAdsCall(app, Arrays.asList("interstitial_main", "banner_top"), CLIENT_ID).execute(into(selected));
        // Later uses of await(selected) return at once, because the answer is already set.
        for (AdSlotResult slot : await(selected).getAds().values()) {
            if (slot.ad != null) {
                LineItem ad = slot.ad;
                System.out.println("selectAds: " + slot.adSlotName + " -> line item " + ad.getLineItemId() + ", "
                        + ad.getAdCreativeType() + " creative, " + ad.getFirstAdContent().getPayloadType() + " payload");
            } else {
                System.out.println("selectAds: " + slot.adSlotName + " -> no ad (" + slot.errorMessage + "), ask again after "
                        + slot.nextAvailabilityCheckTs);
            }
        }

        AtomicReference<ReportResult> reported = new AtomicReference<ReportResult>();
        // Same impression id as the loaded line item, so the server can match the event to it.
        new ReportCall(app, new AdEvent("impression").set("impressionId", "imp-101"), CLIENT_ID).execute(into(reported));
        System.out.println("report: success " + await(reported).isSuccess() + ", server has " + server.getEvents());

        java.util.Map<String, Object> attributes = new java.util.HashMap<String, Object>();
        attributes.put("level", 17);
        AtomicReference<SetAttributesResult> set = new AtomicReference<SetAttributesResult>();
        new SetAttributesCall(app, attributes, CLIENT_ID).execute(into(set));
        System.out.println("setAttributes: success " + await(set).isSuccess());

        AtomicReference<GetAttributesResult> got = new AtomicReference<GetAttributesResult>();
        new GetAttributesCall(app, Collections.singletonList("level"), CLIENT_ID).execute(into(got));
        System.out.println("getAttributes: " + await(got).getAttributes());

        // Requires interstitial_main to have come back with an ad; showInterstitial dereferences
        // it at once.
        showInterstitial(await(selected).getAds().get("interstitial_main").ad, server);
        // Stopped only after the interstitial, because the activity's reports also go to this
        // server.
        server.stop();
    }

    /** Shows the selected ad in MRAIDActivity; Robolectric plays the web engine and the creative's close. */
    private static void showInterstitial(LineItem ad, AdEngineServer server) throws Exception {
        System.out.println("== MRAID interstitial");
        // A plain activity stands for the game that launches the interstitial. setup() takes it
        // through create, start and resume.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MRAIDActivity.MRAIDActivityDelegate delegate = new MRAIDActivity.MRAIDActivityDelegate() {
            public void onDisplayed() {
                System.out.println("delegate: onDisplayed");
            }

            public void onDismissed() {
                System.out.println("delegate: onDismissed");
            }

            public void onFailedToDisplay() {
                System.out.println("delegate: onFailedToDisplay");
            }

            public void credit(String payload, String signature) {
                System.out.println("delegate: credit " + payload);
            }
        };
        // The report parameters carry the line item's impression id as JSON, so the activity's
        // reports name the same impression.
        MRAIDActivity.MRAIDReportParameters report = new MRAIDActivity.MRAIDReportParameters(null, null,
                "{\"impressionId\":\"" + ad.getImpressionId() + "\"}", CLIENT_ID);
        // launchActivity only starts an intent. Under Robolectric nothing runs until that intent
        // is built into an activity below.
        MRAIDActivity.launchActivity(game, null, ad.getFirstAdContent().getPayload(), "http://127.0.0.1/",
                ad.getLoadTimeout(), ad.getInterstitialCloseDelay(), ad.shouldCloseOnClickthrough(), false, true,
                report, true, delegate);
        Intent started = shadowOf(game).getNextStartedActivity();
        System.out.println("launchActivity started " + started.getComponent().getShortClassName());
        ActivityController<MRAIDActivity> controller = Robolectric.buildActivity(MRAIDActivity.class, started).setup();
        // Reads the private field by name; renaming mWebView makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field field = MRAIDActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        WebView page = (WebView) field.get(controller.get());
        System.out.println("web engine: page loaded");
        // Robolectric's WebView loads nothing, so the page-finished callback is delivered by hand.
        // It uses the same URL given to launchActivity as the base.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://127.0.0.1/");
        System.out.println("creative: taps its close link, mraid://close");
        // The creative's close link arrives as a URL load that the activity's client may
        // intercept.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://close");
        // Teardown follows the lifecycle order: pause, then stop, then destroy.
        controller.pause().stop().destroy();
        // Reports go out asynchronously, so the looper runs until the server has recorded four
        // events.
        while (server.getEvents().size() < 4) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Starts at index 1 to leave out the first recorded event; the wait above guarantees at
        // least three follow it.
        for (JSONObject event : server.getEvents().subList(1, server.getEvents().size())) {
            System.out.println("reported: " + event);
        }
    }
}
