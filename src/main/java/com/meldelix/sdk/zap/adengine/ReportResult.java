package com.meldelix.sdk.zap.adengine;

import com.meldelix.sdk.zap.model.AdEvent;
import com.meldelix.sdk.zap.network.SimpleHttpResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * The result of {@link ReportCall}.
 * 
 * 
 */
public class ReportResult extends AdEngineResult {
    private final List<AdEvent> mEvents;
    
    /**
     * Constructor.
     * 
     * @param data
     *        The data {@link org.json.JSONObject} to initialize from.
     * @param events
     *        The events {@link java.util.List} of the ReportResult.
     */
    public ReportResult(JSONObject data, List<AdEvent> events) {
        // Passes null for both error fields, which makes this a success result.
        this(data, null, null, events);
    }
    
    /**
     *  Constructor for an error result.
     * 
     * @param errorType
     *        The type of error that occured, which may be a constant, but is
     *        not otherwise defined.
     * @param errorMessage The message associated with the error.
     * @param events
     *        The events {@link java.util.List} of the ReportResult.
     */
    public ReportResult(String errorType, String errorMessage, List<AdEvent> events) {
        // Data is null, so an error result carries no payload.
        this(null, errorType, errorMessage, events);
    }

    /**
     * Constructor.
     * 
     * @param response
     *        The response {@link com.meldelix.sdk.zap.network.SimpleHttpResponse} to
     *        initialize from.
     * @param events
     *            The events {@link java.util.List} of the ReportResult.
     */
    public ReportResult(SimpleHttpResponse response, List<AdEvent> events) {
        super(response);
        
        // The list is kept as passed in, not copied, so it is shared with the call that made it.
        mEvents = events;
    }
    
    /**
     * Constructor.
     * 
     * @param data
     *        The data {@link org.json.JSONObject} to initialize from.
     * @param errorType
     *        The type of error that occured, which may be a constant, but is
     *        not otherwise defined.
     * @param errorMessage
     *        The result message.
     * @param events
     *        The events {@link java.util.List} of the ReportResult.
     */
    protected ReportResult(Object data, String errorType, String errorMessage, List<AdEvent> events) {
        super(data, errorType, errorMessage);
        mEvents = events;
    }
    
    /**
     * Always true, whatever the response was.
     */
    public boolean shouldRetry() {
        return true;
    }

    /**
     * Retrieves the events.
     * 
     * @return The {@link java.util.List} of events.
     */
    public List<AdEvent> getEvents() {
        return mEvents;
    }

}
