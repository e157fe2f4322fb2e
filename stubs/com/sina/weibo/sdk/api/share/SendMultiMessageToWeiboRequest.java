/*
 * Stand-in for the Weibo SDK 3.x SendMultiMessageToWeiboRequest, written for this project: a share
 * request; the transaction comes back with its answer.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {

    public String transaction;
    public WeiboMultiMessage multiMessage;
}
