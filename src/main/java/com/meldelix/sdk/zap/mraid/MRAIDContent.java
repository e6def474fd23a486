package com.meldelix.sdk.zap.mraid;

/**
 * An MRAID creative: its HTML with the base URL it is loaded under, or the URL to load.
 */
public class MRAIDContent {
    /**
     * url is used only when html is null or empty. See MRAIDWebView.loadMRAIDContent.
     */
    public final String url;
    public final String baseUrl;
    public final String html;

    public MRAIDContent(String url, String baseUrl, String html) {
        this.url = url;
        this.baseUrl = baseUrl;
        this.html = html;
    }
}
