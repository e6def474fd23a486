/*
 * Collects device and install identifiers and returns them to Unity as JSON through
 * UnityPlayer.UnitySendMessage, to the HandleCallbacks method on the MeldelixUnityCallbacks
 * object. Both public entry points run on the Activity's UI thread and echo the caller's
 * callbackKey so the Unity side can route the reply. _GetDefaultArgsFromNativeCode gathers the
 * telephony device id or serial, the Android ID, a Wi-Fi MAC address, the install referrer stored
 * by ReferralReceiver and an attribution id read from a content provider. It fills gaps in that
 * data through the static helpers, which fall back to null when a source gives nothing.
 */
package com.meldelix.MeldelixInstalltracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class MeldelixInstalltracker {

	private static final String TAG = "MeldelixInstalltracker";
	// The callback method implemented in Unity
	private static final String mUnityMethod = "HandleCallbacks";
	// Where the callback method above is defined
	private static final String mUnityObject = "MeldelixUnityCallbacks";
	/**
	 * Appended to the MAC address before hashing in getSaltedMac.
	 */
	private static final String CASPER_SALT = "YOUR_SALT_HERE";
	private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
	private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri
			.parse("content://com.facebook.katana.provider.AttributionIdProvider");

	/**
	 * Replies with {"callbackKey": key, "response": {"data": androidId}}, where the Android ID may
	 * be null.
	 */
	public static void GetAndroidId(final Activity activity, final String callbackKey) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "GetAndroidId called!!!");

				// Send the key back for the correct destination of the callback
				String android_id = Settings.Secure.getString(
						activity.getApplicationContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);
				Log.d(TAG, "*****AndroidId is: " +android_id);
				Map<String, Object> responseDictionary = new HashMap<String, Object>();
				responseDictionary.put("callbackKey", callbackKey);
				Map<String, String> data = new HashMap<String, String>();
				data.put("data", android_id);
				responseDictionary.put("response", data);

				Type typeObj = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				String responseString = new Gson().toJson(responseDictionary,
						typeObj);
				UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod,
						responseString);
			}
		});
	}
	
	/**
	 * Returns the aid column of the first row, or null when the provider, the cursor or a first
	 * row is absent; the inner finally closes the cursor even when reading throws.
	 */
	static String getAttributionId(Context context) {
        String attributionId = null;

        // The provider is exported by com.facebook.katana and may be missing,
        // so any failure while reading it is caught.
        try {
            String columns[] = { ATTRIBUTION_ID_COLUMN_NAME };
            Cursor c = null;
            try {
                c = context.getContentResolver().query(ATTRIBUTION_ID_CONTENT_URI, columns, null, null, null);
                if (c != null && c.moveToFirst()) {
                    attributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception getting facebook id:" + e.getMessage());
        }

        return attributionId;
    }
	
	public static void _GetDefaultArgsFromNativeCode(final Activity activity,
			final String callbackKey) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "_GetDefaultArgsFromNativeCode called!!!");

				Context currentContext = activity.getApplicationContext();
				// bundle identifier
				// bundle version
				// device model
				// device version
				// mobile carrier
				// imei
				// macId
				// androidId

				TelephonyManager tManager = (TelephonyManager) currentContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				String mobileCarrier = tManager.getNetworkOperatorName();
				String imei = null;
				try {
					// Without the phone permission the SecurityException is logged and imei stays
					// null in the reply.
					imei = tManager.getDeviceId();
				} catch (SecurityException e) {
					Log.w(TAG, "No access to the device id: " + e.getMessage());
				}

				String androidId = Settings.Secure.getString(
						currentContext.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				String deviceId = getRawDeviceId(currentContext);

				// Fall back on the Android ID if no device ID is available
				if (TextUtils.isEmpty(deviceId)) {
					deviceId = androidId;
				}

				// Fall back on the salted MAC address if there is no Android ID
				if (TextUtils.isEmpty(androidId)) {
					androidId = getSaltedMac(currentContext);
				}

				// Check validity of android id
				if (TextUtils.isEmpty(androidId)) {
					Log.e(TAG, "No valid device unique identifier found!");
					// there is no meaningful rescue for this error
					Map<String, Object> errorDictionary = new HashMap<String, Object>();
					errorDictionary.put("callbackKey", callbackKey);
					errorDictionary.put("responseError", "No valid device unique identifier found!");
					UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, new Gson().toJson(errorDictionary));
					return;
				}

				String zdid = getZDID(currentContext);

				// An empty zdid becomes "" so snuId and zDID are always strings.
				if (TextUtils.isEmpty(zdid)) {
					zdid = "";
				}

				// Send the key back for the correct destination of the callback
				Map<String, Object> responseDictionary = new HashMap<String, Object>();
				responseDictionary.put("callbackKey", callbackKey);
				Map<String, Object> dataDictionary = new HashMap<String, Object>();
				// getPackageInfo can throw NameNotFoundException; any exception here sends
				// responseError with its message and no response, while callbackKey is still sent.
				try {
					String bundleIdentifier = currentContext
							.getApplicationInfo().packageName;
					String bundleVersion = String.valueOf(currentContext
							.getPackageManager().getPackageInfo(
									currentContext.getApplicationInfo().packageName, 0).versionName);
					String deviceModel = Build.MODEL;

					String deviceVersion = Build.VERSION.RELEASE;
					
					String installReferrer = ReferralReceiver.getReferralString(currentContext);
					String fbAttributionId = getAttributionId(currentContext);

					dataDictionary.put("snuId", zdid);
					dataDictionary.put("zDID", zdid);
					dataDictionary.put("bundleId", bundleIdentifier);
					dataDictionary.put("appVersion", bundleVersion);
					dataDictionary.put("deviceName", deviceModel);
					dataDictionary.put("deviceVersion", deviceVersion);
					dataDictionary.put("mobileCarrier", mobileCarrier);
					dataDictionary.put("deviceId", deviceId);
					dataDictionary.put("imei", imei);
					// odin1 is the 40-character hex SHA-1 of whichever androidId survived the
					// fallbacks, so it hashes an already hashed MAC when the Android ID was empty.
					dataDictionary.put("odin1", getSHA1(androidId));
					dataDictionary.put("macId", getMacAddress(currentContext));
					dataDictionary.put("androidId", androidId);
					dataDictionary.put("installReferrer", installReferrer);
					dataDictionary.put("fbAttrId", fbAttributionId);
					responseDictionary.put("response", dataDictionary);
				} catch (Exception e) {
					e.printStackTrace();
					responseDictionary.put("responseError", e.getMessage());
				}

				Type typeObj = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				String responseString = new Gson().toJson(responseDictionary,
						typeObj);
				Log.d(TAG,
						"******sending back the _GetDefaultArgsFromNativeCode in android: "
								+ responseString);
				UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod,
						responseString);
			}
		});
	}

	/**
	 * Because useAndroidIdFirst is fixed at false, the telephony lookup always runs; the hardware
	 * serial is tried only when that gives an empty id on API level 9 or higher, and otherwise the
	 * result may be null.
	 */
	@SuppressLint("NewApi")
	static String getRawDeviceId(Context currentContext) {

		String deviceId = null;
		boolean useAndroidIdFirst = false;

		if (!useAndroidIdFirst) {
			TelephonyManager tManager = (TelephonyManager) currentContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				deviceId = tManager.getDeviceId();
			} catch (SecurityException e) {
				Log.w(TAG, "No access to the device id: " + e.getMessage());
			}

			Log.d(TAG, "TelephonyManager: deviceID - {0}, " + deviceId);
			// If no device ID is available, try the serial number, which
			// exists from API level 9 on.
			if (TextUtils.isEmpty(deviceId) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Log.d(TAG, "Trying to get serial of 2.3+ device...");
				deviceId = Build.SERIAL;
				Log.d(TAG, "SERIAL: deviceID - {0}," + deviceId);

			}
		}

		return deviceId;

	}

	/**
	 * Hashes the MAC with CASPER_SALT appended into 40 hex characters, or returns null when no MAC
	 * is reported.
	 */
	static String getSaltedMac(Context currentContext) {

		String wifiAdd = getMacAddress(currentContext);
		return TextUtils.isEmpty(wifiAdd) ? null : getSHA1(wifiAdd
				+ CASPER_SALT);
	}

	/**
	 * Retrieves the Wi-Fi MAC address for the device.
	 * 
	 * @param currentContext
	 *            The current application context.
	 * @return The MAC address reported by the Wi-Fi connection info, or null.
	 */
	static String getMacAddress(Context currentContext) {
		// Any Throwable, such as a missing permission, is logged and yields null.
		String result = null;
		try {
			WifiManager wifi = (WifiManager) currentContext
					.getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				WifiInfo connectionInfo = wifi.getConnectionInfo();
				if (connectionInfo != null) {
					result = connectionInfo.getMacAddress();
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "Error getting wifi mac address", t);
		}
		return result;

	}

	/**
	 * Compute a SHA1 hash and return it as a Hex string.
	 * 
	 * @param toHash
	 *            The String value to hash.
	 * @return The String representation of the hash.
	 */
	static String getSHA1(final String toHash) {
		if (TextUtils.isEmpty(toHash)) {
			return null;
		}

		MessageDigest digest = null;
		try {
			// An unavailable algorithm is logged and the method returns null below.
			digest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Error instantiating SHA1", e);
		}
		if (digest == null)
			return null;

		// getBytes uses the platform default charset.
		digest.update(toHash.getBytes());
		byte messageDigest[] = digest.digest();
		return byteArray2Hex(messageDigest);
	}

	private static String byteArray2Hex(byte[] messageDigest) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++) {
			// Masking with 0xFF maps a negative byte into 0 to 255, so byte -1 gives ff; byte 10
			// gives a, padded to 0a, so each byte yields exactly two digits.
			String h = Integer.toHexString(0xFF & messageDigest[i]);
			if (h.length() < 2) {
				hexString.append("0");
			}
			hexString.append(h);
		}
		return hexString.toString();

	}
	
	static String getZDID(Context currentContext) {

		String zdid = null;

		// zdid starts null, so the empty test always passes and the choice rests on API level
		// alone: the Android ID on level 9 and up, the salted MAC below.
		if (TextUtils.isEmpty(zdid) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Log.d(TAG, "Trying to get android id of 2.3+ device...");
			zdid = Settings.Secure.getString(
					currentContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			Log.d(TAG, "ZID: android id - {0}," + zdid);

		} else {
			zdid = getSaltedMac(currentContext);
		}

		return zdid;

	}
}
