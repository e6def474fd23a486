package com.meldelix.sdk.zap.mraid;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.zap.execution.CompletionBlock;
import com.meldelix.sdk.zap.json.JSONObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete implementation of the JavaScript mraid bridge.
 *
 */
@SuppressWarnings("JavaDoc")
class MRAIDBridge {

    private static final String LOG_TAG = MRAIDBridge.class.getSimpleName();

    ////////////////////////////////////////////////////////////////////////
    // Interfaces
    ////////////////////////////////////////////////////////////////////////

    /**
     * Interface definition for commands that we send to JavaScript MRAID
     */
    interface MRAIDBridgeOutboundCommand {
        public static final String FireReadyEvent = "fireReadyEvent";
        public static final String FireErrorEvent = "fireErrorEvent";
        public static final String FireChangeEvent = "fireChangeEvent";
        public static final String FireEvent = "fireEvent";
        public static final String SetExpandedProperties = "setExpandProperties";
        public static final String FireVideoCompletedEvent = "fireVideoCompletedEvent";
        public static final String NativeCallComplete = "nativeCallComplete";
    }

    /**
     * Interface for the MRAID url schemes
     */
    interface MRAIDBridgeScheme {
        public static final String Mraid = "mraid";
        public static final String MraidInternal = "mraidinternal";
        public static final String MraidExternal = "mraidext";
    }

    /**
     * Interface for the JavaScript commands
     */
    interface MRAIDBridgeInboundCommand {
        public static final String Close = "close";
        public static final String Expand = "expand";
        public static final String Open = "open";
        public static final String UseCustomClose = "usecustomclose";
        public static final String GetContacts = "getcontacts";
        public static final String GetContactPhotos = "getcontactphotos";
        public static final String ShowFacebookRequestDialog = "showfacebookrequestdialog";
        public static final String PlayVideo = "playvideo";
        public static final String CacheGet = "cacheGet";
        public static final String CacheSet = "cacheSet";
        public static final String CacheRemove = "cacheRemove";
        public static final String Report = "report";
        public static final String Start = "start";
        public static final String FailedToStart = "failedtostart";
        public static final String Credit = "credit";
        public static final String Finish = "finish";
        public static final String Toast = "toast";
        public static final String Proceed = "proceed";
    }

    /**
     * Interface for the "sendData" action names
     */
    interface MRAIDBridgeSendDataAction {
        public static final String CacheGetCompleted = "cacheGetCompletedEvent";
        public static final String GetContactsCompleted = "getContactsCompleted";
        public static final String GetContactPhotoCompleted = "getContactPhotosCompleted";
        public static final String ShowFacebookRequestDialogCompleted = "showFacebookRequestDialogCompleted";
    }

    /**
     * Interface definition for parameters we use for JavaScript MRAID
     */
    interface MRAIDBridgeParameter {
        public static final String Error = "error";
        public static final String Data = "data";
        public static final String CallbackId = "callbackId";
        public static final String Contacts = "contacts";
        public static final String TotalContacts = "totalContacts";
        public static final String HasMore = "hasMore";
        public static final String ContactIds = "contactIds";
        public static final String RequestId = "request";
        public static final String To = "to";
        public static final String ShouldUseCustomClose = "shouldUseCustomClose";
        public static final String Params = "params";
        public static final String URL = "url";
        public static final String MaxContacts = "maxContacts";
        public static final String Offset = "offset";
        public static final String Key = "key";
        public static final String Value = "value";
        public static final String Message = "message";
        public static final String Duration = "duration";
        public static final String Type = "type";
        public static final String Payload = "payload";
        public static final String Signature = "signature";
    }

    ////////////////////////////////////////////////////////////////////////
    // Member Variables
    ////////////////////////////////////////////////////////////////////////

    private final MRAIDWebView mWebView;

    //Store command state on message bridge
    private boolean mExtensionEnabled = false;
    private boolean mInternalEnabled = false;

    private boolean mIsReady = false; // whether the web page is ready to execute JS instructions

    ////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////

    MRAIDBridge(MRAIDWebView webView) {
        mWebView = webView;
    }

    boolean isExtensionEnabled() {
        return mExtensionEnabled;
    }

    void setExtensionEnabled(boolean extensionEnabled) {
        mExtensionEnabled = extensionEnabled;
    }

    boolean isInternalEnabled() {
        return mInternalEnabled;
    }

    void setInternalEnabled(boolean internalEnabled) {
        mInternalEnabled = internalEnabled;
    }

    void setReady(boolean isReady) {
        mIsReady = isReady;
    }

    /**
     * Notification to handle any mraid commands (i.e. "mraid://" or "mraidinternal://" urls)
     *
     * @return Returns true if we handled the command.
     */
    boolean overrideUrlLoading(String urlString) {
        Uri uri = Uri.parse(urlString);
        String scheme = uri.getScheme();
        String command = uri.getHost();

        // Check standard MRAID commands
        boolean handled = handleCommand(scheme, command, uri);

        // Check the extension commands
        if (!handled) {
            handled = handleExtensionCommand(scheme, command, uri);
        }

        // Check the internal commands
        if (!handled) {
            handled = handleInternalCommand(scheme, command, uri);
        }

        // If we handled a command, we need to report completion back to JS
        if (handled) {
            // Sent once per handled URL, whatever the command did, so the page can release its
            // next queued call; like every outbound command it is dropped while the bridge is not
            // ready.
            sendCommand(MRAIDBridgeOutboundCommand.NativeCallComplete);
        }

        return handled;
    }

    //Load JS via WebView into MRAID HTML
    void sendExpandedProperties(Context context) {
        // Give the JS the expanded properties
        String isCustomClosePropertyValue = "'false'";
        // Each size is wrapped in single quotes so JavaScript receives a string; a 1920 pixel tall
        // screen gives the argument '1920'.
        String heightPropertyValue = "'" + context.getResources().getDisplayMetrics().heightPixels + "'";
        String widthPropertyValue = "'" + context.getResources().getDisplayMetrics()
                .widthPixels + "'";

        sendCommand(MRAIDBridgeOutboundCommand.SetExpandedProperties, heightPropertyValue, widthPropertyValue,
                isCustomClosePropertyValue);
    }

    // MRAID : mraid.fireChangeEvent(...)
    void sendChangeEvent(String changeEvent) {
        sendCommand(MRAIDBridgeOutboundCommand.FireChangeEvent, changeEvent);
    }

    // MRAIDBridgeSendDataAction
    // MRAID: mraid.fireEvent(type, json(data,callbackid)
    void sendData(String action, String data, String callbackId) {
        // The action is escaped and quoted because sendCommand pastes parameters into the script
        // verbatim.
        String typeParameterValue = encodeAndQuoteAsJavascriptParameter(action);

        JSONObjectBuilder params = new JSONObjectBuilder();
        params.put(MRAIDBridgeParameter.CallbackId, callbackId);
        params.put(MRAIDBridgeParameter.Data, data);

        // The params object is inserted unquoted, so its JSON text is read by JavaScript as an
        // object literal.
        sendCommand(MRAIDBridgeOutboundCommand.FireEvent, typeParameterValue, params.toString());
    }

    // MRAIDBridgeSendDataAction
    // MRAID: mraid.fireEvent(type, json(data,callbackid)
    void sendData(String action, JSONObject data, String callbackId) {
        String typeParameterValue = encodeAndQuoteAsJavascriptParameter(action);

        JSONObjectBuilder params = new JSONObjectBuilder();
        params.put(MRAIDBridgeParameter.CallbackId, callbackId);
        params.put(MRAIDBridgeParameter.Data, data);

        sendCommand(MRAIDBridgeOutboundCommand.FireEvent, typeParameterValue, params.toString());
    }

    // MRAIDBridgeCommand
    void sendCommand(String command) {
        sendCommand(command, null);
    }

    ////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////

    private MRAIDDelegate getDelegate() {
        return mWebView.getDelegate();
    }

    private void sendCommand(String action, String... params) {
        // we can't process commands unless the page has been initialized correctly
        if (mIsReady) {
            // Parameters are joined raw, so callers must pass values that are already valid
            // JavaScript literals, such as the quoted output of
            // encodeAndQuoteAsJavascriptParameter or a JSON object string.
            String javascriptParameters = (params == null || params.length == 0) ? "" : TextUtils.join(",", params);

            // For example action "fireEvent" with params "'a'" and "{}" becomes
            // "javascript:window.mraidbridge.fireEvent('a',{})".
            String webJSCommand = "javascript:window.mraidbridge." + action + "(" + javascriptParameters + ")";
            mWebView.loadUrl(webJSCommand);
        }
    }

    private boolean handleCommand(String scheme, String command, Uri uri) {
        boolean isHandled = false;

        if (MRAIDBridgeScheme.Mraid.equals(scheme)) {
            // Every command with the mraid scheme counts as handled
            isHandled = true;

            if (MRAIDBridgeInboundCommand.Close.equals(command)) {
                // Close inside an expanded view only collapses back to the default state; any
                // other state asks the delegate to close the whole view.
                boolean hasCloseExpandedOverlay = (mWebView.getViewState() == MRAIDWebView.ViewState.Expanded);
                if (hasCloseExpandedOverlay) {
                    getDelegate().collapse(mWebView);
                    mWebView.setViewState(MRAIDWebView.ViewState.Default);
                } else {
                    getDelegate().close(mWebView);
                }
            } else if (MRAIDBridgeInboundCommand.Expand.equals(command)) {
                // Ignore if we are already expanded
                if (mWebView.getPlacementType() == MRAIDWebView.PlacementType.Inline
                        && mWebView.getViewState() == MRAIDWebView.ViewState.Default) {
                    String urlString = uri.getQueryParameter(MRAIDBridgeParameter.URL);
                    boolean hasURLValue = !TextUtils.isEmpty(urlString);

                    // A url parameter asks the delegate to open that page as a separate MRAID
                    // view, and the view state stays unchanged; without one the current view
                    // expands in place.
                    if (hasURLValue) {
                        getDelegate().openMRAID(mWebView, urlString);
                    } else {
                        boolean isExpanded = getDelegate().expand(mWebView);
                        if (isExpanded) {
                            // The state changes only when the delegate reports it expanded, so a
                            // refused expand leaves the view in the default state and a later
                            // expand can try again.
                            mWebView.setViewState(MRAIDWebView.ViewState.Expanded);
                        } else {
                            Log.w(LOG_TAG, "mraid.expand (1-part) not handled by delegate");
                        }
                    }
                }
            } else if (MRAIDBridgeInboundCommand.Open.equals(command)) {
                // MRAID : mraid.open(url)
                String redirectUrlString = uri.getQueryParameter(MRAIDBridgeParameter.URL);
                if (!TextUtils.isEmpty(redirectUrlString)) {
                    getDelegate().openURL(mWebView, redirectUrlString);
                } else {
                    Log.e(LOG_TAG, "mraid.open called with empty url");
                }
            } else if (MRAIDBridgeInboundCommand.UseCustomClose.equals(command)) {
                // MRAID : mraid.useCustomClose(shouldUseCustomClose)
                String shouldUseCustomCloseString = uri.getQueryParameter(MRAIDBridgeParameter.ShouldUseCustomClose);
                // Boolean.parseBoolean returns false for a missing value and for anything other
                // than "true" in any letter case.
                boolean shouldUseCustomClose = Boolean.parseBoolean(shouldUseCustomCloseString);
                getDelegate().useCustomClose(mWebView, shouldUseCustomClose);
            } else if (MRAIDBridgeInboundCommand.PlayVideo.equals(command)) {
                // MRAID : mraid.playVideo(url)
                String videoUrlString = uri.getQueryParameter(MRAIDBridgeParameter.URL);
                // The callback is created before the URL check so that every failure path still
                // fires the video completed event back to the page.
                MRAIDBridgePlayVideoCallback callback = new MRAIDBridgePlayVideoCallback();
                if (!TextUtils.isEmpty(videoUrlString)) {
                    boolean didPlayVideo = getDelegate().playVideo(mWebView, videoUrlString, callback);
                    if (!didPlayVideo) {
                        Log.w(LOG_TAG, "Delegate did not handle mraid.playVideo " + videoUrlString);
                        callback.onComplete(false, "Delegate did not playVideo");
                    }
                } else {
                    Log.w(LOG_TAG, "mraid.playVideo called with invalid url " + videoUrlString);
                    callback.onComplete(false, "URL was empty");
                }
            }
        }

        return isHandled;
    }

    private boolean handleExtensionCommand(String scheme, String command, Uri uri) {
        boolean isHandled;

        if (!MRAIDBridgeScheme.MraidExternal.equals(scheme)) {
            isHandled = false;
        } else {
            isHandled = true;

            // Ignore the command if extensions are not enabled
            if (mExtensionEnabled) {
                if (MRAIDBridgeInboundCommand.Start.equals(command)) {
                    // mraid_ext.start()
                    mWebView.onStart();
                } else if (MRAIDBridgeInboundCommand.FailedToStart.equals(command)) {
                    // mraid_ext.failedToStart()
                    mWebView.onFailedToStart();
                } else if (MRAIDBridgeInboundCommand.Credit.equals(command)) {
                    // mraid_ext.credit(payload, signature)
                    String providerPayload = uri.getQueryParameter(MRAIDBridgeParameter.Payload);
                    String providerSignature = uri.getQueryParameter(MRAIDBridgeParameter.Signature);

                    getDelegate().credit(mWebView, providerPayload, providerSignature);
                } else if (MRAIDBridgeInboundCommand.Finish.equals(command)) {
                    // mraid_ext.finish()
                    getDelegate().close(mWebView);
                } else if (MRAIDBridgeInboundCommand.Toast.equals(command)) {
                    // mraid_ext.toast(message, duration)
                    String message = uri.getQueryParameter(MRAIDBridgeParameter.Message);
                    String durationString = uri.getQueryParameter(MRAIDBridgeParameter.Duration);
                    // A missing or non-numeric duration parses to 0 and is rejected by the
                    // positive check below, so the toast is skipped.
                    int duration = parseIntSafe(durationString);

                    if (!TextUtils.isEmpty(message) && duration > 0) {
                        getDelegate().toast(mWebView, message, duration);
                    } else {
                        Log.e(LOG_TAG, "mraid_ext.toast called invalid message " + message + " or duration "
                                + duration);
                    }
                } else if (MRAIDBridgeInboundCommand.Report.equals(command)) {
                    // mraid_ext.report(type, params)
                    String type = uri.getQueryParameter(MRAIDBridgeParameter.Type);
                    if (!TextUtils.isEmpty(type)) {
                        String parameterString = uri.getQueryParameter(MRAIDBridgeParameter.Params);
                        JSONObject parameters = null;
                        if (!TextUtils.isEmpty(parameterString)) {
                            try {
                                parameters = new JSONObject(parameterString);
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "Exception parsing mraid_ext.report parameters " + parameterString, e);
                            }
                        }

                        // A missing or malformed params value still produces a report, with an
                        // empty JSON object as its parameters.
                        if (parameters == null) {
                            parameters = new JSONObject();
                        }

                        getDelegate().report(mWebView, type, parameters);

                    } else {
                        Log.e(LOG_TAG, "mraid_ext.report called empty type");
                    }

                } else if (MRAIDBridgeInboundCommand.Proceed.equals(command)) {
                    // mraidext.proceed()
                    getDelegate().proceed(mWebView);
                }
            }
        }

        return isHandled;
    }

    private boolean handleInternalCommand(String scheme, String command, Uri uri) {
        boolean isHandled;

        // MRAIDInternal://....
        if (!MRAIDBridgeScheme.MraidInternal.equals(scheme)) {
            isHandled = false;
        } else {
            isHandled = true;

            // Ignore the command if internal commands are not enabled
            if (mInternalEnabled) {
                // MRAiD : mraidinternal.cacheGet(callbackId, key)
                if (MRAIDBridgeInboundCommand.CacheGet.equals(command)) {
                    MRAIDCache cache = mWebView.getCache();

                    String callbackId = uri.getQueryParameter(MRAIDBridgeParameter.CallbackId);
                    String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);

                    // A cache get answers through the callback even on failure: with a callback id
                    // but no cache or no key it replies with a null result, and only a missing
                    // callback id leaves the page without an answer.
                    if (cache != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(callbackId)) {
                        MRAIDBridgeCacheGetCallback callback = new MRAIDBridgeCacheGetCallback(callbackId);
                        cache.cacheGet(mWebView.getContext(), key, callback);
                    } else if (!TextUtils.isEmpty(callbackId)) {
                        if (cache == null) {
                            Log.w(LOG_TAG, "mraid_internal.cacheGet called but the cache is null");
                        } else {
                            Log.w(LOG_TAG, "mraid_internal.cacheGet called with invalid key " + key);
                        }

                        MRAIDBridgeCacheGetCallback callback = new MRAIDBridgeCacheGetCallback(callbackId);
                        callback.onComplete(null); // cache : null or key : empty
                    } else {
                        Log.e(LOG_TAG, "mraid_internal.cacheGet called with no callbackId");
                    }
                }
                // MRAID : mraidinternal.cacheSet(key, value)
                else if (MRAIDBridgeInboundCommand.CacheSet.equals(command)) {
                    MRAIDCache cache = mWebView.getCache();

                    String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);
                    String value = uri.getQueryParameter(MRAIDBridgeParameter.Value);

                    if (cache != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        cache.cacheSet(mWebView.getContext(), key, value);
                    } else {
                        if (cache == null) {
                            Log.w(LOG_TAG, "mraid_internal.cacheSet called but the cache is null");
                        } else {
                            Log.w(LOG_TAG, "mraid_internal.cacheSet called with invalid key " + key + " or value "
                                    + value);
                        }
                    }
                }
                // mraidinternal.cacheRemove(key)
                else if (MRAIDBridgeInboundCommand.CacheRemove.equals(command)) {
                    MRAIDCache cache = mWebView.getCache();

                    String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);

                    if (cache != null && !TextUtils.isEmpty(key)) {
                        cache.cacheRemove(mWebView.getContext(), key);
                    } else {
                        if (cache == null) {
                            Log.w(LOG_TAG, "mraid_internal.cacheRemove called but the cache is null");
                        } else {
                            Log.w(LOG_TAG, "mraid_internal.cacheRemove called with invalid key " + key);
                        }
                    }
                }
                // mraiddinternal.getContacts(maxContacts, offset, callbackId)
                else if (MRAIDBridgeInboundCommand.GetContacts.equals(command)) {
                    String maxContactsString = uri.getQueryParameter(MRAIDBridgeParameter.MaxContacts);
                    String offsetString = uri.getQueryParameter(MRAIDBridgeParameter.Offset);
                    String callbackId = uri.getQueryParameter(MRAIDBridgeParameter.CallbackId);

                    // Offset defaults to 0 when missing, malformed or negative; maxContacts has no
                    // such fallback and must be positive.
                    int offset = parseIntSafe(offsetString);
                    if (offset < 0) {
                        offset = 0;
                    }

                    int maxContacts = parseIntSafe(maxContactsString);

                    if (maxContacts > 0 && !TextUtils.isEmpty(callbackId)) {
                        MRAIDBridgeGetContactsCallback callback = new MRAIDBridgeGetContactsCallback(callbackId);
                        getDelegate().getContacts(mWebView, offset, maxContacts, callback);
                    } else if (!TextUtils.isEmpty(callbackId)) {
                        Log.w(LOG_TAG, "mraid_internal.getContacts called with invalid maxContacts " + maxContacts);
                        MRAIDBridgeGetContactsCallback callback = new MRAIDBridgeGetContactsCallback(callbackId);
                        // An invalid maxContacts still answers the page, with an empty contact
                        // list, a total of 0 and hasMore false.
                        callback.onComplete(0);
                    } else {
                        Log.e(LOG_TAG, "mraid_internal.getContacts called with no callbackId");
                    }
                }
                // mraiddinternal.getContactPhotos(callbackId, contactIds)
                else if (MRAIDBridgeInboundCommand.GetContactPhotos.equals(command)) {
                    String contactIdsString = uri.getQueryParameter(MRAIDBridgeParameter.ContactIds);
                    String callbackId = uri.getQueryParameter(MRAIDBridgeParameter.CallbackId);

                    List<String> contactIds = new ArrayList<>();
                    try {
                        // A missing (read as the text null) or malformed contactIds value leaves the
                        // list empty, and empty ids inside the array are dropped before the delegate sees them.
                        JSONArray contactIdJSONArray = new JSONArray(String.valueOf(contactIdsString));
                        for (int i = 0; i < contactIdJSONArray.length(); i++) {
                            String contactId = contactIdJSONArray.optString(i);
                            if (!TextUtils.isEmpty(contactId)) {
                                contactIds.add(contactId);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Exception parsing mraid.getContactPhotos contactIds " + contactIdsString, e);
                    }

                    if (contactIds.size() > 0 && !TextUtils.isEmpty(callbackId)) {
                        MRAIDBridgeGetContactPhotosCallback callback = new MRAIDBridgeGetContactPhotosCallback(
                                callbackId, contactIds);
                        getDelegate().getContactPhotos(mWebView, contactIds, callback);
                    } else if (!TextUtils.isEmpty(callbackId)) {
                        Log.e(LOG_TAG, "mraid_internal.getContactPhotos called no contactIds");
                    } else {
                        Log.e(LOG_TAG, "mraid_internal.getContactPhotos called with no callbackId");
                    }
                }
                // mraiddinternal.showFacebookRequestDialog(parameters, callbackId)
                else if (MRAIDBridgeInboundCommand.ShowFacebookRequestDialog.equals(command)) {
                    String parameterString = uri.getQueryParameter(MRAIDBridgeParameter.Params);
                    Map<String, String> parameters = null;
                    try {
                        // Any params value that is not a JSON object, a missing one read as the text
                        // null too, leaves parameters null, and the dialog is then skipped.
                        JSONObject parameterJSON = new JSONObject(String.valueOf(parameterString));
                        parameters = new HashMap<>();
                        Iterator<?> iter = parameterJSON.keys();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            String value = parameterJSON.optString(key);
                            if (value != null) {
                                parameters.put(key, value);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Exception parsing mraid.showFacebookRequestDialog parameters " + parameterString, e);
                    }

                    String callbackId = uri.getQueryParameter(MRAIDBridgeParameter.CallbackId);
                    MRAIDDelegate.FacebookRequestDialogCallback callback = new MRAIDBridgeFacebookRequestDialogCallback(callbackId);

                    if (TextUtils.isEmpty(callbackId)) {
                        Log.e(LOG_TAG, "mraid_internal.showFacebookRequestDialog called with no callbackId");
                    } else if (parameters != null && !getDelegate().showFacebookRequestDialog(parameters, callback)) {
                        callback.onComplete(null, null, "MRAIDDelegate does not support facebook requests");
                    } else {
                        Log.e(LOG_TAG, "Unable to showFacebookRequestDialog for parameters " + parameters);
                    }
                }
            }
        }

        return isHandled;
    }

    ////////////////////////////////////////////////////////////////////////
    // Private Classes
    ////////////////////////////////////////////////////////////////////////

    private class SendDataRunnable implements  Runnable {

        private String mAction;
        private JSONObject mData;
        private String mCallbackId;

        SendDataRunnable(String action, JSONObject data, String callbackId) {
            mAction = action;
            mData = data;
            mCallbackId = callbackId;
        }

        @Override
        public void run() {
            sendData(mAction, mData, mCallbackId);
        }
    }

    /**
     * Relays contact pages to the page; once a page with hasMore false has been sent, later calls
     * are ignored so the page sees exactly one final batch.
     */
    class MRAIDBridgeGetContactsCallback implements MRAIDDelegate.GetContactsCallback {
        private boolean mDidSentFinalData = false;
        private final String mCallbackId;

        public MRAIDBridgeGetContactsCallback(String callbackId) {
            mCallbackId = callbackId;
        }

        @Override
        public void onLoadedContacts(List<MRAIDContact> contacts, int totalContacts, boolean hasMore) {
            if (!mDidSentFinalData) {
                JSONArray contactsArray = new JSONArray();
                if (contacts != null) {
                    for (int i = 0; i < contacts.size(); i++) {
                        JSONObject contactJSON = contacts.get(i).getJson();
                        contactsArray.put(contactJSON);
                    }
                }

                JSONObjectBuilder data = new JSONObjectBuilder();
                data.put(MRAIDBridgeParameter.Contacts, contactsArray);
                data.put(MRAIDBridgeParameter.TotalContacts, totalContacts);
                data.put(MRAIDBridgeParameter.HasMore, hasMore);

                // Posted rather than sent directly because the delegate may deliver contacts from
                // a background thread while the web view must be used on its own thread.
                mWebView.post(new SendDataRunnable(MRAIDBridgeSendDataAction.GetContactsCompleted, data.getJSONObject(),
                        mCallbackId));

                if (!hasMore) {
                    mDidSentFinalData = true;
                }
            }
        }

        @Override
        public void onComplete(int totalContacts) {
            // Completion is a final, empty page, so it sends nothing if a final page was already
            // delivered.
            onLoadedContacts(null, totalContacts, false);
        }
    }

    class MRAIDBridgeCacheGetCallback implements CompletionBlock<String> {
        private final String mCallbackId;

        public MRAIDBridgeCacheGetCallback(String callbackId) {
            mCallbackId = callbackId;
        }

        @Override
        public void onComplete(String result) {
            sendData(MRAIDBridgeSendDataAction.CacheGetCompleted, result, mCallbackId);
        }
    }

    /**
     * Keeps the ids still pending; each id is answered at most once, either with its photo or, at
     * completion, with an entry that has no photo.
     */
    class MRAIDBridgeGetContactPhotosCallback implements MRAIDDelegate.GetContactPhotosCallback {
        private final List<String> mContactIds;
        private final String mCallbackId;

        public MRAIDBridgeGetContactPhotosCallback(String callbackId, List<String> contactIds) {
            mCallbackId = callbackId;

            // The list is copied because ids are removed from it as photos arrive and the caller's
            // list must stay unchanged.
            mContactIds = new ArrayList<>(contactIds);
        }

        @Override
        public void onLoadedContactPhoto(MRAIDContactPhoto photo) {
            // remove succeeds only for a pending id, so photos for unknown ids or repeated photos
            // for the same id are dropped.
            if (photo != null && photo.id != null && mContactIds.remove(photo.id)) {
                JSONObject data = photo.getJson();

                mWebView.post(new SendDataRunnable(MRAIDBridgeSendDataAction.GetContactPhotoCompleted, data,
                        mCallbackId));
            }
        }

        @Override
        public void onComplete() {
            // Send an entry without a photo for all ids that did not get loaded
            for (int i = mContactIds.size() - 1; i >= 0; i--) {
                JSONObject data = MRAIDContactPhoto.getJson(mContactIds.get(i), null);
                mWebView.post(new SendDataRunnable(MRAIDBridgeSendDataAction.GetContactPhotoCompleted, data,
                        mCallbackId));
            }
        }
    }

    class MRAIDBridgeFacebookRequestDialogCallback implements MRAIDDelegate.FacebookRequestDialogCallback {
        private final String mCallbackId;

        public MRAIDBridgeFacebookRequestDialogCallback(String callbackId) {
            mCallbackId = callbackId;
        }

        @Override
        public void onComplete(String requestId, List<String> to, String errorMessage) {
            JSONObjectBuilder data = new JSONObjectBuilder();
            // An error message wins over a request id; when both are null the page still gets an
            // error, so every call produces a reply.
            if (errorMessage != null) {
                data.put(MRAIDBridgeParameter.Error, errorMessage);
            } else if (requestId != null) {
                data.put(MRAIDBridgeParameter.RequestId, requestId);
                // The recipient list goes into a new JSONArray built from it.
                data.put(MRAIDBridgeParameter.To, new JSONArray(to));
            } else {
                data.put(MRAIDBridgeParameter.Error, "No requestId");
            }

            sendData(MRAIDBridgeSendDataAction.ShowFacebookRequestDialogCompleted, data.getJSONObject(), mCallbackId);
        }
    }

    class MRAIDBridgePlayVideoCallback implements MRAIDDelegate.PlayVideoCallback {

        @Override
        public void onComplete(boolean didComplete, String errorMessage) {
            if (didComplete) {
                sendCommand(MRAIDBridgeOutboundCommand.FireVideoCompletedEvent);
            } else {
                // A failed playback fires the same event as success but with a quoted message
                // argument; the page tells them apart by whether an argument is present.
                String message = errorMessage != null ? errorMessage : "Unknown failure";
                String errorMessageJS = encodeAndQuoteAsJavascriptParameter(message);
                sendCommand(MRAIDBridgeOutboundCommand.FireVideoCompletedEvent, errorMessageJS);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Private Functions
    ////////////////////////////////////////////////////////////////////////

    static int parseIntSafe(String intString) {
        // Null or malformed input returns 0, so callers cannot tell a real 0 from bad input and
        // must treat 0 as invalid where it matters.
        int result = 0;

        if (intString != null) {
            try {
                result = Integer.parseInt(intString);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Exception parsing integer " + intString, e);
            }
        }

        return result;
    }

    /**
     * Escapes a string for use in a javascript function call.  This will escape quotes, new lines, etc
     * and should be used for any user provided text.
     *
     * @param parameter String parameter to be used in a javascript function
     * @return Safe string for javascript call
     */
    static String encodeAndQuoteAsJavascriptParameter(String parameter) {
        // Every occurrence is replaced, the backslash first, so the backslashes added for quotes
        // are not doubled again; for example it's becomes 'it\'s' once quoted.
        String encodedParameter = parameter.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t").replace("\b", "\\b").replace("\f", "\\f");
        return "'" + encodedParameter + "'";
    }
}
