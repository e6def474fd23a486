package com.meldelix.sdk.zap.mraid.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens a URL in the app that handles it.
 */
public class URLRedirect {
    private static final String LOG_TAG = URLRedirect.class.getSimpleName();

    private final String mUrl;

    public URLRedirect(String url) {
        mUrl = url;
    }

    /**
     * @return true when an app took the URL
     */
    public boolean open(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.w(LOG_TAG, "No app opens " + mUrl);
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(LOG_TAG, "Unable to open " + mUrl, e);
            return false;
        }
    }
}
