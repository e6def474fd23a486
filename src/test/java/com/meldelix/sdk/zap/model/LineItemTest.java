package com.meldelix.sdk.zap.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineItemTest {

    /**
     * Builds one slot with one line item holding one VIDEO creative. The two extras are spliced in
     * as raw JSON and must begin with a comma.
     */
    private static LineItem parse(String slotExtra, String creativeExtra, String content) throws Exception {
        String json = "{\"name\":\"s\",\"height\":50,\"width\":320,\"type\":\"interstitial\"" + slotExtra
                + ",\"lineItems\":[{\"id\":1,\"impressionId\":\"i\",\"creatives\":[{\"id\":2,\"type\":\"VIDEO\"" + creativeExtra
                + ",\"contents\":[" + content + "]}]}]}";
        return LineItem.getAdsWithRequestId(new JSONObject(json), "r").get(0);
    }

    @Test
    public void defaults() throws Exception {
        // With no optional fields: -1 for intervals, delays and duration, and a 5-second toast.
        LineItem item = parse("", "", "{\"payload\":\"//cdn.example/ad.mp4\"}");
        assertEquals(-1, item.getRotationInterval());
        assertEquals(-1, item.getInterstitialCloseDelay());
        assertEquals(5, item.getToastDuration());
        assertEquals(-1, item.getDuration());
        assertFalse(item.isClickThroughEnabled());
        assertFalse(item.isIncentivized());
        assertNull(item.getIncentivizedCredit());
        assertFalse(item.hasClientTargeting());
        AdContent content = item.getFirstAdContent();
        assertEquals(AdContent.PayloadType.URL, content.getPayloadType());
        assertEquals("https://cdn.example/ad.mp4", content.getPayload());
        assertEquals(AdContent.ContentClass.UNSUPPORTED, content.getContentClass());
        assertEquals(AdContent.ProgressType.NONE, content.getVideoProgressType());
    }

    @Test
    public void creativeOverridesReplaceSlotValues() throws Exception {
        // The slot sets delay, click-through and claim c1. The creative's adSlotOverrides replace
        // width, delay, type and claim, and add a rotation interval.
        LineItem item = parse(",\"interstitialCloseDelay\":3,\"clickThroughEnabled\":[{\"value\":true}],\"w2eRewardClaim\":\"c1\"",
                ",\"adSlotOverrides\":{\"width\":480,\"interstitialCloseDelay\":9,\"type\":\"watch2earn\","
                        + "\"w2eRewardClaim\":\"c2\",\"rotationIntervals\":[{\"value\":30}]},\"incentivized\":true",
                "{\"payloadType\":\"html\",\"payload\":\"//x\",\"class\":\"brandedAsset\",\"videoProgressType\":\"timer\"}");
        assertEquals(480, item.getWidth());
        // Height has no override, so the slot's 50 stays.
        assertEquals(50, item.getHeight());
        assertEquals(9, item.getInterstitialCloseDelay());
        assertEquals(30, item.getRotationInterval());
        assertTrue(item.isClickThroughEnabled());
        // The override type "watch2earn" maps to Incentivized.
        assertEquals(LineItem.AdSlotType.Incentivized, item.getAdSlotType());
        // The override's claim c2 wins over the slot's c1. The impression id comes from the line
        // item.
        assertEquals("c2", item.getIncentivizedCredit().getRewardClaim());
        assertEquals("i", item.getIncentivizedCredit().getImpressionId());
        AdContent content = item.getFirstAdContent();
        assertEquals(AdContent.PayloadType.HTML, content.getPayloadType());
        assertEquals("//x", content.getPayload());
        assertEquals(AdContent.ContentClass.BRANDED_ASSET, content.getContentClass());
        assertEquals(AdContent.ProgressType.TIMER, content.getVideoProgressType());
    }

    @Test
    public void slotWithoutTypeOrWithEmptyArraysStillParses() throws Exception {
        // The slot has no type, and its reward and localization arrays are empty.
        String json = "{\"name\":\"s\",\"height\":50,\"width\":320,\"w2eRewards\":[],\"w2eLocalizationMaps\":[],\"lineItems\":["
                + "{\"id\":1,\"impressionId\":\"i1\",\"localizationMaps\":[],\"creatives\":[{\"id\":2,\"type\":\"VIDEO\",\"incentivized\":true}]},"
                + "{\"id\":3,\"impressionId\":\"i3\",\"creatives\":[{\"id\":4,\"type\":\"VIDEO\","
                + "\"adSlotOverrides\":{\"type\":\"watch2earn\",\"w2eRewardClaim\":\"c4\"}}]}]}";
        java.util.List<LineItem> items = LineItem.getAdsWithRequestId(new JSONObject(json), "r");
        assertTrue(items.get(0).isIncentivized());
        // Incentivized with no reward data gives null reward and message, not a parse failure.
        assertNull(items.get(0).getIncentivizedReward());
        assertNull(items.get(0).getIncentivizedCongratsMsg());
        // only the override makes the second item watch-to-earn
        assertEquals(LineItem.AdSlotType.Incentivized, items.get(1).getAdSlotType());
        assertEquals("c4", items.get(1).getIncentivizedCredit().getRewardClaim());
        assertEquals("i3", items.get(1).getIncentivizedCredit().getImpressionId());
    }
}
