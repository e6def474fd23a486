/*
 * Wraps the JSON object that ApiCall places under the payload's token key. It is built from a JSON
 * string, from an existing object, or from app, user and social network ids. For Facebook the auth
 * data goes in a nested session object holding the user id and access token. For other networks
 * the auth key string is stored directly as the session.
 */
package com.meldelix.sdk.zap.service;

import android.util.Log;

import com.meldelix.sdk.zap.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZAP Standard API Token.
 */

public class ApiToken 
{
	private static String LOG_TAG = ApiToken.class.getSimpleName();
	
	private final JSONObject mToken;

	private interface ApiTokenJson
	{
	    String AppId = "a",
	    	   SocialNetworkId = "n",
	    	   FacebookUserId = "user_id",
	    	   FacebookAccessToken = "access_token",
	    	   Zid = "u",
	    	   Session = "s";
	}
	
    /**
     * Returns null for a null string or unparsable JSON; the parse error is only logged.
     */
    public static ApiToken createTokenFromJSON(String tokenJSON) {
        ApiToken token = null;
        if (tokenJSON != null) {
            try {
                token = new ApiToken(new JSONObject(tokenJSON));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error parsing tokenJSON", e);
            }
        }
        return token;
    }
    
    /**
     * @param socialNetworkId The social network id. Use ApiToken.SocialNetworkId for supported values.
     * @param appId The app id.
     * @param zId The zid of the user.
     * @param socialNetworkUserId The social network user id. Only used for Facebook.
     * @param socialNetworkAuthKey The social network auth token.
     */
    public ApiToken(int socialNetworkId, String appId, String zId, String socialNetworkUserId, String socialNetworkAuthKey) {
        
        JSONObjectBuilder tokenJSON = new JSONObjectBuilder();
        tokenJSON.put(ApiTokenJson.AppId, appId);
        tokenJSON.put(ApiTokenJson.SocialNetworkId, socialNetworkId);
        tokenJSON.put(ApiTokenJson.Zid, zId);
        // Only Facebook uses socialNetworkUserId; for any other network it is ignored.
        if (socialNetworkId == SocialNetworkId.Facebook){
            JSONObjectBuilder sessionJSON = new JSONObjectBuilder();
            sessionJSON.put(ApiTokenJson.FacebookUserId, socialNetworkUserId);
            sessionJSON.put(ApiTokenJson.FacebookAccessToken, socialNetworkAuthKey);
            tokenJSON.put(ApiTokenJson.Session, sessionJSON.getJSONObject());
        }
        else{
            tokenJSON.put(ApiTokenJson.Session, socialNetworkAuthKey);
        }
        mToken = tokenJSON.getJSONObject();
    }

	/**
	 * Keeps the given object itself, so later changes to it also change this token.
	 */
	public ApiToken( JSONObject token )
	{
		mToken = token;
	}
	
	public JSONObject getToken()
	{
		return mToken;
	}
	
	@Override
	public String toString()
	{
		// String.valueOf gives "null" when the token object is null.
		return String.valueOf( mToken );
	}
	
    public interface SocialNetworkId {

    	public static final int Facebook = 1,
                                Gwf = 22,
                                Anonymous = 24,
                                ZLive = 104;
    }
}
