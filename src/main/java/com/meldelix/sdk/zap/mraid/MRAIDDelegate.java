package com.meldelix.sdk.zap.mraid;

import android.view.View;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What an MRAIDWebView asks of its host: load outcome, the creative's MRAID commands, and the
 * extension and internal commands.
 */
public interface MRAIDDelegate {

    interface GetContactsCallback {
        void onLoadedContacts(List<MRAIDContact> contacts, int totalContacts, boolean hasMore);

        void onComplete(int totalContacts);
    }

    interface GetContactPhotosCallback {
        void onLoadedContactPhoto(MRAIDContactPhoto photo);

        void onComplete();
    }

    interface FacebookRequestDialogCallback {
        void onComplete(String requestId, List<String> to, String errorMessage);
    }

    interface PlayVideoCallback {
        void onComplete(boolean didComplete, String errorMessage);
    }

    /**
     * onLoaded and onFailedToLoad are each called at most once per view. A view can report both.
     */
    void onLoaded(MRAIDWebView mraidView);

    void onFailedToLoad(MRAIDWebView mraidView);

    /**
     * May return null. The page's initial state then has no supports entry.
     */
    MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView mraidView);

    /**
     * The boolean return tells the caller whether the view was shown.
     */
    boolean showView(MRAIDWebView webView, View view);

    void hideView(MRAIDWebView webView, View view);

    void close(MRAIDWebView mraidView);

    void collapse(MRAIDWebView mraidView);

    boolean expand(MRAIDWebView mraidView);

    void openURL(MRAIDWebView mraidView, String url);

    void openMRAID(MRAIDWebView mraidView, String url);

    boolean playVideo(MRAIDWebView webView, String url, PlayVideoCallback callback);

    void useCustomClose(MRAIDWebView mraidView, boolean useCustomClose);

    void credit(MRAIDWebView mraidView, String payload, String signature);

    void report(MRAIDWebView mraidView, String adEventType, JSONObject adParameters);

    void toast(MRAIDWebView mraidView, String message, int duration);

    void proceed(MRAIDWebView mraidView);

    void getContacts(MRAIDWebView mraidView, int offset, int maxContacts, GetContactsCallback callback);

    void getContactPhotos(MRAIDWebView mraidView, List<String> contactIds, GetContactPhotosCallback callback);

    boolean showFacebookRequestDialog(Map<String, String> dialogParameters, FacebookRequestDialogCallback callback);
}
