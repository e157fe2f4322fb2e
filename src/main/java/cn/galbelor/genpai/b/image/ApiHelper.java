/*
 * Builds the common fields sent with API requests and the URLs for the API, file and share hosts.
 * The fields combine the app version, build data, device id, network type, channel, account id,
 * token and the current time in milliseconds. The version is looked up once and then kept in a
 * static field shared by both methods that build fields. Each URL builder puts a scheme and host
 * before a path, using a fixed host unless the genpai.server property is set.
 */
package cn.galbelor.genpai.b.image;

import android.os.Build;
import android.text.TextUtils;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.util.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {

    /**
     * Null until the first call that builds the common fields looks up the version name; after
     * that the lookup is skipped for the rest of the process.
     */
    private static String cachedAppVersion = null;
    private static String uploadHost = "ugc.test.videoapp.example";
    private static String testHost = "test.videoapp.example";
    /**
     * Host that takes the place of each "$$" in share URLs when genpai.server is unset.
     */
    private static String shareHost = "upshare.videoapp.example";

    /**
     * Writes into the given object in place, replacing any keys it already has. A JSONException is
     * swallowed, leaving only the fields put before it.
     */
    public static void addCommonParams(JSONObject json) {
        if (cachedAppVersion == null) {
            cachedAppVersion = ImageUtils.getVersionName(AppController.getInstance());
        }
        try {
            json.put("h_av", cachedAppVersion);
            json.put("h_dt", 0);
            json.put("h_os", Build.VERSION.SDK_INT);
            json.put("h_model", Build.MODEL);
            json.put("h_did", AppController.getInstance().getAppDeviceId());
            json.put("h_nt", ImageUtils.getNetworkType(AppController.getInstance()));
            json.put("h_m", AccountManager.getInstance().getMid());
            json.put("h_ch", ImageUtils.getChannel(AppController.getInstance()));
            // Read again on every call, so two objects built at different moments differ in this
            // field.
            json.put("h_ts", System.currentTimeMillis());
            json.put("h_app", "genpai");
            json.put("token", AccountManager.getInstance().getToken());
        } catch (JSONException ignore) {}
    }

    /**
     * Same fields as addCommonParams, put into a new object and returned as its JSON text.
     */
    public static String getCommonParamsString() {
        JSONObject json = new JSONObject();
        if (cachedAppVersion == null) {
            cachedAppVersion = ImageUtils.getVersionName(AppController.getInstance());
        }
        try {
            json.put("h_av", cachedAppVersion);
            json.put("h_dt", 0);
            json.put("h_os", Build.VERSION.SDK_INT);
            json.put("h_model", Build.MODEL);
            json.put("h_did", AppController.getInstance().getAppDeviceId());
            json.put("h_nt", ImageUtils.getNetworkType(AppController.getInstance()));
            json.put("h_m", AccountManager.getInstance().getMid());
            json.put("h_ch", ImageUtils.getChannel(AppController.getInstance()));
            json.put("h_ts", System.currentTimeMillis());
            json.put("h_app", "genpai");
            json.put("token", AccountManager.getInstance().getToken());
        } catch (JSONException ignore) {}
        return json.toString();
    }

    public static String getUploadHost() {
        // The system property genpai.server (host:port) points the app at another server.
        String server = System.getProperty("genpai.server");
        // The result is a bare host, or host:port, with no scheme.
        return server != null ? server : "upapi.videoapp.example";
    }

    public static String getApiUrl(String path) {
        return "https://" + getUploadHost() + path;
    }

    /**
     * Uses the same property as getUploadHost, but with its own fallback host and the http scheme.
     */
    public static String getFileUrl(String path) {
        String server = System.getProperty("genpai.server");
        return "http://" + (server != null ? server : "file.videoapp.example") + path;
    }

    public static JSONObject createCommonParams() {
        JSONObject json = new JSONObject();
        addCommonParams(json);
        return json;
    }

    public static String replaceShareHost(String url){
        // Replaces every "$$" with the share host; null or empty input is returned unchanged.
        // The system property genpai.server (host:port, plain HTTP) replaces the share host too.
        String server = System.getProperty("genpai.server");
        // The scheme swap has to run before "$$" is replaced, because afterwards the marker it
        // matches on is gone.
        if (server != null && !TextUtils.isEmpty(url)) {
            return url.replace("https://$$", "http://$$").replace("$$", server);
        }
        return !TextUtils.isEmpty(url)?url.replace("$$", shareHost):url;
    }

    public static String getVideoUrl(final long pid){
        return replaceShareHost("https://$$/video/" + pid);
    }
}
