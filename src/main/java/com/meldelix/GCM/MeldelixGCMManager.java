package com.meldelix.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers with GCM for Unity and caches the id in SharedPreferences keyed by the app
 * versionCode.
 */
public class MeldelixGCMManager {
    private static final String TAG = "MeldelixGCM";
    private static final String mUnityObject = "MeldelixUnityCallbacks" ;
    private static final String mUnityMethod = "HandleCallbacks";

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    static GoogleCloudMessaging gcm = null ;

    public static void _RegisterForGCM(final Activity activity, final String senderId, final String callbackKey){

        activity.runOnUiThread(new Runnable() {

            public void run()
            {
                Log.d(TAG, "******Calling _RegisterForGCM");
                if (checkPlayServices(activity)) {

                    Log.d (TAG, "******checkPlayServices is available") ;
                    String registrationId = getRegistrationId(activity) ;
                    Log.d (TAG, "******registrationId from getRegistrationId in sharedpreferences is: " + registrationId) ;
                    // A cached id that is still valid is sent back as it is; only the empty case
                    // triggers registration.
                    if(registrationId.isEmpty()) {
                        registerInBackground(activity, senderId, callbackKey);
                    } else {
                        Map<String, Object> responseDictionary = new HashMap<String, Object> ();
                        responseDictionary.put("callbackKey", callbackKey);
                        Map<String, String> responseData = new HashMap<String, String> ();
                        responseData.put("deviceToken", registrationId);
                        responseDictionary.put("response", responseData);
                        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, new Gson().toJson(responseDictionary));
                    }
                } else {
                    Log.d (TAG, "You cannot register for GCM since the device is not supported") ;

                    Map<String, Object> responseDictionary = new HashMap<String, Object> ();
                    responseDictionary.put("callbackKey", callbackKey);
                    responseDictionary.put("responseError", "You cannot register for GCM since the device is not supported");
                    Type typeObj = new TypeToken<HashMap<String, Object>>() {}.getType();
                    Gson gson = new Gson();

                    //...then we call gson.toJson
                    String responseString = gson.toJson(responseDictionary, typeObj);
                    Log.d(TAG, "******sending back the registrationId after registering with GCM: " + responseString);
                    UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
                }
            }});
    }

    /**
     * gcm.register blocks on the network, so it runs in doInBackground; onPostExecute sends the
     * result on the UI thread.
     */
    static void registerInBackground(final Activity activity, final String senderId, final String callbackKey) {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Map<String, Object> doInBackground(Object... params) {

                Map<String, Object> responseDictionary = new HashMap<String, Object> () ;
                responseDictionary.put ("callbackKey", callbackKey) ;

                String registrationId ;

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance (activity.getApplicationContext ()) ;
                    }
                    // On success the reply has "response" with "deviceToken", but no "transport"
                    // key, unlike the ADM reply.
                    registrationId = gcm.register (senderId) ;
                    Log.d (TAG, "******registrationId from gcm.register is: " + registrationId) ;
                    Log.d (TAG, "******storing registrationId in sharedpreferences") ;
                    // Stored before replying, so later calls in this app version skip
                    // registration.
                    storeRegistrationId (activity, registrationId) ;
                    Map<String, String> responseData = new HashMap<String, String> () ;
                    responseData.put ("deviceToken", registrationId) ;
                    responseDictionary.put ("response", responseData) ;
                } catch (IOException ex) {
                    // Only IOException is caught; any other failure ends the task without a reply
                    // to Unity.
                    responseDictionary.put ("responseError", "Error while registering for GCM: " + ex.getMessage ()) ;
                }

                return responseDictionary ;
            }

            @Override
            protected void onPostExecute (Object msg) {

                Type typeObj = new TypeToken<HashMap<String, Object>>() {
                }.getType () ;
                Gson gson = new Gson () ;
                //...then we call gson.toJson
                String responseString = gson.toJson (msg, typeObj) ;
                Log.d (TAG, "******sending back the registrationId after registering with GCM: " + responseString) ;
                UnityPlayer.UnitySendMessage (mUnityObject, mUnityMethod, responseString) ;
            }
        } ;
        // These arguments are unused; the task reads the captured final variables instead.
        task.execute(activity, senderId, callbackKey);
    }

    static boolean checkPlayServices(Activity activity) {
        //First check if the Google Play application
        //exists on this device and that the
        //device contains the pre-requisite Google Play APIs.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS counts as unsupported, even errors the user could resolve;
        // nothing is shown to the user here.
        if (resultCode == ConnectionResult.SUCCESS) {
            // Google play services are available
            return  true;
        } else {
            // That device is not supported
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
                Log.i(TAG, "UserrecoverableError in Google Playservices: " + resultCode);
            }
            else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
    }

    static String getRegistrationId(Activity activity) {

        //Checks if a GCM Id has been stored.
        final SharedPreferences prefs = getGCMPreferences(activity);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // If a regId exists, but the stored appVersion does not
        // match the current build of the application, consider
        // it invalid.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(activity);
        // An app update makes the cached id count as missing, so the next call registers again.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    static void storeRegistrationId (Activity activity, String regId) {

        final SharedPreferences prefs = getGCMPreferences(activity);
        int appVersion = getAppVersion(activity);
        Log.i(TAG, "Saving regId: " + regId + " on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously, which runs on the AsyncTask thread here.
        editor.commit();
    }
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences (Activity activity) {

        //Uses a private shared preference file named after the package.
        return activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Activity activity) {
        try {
            Context context = activity.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
