package com.meldelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import com.meldelix.sdk.zap.service.ApiCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdEngineServer;

/**
 * The ad library's caller: runs the ad-engine calls against the ad-engine stand-in and prints
 * what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLibraryExample {

    static final int CLIENT_ID = 5001;

    static final String AD_SLOT = "{\"name\":\"interstitial_main\",\"height\":480,\"width\":320,\"type\":\"interstitial\","
            + "\"interstitialCloseDelay\":2,\"loadTimeout\":10,"
            + "\"lineItems\":[{\"id\":101,\"impressionId\":\"imp-101\","
            + "\"creatives\":[{\"id\":201,\"type\":\"RICH\",\"closeAdOnClickthrough\":true,"
            + "\"contents\":[{\"id\":301,\"payloadType\":\"HTML\",\"class\":\"content\","
            + "\"payload\":\"<html><body><a href='mraid://close'>Close</a></body></html>\"}]}]}]}";

    /** Runs the main looper until the call has answered. */
    static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        while (answer.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer.get();
    }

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
        ApiCall.setDefaultURL(server.getURL());
        server.loadAdSlot(new JSONObject(AD_SLOT));
        System.out.println("== Ad library against the ad-engine stand-in at " + server.getURL());

        AtomicReference<SelectAdsResult> selected = new AtomicReference<SelectAdsResult>();
        new SelectAdsCall(app, Arrays.asList("interstitial_main", "banner_top"), CLIENT_ID).execute(into(selected));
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
        server.stop();
    }
}
