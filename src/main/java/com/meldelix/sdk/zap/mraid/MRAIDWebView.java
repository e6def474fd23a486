package com.meldelix.sdk.zap.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.zap.json.JSONObjectBuilder;
import com.meldelix.sdk.zap.network.SimpleHttpResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * A WebView that shows an MRAID creative: it gives the page the MRAID script (mraid.js from the
 * assets), hands the page's mraid:// commands to its MRAIDBridge, and tells its MRAIDDelegate when
 * the creative has loaded or failed to.
 */
@SuppressLint("ViewConstructor")
public class MRAIDWebView extends WebView {

    private static final String LOG_TAG = MRAIDWebView.class.getSimpleName();
    private static final String MRAID_SCRIPT_ASSET = "mraid.js";

    public enum PlacementType {
        Inline("inline"),
        Interstitial("interstitial");

        final String mraidName;

        PlacementType(String mraidName) {
            this.mraidName = mraidName;
        }
    }

    public enum ViewState {
        Loading("loading"),
        Default("default"),
        Expanded("expanded"),
        Hidden("hidden");

        final String mraidName;

        ViewState(String mraidName) {
            this.mraidName = mraidName;
        }
    }

    private final MRAIDDelegate mDelegate;
    private final MRAIDBridge mBridge;
    private final MRAIDCache mCache = new MRAIDCache();
    /**
     * Inline until set. The placement reaches the page only once, in onPageReady, so set it before
     * the page finishes loading.
     */
    private PlacementType mPlacementType = PlacementType.Inline;
    /**
     * Starts as Loading. onPageReady moves it to Default directly, so that change goes out with
     * the initial state and not as its own event.
     */
    private ViewState mViewState = ViewState.Loading;
    /**
     * Each flag guards one delegate call, so start and page finish together still notify loaded
     * only once.
     */
    private boolean mNotifiedLoaded = false;
    private boolean mNotifiedFailed = false;

    @SuppressLint("SetJavaScriptEnabled")
    public MRAIDWebView(Context context, MRAIDDelegate delegate) {
        super(context);
        mDelegate = delegate;
        mBridge = new MRAIDBridge(this);
        mBridge.setExtensionEnabled(true);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new MRAIDWebViewClient());
    }

    public MRAIDDelegate getDelegate() {
        return mDelegate;
    }

    public MRAIDCache getCache() {
        return mCache;
    }

    public ViewState getViewState() {
        return mViewState;
    }

    /**
     * A new state is sent to the page as a change event.
     */
    public void setViewState(ViewState viewState) {
        // Setting the state it already has sends nothing to the page.
        if (mViewState != viewState) {
            mViewState = viewState;
            JSONObjectBuilder change = new JSONObjectBuilder();
            change.put("state", viewState.mraidName);
            mBridge.sendChangeEvent(change.toString());
        }
    }

    public PlacementType getPlacementType() {
        return mPlacementType;
    }

    public void setPlacementType(PlacementType placementType) {
        mPlacementType = placementType;
    }

    /**
     * Enables the mraidinternal commands (cache, contacts, requests dialog).
     */
    public void setMRAIDInternalEnabled(boolean enabled) {
        mBridge.setInternalEnabled(enabled);
    }

    /**
     * Loads the creative's HTML under its base URL with the MRAID script before it, or its URL; a
     * page loaded from a URL gets the script when it asks for mraid.js.
     */
    public void loadMRAIDContent(MRAIDContent content) {
        if (!TextUtils.isEmpty(content.html)) {
            String script = readMRAIDScript();
            // If the script cannot be read, the creative is still loaded, but without the MRAID
            // script.
            String html = (script != null ? "<script>" + script + "</script>" : "") + content.html;
            // The base URL lets the creative's relative links and resources resolve.
            loadDataWithBaseURL(content.baseUrl, html, "text/html", "UTF-8", null);
        } else {
            // Reached when html is null or empty.
            loadUrl(content.url);
        }
    }

    public void enableTransparentBackground() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /** mraid_ext.start(): the creative has started. */
    void onStart() {
        // Either the creative's start call or the page finishing counts as loaded. Whichever comes
        // first notifies the delegate.
        notifyLoaded();
    }

    /** mraid_ext.failedToStart(): the creative could not start. */
    void onFailedToStart() {
        notifyFailedToLoad();
    }

    private void notifyLoaded() {
        if (!mNotifiedLoaded) {
            mNotifiedLoaded = true;
            mDelegate.onLoaded(this);
        }
    }

    private void notifyFailedToLoad() {
        if (!mNotifiedFailed) {
            mNotifiedFailed = true;
            mDelegate.onFailedToLoad(this);
        }
    }

    /** The page is ready: it gets its expand properties, its initial state and the ready event. */
    private void onPageReady() {
        mBridge.setReady(true);
        mBridge.sendExpandedProperties(getContext());
        // Assigned directly rather than through setViewState, so no separate change event is sent.
        // The state goes in the combined event below.
        mViewState = ViewState.Default;
        JSONObjectBuilder state = new JSONObjectBuilder();
        state.put("state", mViewState.mraidName);
        state.put("placementType", mPlacementType.mraidName);
        state.put("viewable", true);
        MRAIDSupportedFeatures features = mDelegate.getSupportedFeatures(this);
        if (features != null) {
            state.put("supports", features.toJson());
        }
        mBridge.sendChangeEvent(state.toString());
        // The ready event goes last, so the page already has its state, placement and supports
        // when its ready listeners run.
        mBridge.sendCommand(MRAIDBridge.MRAIDBridgeOutboundCommand.FireReadyEvent);
        notifyLoaded();
    }

    private String readMRAIDScript() {
        try {
            // The asset is decoded as UTF-8.
            return new String(readAsset(), "UTF-8");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to read " + MRAID_SCRIPT_ASSET, e);
            return null;
        }
    }

    private byte[] readAsset() throws IOException {
        InputStream in = getContext().getAssets().open(MRAID_SCRIPT_ASSET);
        try {
            // The finally block closes the asset stream even when reading fails.
            return SimpleHttpResponse.readInputStream(in);
        } finally {
            in.close();
        }
    }

    private class MRAIDWebViewClient extends WebViewClient {
        private boolean mPageFinished = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from navigating. The bridge decides which URLs it
            // takes over.
            return mBridge.overrideUrlLoading(url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Any request ending in "/mraid.js", from any host, is answered from the bundled
            // asset.
            if (url != null && url.endsWith("/" + MRAID_SCRIPT_ASSET)) {
                try {
                    return new WebResourceResponse("text/javascript", "UTF-8", new java.io.ByteArrayInputStream(readAsset()));
                } catch (IOException e) {
                    // After the failure is logged, the request falls through to a normal load.
                    Log.e(LOG_TAG, "Unable to read " + MRAID_SCRIPT_ASSET, e);
                }
            }
            // Null lets the WebView load every other request normally.
            return null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished can fire more than once. The flag readies the page only once, and
            // never after a failure has been reported.
            if (!mPageFinished && !mNotifiedFailed) {
                mPageFinished = true;
                onPageReady();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(LOG_TAG, "Error " + errorCode + " loading " + failingUrl + ": " + description);
            // Fails the creative at most once. A later onPageFinished then no longer readies the
            // page.
            notifyFailedToLoad();
        }
    }
}
