/*
 * Stand-in for the Weibo SDK 3.x WeiboException, written for this project: the error a Weibo
 * sign-in reports.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
