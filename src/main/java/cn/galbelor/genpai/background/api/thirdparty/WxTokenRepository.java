/*
 * Builds the WeChat OAuth access-token request URL from an authorization code and the app
 * credentials, logs it with the secret masked, and passes it to the Retrofit service, returning
 * the response stream unsubscribed.
 */
package cn.galbelor.genpai.background.api.thirdparty;

import android.util.Log;

import cn.galbelor.appbase.network.HttpEngine;

import rx.Observable;

public class WxTokenRepository {
    private static final String TAG = WxTokenRepository.class.getSimpleName();
    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    private static final String WEIXIN_SECRET_KEY = "YOUR_WEIXIN_SECRET_KEY";
    private ThirdPartyService service;

    public WxTokenRepository() {
        service = HttpEngine.getInstance().create(ThirdPartyService.class);
    }

    /**
     * The code is appended without URL encoding, and no request is sent until the returned
     * Observable is subscribed.
     */
    public Observable<String> fetchWxToken(String code) {
        StringBuilder sbWxUrl = new StringBuilder();
        // The system property genpai.server (host:port) sends the token request to that server.
        String server = System.getProperty("genpai.server");
        // With no property set, the request goes over HTTPS to the WeChat host. A host given in
        // the property is reached over plain HTTP.
        sbWxUrl.append(server != null ? "http://" + server : "https://api.weixin.qq.com");
        sbWxUrl.append("/sns/oauth2/access_token?");
        sbWxUrl.append("appid=");
        sbWxUrl.append(WEIXIN_APP_ID);
        sbWxUrl.append("&");
        sbWxUrl.append("secret=");
        sbWxUrl.append(WEIXIN_SECRET_KEY);
        sbWxUrl.append("&");
        sbWxUrl.append("code=");
        sbWxUrl.append(code);
        sbWxUrl.append("&");
        sbWxUrl.append("grant_type=authorization_code");
        // 日志中不输出secret
        Log.i(TAG, sbWxUrl.toString().replace(WEIXIN_SECRET_KEY, "***"));
        return service.getWXTokenInfo(
                sbWxUrl.toString()
        );
    }
}
