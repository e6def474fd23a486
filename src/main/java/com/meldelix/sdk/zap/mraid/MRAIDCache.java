package com.meldelix.sdk.zap.mraid;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.zap.execution.AsyncExecutionBlock;
import com.meldelix.sdk.zap.execution.CompletionBlock;
import com.meldelix.sdk.zap.execution.ServiceThreadPoolExecutor;

/**
 * The creatives' key/value cache (mraidinternal.cacheGet/cacheSet/cacheRemove), kept in the app's
 * preferences.
 */
public class MRAIDCache {
    private static final String SHARED_PREFS = "mraid_cache";

    private static SharedPreferences getPrefs(Context context) {
        // Every MRAIDCache uses the same private preferences file. Values therefore outlive the
        // web view and are shared by every creative.
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the value off the main thread and answers on it; null when the key has no value.
     */
    public void cacheGet(Context context, final String key, CompletionBlock<String> completionBlock) {
        // The preferences are fetched on the calling thread. Only the read runs on the shared
        // pool.
        final SharedPreferences prefs = getPrefs(context);
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new AsyncExecutionBlock<String>(completionBlock) {
            @Override
            protected String execute() {
                return prefs.getString(key, null);
            }
        });
    }

    public void cacheSet(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background. A cacheGet straight
        // after still sees the new value.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public void cacheRemove(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }
}
