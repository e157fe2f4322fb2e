/*
 * Stand-in for the Weibo SDK 3.x Oauth2AccessToken, written for this project: only the members the
 * app calls. It reads the values a Weibo sign-in returns: uid, access_token and expires_in (seconds).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

    private String uid;
    private String token;
    /** When the token expires, in ms since the epoch; 0 when unknown. */
    private long expiresTime;

    /**
     * The token in the sign-in result, or null when there is no result.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        if (values == null) {
            return null;
        }
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.uid = values.getString("uid");
        accessToken.token = values.getString("access_token");
        String expiresIn = values.getString("expires_in");
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                long seconds = Long.parseLong(expiresIn);
                accessToken.expiresTime = System.currentTimeMillis() + seconds * 1000L;
            } catch (NumberFormatException e) {
                accessToken.expiresTime = 0;
            }
        }
        return accessToken;
    }

    /**
     * Valid while there is a token whose expiry is known and not yet reached.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime != 0 && System.currentTimeMillis() < expiresTime;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
