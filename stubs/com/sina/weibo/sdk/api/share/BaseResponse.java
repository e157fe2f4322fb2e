/*
 * Stand-in for the Weibo SDK 3.x BaseResponse, written for this project: only the member the app
 * reads, the result code of a share (0 success, 1 cancelled, 2 failed).
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public int errCode;
}
