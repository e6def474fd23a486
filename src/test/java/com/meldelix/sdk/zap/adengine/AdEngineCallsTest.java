package com.meldelix.sdk.zap.adengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.sdk.zap.ZapTestSupport;
import com.meldelix.sdk.zap.model.AdContent;
import com.meldelix.sdk.zap.model.AdEvent;
import com.meldelix.sdk.zap.model.AdSlotResult;
import com.meldelix.sdk.zap.model.IncentivizedCredit;
import com.meldelix.sdk.zap.model.LineItem;
import com.meldelix.sdk.zap.network.SimpleHttpResponse;
import com.meldelix.sdk.zap.service.ApiCall;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdEngineServer;

@RunWith(RobolectricTestRunner.class)
public class AdEngineCallsTest {

    /**
     * One watch2earn slot with one line item: targeting level >= 5, one RICH creative with one
     * HTML content. The assertions below read these fields back.
     */
    static final String SLOT = "{\"name\":\"w2e_slot\",\"height\":250,\"width\":300,\"type\":\"watch2earn\","
            + "\"w2eRewardClaim\":\"claim-1\",\"w2eRewardClaimSignature\":\"sig-1\",\"w2eProviderPayload\":\"pay-1\","
            + "\"w2eProviderPayloadSignature\":\"psig-1\",\"w2eRewards\":[{\"type\":\"coins\",\"value\":\"50\"}],"
            + "\"w2eLocalizationMaps\":[{\"congratsMsg\":\"You earned 50 coins\"}],\"toastDuration\":[{\"value\":8}],"
            + "\"lineItems\":[{\"id\":11,\"impressionId\":\"imp-1\","
            + "\"clientTargeting\":{\"operator\":\">=\",\"attribute\":\"level\",\"operand\":{\"value\":5}},"
            + "\"localizationMaps\":[{\"title\":\"Watch and earn\"}],"
            + "\"creatives\":[{\"id\":21,\"type\":\"RICH\",\"trackingURLs\":[\"http://127.0.0.1/t1\"],"
            + "\"contents\":[{\"id\":31,\"payloadType\":\"HTML\",\"payload\":\"<html>ad</html>\",\"class\":\"content\"}]}]}]}";

    private Application app;
    private AdEngineServer server;

    @Before
    public void setUp() throws Exception {
        // Before getApplication: storages kept from the last test would hold the previous
        // application.
        ZapTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = new AdEngineServer();
        // Every call in these tests goes to the local server.
        ApiCall.setDefaultURL(server.getURL());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject lastCallArgs() throws Exception {
        List<JSONObject> calls = server.getCalls();
        return calls.get(calls.size() - 1).getJSONObject("al");
    }

    @Test
    public void selectAdsParsesSlotsErrorsAndSendsPendingCredits() throws Exception {
        server.loadAdSlot(new JSONObject(SLOT));
        PendingCreditStorage credits = PendingCreditStorage.getSharedStorage(app);
        // Two pending credits for different slots; only the one for a requested slot is sent.
        credits.saveCredit(new IncentivizedCredit("w2e_slot", "old-claim", "s", "p", "ps").toJsonString(), "w2e_slot", "imp-0");
        credits.saveCredit(new IncentivizedCredit("other", "other-claim", "s", "p", "ps").toJsonString(), "other", "imp-9");

        // The server holds no slot named missing, so that one comes back as an error.
        SelectAdsCall call = new SelectAdsCall(app, Arrays.asList("w2e_slot", "missing"), 7);
        ZapTestSupport.Result<SelectAdsResult> result = new ZapTestSupport.Result<SelectAdsResult>();
        // Taken before execute, a lower bound for the backoff check below.
        long before = System.currentTimeMillis();
        call.execute(result);
        Map<String, AdSlotResult> ads = result.await().getAds();

        JSONObject context = lastCallArgs().getJSONObject("context");
        assertEquals(call.getRequestId(), context.getString("requestId"));
        // grantPending maps each requested slot to the impression ids of its pending credits; the
        // other slot's imp-9 is left out.
        assertEquals("{\"w2e_slot\":[\"imp-0\"]}", context.getJSONObject("incentivized.grantPending").toString());

        AdSlotResult slot = ads.get("w2e_slot");
        assertEquals(call.getRequestId(), slot.requestId);
        assertEquals(1, slot.ads.size());
        LineItem item = slot.ad;
        assertEquals(LineItem.AdCreativeType.Rich, item.getAdCreativeType());
        assertEquals(AdContent.PayloadType.HTML, item.getFirstAdContent().getPayloadType());
        assertEquals(AdContent.ContentClass.CONTENT, item.getFirstAdContent().getContentClass());
        assertEquals(Arrays.asList("http://127.0.0.1/t1"), item.getTrackingUrls());
        assertEquals("imp-1", item.getIncentivizedCredit().getImpressionId());
        assertEquals("claim-1", item.getIncentivizedCredit().getRewardClaim());
        assertEquals("coins", item.getIncentivizedReward().getType());
        assertEquals("50", item.getIncentivizedReward().getValue());
        assertEquals("You earned 50 coins", item.getIncentivizedCongratsMsg());
        assertEquals("Watch and earn", item.getLineItemLocalizationMap().get("title"));
        assertEquals(8, item.getToastDuration());
        Map<String, Object> client = new HashMap<String, Object>();
        client.put("level", 6);
        // Level 6 against ">=" 5 passes.
        assertTrue(item.getClientTargeting().evaluate(client));

        AdSlotResult missing = ads.get("missing");
        assertNull(missing.ads);
        assertTrue(missing.errorMessage.contains("missing"));
        // The next check is pushed back at least BACKOFF_SECONDS from the request.
        assertTrue(missing.nextAvailabilityCheckTs >= before + AdEngineServer.BACKOFF_SECONDS * 1000L);
    }

    @Test
    public void reportSendsEventsInOrder() throws Exception {
        ReportCall call = new ReportCall(app, new AdEvent("impression").set("slot", "s1"), 7);
        // Events are sent in the order added, the constructor's first.
        call.addEvent(new AdEvent("click").set("url", "http://127.0.0.1/x"));
        ZapTestSupport.Result<ReportResult> result = new ZapTestSupport.Result<ReportResult>();
        call.execute(result);
        assertTrue(result.await().isSuccess());
        List<JSONObject> events = server.getEvents();
        assertEquals("impression", events.get(0).getString("type"));
        assertEquals("click", events.get(1).getString("type"));
        assertEquals("http://127.0.0.1/x", events.get(1).getString("url"));
    }

    @Test
    public void attributesSetThenGet() throws Exception {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // The number 12 is read back as the string "12"; an unknown name is left out.
        attributes.put("level", 12);
        attributes.put("vip", "gold");
        ZapTestSupport.Result<SetAttributesResult> set = new ZapTestSupport.Result<SetAttributesResult>();
        new SetAttributesCall(app, attributes, 7).execute(set);
        assertTrue(set.await().isSuccess());

        ZapTestSupport.Result<GetAttributesResult> get = new ZapTestSupport.Result<GetAttributesResult>();
        new GetAttributesCall(app, Arrays.asList("level", "vip", "unknown"), 7).execute(get);
        Map<String, String> values = get.await().getAttributes();
        assertEquals("12", values.get("level"));
        assertEquals("gold", values.get("vip"));
        assertFalse(values.containsKey("unknown"));
    }

    @Test
    public void clientStorageUpdatesArePersistedSentAndExpired() throws Exception {
        // First answer: set seen, set gone already expired with expiration -1, add 2 to views. The
        // second answer adds 3.
        server.setClientStorageUpdates(new JSONObject("{\"set\":{\"seen\":{\"value\":\"yes\"},\"gone\":{\"value\":\"x\",\"expiration\":-1}},"
                + "\"incrBy\":{\"views\":{\"value\":2}}}"));
        ZapTestSupport.Result<ReportResult> first = new ZapTestSupport.Result<ReportResult>();
        new ReportCall(app, 7).execute(first);
        first.await();
        server.setClientStorageUpdates(new JSONObject("{\"incrBy\":{\"views\":{\"value\":3}}}"));
        ZapTestSupport.Result<ReportResult> second = new ZapTestSupport.Result<ReportResult>();
        new ReportCall(app, 7).execute(second);
        second.await();

        // The second request sends what was stored before its own answer: views 2, seen yes, gone
        // dropped as expired. After it, views is 2 + 3 = 5.
        JSONObject sent = lastCallArgs().getJSONObject("context").getJSONObject("clientStorage");
        assertEquals("{\"value\":\"yes\"}", sent.getString("seen"));
        assertEquals("{\"value\":\"2\"}", sent.getString("views"));
        assertFalse(sent.has("gone"));

        // Storage writes run on the shared pool; drained before reading through a new instance.
        ZapTestSupport.drainPool();
        JSONObject reread = new AdEngineClientStorage(app).getValuesAsJSON();
        assertEquals("{\"value\":\"5\"}", reread.getString("views"));
        assertEquals("{\"value\":\"yes\"}", reread.getString("seen"));
    }

    @Test
    public void pendingCreditsAreKeptAndRemoved() throws Exception {
        PendingCreditStorage storage = PendingCreditStorage.getSharedStorage(app);
        IncentivizedCredit credit = new IncentivizedCredit("slot", "claim-a", "sig", "pay", "psig");
        storage.saveCredit(credit.toJsonString(), "slot", "imp-a");
        storage.saveCredit(new IncentivizedCredit("slot", "claim-b", "sig", "pay", "psig").toJsonString(), "slot", "imp-b");
        // Two credits for the same slot are both kept.
        assertEquals(2, storage.getPendingCredits().size());
        assertEquals(2, new org.json.JSONArray(storage.getPendingCreditsAsJson()).length());

        storage.removeCredit(credit.toJsonString());
        // Removal is written on the pool; a new instance then reads what was persisted.
        ZapTestSupport.drainPool();
        List<IncentivizedCredit> kept = new PendingCreditStorage(app).getPendingCredits();
        assertEquals(1, kept.size());
        assertEquals("claim-b", kept.get(0).getRewardClaim());
        assertEquals("imp-b", kept.get(0).getImpressionId());
        assertEquals("slot", kept.get(0).getAdSlotName());
    }

    @Test
    public void errorEnvelopes() throws Exception {
        // a call-level error: the stand-in knows no "adEngine-staging" plugin
        AdEngineMethodCall.setPluginName(AdEngineMethodCall.AdEnginePlugin.STAGING);
        // The plugin name is read when the call is built, so switching back right away leaves this
        // call on staging and later calls on production.
        ReportCall staging = new ReportCall(app, 7);
        AdEngineMethodCall.setPluginName(AdEngineMethodCall.AdEnginePlugin.PRODUCTION);
        ZapTestSupport.Result<ReportResult> callError = new ZapTestSupport.Result<ReportResult>();
        staging.execute(callError);
        assertEquals("UnknownMethod", callError.await().getErrorType());
        // A second await returns the held result at once.
        assertFalse(callError.await().isSuccess());

        // An error in a 200 body still counts as an error; its type marks an expired session.
        ReportResult topError = new ReportResult(new SimpleHttpResponse(200, "OK",
                "{\"error\":{\"type\":\"auth.sessionExpired\",\"message\":\"again\"}}".getBytes()), null);
        assertTrue(topError.hasAuthSessionExpiredError());
        assertEquals("again", topError.getErrorMessage());

        // With no body the error type is NoResponseBody and the message is built from the status
        // code and text.
        ReportResult noBody = new ReportResult(new SimpleHttpResponse(500, "Server Error", null), null);
        assertEquals("NoResponseBody", noBody.getErrorType());
        assertEquals("HttpResponse 500 Server Error", noBody.getErrorMessage());
    }
}
