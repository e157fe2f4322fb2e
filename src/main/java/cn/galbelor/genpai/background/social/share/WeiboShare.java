/*
 * Wraps one IWeiboShareAPI, created and registered with the app key the first time getInstance is
 * called. share sends a text message, with an image when a path is given. The Weibo app answers
 * through SinaEntryActivity, which passes the intent to handleWeiboResponse. login builds its own
 * SsoHandler on each call and does not go through the registered API.
 */
package cn.galbelor.genpai.background.social.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * Lazily created singleton over the Weibo SDK: share a text with an image, sign in, and hand the share
 * answer that arrives at SinaEntryActivity to its handler.
 */
public class WeiboShare {

    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String SCOPE = "all";

    private static WeiboShare instance;

    /**
     * Created and registered once in the constructor; share and handleWeiboResponse both go
     * through it.
     */
    private IWeiboShareAPI shareApi;

    public static WeiboShare getInstance() {
        if (instance == null) {
            instance = new WeiboShare();
        }
        return instance;
    }

    private WeiboShare() {
        // The app key is registered once, before any request is sent.
        shareApi = WeiboShareSDK.createWeiboAPI(ShareContext.getContext(), APP_KEY);
        shareApi.registerApp();
    }

    /**
     * Shares the text, with the image file at imageUrl when there is one. The answer comes back to
     * SinaEntryActivity.
     */
    public void share(Activity activity, String text, String imageUrl) {
        WeiboMultiMessage message = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = text;
        message.textObject = textObject;
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageObject imageObject = new ImageObject();
            // imagePath points at a local file, so imageUrl here must be a file path, not a web
            // address.
            imageObject.imagePath = imageUrl;
            message.imageObject = imageObject;
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The send time in milliseconds gives each request its own transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = message;
        shareApi.sendRequest(activity, request);
    }

    /**
     * Signs in with Weibo; the listener gets the uid and token.
     */
    public void login(Activity activity, WeiboAuthListener listener) {
        // The SsoHandler is made per call with the same app key, redirect URL and scope as the
        // share side uses.
        SsoHandler ssoHandler = new SsoHandler(activity, new AuthInfo(activity, APP_KEY, REDIRECT_URL, SCOPE));
        ssoHandler.authorize(listener);
    }

    /**
     * Hands the share answer in the intent to the response handler.
     */
    public void handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
        shareApi.handleWeiboResponse(intent, response);
    }
}
