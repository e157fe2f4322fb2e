/*
 * Stand-in for the Weibo SDK 3.x IWeiboShareAPI, written for this project: sends a share request and
 * hands the answer that comes back in an intent to the app's handler.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

    boolean registerApp();

    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
