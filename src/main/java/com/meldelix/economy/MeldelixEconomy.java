package com.meldelix.economy;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.json.JSONObject;

/**
 * Abstract class definition for MeldelixEconomy operations. This is the actual
 * class that the Unity plugin will talk to - it will NOT call either
 * MeldelixEconomyGoogleImpl or MeldelixEconomyAmazonImpl directly
 * 
 */
public abstract class MeldelixEconomy {

    /**
     * Tag shared by every log call in this class and its subclasses, whether or not debug logging
     * is on.
     */
    private static final String LOG_TAG = "MeldelixEconomy";

    /**
     * Only one store implementation is live at a time. Each register call replaces whatever
     * instance was there before.
     */
    protected static MeldelixEconomy mInstance;

    /**
     * Application context
     */
    private Context mContext;

    private String mCallbackObjectName;
    private boolean mDebug;
    private boolean mInitialized;
    private String mStoreFrontType;

    /**
     * Returns the instance of this object as configured for the current market
     * segment
     * 
     * @return the registered instance, or null if none was registered
     */
    public static MeldelixEconomy getInstance() {
        // Returns null until registerForAmazon or registerForGooglePlay has been called.
        return mInstance;
    }

    /**
     * Initialize this class with an Amazon market segment. You MUST call this
     * method before getInstance()!
     * 
     * @param context
     */
    public static void registerForAmazon(Context context) {
        // The application context is stored instead of the caller's context, so the instance does
        // not keep an Activity alive.
        mInstance = new MeldelixEconomyAmazonImpl(context.getApplicationContext());
    }

    /**
     * Initialize this class with a Google market segment. You MUST call this
     * method before getInstance()!
     * 
     * @param context
     */
    public static void registerForGooglePlay(Context context) {
        mInstance = new MeldelixEconomyGoogleImpl(context.getApplicationContext());
    }

    /**
     * Activity results go only to the Google implementation. With no instance, or with the Amazon
     * one, this returns false, so the caller should treat the result as not handled.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;

        if (mInstance == null) {
            Log.w(LOG_TAG, "handleActivityResult called, but no instance yet exists");
        } else if (mInstance instanceof MeldelixEconomyGoogleImpl) {
            Log.d(LOG_TAG, "handleActivityResult called - passing to Google play for handling");
            handled = ((MeldelixEconomyGoogleImpl) mInstance).handleResult(requestCode, resultCode, data);
        } else {
            Log.d(LOG_TAG, "handleActivityResult called - ignoring because Google Play not supported");
        }

        return handled;
    }

    /**
     * Constructor.
     * 
     * @param context
     */
    public MeldelixEconomy(Context context) {
        mContext = context;
    }

    /**
     * Initializes the configuration. Must be called before startup is called.
     * 
     * @param callbackObjectName
     *            The object name in unity to send messages to
     * @param storeFrontType
     *            The store front type this is being run at
     */
    public void initialize(String callbackObjectName, String storeFrontType) {
        // logDebug only prints after enableLogging has been called, so a call made before that is
        // silent.
        logDebug("initialize method called");

        // Until this runs the callback name is null, and every message sent to Unity is dropped
        // with only an error log.
        mCallbackObjectName = callbackObjectName;
        mStoreFrontType = storeFrontType;

        // set whether or not the implementation has finalized initialization
        mInitialized = true;
        logDebug("initialize method complete");
    }

    /**
     * Called to properly destroy the instance. There should be no access to
     * this instance after this call
     */
    public void destroy() {
        logDebug("destroy method called");
        // With the callback name cleared, any later sendUnityMessage is dropped instead of
        // reaching Unity. The store listeners are not unregistered here.
        mCallbackObjectName = null;
    }

    /**
     * Enables logging. By default logging is disabled. You can enable it at
     * anytime, but it will only appear in future logger calls. Beware that
     * excessive logging can affect app performance.
     */
    public void enableLogging() {
        // There is no way to turn logging off again. logError and logWarn are gated too, so errors
        // are silent unless this has been called.
        mDebug = true;
    }

    /**
     * Start up the service or rebind to ongoing billing methods after an app
     * restart
     */
    public abstract void startup();

    /**
     * Purchase the specified item.
     * 
     * @param itemSku
     *            The item sku to purchase
     * @param variantCode
     *            The variant code
     * @param additionalProperties
     *            Any developer provided values that should be tied to this
     *            purchase
     * @param activity
     *            The activity calling the plugin
     * @param trackingId
     *            Tracking identifier passed back with the purchase messages
     */
    public abstract void purchase(String itemSku, String variantCode, String additionalProperties, Object activity, String trackingId);

    public abstract void purchaseSubscription(String itemSku, String variantCode, String additionalProperties, Object activity, String trackingId);

    /**
     * Sucessfully process a previous purchase (this should be done after
     * verifying the purchase signature)
     * 
     * @param transactionId
     *            The unique identifier for this transaction
     * @param notificationId
     *            The store supplied notification ID
     * @param signedData
     *            The signed purchase data
     * @param signature
     *            The signature of the purchase data
     */
    public abstract void closePurchase(String transactionId, String notificationId, String signedData, String signature);

    /**
     * Restores any previous purchases associated with the user logged into the
     * store
     */
    public abstract void restorePurchases();

    /**
     * Fetches item information for the comma delimited list of SKUs passed in
     * as the message.
     * 
     * @param for_item_skus
     *            comma delimited list of SKUs to fetch
     */
    public abstract void fetchItemInfo(String for_item_skus);

    /**
     * Send a message to Unity without any extra information
     * 
     * @param method
     */
    protected void sendUnityMessage(String method) {
        // The map must be mutable, because the map overload adds the store-front keys to it.
        Map<String, String> result = new HashMap<String, String>();
        sendUnityMessage(method, result);
    }

    /**
     * The JSON is built by hand and goes straight to Unity. It skips the map overload, so the
     * store-front type and library version are not added.
     */
    protected void sendUnityMessage(String method, String key, String value) {
        String message = "{" + JSONObject.quote(key) + " : " + JSONObject.quote(value) + "}";
        sendUnityMessage(method, message);
    }

    /**
     * The error payload still passes through the map overload, so it also carries the store-front
     * type and library version.
     */
    protected void sendUnityErrorMessage(String method, String errorCode, String errorMessage) {
        Map<String, String> result = new HashMap<String, String>();
        result.put(MeldelixEconomyCallbackConstants.ERROR_CODE, errorCode);
        result.put(MeldelixEconomyCallbackConstants.ERROR_MESSAGE, errorMessage);
        sendUnityMessage(method, result);
    }

    /**
     * Send a message back to Unity using JSON to serialize the supplied map
     * 
     * @param method
     * @param arguments
     */
    protected void sendUnityMessage(String method, Map<String, String> arguments) {
        // these two are part of the MECO contract, as opposed to being passed
        // in directly
        arguments.put(MeldelixEconomyCallbackConstants.STORE_FRONT_TYPE, mStoreFrontType);
        // Any caller value under these two keys is overwritten. The caller's map is changed in
        // place.
        arguments.put(MeldelixEconomyCallbackConstants.STORE_FRONT_LIB_VERSION, MeldelixEconomyCallbackConstants.MECO_NATIVE_LIB_VERSION);
        // convert the map to JSON
        String jsonData = new JSONObject(arguments).toString();
        sendUnityMessage(method, jsonData);
    }

    /**
     * Send a message to unity with providing arguments as the supplied string
     * 
     * @param method
     * @param arguments
     */
    protected void sendUnityMessage(String method, String arguments) {

        // Unity always gets a JSON object, so a null argument becomes an empty object.
        if (arguments == null) {
            arguments = EMPTY_JSON;
        }

        // When initialize has not run, or destroy has run, the message is discarded here.
        if (mCallbackObjectName == null) {
            logError("No callback object name specified to send method: " + method);
        } else {
            logDebug("Send " + method + " to " + mCallbackObjectName);
            UnityPlayer.UnitySendMessage(mCallbackObjectName, method, arguments);
        }
    }

    protected void logDebug(String message) {
        if (mDebug) {
            Log.d(LOG_TAG, message);
        }
    }

    protected void logError(String message) {
        if (mDebug) {
            Log.e(LOG_TAG, message);
        }
    }

    protected void logWarn(String message) {
        if (mDebug) {
            Log.w(LOG_TAG, message);
        }
    }

    /**
     * Like the other log helpers, this prints nothing unless enableLogging has been called.
     */
    protected void logError(String message, Throwable t) {
        if (mDebug) {
            Log.e(LOG_TAG, message, t);
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected boolean isInitialized() {
        return mInitialized;
    }

    protected boolean isDebug() {
        return mDebug;
    }

    /**
     * Formats a Date as an ISO8601 string.
     * 
     * @param date
     *            The date We wish to format.
     * @return Date Formatted as AN ISO8601 string.
     */
    protected String dateToISO8601(Date date) {
        // A null date gives a null string, not an exception.
        if (date == null) {
            return null;
        }
        // Fields are read in GMT to match the trailing "Z". Values in the device's local zone
        // would carry the wrong offset.
        SimpleTimeZone gmt = new SimpleTimeZone(0, "GMT");
        StringBuilder sb = new StringBuilder();
        Calendar cal = new GregorianCalendar(gmt);

        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;// 0 indexed
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        sb.append(year);
        sb.append("-");

        // Each field below one digit is zero-padded to two, e.g. 2013-03-05T07:04:09Z.
        // Milliseconds are dropped, and the year is not padded.
        if (month < 10) {
            sb.append("0");
        }

        sb.append(month);
        sb.append("-");

        if (day < 10) {
            sb.append("0");
        }

        sb.append(day);
        sb.append("T");

        if (hour < 10) {
            sb.append("0");
        }

        sb.append(hour);
        sb.append(":");

        if (min < 10) {
            sb.append("0");
        }

        sb.append(min);
        sb.append(":");

        if (sec < 10) {
            sb.append("0");
        }

        sb.append(sec);
        sb.append("Z");
        return sb.toString();
    }

    /**
     * Used when a message has no payload, so Unity never receives a null argument.
     */
    private static final String EMPTY_JSON = "{}";
}
