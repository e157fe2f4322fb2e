/*
 * Stand-in for the Weibo SDK 3.x WeiboMultiMessage, written for this project: a share holding a text
 * and an image.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;
}
