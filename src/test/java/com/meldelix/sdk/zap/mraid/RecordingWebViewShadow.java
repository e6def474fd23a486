package com.meldelix.sdk.zap.mraid;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL a web view loads (the bridge's javascript: calls among them) and the last web view used. */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {
    /**
     * Static, so shared by every web view and test. setUp clears it.
     */
    static final List<String> urls = new ArrayList<String>();
    /**
     * The web view that loaded most recently; the tests reach the activity's view through it.
     */
    static WebView last;

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        last = real;
        urls.add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Not added to urls. Tests read the data through getLastLoadDataWithBaseURL.
        last = real;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
