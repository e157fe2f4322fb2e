/*
 * Stand-in for the QQ SDK's Tencent, written for this project. It plays the QQ app's part: the one QQ
 * user of this stand-in grants sign-in (ret 0, openid, access_token, expires_in), and a share with a
 * title and a target URL is taken (ret 0) while one without them is refused with error -6. Every
 * answer reaches the listener on the main thread, as after the round trip to QQ.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    /**
     * No QQ screen opens and scope is ignored, so onCancel is never called here; the real login
     * hands sign-in to the QQ app.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        answerSignIn(listener);
        return 0;
    }

    public int reAuth(Activity activity, String scope, IUiListener listener) {
        answerSignIn(listener);
        return 0;
    }

    /**
     * Only the title and target URL are read and checked; nothing goes to QQ, whereas the real
     * call opens the QQ app for the user to send the share.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answerShare(params.getString(QQShare.SHARE_TO_QQ_TITLE), params.getString(QQShare.SHARE_TO_QQ_TARGET_URL), listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answerShare(params.getString(QzoneShare.SHARE_TO_QQ_TITLE), params.getString(QzoneShare.SHARE_TO_QQ_TARGET_URL), listener);
    }

    private void answerSignIn(final IUiListener listener) {
        // The openid is fixed for the app id; the token is new for each sign-in.
        final String openId = UUID.nameUUIDFromBytes(token.getAppId().getBytes()).toString().replace("-", "").toUpperCase();
        final String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret", 0);
                    json.put("openid", openId);
                    json.put("access_token", accessToken);
                    json.put("expires_in", "7776000");
                    listener.onComplete(json);
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
    }

    private void answerShare(final String title, final String targetUrl, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(targetUrl)) {
                    listener.onError(new UiError(-6, "传入参数有误!", "title and targetUrl are required"));
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret", 0);
                    listener.onComplete(json);
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
    }
}
