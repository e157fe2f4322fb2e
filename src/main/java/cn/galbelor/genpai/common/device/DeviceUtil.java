/*
 * Lazily creates the ids on first request and reads them back from one private preferences file
 * afterwards. The synchronized methods keep two threads from each making and storing a different
 * value.
 */
package cn.galbelor.genpai.common.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.util.CryptoUtils;

import java.util.UUID;

/**
 * Per-install device ids, made once and kept in SharedPreferences; no IMEI is read.
 */
public class DeviceUtil {

    private static final String PREFS_NAME = "device";
    private static final String KEY_DID = "key_did";
    private static final String KEY_UUID = "key_uuid";

    private DeviceUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means every caller reads the same preferences
        // file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The device id: md5hex of ANDROID_ID (or of a random UUID when there is none), made once per install.
     */
    public static synchronized String getDid(Context context) {
        SharedPreferences prefs = prefs(context);
        String did = prefs.getString(KEY_DID, null);
        if (TextUtils.isEmpty(did)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // With no ANDROID_ID the result is random, so it changes whenever the stored value is
            // lost.
            did = CryptoUtils.digest(TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId);
            // apply writes to disk later but updates the in-memory value at once, so the next call
            // already sees it.
            prefs.edit().putString(KEY_DID, did).apply();
        }
        return did;
    }

    /**
     * A random UUID made once per install.
     */
    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = prefs(context);
        String uuid = prefs.getString(KEY_UUID, null);
        if (TextUtils.isEmpty(uuid)) {
            // Independent of getDid; clearing the app's data produces a new one.
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * The id the app sends as h_did: the stored override if any, else getDid (AppController.getAppDeviceId()).
     */
    public static String getDeviceId(Context context) {
        // The cast requires the application object to be an AppController.
        return ((AppController) context.getApplicationContext()).getAppDeviceId();
    }
}
