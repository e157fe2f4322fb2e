/*
 * Stand-in for the Weibo SDK 3.x IWeiboHandler, written for this project: only the share-response
 * callback the app implements.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
