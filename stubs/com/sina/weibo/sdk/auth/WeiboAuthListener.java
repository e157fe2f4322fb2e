/*
 * Stand-in for the Weibo SDK 3.x WeiboAuthListener, written for this project: the sign-in callback
 * the app implements.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
