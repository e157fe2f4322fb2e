/*
 * Stand-in for the Weibo SDK 3.x AuthInfo, written for this project: the app key, redirect URL and
 * scope of a Weibo sign-in; the stand-in sign-in reads the app key only.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String appKey;

    /**
     * Context, redirectUrl and scope are dropped; the real AuthInfo keeps them.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
