/*
 * Sends one plugin method call as a form-encoded POST to the service URL and turns the reply into
 * a typed result. A subclass supplies the JSON arguments through getParameters and builds its
 * result type in createResult. execute wraps the arguments in a payload via buildRequestBody and
 * runs the request on an executor. The reply then passes through createResult, postExecute and
 * finally the caller's completion block. The static default URL is copied into each call when it
 * is constructed, so changing it affects only calls created afterwards.
 */
package com.meldelix.sdk.zap.service;

import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.zap.execution.CompletionBlock;
import com.meldelix.sdk.zap.execution.MainThreadExecutor;
import com.meldelix.sdk.zap.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.zap.network.SimpleHttpRequest;
import com.meldelix.sdk.zap.network.SimpleHttpResponse;
import com.meldelix.sdk.zap.network.URLEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call client for ZAP Standard API.
 */

public abstract class ApiCall<Result extends ApiResult> {

    public static final String MELDELIX_API_URL = "https://api.games-service.example";   
    public static final String DAPI_VERSION = "1.2";

	private static String DEFAULT_URL = MELDELIX_API_URL;

	public static String getDefaultURL() {
		return DEFAULT_URL;
	}

	/**
	 * Null or empty values are ignored, so the default URL can never be cleared.
	 */
	public static void setDefaultURL(String url) {
		if (!TextUtils.isEmpty(url)) {
			DEFAULT_URL = url;
		}
	}
    
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final String HTTP_METHOD = "POST";
    private static final String LOG_TAG = ApiCall.class.getSimpleName();

    private final String mPlugin;
    private final String mMethod;
    private ApiToken mToken;
    /**
     * Read at construction; setURL overrides it for this call only.
     */
    private String mURL = DEFAULT_URL;

    public ApiCall(String plugin, String method) {
        mPlugin = plugin;
        mMethod = method;
    }
    
    public String getPlugin()
    {
        return mPlugin;
    }

    public String getMethod()
    {
        return mMethod;
    }

    public ApiToken getToken() {
        return mToken;
    }
    
    public void setToken(ApiToken mToken) {
        this.mToken = mToken;
    }
    
    public String getURL() {
        return mURL;
    }
    
    public void setURL(String mURL) {
        this.mURL = mURL;
    }
    
    public abstract JSONObject getParameters() throws JSONException;
    
    public abstract Result createResult( SimpleHttpResponse httpResponse );

    /**
     * Runs after createResult and before the caller's completion block, so a subclass can act on
     * the result first.
     */
    protected void postExecute( Result result ) {
    	// No-op by default.
    }
    
    public SimpleHttpRequest execute( CompletionBlock<Result> completionBlock )
    {
    	return execute( ServiceThreadPoolExecutor.getSharedThreadPool(), completionBlock );
    }

    /**
     * An exception while building the body or starting the request is logged and turned into an
     * error response posted to the main thread. The completion block therefore still runs once
     * through createResult. The request object is returned in both cases.
     */
    public SimpleHttpRequest execute( Executor executor, final CompletionBlock<Result> completionBlock ) {

    	CompletionBlock<SimpleHttpResponse> requestCompletionBlock = new CompletionBlock<SimpleHttpResponse>() {
			@Override
			public void onComplete(SimpleHttpResponse response) {
				Result result = createResult( response );
				postExecute( result );
				completionBlock.onComplete( result );
			}
		};

        SimpleHttpRequest httpRequest = new SimpleHttpRequest( mURL, HTTP_METHOD );
        try
        {
            URLEncodedForm body = buildRequestBody();
            httpRequest.setBody( body.getBytes(), CONTENT_TYPE );
            httpRequest.execute( executor, requestCompletionBlock);
        }
        catch( Exception e )
        {
            Log.w(LOG_TAG, "Exception creating httpRequest for call " + mPlugin + "." + mMethod, e );
			MainThreadExecutor.postResult( new SimpleHttpResponse( e.getMessage() ), requestCompletionBlock );
        }
        return httpRequest;
    }
    
    /**
     * For plugin "user" and method "get" the payload is
     * {"c":[{"m":"user.get","al":{...}}],"t":{...}}, with the token key present only when a token
     * is set; the form then carries v=1.2 and p=that JSON text.
     */
    protected URLEncodedForm buildRequestBody() throws JSONException, UnsupportedEncodingException {

        // Get the calling parameter JSONObject
        JSONObject parameters = getParameters();
        
        JSONObject call = new JSONObject();
        call.put( DapiMethodCallParameter.Method, mPlugin + '.' + mMethod );
        call.put( DapiMethodCallParameter.Args, parameters );
        
        JSONArray callsArray = new JSONArray();
        callsArray.put( call );
        
        JSONObject payload = new JSONObject();       
        payload.put( DapiMethodCallParameter.Calls, callsArray );
        
        if( mToken != null )
        {
            payload.put( DapiMethodCallParameter.Token, mToken.getToken() );
        }
        
        URLEncodedForm body = new URLEncodedForm();
        body.append( DapiMethodCallParameter.Version, DAPI_VERSION );
        body.append( DapiMethodCallParameter.Payload, payload.toString() );

        return body;
    }

    interface DapiMethodCallParameter
    {
        String Version = "v",
               Payload = "p",
               Calls =  "c",
               Method = "m",
               Args = "al",
               Token = "t";
    }
}
