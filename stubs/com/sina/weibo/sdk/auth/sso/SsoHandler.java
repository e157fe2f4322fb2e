/*
 * Stand-in for the Weibo SDK 3.x SsoHandler, written for this project. It plays the Weibo sign-in
 * page: the one Weibo user of this stand-in grants the app, and the listener gets the values Weibo
 * returns (uid, access_token, expires_in) on the main thread, as after a web sign-in.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.UUID;

public class SsoHandler {

    /** The uid of the stand-in's Weibo user. */
    private static final String UID = "1000000001";

    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    /**
     * No sign-in page opens, so onCancel is never called here; with the real SDK the user can
     * cancel.
     */
    public void authorize(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (authInfo == null || TextUtils.isEmpty(authInfo.getAppKey())) {
                    listener.onWeiboException(new WeiboException("app key is empty"));
                    return;
                }
                Bundle values = new Bundle();
                values.putString("uid", UID);
                values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
                values.putString("expires_in", "157679999");
                listener.onComplete(values);
            }
        });
    }
}
