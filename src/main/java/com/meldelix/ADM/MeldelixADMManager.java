package com.meldelix.ADM;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridges ADM registration to Unity; every result is sent as JSON to
 * MeldelixUnityCallbacks.HandleCallbacks, tagged with the caller's callback key.
 */
public class MeldelixADMManager {
    private static final String TAG = "MeldelixADM";
    private static final String mUnityObject = "MeldelixUnityCallbacks" ;
    private static final String mUnityMethod = "HandleCallbacks";
    static ADM adm = null;

    /**
     * Set on each register call and read later by the service callbacks; if register runs twice
     * before onRegistered arrives, the answer carries the latest key.
     */
    static String registerCallbackKey;

    public static void _RegisterForADM(final Activity activity, final String callbackKey) {
    activity.runOnUiThread(new Runnable() {
        public void run() {

            boolean isAdmSupported = false;
            Log.d(TAG, "******Calling _RegisterForADM");
            String registrationId;

            try {
                // Throws ClassNotFoundException when the ADM library is missing, which goes to the
                // catch and then to the "not supported" reply.
                Class.forName("com.amazon.device.messaging.ADM");
                // Stored before registering, because sendRegistrationId may run from the service
                // before this method returns.
                registerCallbackKey = callbackKey;
                if (adm == null) {
                    adm = new ADM(activity);
                }
                if (adm.isSupported()) {

                    //Get registration id
                     registrationId = adm.getRegistrationId();
                    if (registrationId == null) {
                        Log.d(TAG, "Start ADM Register");
                        //initialize when there is none
                        adm.startRegister(); //onRegistered is called and the call-back to Unity happens from MeldelixADMIntentService
                    }
                    else
                    {
                        Log.d(TAG, "ADM already have Registration Id :"+registrationId);
                        sendRegistrationId(registrationId);
                        }

                    isAdmSupported = true;
                    }
                }catch ( Exception e ) {
                    Log.e (TAG, "ADM register failed");
                    e.printStackTrace () ;
                }
                // Reached both on an unsupported device and on any exception, so Unity gets the
                // same error text in both cases.
                if (!isAdmSupported)
                {
                    Log.d (TAG, "You cannot register for ADM since the device is not supported") ;

                    Map<String, Object> responseDictionary = new HashMap<String, Object> ();
                    responseDictionary.put("callbackKey", callbackKey);
                    responseDictionary.put("responseError", "You cannot register for ADM since the device is not supported");
                    Type typeObj = new TypeToken<HashMap<String, Object>>() {}.getType();
                    Gson gson = new Gson();

                    //...then we call gson.toJson
                    String responseString = gson.toJson(responseDictionary, typeObj);
                    Log.d(TAG, "******sending back the registrationId after registering with ADM: " + responseString);
                    UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
                }
            }
        });
    }

    //call from MeldelixADMIntentService
    public static void sendRegistrationId(String regId) {
        Map<String, Object> responseDictionary = new HashMap<String, Object>();
        responseDictionary.put ("callbackKey", registerCallbackKey);
        Map<String, String> responseData = new HashMap<String, String> ();
        responseData.put ("deviceToken", regId);
        responseData.put ("transport", "ADM");
        responseDictionary.put ("response", responseData);

        Type typeObj = new TypeToken<HashMap<String, Object>>() {}.getType () ;
        Gson gson = new Gson ();

        //...then we call gson.toJson
        String responseString = gson.toJson(responseDictionary, typeObj);
        Log.d (TAG, "******sending back the registrationId after registering with ADM: " + responseString) ;
        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
    }

    //call from MeldelixADMIntentService
    public static void sendRegistrationError(String errorMessage){
        Map<String, Object> responseDictionary = new HashMap<String, Object>();
        responseDictionary.put ("callbackKey", registerCallbackKey);
        responseDictionary.put("responseError", errorMessage);

        Type typeObj = new TypeToken<HashMap<String, Object>>() {}.getType();
        Gson gson = new Gson();

        //...then we call gson.toJson
        String responseString = gson.toJson(responseDictionary, typeObj);
        Log.d(TAG, "******sending back the registration error after registering with ADM: " + responseString);
        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
    }
}
