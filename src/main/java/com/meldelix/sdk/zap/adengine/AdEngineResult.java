package com.meldelix.sdk.zap.adengine;

import com.meldelix.sdk.zap.network.SimpleHttpResponse;
import com.meldelix.sdk.zap.service.ApiResult;

import org.json.JSONObject;

/**
 * <code>AdEngineResult</code> encapsulates the result of an
 * <code>AdEngineMethodCall</code> and includes helper methods for dealing with
 * the JsonResult data.
 */
public class AdEngineResult extends ApiResult
{
    interface AdEngineResultKey
    {
        String ClientStorage = "clientStorage";
    }

    // Fields
    private final boolean mIsSuccess;
    private final JSONObject mClientStorageUpdates;

    /**
     * Initializes a new instance of <code>AdEngineResult</code> with the given
     * data object and error details.
     *
     * @param data the underlying data object to wrap.
     */
    public AdEngineResult(Object data, String error, String message)
    {
        super(data, error, message);

        // Only a JSON object payload counts as success; any other data leaves no storage updates.
        mIsSuccess = data instanceof JSONObject;
        mClientStorageUpdates = mIsSuccess ? readClientStorageUpdates((JSONObject)data) : null;
    }

    public AdEngineResult(SimpleHttpResponse httpResponse)
    {
        super(httpResponse);

        Object data = this.getData();

        mIsSuccess = data instanceof JSONObject;
        mClientStorageUpdates = mIsSuccess ? readClientStorageUpdates((JSONObject)data) : null;
    }

    // Getters
    public JSONObject getClientStorageUpdates()
    {
        return mClientStorageUpdates;
    }

    public boolean isSuccess()
    {
        return mIsSuccess;
    }

    /**
     * Returns null when the "clientStorage" object is absent or is not an object.
     */
    public static JSONObject readClientStorageUpdates(JSONObject data)
    {
        return data.optJSONObject(AdEngineResultKey.ClientStorage);
    }
}
