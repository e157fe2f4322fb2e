/*
 * Stand-in for the QQ SDK's UserInfo, written for this project. It plays the QQ user-info service:
 * for a signed-in token the listener gets the profile of the stand-in's QQ user (ret 0, nickname),
 * otherwise ret 100016, on the main thread.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * Nothing is fetched from QQ, as the real call does; the profile holds only ret, msg, nickname
     * and gender.
     */
    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    if (TextUtils.isEmpty(token.getOpenId()) || TextUtils.isEmpty(token.getAccessToken())) {
                        json.put("ret", 100016);
                        json.put("msg", "access token check failed");
                    } else {
                        json.put("ret", 0);
                        json.put("msg", "");
                        json.put("nickname", "QQ用户");
                        json.put("gender", "男");
                    }
                    listener.onComplete(json);
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
    }
}
