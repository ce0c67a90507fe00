/*
 * Derives a device identifier string by trying several sources in a fixed order until one gives a
 * non-null value. getDeviceIdDirectly runs the chain: on API 29 and later a Widevine MediaDrm
 * check, and on older releases the telephony device ID. It then tries the WiFi MAC address, then
 * the Android ID, and finally a random UUID; getDeviceID wraps the chain with logging. The
 * telephony, WiFi and Android ID values are turned into name-based UUID strings, and those three
 * lookups go through the Context given to the constructor.
 */
package com.privofen.ncg2;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceManagerEx {
	private static final String TAG = "NCG_DeviceManagerEx";
    private static final String WIDEVINE_SECURITY_LEVEL_1 = "L1";
    private static final String WIDEVINE_SECURITY_LEVEL_3 = "L3";
    /**
     * Key passed to MediaDrm.getPropertyString to read the level that is compared against L1.
     */
    private static final String SECURITY_LEVEL_PROPERTY = "securityLevel";

    Context mContext = null;

    public DeviceManagerEx(Context ctx) {
        mContext = ctx;
    }

    /**
     * get DeviceID
     *
     * @return device ID, throws RuntimeException if none could be obtained
     */
    public String getDeviceID() {
        Log.d(TAG, "[getDeviceID] getDeviceIdDirectly() ++");
        String newDeviceID = getDeviceIdDirectly();
        Log.d(TAG, "[getDeviceID] getDeviceIdDirectly() --");
        if (newDeviceID == null) {
            Log.d(TAG, "[getDeviceID] getDeviceIdDirectly() cannot get deviceid");
            throw new RuntimeException("Cannot get DeviceID");
        }

        Log.d(TAG, "[getDeviceID] return : " + newDeviceID);
        return newDeviceID;
    }

    public String getDeviceIdDirectly() {

        String newDeviceID = null;

        // 1. Widevine (API 29+) or Telephony
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // UnsupportedSchemeException on a device without the scheme, or any other failure, is
            // swallowed here, which leaves null so the WiFi step runs next.
            try {
                newDeviceID = getWidevineUUID();
            } catch (Exception e) {
            }
        } else {
            // A SecurityException from this call is rethrown and not caught here, so it ends the
            // chain before the later fallbacks run.
            newDeviceID = getDeviceIdOfTelephony();
        }

        // 2. Android WiFi
        if (newDeviceID == null) {
            newDeviceID = getDeviceIdOfWifi();
        }

        // 3. Android ID
        if (newDeviceID == null) {
            newDeviceID = getDeviceIdOfAndroidID();
        }

        // 4. Make UUID
        if (newDeviceID == null) {
            // This last step never yields null, but the value is generated fresh and not kept by
            // this class, so two calls that reach here return different IDs.
            newDeviceID = UUID.randomUUID().toString();
        }

        return newDeviceID;
    }


    public String getDeviceIdOfAndroidID() {
        String androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidID == null) {
            return null;
        }

        // Skip this fixed Android ID value
        if ("9774d56d682e549c".equals(androidID)) {
            return null;
        }

        try {
            // nameUUIDFromBytes builds an MD5-based (version 3) UUID from the UTF-8 bytes, so a
            // given Android ID always gives the same 36-character string instead of the raw value.
            androidID = UUID.nameUUIDFromBytes(androidID.getBytes("utf8")).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            androidID = null;
        }
        return androidID;
    }

    public String getDeviceIdOfTelephony() {
        TelephonyManager telephonyManager;
        String newDeviceID = null;
        try {
            telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            newDeviceID = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            throw e;
        }

        if (newDeviceID == null) {
            return null;
        }

        // Skip the all-zero placeholder ID
        if ("000000000000000".equals(newDeviceID)) {
            return null;
        }

        try {
            // Hashed the same way as the Android ID, so both fallbacks return IDs in UUID format.
            newDeviceID = UUID.nameUUIDFromBytes(newDeviceID.getBytes("utf8")).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            newDeviceID = null;
        }

        return newDeviceID;
    }

    public String getDeviceIdOfWifi() {
        // When the WiFi service is absent the method returns null and the Android ID step is tried
        // next.
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiMan != null) {
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            String strMacAddress = wifiInfo.getMacAddress();
            strMacAddress.replace("-", "");

            String newDeviceID;

            try {
                // The MAC string is hashed into a name-based UUID; any exception during hashing is
                // caught and gives null.
                newDeviceID = UUID.nameUUIDFromBytes(strMacAddress.toString().getBytes("utf8"))
                        .toString();
            } catch (Exception e) {
                e.printStackTrace();
                newDeviceID = null;
            }
            return newDeviceID;
        } else {
            return null;
        }
    }

    public final String getDeviceModel() {
        String str = android.os.Build.MODEL;
        // Spaces become underscores, so a model "Model X 2" is returned as "Model_X_2".
        str = str.replace(" ", "_");

        return str;
    }

    /**
     * Creates a Widevine MediaDrm and reads its security level. The scheme UUID's string is
     * returned only when the level is exactly L1; any other value, null included, gives null.
     * Throws UnsupportedSchemeException when the device lacks the scheme.
     */
    @RequiresApi(api = 29)
    public String getWidevineUUID() throws UnsupportedSchemeException {
        // Common uuid for all Widevine systems.
        final UUID WIDEVINE_UUID =
                new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);

        MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
        String securityLevel = wvDrm.getPropertyString(SECURITY_LEVEL_PROPERTY);
        Log.d(TAG, "Secure Property : " + securityLevel);

        /**
         * Widevine requires manual checking whether security level is L1.
         * If not we set to null because we need to be sure L1 was used to get deviceID.
         */
        if (!WIDEVINE_SECURITY_LEVEL_1.equals(securityLevel)) {
            // Closed before returning null so the DRM object is released on this path as well as
            // on the L1 path.
            wvDrm.close();
            return null;
        }

        wvDrm.close();
        return WIDEVINE_UUID.toString();
    }

}
