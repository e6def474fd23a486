package com.meldelix.sdk.zap.adengine;

import android.content.Context;

import com.meldelix.sdk.zap.model.AdEvent;
import com.meldelix.sdk.zap.network.SimpleHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AdEngine API "report" call. Use ReportCall to report collected
 * client-side events to AdEngine.
 * 
 */
public class ReportCall extends AdEngineMethodCall<ReportResult> {
    
    private static final String METHOD = "report";
        
    private final List<AdEvent> mEvents;
    
    interface ReportParameter {
        /** 
         * JSONArray of the events being reported to AdEngine.
         */
        String Events = "events";
    }
    
    /**
     * Instantiates a {@link ReportCall} for the given context and
     * client ID, with no events initially.
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param appId
     *        the id of the client that this call pertains to.
     */
    public ReportCall(Context ctx, int appId) {
        super(ctx, METHOD, appId);
        
        mEvents = new ArrayList<AdEvent>();
    }    
    
    /**
     * Instantiates a {@link ReportCall} for the given context,
     * client ID, and single event.
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param event
     *        the {@link AdEvent} that this call delivers to AdEngine.
     * @param appId
     *        the id of the client that this call pertains to.
     */
    public ReportCall(Context ctx, AdEvent event, int appId) {
        super(ctx, METHOD, appId);
        
        mEvents = new ArrayList<AdEvent>(1);
        // A null event is accepted here but fails in getParameters when it is converted to JSON.
        mEvents.add(event);
    }
    
    /**
     * Instantiates a {@link ReportCall} for the given context,
     * client ID, and list of events.
     * 
     * @param ctx
     *        the Context that initiated this {@link AdEngineMethodCall}.
     * @param events
     *        a {@link java.util.List} of {@link AdEvent}s that this call
     *        will deliver to AdEngine.
     * @param appId
     *        the id of the client that this call pertains to.
     */
    public ReportCall(Context ctx, List<AdEvent> events, int appId) {
        super(ctx, METHOD, appId);
        
        // Copies the list, so later changes to the caller's list do not change this report; a null
        // list throws here.
        mEvents = new ArrayList<AdEvent>(events);
    }
    
    /**
     * Adds a single event to the report. The event will be converted to JSON
     * and sent to the server when the call is executed.
     * 
     * @param event
     *        the {@link AdEvent} to ultimately submit to AdEngine.
     */
    public void addEvent(AdEvent event) {
        mEvents.add(event);
    }
    
    /**
     * Adds a list of events to the report. The events will be converted to JSON
     * and sent to the server when the call is executed.
     * 
     * @param events
     *        a {@link java.util.List} of {@link AdEvent}s to submit to
     *        AdEngine.
     */
    public void addEvents(List<AdEvent> events) {
        // Adds to the same list that getEvents returns and that createResult passes to the result.
        mEvents.addAll(events);
    }
    
    /**
     * Gets the current batch of {@link AdEvent}s in this
     * {@link ReportCall}.
     * 
     * @return a {@link java.util.List} of all {@link AdEvent}s currently in the report.
     */
    public List<AdEvent> getEvents() {
        // Returns the live list rather than a copy.
        return mEvents;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject params = super.getParameters();
        
        JSONArray eventsJSON = new JSONArray();
        // Events are sent in the order they were added.
        for (int i=0; i<mEvents.size(); i++) {
            AdEvent event = mEvents.get(i);
            
            JSONObject eventJSON = event.toJSONObject();
            eventsJSON.put(eventJSON);
        }
        params.put(ReportParameter.Events, eventsJSON);
        
        return params;
    }
    
    @Override
    public ReportResult createResult(SimpleHttpResponse response) {
        // The result holds the same event list, so a caller handling it can tell which events this
        // report carried, for example to send them again.
        return new ReportResult(response, mEvents);
    }
}
