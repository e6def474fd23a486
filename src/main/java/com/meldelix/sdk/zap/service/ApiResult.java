/*
 * Interprets a service reply as either data or an error type and message, and records whether that
 * error is an auth failure or an expired session. The HTTP constructor decodes the body as UTF-8
 * JSON, checks a top-level error first, then reads only the first entry of the calls array. A JSON
 * or encoding exception becomes an error named after the exception class. The second constructor
 * sets the same state directly and builds a matching HTTP response. All instance fields are final,
 * so a result does not change after construction.
 */
package com.meldelix.sdk.zap.service;

import com.meldelix.sdk.zap.network.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents call result for ZAP Standard API.
 */

public class ApiResult {
    
    private static final String CHAR_SET = "UTF-8";

    /**
     * Matches case-insensitively; a null type returns false.
     */
    public static boolean isCoreAuthException(final String inErrorType ){
        return ApiError.CoreAuthException.equalsIgnoreCase(inErrorType);        
    }
    
    public static boolean isAuthSessionExpired(final String inErrorType){
        return ApiError.AuthSessionExpired.equalsIgnoreCase(inErrorType);
    }

    private final String mErrorType, mErrorMessage;
    private final Object mData;
    private final boolean mAuthException;
    private final boolean mSessionExpired;
    
    private final SimpleHttpResponse mHttpResponse;
    
    public ApiResult( SimpleHttpResponse httpResponse )
    {
        Object responseData = null;
        String errorType = null;
        String errorMessage = null;
    	
        try
        {
            JSONObject body = httpResponse.getBodyAsJSONObject( CHAR_SET );
            
            // A null body yields type NoResponseBody with the status code and message, for example
            // "HttpResponse 500 Internal Server Error".
            if( body == null ) //Parsing error
            {
            	errorType = "NoResponseBody";
            	errorMessage = "HttpResponse " + httpResponse.getStatusCode() + " " + httpResponse.getStatusMessage();
            }
            else if( body.has( DapiResponseKey.Error ) ) // No Calls or bad top-level structure
            {
                JSONObject error = body.getJSONObject( DapiResponseKey.Error );            
                errorType = error.getString( DapiResponseKey.Type );
                errorMessage = error.getString( DapiResponseKey.Message );
            }
            else {
                
            	// Extract first call.
            	JSONObject firstCall = (JSONObject)body.getJSONArray( DapiResponseKey.Calls ).get( 0 );            	
            	
            	if( firstCall.has( DapiResponseKey.Error ) )
            	{
            		// A missing type or message key throws here, so the reported error becomes the
            		// JSONException rather than the server's error.
            		JSONObject error = firstCall.getJSONObject( DapiResponseKey.Error );            
            		errorType = error.getString( DapiResponseKey.Type );
            		errorMessage = error.getString( DapiResponseKey.Message );
            	}
            	else
            	{
            		responseData = firstCall.get( DapiResponseKey.Data );
            	}
            }
        }
        catch( JSONException e )
        {
        	// The error type becomes the exception's simple name, for example "JSONException", so
        	// neither auth flag is set.
        	errorType = e.getClass().getSimpleName();
        	errorMessage = e.getMessage();
        }
        catch( UnsupportedEncodingException e )
        {
            errorType = e.getClass().getSimpleName();
            errorMessage = e.getMessage();
        }
        
        mData = responseData;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
        // Both flags are derived once, from the final error type.
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);
        
        mHttpResponse = httpResponse;
    }

    public ApiResult( Object data, String errorType, String errorMsg )
    {
    	mData = data;
        mErrorType = errorType;
        mErrorMessage = errorMsg;
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);
        
        // With data, a 200 "OK" response with no body is built; without it, an error response is
        // built from the error type.
        if (data != null){
            mHttpResponse = new SimpleHttpResponse(HttpURLConnection.HTTP_OK, "OK", null);
        } else {
            mHttpResponse = new SimpleHttpResponse(errorType);
        }
    }
    
    public SimpleHttpResponse getHttpResponse() {
        return mHttpResponse;
    }
  
    
    public String getErrorType() {
        return mErrorType;
    }
    
    public String getErrorMessage() {
        return mErrorMessage;
    }
    
    public Object getData() {
        return mData;
    }
    
    public boolean hasData() {
        return mData != null;
    }
    
    public boolean hasCoreAuthExceptionError(){
        return mAuthException; 
    }
    
    public boolean hasAuthSessionExpiredError(){
        return mSessionExpired;
    }

    interface DapiResponseKey
    {
        String Calls = "calls",
               Data = "data",
               Error = "error",
               Type = "type",
               Message = "message";
    }
    
    interface ApiError{
        String CoreAuthException = "core.authException",
                AuthSessionExpired =  "auth.sessionExpired";        
    }
}
