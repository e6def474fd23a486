package com.meldelix.sdk.zap.model;

import org.json.JSONObject;

/**
 * Builds the ad lifecycle events that are reported to the ad engine, each carrying the event
 * parameters of the ad it is about.
 */
public class AdEventFactory {

    /**
     * Event type strings, passed to AdEvent as the type of each event.
     */
    public interface Type {
        String IMPRESSION = "impression";
        String DISPLAYED_AD = "displayedAd";
        String DISMISSED_AD = "dismissedAd";
        String FAILED_AD = "failedAd";
        String CLICK = "click";
        String ACTIVITY_CLIENT_COMPLETE = "activityClientComplete";
    }

    /**
     * Names of the extra fields the factories set on an event, in addition to the ad's event
     * parameters.
     */
    public interface Field {
        String DISPLAY_TIME = "displayTime";
        String DURATION = "duration";
        String LINE_ITEM_INDEX = "lineItemIndex";
        String FAILURE_CAUSE = "failureCause";
        String UNFULFILLED_BITMASK = "unfulfilledBitmask";
        String MESSAGE = "message";
        String URL = "url";
    }

    /**
     * Each factory starts from the ad's event parameters and adds only the fields of its own event
     * type.
     */
    public static AdEvent impression(JSONObject eventParameters) {
        return new AdEvent(Type.IMPRESSION, eventParameters);
    }

    /**
     * @param displayTime milliseconds from the start of loading until the ad showed
     */
    public static AdEvent displayedAd(JSONObject eventParameters, long displayTime, int lineItemIndex) {
        return new AdEvent(Type.DISPLAYED_AD, eventParameters)
                .set(Field.DISPLAY_TIME, displayTime)
                .set(Field.LINE_ITEM_INDEX, lineItemIndex);
    }

    /**
     * @param displayTime milliseconds the ad was on screen
     */
    public static AdEvent dismissedAd(JSONObject eventParameters, long displayTime) {
        return new AdEvent(Type.DISMISSED_AD, eventParameters).set(Field.DISPLAY_TIME, displayTime);
    }

    /**
     * The cause is recorded twice: as its cause string, and as the unfulfilled bitmask it gives
     * when asked with null.
     */
    public static AdEvent failedAd(JSONObject eventParameters, long duration, int lineItemIndex,
                                   AdEvent.FailureCause cause, String message) {
        return new AdEvent(Type.FAILED_AD, eventParameters)
                .set(Field.DURATION, duration)
                .set(Field.LINE_ITEM_INDEX, lineItemIndex)
                .set(Field.FAILURE_CAUSE, cause.causeString)
                .set(Field.UNFULFILLED_BITMASK, cause.getUnfulfilledBitmask(null))
                .set(Field.MESSAGE, message);
    }

    public static AdEvent click(JSONObject eventParameters, String url) {
        return new AdEvent(Type.CLICK, eventParameters).set(Field.URL, url);
    }

    public static AdEvent activityClientComplete(JSONObject eventParameters) {
        return new AdEvent(Type.ACTIVITY_CLIENT_COMPLETE, eventParameters);
    }
}
