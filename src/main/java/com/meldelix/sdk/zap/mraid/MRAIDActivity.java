package com.meldelix.sdk.zap.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.sdk.zap.adengine.ReportCall;
import com.meldelix.sdk.zap.adengine.ReportResult;
import com.meldelix.sdk.zap.execution.CompletionBlock;
import com.meldelix.sdk.zap.json.JSONObjectBuilder;
import com.meldelix.sdk.zap.model.AdEvent;
import com.meldelix.sdk.zap.model.AdEventFactory;
import com.meldelix.sdk.zap.mraid.util.MRAIDBaseDelegate;
import com.meldelix.sdk.zap.mraid.util.URLRedirect;
import com.meldelix.sdk.zap.resource.ZAPImage;
import com.meldelix.sdk.zap.service.ApiToken;
import com.meldelix.sdk.zap.video.ZAPVideoView;
import com.meldelix.sdk.zap.video.ZAPVideoViewDelegate;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for interstitial MRAID ad display.
 */
public class MRAIDActivity extends Activity {
    /**
     * Parameters required to report events on behalf of this activity.
     *
     * This object defines the info that needs to be passed in to this activity
     * so that it can report its events on its own.
     */
    public static class MRAIDReportParameters {
        private final ApiToken token;
        private final JSONObject contextParameters;
        private final JSONObject eventParameters;
        private final int clientId;

        public MRAIDReportParameters(String tokenJSON, String contextParameters,
                String eventParameters, int clientId) {
            // String form used when rebuilding from intent extras; a null or unparsable context or
            // event string leaves that field null.
            this.token = ApiToken.createTokenFromJSON(tokenJSON);
            this.contextParameters = contextParameters != null ? parseJSONString(
                    contextParameters, "contextParameters") : null;
            this.eventParameters = eventParameters != null ? parseJSONString(
                    eventParameters, "eventParameters") : null;
            this.clientId = clientId;
        }

        public MRAIDReportParameters(ApiToken token, JSONObject contextParameters,
                JSONObject eventParameters, int clientId) {
            this.token = token;
            this.contextParameters = contextParameters;
            this.eventParameters = eventParameters;
            this.clientId = clientId;
        }

        /** Parses the JSON string, logging and returning null on failure. */
        private static JSONObject parseJSONString(String json, String name) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Unexpected error parsing " + name + " JSON: " + json);
                return null;
            }
        }
    }

    /**
     * Delegate API for notifications about ad interaction
     */
    public interface MRAIDActivityDelegate {

        /**
         * Interstitial ad was shown to the user. Calls will occur in pairs
         * with {@link #onDismissed()} calls.
         */
        public void onDisplayed();

        /**
         * Interstitial ad was closed by the user or ad content.
         * Calls will occur in pairs with {@link #onDisplayed()}.
         */
        public void onDismissed();

        /**
         * Interstitial view failed to display/load successfully.
         */
        public void onFailedToDisplay();

        /**
         * User has completed an interaction that should be rewarded by the application.
         */
        public void credit(String payload, String signature);
    }

    /**
     * Intent extras used to configure the interstitial display behaviour.
     */
    interface MRAIDActivityBundle {
        /** Key for interstitial content URL */
        final static String URL = "com.meldelix.sdk.zap.mraid.URL";
        /** Key for interstitial content HTML */
        final static String HTML = "com.meldelix.sdk.zap.mraid.HTML";
        /** Key for interstitial content BaseUrl */
        final static String BaseUrl = "com.meldelix.sdk.zap.mraid.BaseUrl";
        /** Key for load timeout */
        final static String LoadTimeoutSeconds = "com.meldelix.sdk.zap.mraid.LoadTimeoutSeconds";
        /** Key for close delay */
        final static String CloseDelaySeconds = "com.meldelix.sdk.zap.mraid.CloseDelaySeconds";
        /** Key for fullscreen behaviour */
        final static String Fullscreen = "com.meldelix.sdk.zap.mraid.Fullscreen";
        /* Key for MRAID internal support */
        final static String SupportsInternal = "com.meldelix.sdk.zap.mraid.SupportsInternal";
        /* Key for delegate callback */
        final static String DelegateId = "com.meldelix.sdk.zap.mraid.DelegateId";

        /* Keys for parameters required to report MRAID events */
        final static String ReportContextParameters = "com.meldelix.sdk.zap.mraid.ReportContextParameters";
        final static String ReportEventParameters = "com.meldelix.sdk.zap.mraid.ReportEventParameters";
        final static String ReportClientId = "com.meldelix.sdk.zap.mraid.ReportClientId";
        final static String ReportToken = "com.meldelix.sdk.zap.mraid.ReportToken";
        final static String ReportImpressionEvents = "com.meldelix.sdk.zap.mraid.ReportImpressionEvents";
        /* Key for closing after a click-thru */
        final static String CloseOnClickThru = "com.meldelix.sdk.zap.mraid.CloseOnClickThru";

    }

    private static final String LOG_TAG = MRAIDActivity.class.getSimpleName();

    private static final SparseArray<MRAIDActivityDelegate> sDelegates = new SparseArray<MRAIDActivityDelegate>();
    private static final AtomicInteger sNextDelegateId = new AtomicInteger();

    /* Delegate resolved from the intent */
    private MRAIDActivityDelegate mDelegate = null;

    /* UI elements */
    private RelativeLayout mContainerLayout;
    private FrameLayout mPaddingLayout;
    private MRAIDWebView mWebView;
    private View mCustomView;
    private View mCloseButton;
    private View mProgressBar;
    private MRAIDDelegate.PlayVideoCallback mVideoCallback;

    /* close, load timeouts states */
    private boolean mCloseOnClickThru = false;
    private boolean mUseCustomClose = false;
    private boolean mCloseDelayComplete = false;
    private boolean mLoadComplete = false;
    private boolean mFailed = false;
    private boolean mNotifiedDelegateAdFinished = false;

    /* Event reporting vars */
    private boolean mReportImpressionEvents = false;
    private MRAIDReportParameters mReportParameters = null;
    private boolean mReportedClick = false;
    private boolean mReportedCredit = false;
    private long mStartTime = System.currentTimeMillis();
    private long mDisplayTime = System.currentTimeMillis();

    /* Config Defaults */
    private static final int DEFAULT_ALPHA = 0x66; // ~40%
    private static final int DEFAULT_MARGIN = 20;
    private static final int DEFAULT_CLOSE_DELAY = 0; // 0 sec
    private static final int DEFAULT_LOAD_TIMEOUT = 12; // 12 sec

    /**
     * Launches an interstitial MRAID ad for display on the screen.
     *
     * @param activity Activity starting the interstitial
     * @param mraidUrl URL for MRAID HTTP ad content.
     * @param mraidHtml HTML for MRAID ad content - hybrid ads
     * @param baseUrl Base URL for hybrid content
     * @param loadTimeoutSeconds Load failure after a specified number of seconds.
     * @param closeDelaySeconds Delay until ad may be closed in seconds
     * @param closeOnClickThru Close the ad after a click-thru
     * @param supportsInternal Enable MRAID internal support in the web view
     * @param fullscreen Display the ad in fullscreen mode (without padding)
     * @param reportParameters Parameters used to report events
     * @param reportImpressionEvents Report an impression event on display
     * @param delegate Response handler for interstitial interactions
     * @return Whether or not the intent was processed
     */
    public static boolean launchActivity(
            Activity activity,
            String mraidUrl,
            String mraidHtml,
            String baseUrl,
            int loadTimeoutSeconds,
            int closeDelaySeconds,
            boolean closeOnClickThru,
            boolean supportsInternal,
            boolean fullscreen,
            MRAIDReportParameters reportParameters,
            boolean reportImpressionEvents,
            MRAIDActivityDelegate delegate)
    {
        // Rejected before anything is stored, so no delegate entry is left behind on failure.
        if (TextUtils.isEmpty(mraidUrl) && TextUtils.isEmpty(mraidHtml)) {
            return false;
        } else if (delegate == null) {
            return false;
        } else if (reportParameters == null) {
            return false;
        }

        // Keep the activity decoupled and allow for callback mechanism, but avoid original calling activity being bound to
        // this child activity's lifecycle.
        final int delegateId = sNextDelegateId.getAndIncrement();
        synchronized (sDelegates) {
            sDelegates.put(delegateId, delegate);
        }

        // Add extras to the intent to configure interstitial behaviour.
        final ApiToken token = reportParameters.token;
        final JSONObject tokenJSON = token != null ? token.getToken() : null;
        final String tokenString = tokenJSON != null ? tokenJSON.toString() : null;

        final JSONObject contextParameters = reportParameters.contextParameters;
        final String contextParametersString = contextParameters != null ? contextParameters.toString() : null;

        final JSONObject eventParameters = reportParameters.eventParameters;
        final String eventParametersString = eventParameters != null ? eventParameters.toString() : null;

        final Intent intent = new Intent(activity, getTargetActivityClass(fullscreen));
        intent.putExtra(MRAIDActivityBundle.URL, mraidUrl);
        intent.putExtra(MRAIDActivityBundle.HTML, mraidHtml);
        intent.putExtra(MRAIDActivityBundle.BaseUrl, baseUrl);
        intent.putExtra(MRAIDActivityBundle.LoadTimeoutSeconds, loadTimeoutSeconds);
        intent.putExtra(MRAIDActivityBundle.CloseDelaySeconds, closeDelaySeconds);
        intent.putExtra(MRAIDActivityBundle.CloseOnClickThru, closeOnClickThru);
        intent.putExtra(MRAIDActivityBundle.Fullscreen, fullscreen);
        intent.putExtra(MRAIDActivityBundle.SupportsInternal, supportsInternal);
        intent.putExtra(MRAIDActivityBundle.ReportEventParameters, eventParametersString);
        intent.putExtra(MRAIDActivityBundle.ReportClientId, reportParameters.clientId);
        intent.putExtra(MRAIDActivityBundle.ReportContextParameters, contextParametersString);
        intent.putExtra(MRAIDActivityBundle.ReportToken, tokenString);
        intent.putExtra(MRAIDActivityBundle.ReportImpressionEvents, reportImpressionEvents);
        intent.putExtra(MRAIDActivityBundle.DelegateId, delegateId);
        activity.startActivity(intent);

        return true;
    }

    /**
     * Picks the translucent activity for non-fullscreen display.
     */
    private static Class<?> getTargetActivityClass(boolean fullscreen) {
        // Non-fullscreen ads use the translucent subclass so the caller shows through the dimmed
        // padding.
        return fullscreen ? MRAIDActivity.class : MRAIDActivityTranslucent.class;
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStartTime = System.currentTimeMillis();

        // Use the media stream so that the user can adjust the volume
        // to affect the mraid player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Use passed in intent data to configure webview behavior
        final Bundle extras = getIntent().getExtras();
        final String mraidUrl = extras.getString(MRAIDActivityBundle.URL);
        final String mraidHtml = extras.getString(MRAIDActivityBundle.HTML);
        final String baseUrl = extras.getString(MRAIDActivityBundle.BaseUrl);
        final int loadTimeoutSeconds = extras.getInt(MRAIDActivityBundle.LoadTimeoutSeconds, DEFAULT_LOAD_TIMEOUT);
        final int closeDelaySeconds = extras.getInt(MRAIDActivityBundle.CloseDelaySeconds, DEFAULT_CLOSE_DELAY);
        final boolean supportsInternal = extras.getBoolean(MRAIDActivityBundle.SupportsInternal, false);
        final boolean fullscreen = extras.getBoolean(MRAIDActivityBundle.Fullscreen, false);

        final String reportEventParameters = extras.getString(MRAIDActivityBundle.ReportEventParameters);
        final int reportClientId = extras.getInt(MRAIDActivityBundle.ReportClientId);
        final String reportContextParameters = extras.getString(MRAIDActivityBundle.ReportContextParameters);
        final String reportToken = extras.getString(MRAIDActivityBundle.ReportToken);
        final boolean reportImpressionEvents = extras.getBoolean(MRAIDActivityBundle.ReportImpressionEvents, false);

        mReportParameters = new MRAIDReportParameters(reportToken, reportContextParameters, reportEventParameters, reportClientId);
        mReportImpressionEvents = reportImpressionEvents;

        // Resolve the delegate from the intent.
        final int delegateId = extras.getInt(MRAIDActivityBundle.DelegateId, -1);
        mCloseOnClickThru = extras.getBoolean(MRAIDActivityBundle.CloseOnClickThru, false);
        // Missing DelegateId extra yields -1, which skips lookup and leaves mDelegate null, so the
        // load is failed below.
        if (delegateId >= 0) {
            synchronized (sDelegates) {
                // Remove the delegate as it is claimed so the static table does not keep it alive
                // after this activity; a second onCreate for the same id then finds null and fails
                // the load.
                mDelegate = sDelegates.get(delegateId);
                sDelegates.delete(delegateId);
            }
        }

        // Content and delegate are checked before any view is built; failing here marks mFailed
        // and finishes.
        if (TextUtils.isEmpty(mraidUrl) && TextUtils.isEmpty(mraidHtml)) {
            loadComplete(false);
            return;
        } else if (mDelegate == null) {
            loadComplete(false);
            return;
        }

        // turn on hardware support for transparency
        if (supportHardwareAcclerationAndTransparency()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Create the padding layout that enables background on the padded region
        mPaddingLayout = new FrameLayout(this);
        if (fullscreen) {
            mPaddingLayout.setBackgroundColor(Color.BLACK);
        } else {
            // Semi-transparent black behind the margins, with alpha 0x66 of 0xFF.
            mPaddingLayout.setBackgroundColor(Color.argb(DEFAULT_ALPHA, 0, 0, 0));
        }

        // Create a RelativeLayout container that will hold a
        // WebView and any custom view that video requests.
        mContainerLayout = new RelativeLayout(this);
        mContainerLayout.setBackgroundColor(Color.TRANSPARENT);
        final FrameLayout.LayoutParams adContainerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT,
                Gravity.CENTER);
        if (!fullscreen) {
            // Insets the ad by DEFAULT_MARGIN on each side, leaving the dimmed padding visible
            // around it.
            adContainerLayoutParams.setMargins(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN);
        }
        mPaddingLayout.addView(mContainerLayout, adContainerLayoutParams);

        // progress bar and closeButton drawn over the web view
        mProgressBar = createProgressBar(mContainerLayout);
        // Created hidden; it appears only when the close delay completes and custom close is off.
        mCloseButton = createCloseButton(mContainerLayout);

        // Add the outer layout to the view
        final FrameLayout.LayoutParams adViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(mPaddingLayout, adViewLayoutParams);

        // Create the webview and attempt to download the MRAID contents
        final int validLoadTimeoutSeconds = loadTimeoutSeconds > 0 ? loadTimeoutSeconds : DEFAULT_LOAD_TIMEOUT;
        final int validCloseDelaySeconds = closeDelaySeconds >= 0 ? closeDelaySeconds : DEFAULT_CLOSE_DELAY;

        mWebView = new MRAIDWebView(this, new MRAIDActivityMRAIDDelegate());
        mWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
        mWebView.setMRAIDInternalEnabled(supportsInternal);
        mWebView.loadMRAIDContent(new MRAIDContent(mraidUrl, baseUrl, mraidHtml));

        if (!fullscreen) {
            mWebView.enableTransparentBackground();
        }

        // Fail the interstitial if it has not loaded when the timer goes off
        mContainerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadComplete(false);
            }
        }, validLoadTimeoutSeconds * 1000);

        // Enable the close button with a delay
        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                onCloseDelayComplete();
            }
        }, validCloseDelaySeconds * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mContainerLayout != null) {
            mContainerLayout.removeAllViews();
        }

        if (mWebView != null) {
            mWebView.destroy();
        }

        // Stop playback so a video does not keep running after the activity is gone.
        if (mCustomView instanceof ZAPVideoView) {
            ((ZAPVideoView)mCustomView).stop();
            mCustomView = null;
        }

        // Covers finishes that reach onDestroy without a finishing onStop; duplicates are dropped
        // by notifyDelegateAdFinished.
        if (isFinishing()) {
            notifyDelegateAdFinished();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stopping only counts as the end of the ad when the activity is finishing, not when it is
        // merely backgrounded.
        if (isFinishing()) {
            notifyDelegateAdFinished();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // mWebView is null if onCreate returned early, so resuming then would throw.
        mWebView.onResume();

        // A video added before load is kept hidden and not restarted until the page has loaded.
        if (mLoadComplete) {
            // resume a video shown in place of the web view
            if (mCustomView instanceof ZAPVideoView) {
                ((ZAPVideoView)mCustomView).start();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();

        if (mCustomView instanceof ZAPVideoView) {
            ((ZAPVideoView)mCustomView).pause();
        }
    }

    @Override
    public void onBackPressed() {
        // Ensure that the close delay is respected
        if (mCloseDelayComplete) {
            close();
        }
    }

//////////////////////////////////////////////////////
// MRAIDActivity API & Helpers

    JSONObject getEventParameters() {
        return mReportParameters != null ? mReportParameters.eventParameters : null;
    }

    void onCloseDelayComplete() {
        mCloseDelayComplete = true;

        // If the custom close flag is set, then the close button will be hidden.
        // Before returning for this notification, the creative has already
        // been given access via the JavaScript property syncronization
        // or the "usecustomclose" event to manually close the interstitial.
        if (!mUseCustomClose) {
            // Show the close button now that the delay has passed
            mCloseButton.setVisibility(LinearLayout.VISIBLE);
            mCloseButton.bringToFront();
        }
    }

    void loadComplete(boolean success) {
        // Coupled callbacks: triggered by timer and javascript ready callback
        // Once completed, only the first callback will be honored.
        if (!mLoadComplete && !isFinishing()) {
            if (success) {
                // On a successful load, remove the progress bar.
                mDisplayTime = System.currentTimeMillis();

                if (mReportImpressionEvents) {
                    report(AdEventFactory.impression(getEventParameters()));
                }

                // Load latency, e.g. onCreate at t=1000 ms and page ready at t=3500 ms reports
                // 2500.
                final long displayTime = mDisplayTime - mStartTime;
                final AdEvent displayEvent = AdEventFactory.displayedAd(getEventParameters(), displayTime, 0);
                report(displayEvent);

                // The web view is added to the layout only on success, after the progress bar is
                // removed.
                mContainerLayout.removeView(mProgressBar);

                // Center the web view in the container view
                final RelativeLayout.LayoutParams adContainerLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                adContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mContainerLayout.addView(mWebView, adContainerLayoutParams);
                // The web view was added after the close button, so the button must be raised
                // again to stay on top.
                mCloseButton.bringToFront();

                // Show any custom view that was hidden while loading.
                if (mCustomView != null) {
                    mCustomView.setVisibility(LinearLayout.VISIBLE);
                }

                // Notify the delegate
                mDelegate.onDisplayed();
            } else {
                // Fail the load and close the activity
                mFailed = true;
                close();
            }
        }

        // Set even when the guard above skipped, so after the first call (success, failure or
        // timeout) every later loadComplete is a no-op.
        mLoadComplete = true;
    }

    void close() {
        if (!isFinishing()) {
            finish();
        }

        // Without a window no onStop or onDestroy may follow, so the delegate is told here; the
        // guard in notifyDelegateAdFinished keeps this from doubling with those callbacks.
        if (getWindow() == null) {
            // Without a window there are no further lifecycle callbacks to rely on,
            // so notify directly.
            notifyDelegateAdFinished();
        }
    }

    void notifyDelegateAdFinished() {
        // Multi-dismiss requests are expected; only the first one is honored.
        if (!mNotifiedDelegateAdFinished) {
            // An ad that ends before its page has loaded was never displayed.
            if (!mLoadComplete) {
                mFailed = true;
            }
            if (mDelegate != null) {
                // mFailed is set by a failed loadComplete or an end before any load, so a shown ad
                // always ends with onDismissed and a failed one with onFailedToDisplay.
                if (mFailed) {
                     mDelegate.onFailedToDisplay();
                } else {
                     mDelegate.onDismissed();
                }
            }

            AdEvent adEvent = null;
            if (!mFailed) {
                // Measured from mDisplayTime, set when the load succeeded, so the dismissed event
                // carries time on screen rather than time since onCreate.
                final long displayTime = System.currentTimeMillis() - mDisplayTime;
                adEvent = AdEventFactory.dismissedAd(getEventParameters(), displayTime);
            } else {
                // Failures are timed from onCreate because no display time was ever set.
                final long adFailDuration = System.currentTimeMillis() - mStartTime;
                adEvent = AdEventFactory.failedAd(getEventParameters(), adFailDuration, 0, AdEvent.FailureCause.DisplayFail, "MRAIDActivity failed to dispaly ad");
            }
            report(adEvent);
        }

        // Set outside the guard so the flag holds even if the first pass threw nothing to record;
        // later calls stay silent.
        mNotifiedDelegateAdFinished = true;
    }

    boolean showView(View view) {
        boolean result = false;
        // Only one custom view at a time; a second request while one is shown returns false and is
        // not added.
        if (!isFinishing() && mCustomView == null) {
            result = true;
            mCustomView = view;

            // Keep the custom view hidden until loading completes.
            if (!mLoadComplete) {
                view.setVisibility(View.GONE);
            }

            // Pin the custom view to the container and bring the close button to front
            final RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mContainerLayout.addView(mCustomView, containerParams);
            // Keeps the close button above the newly added custom view.
            mCloseButton.bringToFront();

            // Hide the original webView
            mWebView.setVisibility(View.GONE);
        }

        return result;
    }

    void hideView(View view, boolean completed, String errorMsg) {
        // Ignores views that are not the current custom view, so a late video callback for a
        // replaced view does nothing.
        if (!isFinishing() && view == mCustomView) {
            mCustomView = null;
            mContainerLayout.removeView(view);
            mWebView.setVisibility(View.VISIBLE);
            if (mVideoCallback != null) {
                mVideoCallback.onComplete(completed, errorMsg);
                // Cleared so the video callback fires at most once per playVideo.
                mVideoCallback = null;
            }
        }
    }

    void openURL(String url) {
        if (!isFinishing()) {
            URLRedirect redirect = new URLRedirect(url);
            // A click is reported at most once per activity, and only if the redirect actually
            // opened.
            if (redirect.open(this) && !mReportedClick) {
                mReportedClick = true;
                report(AdEventFactory.click(getEventParameters(), url));
            }

            // Closes after a click-thru whether or not the redirect opened.
            if (mCloseOnClickThru) {
                close();
            }
        }
    }

    void credit(String payload, String signature) {
        // Every credit request reaches the delegate; only the first is reported as a completion
        // event.
        mDelegate.credit(payload, signature);

        if (!mReportedCredit) {
            mReportedCredit = true;
            report(AdEventFactory.activityClientComplete(getEventParameters()));
        }
    }

    void report(String adEventType, JSONObject adParameters) {
        if (mReportParameters != null) {
            final JSONObjectBuilder parameterBuilder = new JSONObjectBuilder();
            // Base event parameters first, then the ad's own, so keys from adParameters are merged
            // over the base ones.
            parameterBuilder.copyFrom(mReportParameters.eventParameters);
            parameterBuilder.copyFrom(adParameters);
            report(new AdEvent(adEventType, parameterBuilder.getJSONObject()));
        }
    }

    void report(AdEvent adEvent) {
        // mReportParameters is set in onCreate, so events raised before that are dropped.
        if (mReportParameters != null) {
            final ReportCall reportCall = new ReportCall(this, adEvent, mReportParameters.clientId);
            reportCall.setToken(mReportParameters.token);
            reportCall.copyContextParameters(mReportParameters.contextParameters);
            reportCall.execute(new CompletionBlock<ReportResult>() {

                @Override
                public void onComplete(ReportResult result) {
                    if (!result.isSuccess()) {
                        Log.e(LOG_TAG, "Error (" + result.getErrorMessage() + ") sending events: " + result.getEvents());
                    }
                }
            });
        }
    }

    void useCustomClose(boolean useCustomClose) {
        mUseCustomClose = useCustomClose;

        // Before the delay ends the flag is only stored; onCloseDelayComplete reads it to decide
        // the button's visibility.
        if (mCloseDelayComplete) {
            if (useCustomClose) {
                mCloseButton.setVisibility(ImageButton.GONE);
            } else {
                mCloseButton.setVisibility(ImageButton.VISIBLE);
                mCloseButton.bringToFront();
            }
        }
    }

    private boolean supportHardwareAcclerationAndTransparency() {
        // Hardware acceleration flag is only set on API levels that support it.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

//////////////////////////////////////////////////////
// MRAID Delegates

    private class MRAIDActivityMRAIDDelegate extends MRAIDBaseDelegate {
        @Override
        public void onLoaded(MRAIDWebView mraidView) {
            loadComplete(true);
        }

        @Override
        public void onFailedToLoad(MRAIDWebView mraidView) {
            loadComplete(false);
        }

        @Override
        public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView mraidView) {
            return new MRAIDSupportedFeatures(MRAIDActivity.this, false);
        }

        @Override
        public boolean showView(MRAIDWebView webView, View view) {
            return MRAIDActivity.this.showView(view);
        }

        @Override
        public void hideView(MRAIDWebView webView, View view) {
            MRAIDActivity.this.hideView(view, true, null);
        }

        @Override
        public void close(MRAIDWebView mraidView) {
            MRAIDActivity.this.close();
        }

        @Override
        public void collapse(MRAIDWebView mraidView) {
            // Not implemented for this Activity
        }

        @Override
        public boolean expand(MRAIDWebView mraidView) {
            // Not implemented for this Activity
            return false;
        }

        @Override
        public void openURL(MRAIDWebView mraidView, String url) {
            MRAIDActivity.this.openURL(url);
        }

        @Override
        public void openMRAID(MRAIDWebView mraidView, String url) {
            // Not implemented for this Activity
        }

        @Override
        public boolean showFacebookRequestDialog(Map<String, String> dialogParameters, MRAIDDelegate.FacebookRequestDialogCallback callback) {
            // Not implemented for this Activity
            return false;
        }

        @Override
        public boolean playVideo(MRAIDWebView webView, String url, MRAIDDelegate.PlayVideoCallback callback) {
            final ZAPVideoView videoView = new ZAPVideoView(MRAIDActivity.this,
                    new MRAIDActivityZAPVideoViewDelegate(), Uri.parse(url));
            boolean showView = MRAIDActivity.this.showView(videoView);
            // The callback is kept only when the video view was accepted, so hideView reports to
            // the right caller.
            if (showView) {
                mVideoCallback = callback;
            }

            return showView;
        }

        @Override
        public void useCustomClose(MRAIDWebView mraidView, boolean useCustomClose) {
            MRAIDActivity.this.useCustomClose(useCustomClose);
        }

        @Override
        public void credit(MRAIDWebView mraidView, String payload, String signature) {
            MRAIDActivity.this.credit(payload, signature);
        }

        @Override
        public void report(MRAIDWebView mraidView, String adEventType, JSONObject adParameters) {
            MRAIDActivity.this.report(adEventType, adParameters);
        }
    }

//////////////////////////////////////////////////////
// ZAPVideo Delegates

    private class MRAIDActivityZAPVideoViewDelegate implements ZAPVideoViewDelegate {
        @Override
        public void onVideoDidLoad(ZAPVideoView videoView) {
            // Not implemented for this Activity
        }

        @Override
        public void onVideoFailedToLoad(ZAPVideoView videoView) {
            MRAIDActivity.this.hideView(videoView, false, "Video failed to load");
        }

        @Override
        public void onVideoDidComplete(ZAPVideoView videoView) {
            MRAIDActivity.this.hideView(videoView, true, null);
        }

        @Override
        public void videoReportQuartile(int quartile) {
            // Not used
        }

        @Override
        public void videoReportStop(long playedMs, long remainingMs) {
            // Not used
        }

        @Override
        public void onRedirectRequested(ZAPVideoView videoView) {
            // Not implemented for this Activity
        }

    }

// View factories

    private View createCloseButton(RelativeLayout lContainer) {
        ImageButton imgButton = new ImageButton(this);
        imgButton.setBackgroundDrawable(createCloseButtonDrawable());
        imgButton.setVisibility(ImageButton.GONE);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                close();
            }
        };
        imgButton.setOnClickListener(onClickListener);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lContainer.addView(imgButton, lParams);

        return imgButton;
    }

    private Drawable createCloseButtonDrawable() {
        Drawable on = ZAPImage.getCloseButtonOnDrawable(this);
        Drawable off = ZAPImage.getCloseButtonOffDrawable(this);

        StateListDrawable d = new StateListDrawable();
        // Pressed state shows the on image; focused and all other states show the off image. Order
        // matters since the first matching state wins.
        d.addState(new int[] { android.R.attr.state_pressed }, on);
        d.addState(new int[] { android.R.attr.state_focused }, off);
        d.addState(StateSet.WILD_CARD, off);

        return d;
    }

    private View createProgressBar(RelativeLayout lContainer) {
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.VISIBLE);

        // Set up the layout for the progress bar
        final RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        lContainer.addView(progressBar, progressBarLayoutParams);

        return progressBar;
    }
}
