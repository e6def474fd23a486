/*
 * Holds the result of a setAttributes call; both constructors pass their input unchanged to
 * AdEngineResult, and shouldRetry returns true for every result, whether or not it carries an
 * error.
 */
package com.meldelix.sdk.zap.adengine;

import com.meldelix.sdk.zap.network.SimpleHttpResponse;

/**
 * Result of an {@link com.meldelix.sdk.zap.adengine.SetAttributesCall}
 * 
 */
public class SetAttributesResult extends AdEngineResult {

    public SetAttributesResult(SimpleHttpResponse response) {
        super(response);
    }

    public SetAttributesResult(Object data, String errorType, String errorMessage) {
        super(data, errorType, errorMessage);
    }
    
    public boolean shouldRetry() {
        return true;
    }
}
