/*
 * Builds request parameters for an ad engine method. These are a "context" object holding client,
 * connectivity, device, display, locale, telephony and wifi details, the shared client-storage
 * snapshot and caller overrides, plus a "misc" object with the client ID, the output format, and
 * an optional URL override and debug flag. After the call returns, postExecute feeds the
 * response's clientStorage updates back into AdEngineClientStorage, so later requests carry values
 * that earlier responses set. Subclasses fix the result type and the method name. The static
 * plugin name is read at construction time.
 */
package com.meldelix.sdk.zap.adengine;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.meldelix.sdk.zap.json.JSONObjectBuilder;
import com.meldelix.sdk.zap.resource.ZAPConstants;
import com.meldelix.sdk.zap.service.ApiCall;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>AdEngineMethodCall</code> is responsible for submitting a method call request to an ad
 * engine and encapsulating its result.  An <code>AdEngineMethodCall</code> consists of a method
 * name and optional parameters to send with it.
 */
public abstract class AdEngineMethodCall<Result extends AdEngineResult> extends ApiCall<Result>
{
    /**
     * Plugin names handed to ApiCall; PRODUCTION is the default until setPluginName changes it.
     */
    public interface AdEnginePlugin
    {
        String PRODUCTION = "adEngine";
        String STAGING = "adEngine-staging";
    }

    /**
     * Top-level keys of the object that getParameters returns.
     */
    interface AdEngineParameter
    {
        String Context = "context";
        String Misc = "misc";
        String OutputFormat = "outputFormat";
        String ClientId = "clientId";
        String AdEngineURLOverride = "adEngineUrlOverride";
        String DebugMode = "debugMode";
    }

    /**
     * Context keys callers may set through setContextParameter. The dotted names are single flat
     * keys in the context object, not nested paths.
     */
    public interface AdEngineContextParameter
    {
        String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        String FacebookId = "alternateUserId.facebookId";
        String ZLiveId = "alternateUserId.zLiveId";
        String GwfId = "alternateUserId.gwfId";
        String FacebookToken = "alternateUserToken.facebookToken";
        String ZLiveToken = "alternateUserToken.zliveToken";
        String GwfToken = "alternateUserToken.gwfToken";
        String AppVersion = "appClient.appVersion";
    }

    /**
     * Context keys this class fills in itself in getContext, before the caller overrides are
     * applied.
     */
    interface AdEngineInternalContextParameter
    {
        String ClientVersion = "client.version";
        String ClientType = "client.type";
        String MraidVersion = "client.mraidVersion";
        String ClientStorage = "clientStorage";
        String Connection = "device.connection";
        String ConnectionSubTypeId = "device.connectionSubTypeId";
        String AndroidId = "device.androidId";
        String Os = "device.os";
        String OsVersion = "device.osVersion";
        String Manufacturer = "device.manufacturer";
        String Model = "device.model";
        String ScreenResolution = "device.screenResolution";
        String ScreenDensity = "device.screenDensity";
        String LayoutSize = "device.layoutSize";
        String Locale = "device.locale";
        String CountryCode = "geo.countryCode";
        String UtcOffset = "client.utcOffset";
        String Carrier = "device.carrier";
        String PhoneType = "device.phoneType";
        String DeviceId = "device.deviceId";
        String IMEI = "device.imei";
        String MAC = "device.mac";
    }

    interface AdEngineValue
    {
        interface ClientType
        {
            String MobileNative = "MobileNative";
        }

        interface ConnectionType
        {
            String Wifi = "WIFI";
            String Mobile = "MOBILE";
            String NoConnection = "DISCONNECTED";
        }

        interface Os
        {
            String Android = "Android";
        }

        interface OutputFormat
        {
            String JSON = "json";
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Fields
    private final static String LOG_TAG = AdEngineMethodCall.class.getSimpleName();
    /**
     * Static and mutable, and read only by the constructor, so setPluginName affects only calls
     * constructed afterwards.
     */
    private static String PLUGIN = AdEnginePlugin.PRODUCTION;
    protected final Context mApplicationContext;
    private String mAdEngineURLOverride = null;
    private boolean mDebugMode = false;
    private final int mClientId;
    /**
     * Filled per call by the setters, and applied to the context after all the gathered values in
     * getContext.
     */
    private final JSONObjectBuilder mContextOverrides;
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes a new instance of <code>AdEngineMethodCall</code> with the
     * given method name and optional parameters.
     *
     * @param method method name.
     */
    public AdEngineMethodCall(Context context, String method, int clientId)
    {
        super(PLUGIN, method);
        // Keeping only the application context avoids holding on to an activity for the call's
        // lifetime.
        mApplicationContext = context.getApplicationContext();
        mClientId = clientId;
        mContextOverrides = new JSONObjectBuilder();
    }

    public static void setPluginName(String pluginName) {
        // A null name is ignored and the current plugin name is kept.
        if (pluginName != null) {
            PLUGIN = pluginName;
        }
    }

    // Getters & Setters
    public int getClientId()
    {
        return mClientId;
    }

    public String getAdEngineURLOverride()
    {
        return mAdEngineURLOverride;
    }

    public void setAdEngineURLOverride(String url)
    {
        mAdEngineURLOverride = url;
    }

    public void setContextParameter(String key, int value)
    {
        mContextOverrides.put(key, value);
    }

    public void setContextParameter(String key, List<String> value)
    {
        // The list is converted to a JSONArray so it is sent as an array.
        mContextOverrides.put(key, new JSONArray(value));
    }

    public void setContextParameter(String key, JSONArray value)
    {
        mContextOverrides.put(key, value);
    }

    public void setContextParameter(String key, String value)
    {
        mContextOverrides.put(key, value);
    }

    public void setContextParameter(String key, JSONObject value)
    {
        mContextOverrides.put(key, value);
    }

    public void copyContextParameters(JSONObject contextParameters)
    {
        mContextOverrides.copyFrom(contextParameters);
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    /**
     * Gets the <code>JsonObject</code> for this method call, containing the
     * method and any parameters.
     */
    public JSONObject getParameters() throws JSONException
    {
        // The context is rebuilt on every call, so device data and the storage snapshot reflect
        // the moment of the call.
        JSONObject context = getContext();
        JSONObject misc = getMisc();

        JSONObject parameters = new JSONObject();
        parameters.put(AdEngineParameter.Context, context);
        parameters.put(AdEngineParameter.Misc, misc);
        parameters.put(AdEngineParameter.OutputFormat, AdEngineValue.OutputFormat.JSON);

        // A null or empty override is left out rather than sent blank.
        if (!TextUtils.isEmpty(mAdEngineURLOverride))
        {
            parameters.put(AdEngineParameter.AdEngineURLOverride, mAdEngineURLOverride);
        }

        // The debugMode key is present only when true; false is sent as absence.
        if (mDebugMode) {
            parameters.put(AdEngineParameter.DebugMode, mDebugMode);
        }

        return parameters;
    }

    protected void addConnectionInfo(JSONObject params) throws JSONException
    {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        String connectionType;
        String connectionSubType;

        // A null active network is reported as DISCONNECTED with no subtype.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
        {
            connectionType = AdEngineValue.ConnectionType.NoConnection;
            params.put(AdEngineInternalContextParameter.Connection, connectionType);
        }
        else
        {
            int networkType = networkInfo.getType();
            switch (networkType)
            {
                case ConnectivityManager.TYPE_WIFI:
                    connectionType = AdEngineValue.ConnectionType.Wifi;
                    params.put(AdEngineInternalContextParameter.Connection, connectionType);
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    connectionType = AdEngineValue.ConnectionType.Mobile;
                    params.put(AdEngineInternalContextParameter.Connection, connectionType);

                    // Only mobile networks get a subtype, sent as the numeric subtype id in string
                    // form.
                    connectionSubType = String.valueOf(networkInfo.getSubtype());
                    params.put(AdEngineInternalContextParameter.ConnectionSubTypeId, connectionSubType);
                    break;
                default:
                    // Other network types send their type name upper-cased with Locale.US, so the
                    // result does not depend on the device locale's case rules.
                    connectionType = networkInfo.getTypeName().toUpperCase(Locale.US);
                    params.put(AdEngineInternalContextParameter.Connection, connectionType);
                    break;
            }
        }
    }

    protected void addDeviceInfo(JSONObject context) throws JSONException
    {
        context.put(AdEngineInternalContextParameter.Os, AdEngineValue.Os.Android);
        context.put(AdEngineInternalContextParameter.OsVersion, Build.VERSION.RELEASE);
        context.put(AdEngineInternalContextParameter.Manufacturer, Build.MANUFACTURER);
        context.put(AdEngineInternalContextParameter.Model, Build.MODEL);

        String androidId = Settings.Secure.getString(mApplicationContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        context.put(AdEngineInternalContextParameter.AndroidId, androidId);
    }

    protected void addDisplayMetrics(JSONObject context) throws JSONException
    {
        WindowManager wm = (WindowManager)mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // Sent as width x height in pixels, e.g. "1080x1920", with density as a dpi string such as
        // "480".
        context.put(AdEngineInternalContextParameter.ScreenResolution,
                    new StringBuilder(Integer.toString(dm.widthPixels)).append('x').append(dm.heightPixels).toString());
        context.put(AdEngineInternalContextParameter.ScreenDensity, Integer.toString(dm.densityDpi));

        // Stays -1 if reading the configuration fails. Otherwise only the size bits are kept, e.g.
        // a large screen gives "3".
        int screenLayout = -1;
        try
        {
            screenLayout = mApplicationContext.getResources().getConfiguration().screenLayout;
            screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception getting screenLayout size", e);
        }

        context.put(AdEngineInternalContextParameter.LayoutSize, Integer.toString(screenLayout));
    }

    protected void addLocaleInfo(JSONObject context) throws JSONException
    {
        Locale defaultLocale = Locale.getDefault();
        context.put(AdEngineInternalContextParameter.Locale, defaultLocale.toString());
        context.put(AdEngineInternalContextParameter.CountryCode, defaultLocale.getCountry());

        TimeZone timeZone = TimeZone.getDefault();
        // The offset includes daylight saving at the current moment, and integer division
        // truncates it. For example, +5:30 is 19800000 ms, which gives 330, and -5:00 gives -300.
        long utcOffsetInMinutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        context.put(AdEngineInternalContextParameter.UtcOffset, utcOffsetInMinutes);
    }

    protected void addTelephonyInfo(JSONObject context) throws JSONException
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service no carrier, phone type or device id keys are added.
        if (telephonyManager != null)
        {
            String carrier = telephonyManager.getNetworkOperatorName();
            context.put(AdEngineInternalContextParameter.Carrier, carrier);

            int phoneType = telephonyManager.getPhoneType();
            context.put(AdEngineInternalContextParameter.PhoneType, phoneType);

            String deviceId = telephonyManager.getDeviceId();
            context.put(AdEngineInternalContextParameter.DeviceId, deviceId);

            // The device id is repeated under the IMEI key only for GSM phones.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
            {
                context.put(AdEngineInternalContextParameter.IMEI, deviceId);
            }
        }
    }

    protected void addWifiInfo(JSONObject context) throws JSONException
    {
        // Get wifi info;
        WifiManager wifiManager = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
        // A MAC is added only when wifi is enabled and a connection info with a non-null address
        // is available.
        if (wifiManager != null && wifiManager.isWifiEnabled())
        {
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (wInfo != null)
            {
                String mac = wInfo.getMacAddress();
                if (mac != null)
                {
                    context.put(AdEngineInternalContextParameter.MAC, mac.toUpperCase(Locale.US));
                }
            }
        }
    }

    /**
     * Gets the <code>JsonObject</code> containing context info about the
     * session the request is made from.
     */
    protected JSONObject getContext() throws JSONException
    {
        JSONObject context = new JSONObject();

        // Order matters: fixed client values, then storage, then device data, and the caller
        // overrides are applied last.
        context.put(AdEngineInternalContextParameter.ClientVersion, ZAPConstants.ClientVersion);

        context.put(AdEngineInternalContextParameter.ClientType, AdEngineValue.ClientType.MobileNative);

        // get clientStorage from our singleton
        AdEngineClientStorage storage = AdEngineClientStorage.getSharedStorage(mApplicationContext);
        // getValuesAsJSON purges expired values and returns null when none remain; org.json's put
        // with a null value removes the key, so clientStorage is then left out. Values here use
        // the remote shape, one JSON string each.
        context.put(AdEngineInternalContextParameter.ClientStorage, storage.getValuesAsJSON());
        context.put(AdEngineInternalContextParameter.MraidVersion, "1.0");

        // Add connection and device info
        addConnectionInfo(context);
        addDeviceInfo(context);
        addDisplayMetrics(context);
        addLocaleInfo(context);
        addTelephonyInfo(context);
        addWifiInfo(context);

        mContextOverrides.copyTo(context);

        return context;
    }

    protected JSONObject getMisc() throws JSONException
    {
        JSONObject misc = new JSONObject();
        // Only the client ID goes into misc.
        misc.put(AdEngineParameter.ClientId, mClientId);
        return misc;
    }

    @Override
    protected void postExecute(AdEngineResult result)
    {
        // Process clientStorage
        // get clientStorage from our singleton
        AdEngineClientStorage storage = AdEngineClientStorage.getSharedStorage(mApplicationContext);
        // The updates are null when the response data was not a JSON object or had no
        // clientStorage member, and update ignores null.
        storage.update(result.getClientStorageUpdates());
    }


}
